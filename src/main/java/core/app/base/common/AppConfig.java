/*
 * Holds constants derived from one base address. That address is read once from the
 * mmthcoffee.baseUrl property when the class is first loaded, so the property must be set before
 * then.
 */
package core.app.base.common;

/**
 * 앱 전체에서 쓰는 서버 주소와 경로, 요청 코드.
 * 서버 주소는 시스템 속성 "mmthcoffee.baseUrl"로 정하며, 기본값은 이 기기의 앱 서버다.
 */
public class AppConfig {

    public static final String BASE_URL = System.getProperty("mmthcoffee.baseUrl", "http://localhost:8080");
    // 같은 서버를 다르게 적은 주소
    public static final String ALT_BASE_URL = BASE_URL.replace("://localhost", "://127.0.0.1");
    public static final String SERVER_URL = BASE_URL;
    public static final String TITLE_URL = BASE_URL;

    public static final String folderName = "mmthcoffee";
    public static final String version = "1.0";
    public static final String appCode = "mmthcoffee";

    public static final String APP_PATH = "/" + folderName + "/webui";
    public static final String ORDER_PATH = APP_PATH;
    public static final String WEB_ROOT_URL = BASE_URL + APP_PATH;
    public static final String MAIN_PAGE = "main.php";
    public static final String CERT_URL = WEB_ROOT_URL + "/cert.php";

    public static final int PAY_REQUEST_CODE = 103;
}
