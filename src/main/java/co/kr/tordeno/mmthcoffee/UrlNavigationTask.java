/*
 * Runs on the UI thread and decides what to do with a URL the page requested. It reloads when the
 * URL's path matches the root path, opens the URL as a child screen when the current page is under
 * ORDER_PATH/main, and otherwise finishes and hands the URL to the parent.
 */
package co.kr.tordeno.mmthcoffee;

import core.app.base.common.AppConfig;

public class UrlNavigationTask implements Runnable {

    public final UrlLoadTask loadTask;

    public UrlNavigationTask(UrlLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void run() {
        if (loadTask.activity.orderWebView.getRootPath().equalsIgnoreCase(loadTask.activity.orderWebView.extractPath(loadTask.url))) {
            loadTask.activity.orderWebView.reload();
        } else {
            if (loadTask.activity.orderWebView.getUrl().contains(AppConfig.ORDER_PATH + "/main")) {
                String url = loadTask.url;
                // A relative URL such as "order_main.php" gets BASE_URL, ORDER_PATH and "/"
                // prefixed; anything containing "http" is used as it is.
                if (!url.contains("http")) {
                    url = AppConfig.BASE_URL + AppConfig.ORDER_PATH + "/" + loadTask.url;
                }
                loadTask.activity.openOrderPage(url);
            } else {
                loadTask.activity.hasResultUrl = true;
                loadTask.activity.resultUrl = loadTask.url;
                loadTask.activity.finish();
            }
        }
    }
}
