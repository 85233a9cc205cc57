/*
 * Wraps a WebView that hosts the app's web pages and hands their navigation and script requests to
 * native code through a WebAppCallback. Initialization sets up the view's settings. It also
 * installs a chrome client that turns popups and JavaScript dialogs into native handling, and a
 * web client that shows or hides the progress bar, error view and logo around each load. Every
 * link goes through shouldOverrideUrl, which compares the target's page path with the root path
 * from setRootUrl to decide whether to reload here, open a separate page or delegate to the
 * callback. Page script reaches native code through JavascriptBridge. setCallback and setRootUrl
 * must both be called before the first link is followed, because routing reads both without
 * checking.
 */
package co.kr.tordeno.mmthcoffee.Webview;

import static android.os.Build.VERSION_CODES.HONEYCOMB;
import static android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
import static android.os.Build.VERSION_CODES.KITKAT;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.waldget.stamp.util.ServerUtil;

import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;
import core.app.base.common.util.KisPayment;

/**
 * The host supplies the error view, logo layout and progress bar; each is optional, and each use
 * checks it for null before touching it.
 */
public class WaldWebView extends WebView {
    /**
     * Every routed link and bridge call is forwarded here, so it must be set through setCallback
     * before any page loads.
     */
    private WebAppCallback callback;
    private Context context;
    private View errorImageView;
    private String rootUrl;
    private String rootPath;
    /**
     * Set by either error callback, cleared by loadUrl and reload, and read in onPageFinished to
     * decide whether the error view may be hidden.
     */
    private boolean errorOccurred = false;
    /**
     * Gates the two in-place reload branches in shouldOverrideUrl: links back to the root page and
     * order_result links.
     */
    private boolean orderEnabled;
    private Handler mainHandler;
    private boolean pageFinished;
    /**
     * Set once in initWebView and never reset, so the logo rule in onPageFinished counts from
     * construction, not from each page load.
     */
    private long loadStartTime = 0;
    private RelativeLayout logoLayout;
    private ProgressBar progressBar;


    /**
     * Implemented by the host screen; its methods are reached from shouldOverrideUrl, from the
     * popup window's client or from page script via JavascriptBridge.
     */
    public interface WebAppCallback {
        void goUrl(String url);

        void openPage(String url);

        void closeView();

        void refreshPage();

        void getLonLat();

        void openInWebView(String url);

        void openPayment(String url);

        void showSideMenu(String url);

        void memberUnlinkFinish();

        void closeSideMenu();

        void openExternal(String url);

        void openOrder(String url);

        void clickSideMenu(String url);

        /**
         * Returns the URL to actually load; every in-place load of an app page goes through it
         * except the logout page.
         */
        String buildUrl(String url);

        void showBarcode();

        void memberUnlink(String data);

        void logOut();

        void showPermissionAlert();
    }

    public WaldWebView(Context context) {
        super(context);
        initWebView(context);
    }

    public WaldWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    public WaldWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView(context);
    }

    /**
     * Shared by all three constructors, so the settings, bridge and clients are identical however
     * the view is inflated.
     */
    private void initWebView(Context context) {
        this.context = context;
        loadStartTime = System.currentTimeMillis();
        // The handler is bound to the main looper so the delayed hide of the error view in
        // onPageFinished runs on the UI thread.
        mainHandler = new Handler(context.getMainLooper());

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptEnabled(true);
        // Bridge methods are called by page script on a WebView background thread, so the callback
        // methods they forward to run off the main thread.
        addJavascriptInterface(new JavascriptBridge(), "PaperlotBridge");
        // 브라우저  "캐시 나 네트워크"사용에 따른 설정
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // 클라이언트에서 리소스 파일에 접근을 허용 유무 설정
        getSettings().setAllowFileAccess(true);

        // LocalStorage 데이터를 사용 하게 된다면 설정할수있다.
        getSettings().setDomStorageEnabled(true);
        // 로컬 DB  유무 설정
        getSettings().setDatabaseEnabled(true);
        // 클라이언트  저장 경로 지정
        getSettings().setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache");
        // 저장 유무 설정
        getSettings().setAppCacheEnabled(true);
        int version = Build.VERSION.SDK_INT;
        // setDatabasePath only has an effect before KitKat; on later versions WebView chooses the
        // database location itself.
        if (version < KITKAT) {
            getSettings().setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases/");
        }

        setupWebViewClient();
        // Popups and JavaScript dialogs are handled natively here, so the page never opens a real
        // second window or a platform default dialog.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // When offline, no child view is created; the error view is shown instead.
                if (!ServerUtil.isOnline(context)) {
                    if (getErrorImageView() != null) {
                        getErrorImageView().setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                // The child view is never added to the layout; it only captures the first URL the
                // popup tries to load and hands it to the callback.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.N)
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        // Only app-domain URLs containing pay_request open the payment flow; every
                        // other popup URL, including external sites, goes to openInWebView.
                        if (isAppUrl(url) && url.contains("pay_request")) {
                            callback.openPayment(url);
                        } else {
                            callback.openInWebView(url);
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        if (isAppUrl(url) && url.contains("pay_request")) {
                            callback.openPayment(url);
                        } else {
                            callback.openInWebView(url);
                        }
                        return true;
                    }
                });
                // Giving the child view to the transport and sending the message is what lets
                // WebView start the popup's load in it, so the shouldOverrideUrlLoading above
                // receives the URL.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The JsResult must be resolved exactly once or the page's alert call never
                // returns, so both OK and back-button cancel confirm it.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.confirm();
                            }
                        })
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                // OK maps to confirm (script sees true); the Cancel button and dismissal both map
                // to cancel (script sees false).
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                return true;
            }

            // Prompt Dialog 생성
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                // The field starts with the page's default value; OK returns whatever text is then
                // in it, and Cancel or dismissal makes script receive null.
                final EditText promptText = new EditText(context);
                promptText.setInputType(InputType.TYPE_CLASS_TEXT);
                promptText.setText(defaultValue);

                // 신규 다이얼로그 Builder 생성
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                // 다이얼로그 View 설정
                ad.setView(promptText);
                // 다이얼로그 메시지 설정
                ad.setMessage(message);

                // 긍정버튼 클릭 이벤트 추가
                ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(promptText.getText().toString());
                    }
                });
                // 부정버튼 클릭 이벤트 추가
                ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                ad.create().show();
                return true;
            }
        });

        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(false);
        // Both comparisons are strict, so these run only on versions after HONEYCOMB and after
        // ICE_CREAM_SANDWICH respectively.
        if (version > HONEYCOMB) {
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }
        if (version > ICE_CREAM_SANDWICH) {
            // Pins text scaling at 100 percent so the system font size setting does not resize
            // page text.
            getSettings().setTextZoom(100);
        }
    }

    private void setupWebViewClient() {
        // All top-level links go to shouldOverrideUrl, which always returns true, so WebView never
        // follows a link on its own; any in-place load happens through this class's loadUrl.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


                if (progressBar != null) progressBar.setVisibility(GONE);
                // The error view is hidden one second after a successful finish; if an error was
                // flagged during this load, it stays visible.
                if (!isErrorOccurred() && getErrorImageView() != null) {
                    getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getErrorImageView().setVisibility(GONE);
                        }
                    }, 1000);
                }
                setPageFinished(true);
                // Example: a page finishing 1500 ms after construction leaves the logo visible,
                // while a later finish past 2000 ms hides it.
                if (System.currentTimeMillis() - getLoadStartTime() > 2000) {
                    if (getLogoLayout() != null) {
                        if (getLogoLayout().getVisibility() == View.VISIBLE) {
                            getLogoLayout().setVisibility(GONE);
                        }
                    }
                }

                // Cookies are written to persistent storage after every page so a session set by
                // the page survives the app being closed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (progressBar != null) progressBar.setVisibility(GONE);
                setErrorOccurred(true);
                Log.d("test", "page Error+ " + errorCode + " : " + description);
                if (getErrorImageView() != null) {
                    getErrorImageView().setVisibility(VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images, scripts or other sub-resources are ignored; only a
                // main-frame failure shows the error view.
                if (!request.isForMainFrame()) return;
                if (progressBar != null) progressBar.setVisibility(GONE);
                setErrorOccurred(true);
                Log.d("test", "page Error + " + error.toString());
                if (getErrorImageView() != null) {
                    getErrorImageView().setVisibility(VISIBLE);
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return shouldOverrideUrl(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrl(url);
            }
        });
    }

    /**
     * Each method is exposed to page script under the name registered in initWebView; the String
     * argument is accepted even by methods that ignore it.
     */
    public class JavascriptBridge {
        @JavascriptInterface
        public void memberUnlinkFinish(String data) {
            // Local storage is cleared before the host is notified, so the callback already sees a
            // logged-out state.
            AppStorage.clear(getHostContext());
            callback.memberUnlinkFinish();
        }

        @JavascriptInterface
        public void memberUnlink(String data) {
            AppStorage.clear(getHostContext());
            callback.memberUnlink(data);
        }

        @JavascriptInterface
        public void closeView(String data) {
            callback.closeView();
        }

        @JavascriptInterface
        public void closeSideMenu(String data) {
            callback.closeSideMenu();
        }

        @JavascriptInterface
        public void showSideMenu(String data) {
            callback.showSideMenu(data);
        }

        @JavascriptInterface
        public void goUrl(String data) {
            callback.goUrl(data);
        }

        @JavascriptInterface
        public void refreshPage(String data) {
            callback.refreshPage();
        }

        @JavascriptInterface
        public void setBrightness(String data) {
        }

        @JavascriptInterface
        public void logOut(String data) {
            AppStorage.clear(getHostContext());
            callback.logOut();
        }

        @JavascriptInterface
        public void payment(String data) {
            // Casts the view's context to Activity, so this view must be created with an Activity
            // context for payment to work.
            KisPayment.requestPayment((Activity) getHostContext(), data);
        }

        @JavascriptInterface
        public void getLonLat() {
            callback.getLonLat();
        }

        @JavascriptInterface
        public void clickSideMenu(String data) {
            callback.clickSideMenu(data);
        }

        @JavascriptInterface
        public void showBarcode(String data) {
            callback.showBarcode();
        }

        @JavascriptInterface
        public void showPermissionAlert(String data) {
            callback.showPermissionAlert();
        }
    }

    @Override
    public void reload() {
        super.reload();
        // Reset after the call because loading is asynchronous; an error from the new load arrives
        // later and sets the flag again.
        errorOccurred = false;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        errorOccurred = false;
    }

    private View getErrorImageView() {
        return errorImageView;
    }

    public void setErrorImageView(View errorImageView) {
        this.errorImageView = errorImageView;
    }

    /**
     * Branches are tested top to bottom and the first match wins, so order matters: for example,
     * an app URL under APP_PATH/order goes to openOrder even if its path equals the root path.
     * Every branch returns true.
     */
    private boolean shouldOverrideUrl(String url) {
        String path = toPagePath(url);
        // Dial scheme links are rewritten to tel, e.g. callto:123 becomes tel:123, and open the
        // dialer without placing a call.
        if (url.startsWith("callto:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("callto", "tel")));
            context.startActivity(intent);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } else if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            context.startActivity(intent);
            return true;
        } else if (isAppUrl(url) && url.contains("user_logout.php")) {
            loadUrl(url);
            return true;
        } else if (isAppUrl(url) && (url.contains("main_red.php") || url.contains("/main.php") || url.contains("main_ex.php"))) {
            loadUrl(callback.buildUrl(url));
            return true;
        } else if (isAppUrl(url) && url.contains(AppConfig.APP_PATH + "/order")) {
            callback.openOrder(url);
            return true;
        } else if (orderEnabled && isAppUrl(url) && rootPath.equalsIgnoreCase(path)) {

            loadUrl(callback.buildUrl(url));
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
            return true;
        } else if (isAppUrl(url) && (rootPath.contains("event") || rootPath.contains("notice")) && !path.contains("view")) {
            url = callback.buildUrl(url);
            loadUrl(url);
            return true;
        } else if (orderEnabled && isAppUrl(url) && url.contains("order_result")) {

            loadUrl(callback.buildUrl(url));
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
            return true;
        } else if (isAppUrl(url) && url.contains("order_cart")) {
            callback.openInWebView(url);
            return true;
        } else if (!isAppUrl(url)) {
            callback.openExternal(url);
            return true;
        } else if ((url.startsWith(AppConfig.BASE_URL) || url.startsWith(AppConfig.ALT_BASE_URL)) && !path.equalsIgnoreCase(rootPath)) {
            callback.openPage(url);
            return true;
        } else if (url.startsWith(AppConfig.BASE_URL) || url.startsWith(AppConfig.ALT_BASE_URL)) {
            loadUrl(callback.buildUrl(url));
            if (progressBar != null) progressBar.setVisibility(VISIBLE);
            return true;
        }
        callback.openInWebView(url);
        return true;
    }

    private boolean isAppUrl(String url) {
        Uri target = Uri.parse(url);
        for (String baseUrl : new String[] {AppConfig.BASE_URL, AppConfig.ALT_BASE_URL}) {
            Uri base = Uri.parse(baseUrl);
            if (url.startsWith(baseUrl) && base.getHost().equalsIgnoreCase(target.getHost()) && base.getPort() == target.getPort()) {
                return true;
            }
        }
        return false;
    }

    private boolean isErrorOccurred() {
        return errorOccurred;
    }

    private void setErrorOccurred(boolean errorOccurred) {
        this.errorOccurred = errorOccurred;
    }

    private Handler getMainHandler() {
        return mainHandler;
    }

    private void setPageFinished(boolean pageFinished) {
        this.pageFinished = pageFinished;
    }

    private long getLoadStartTime() {
        return loadStartTime;
    }

    private RelativeLayout getLogoLayout() {
        return logoLayout;
    }

    private Context getHostContext() {
        return context;
    }

    public void setLogoLayout(RelativeLayout logoLayout) {
        this.logoLayout = logoLayout;
    }

    /**
     * The derived root path is what shouldOverrideUrl compares link paths against to choose
     * between reloading here and opening a new page.
     */
    public void setRootUrl(String url) {
        this.rootUrl = url;
        this.rootPath = toPagePath(url);
        Log.d("test", "rootPath : " + rootPath);
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Takes only the URI path, so query and fragment are dropped, then removes APP_PATH followed
     * by a slash and every .php wherever they appear; for example, APP_PATH +
     * "/event_list.php?id=3" becomes event_list.
     */
    public String toPagePath(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Opaque URIs such as mailto: or tel: have no path, so the whole URL is returned
        // unchanged.
        if (path == null) {
            return url;
        } else {
            return path.replace(AppConfig.APP_PATH + "/", "")
                    .replace(".php", "");
        }
    }

    /**
     * Must be called before the first page loads, since bridge methods and link routing use the
     * callback and the order flag directly.
     */
    public final void setCallback(WebAppCallback callback, boolean orderEnabled) {
        this.callback = callback;
        this.orderEnabled = orderEnabled;
    }
}
