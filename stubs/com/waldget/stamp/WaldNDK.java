package com.waldget.stamp;

/**
 * Stand-in for the stamp SDK's WaldNDK (the SDK is not served by any registry).
 * Holds the app-wide page settings and builds page URLs as
 * serverUrl + "/" + folderName + "/webui/" + page. The pid is the member id as given.
 */
public class WaldNDK {

    private static String titleUrl;
    private static String orderTitleUrl;
    private static String folderName = "";
    private static String version;

    public void setTitleUrl(String url) {
        titleUrl = url;
    }

    public void setOrderTitleUrl(String url) {
        orderTitleUrl = url;
    }

    public void setFolderName(String name) {
        folderName = name;
    }

    public void setVersion(String value) {
        version = value;
    }

    public static String getTitleUrl() {
        return titleUrl;
    }

    public String getMainURL(String serverUrl, String uid, String mainPage) {
        return pageRoot(serverUrl) + mainPage + (mainPage.contains("?") ? "&" : "?") + "pid=" + uid;
    }

    /** pagePrefix ends with the pid parameter, e.g. "notice.php?pid=". */
    public String getUrlFromUrl(String pagePrefix, String serverUrl, String uid) {
        return pageRoot(serverUrl) + pagePrefix + uid;
    }

    private static String pageRoot(String serverUrl) {
        return serverUrl + "/" + folderName + "/webui/";
    }
}
