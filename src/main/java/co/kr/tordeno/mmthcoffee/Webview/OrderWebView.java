/*
 * A WebView for the app's pages that routes every navigation through dispatchUrl. Dial and mail
 * links go to system apps; payment, order and external links go to the WebCallback; only certain
 * same-host pages load in place. The host must call setCallback and setRootUrl before navigation,
 * because dispatchUrl reads callback and rootPath. Load errors show the error view, and a later
 * finished page hides it a second later unless an error was reported since the last loadUrl or
 * reload. Pages call into the app through a JavaScript bridge and get native dialogs for alert,
 * confirm and prompt.
 */
package co.kr.tordeno.mmthcoffee.Webview;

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
import android.widget.RelativeLayout;

import com.waldget.stamp.util.ServerUtil;

import core.app.base.common.AppConfig;
import core.app.base.common.util.KisPayment;

public class OrderWebView extends WebView {

    public RelativeLayout logoLayout;
    public View errorView;
    public Context hostContext;
    public WebCallback callback;
    public String rootUrl;
    public Handler uiHandler;
    /**
     * errorShown is set by the error callbacks and cleared by loadUrl and reload; onPageFinished
     * hides the error view only while it is false.
     */
    public boolean pageFinished, errorShown = false;
    /**
     * createdTime is set in setupWebView, and onPageFinished hides the logo only when more than
     * 2000 ms have passed since then.
     */
    public long createdTime = 0;
    /**
     * When orderMode is true, dispatchUrl loads the root page's own path and order_result pages in
     * place instead of handing them on.
     */
    public boolean orderMode;
    /**
     * rootPath is the root URL after extractPath, and dispatchUrl compares each navigation's path
     * against it.
     */
    public String rootPath;

    /**
     * 웹뷰를 새로 정의한 클래스.
     */

    public OrderWebView(Context context) {
        super(context);
        setupWebView(context);
    }

    public OrderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView(context);
    }

    public OrderWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView(context);
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * 사용하기 위한 각종 설정.
     */
    public final void setupWebView(Context context) {

        this.hostContext = context;
        createdTime = System.currentTimeMillis();
        // This handler runs on the main looper and is used to hide the error view after a delay.
        this.uiHandler = new Handler(context.getMainLooper());

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptEnabled(true);
        // This exposes JsBridge to page scripts under the given name.
        addJavascriptInterface(new JsBridge(), "PaperlotBridge");

        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setAllowFileAccess(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache");
        getSettings().setAppCacheEnabled(true); // Enable Application Caching

        // Below KITKAT, the database path is set explicitly under the app's data directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getSettings().setDatabasePath("/data/data/" + getContext().getPackageName() + "/databases/");
        }

        setupWebViewClient();

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                // When offline, the popup is refused: the error view is shown and the result
                // message is never sent, so no window opens.
                if(!ServerUtil.isOnline(context)){
                    if(errorView!=null){
                        errorView.setVisibility(View.VISIBLE);
                    }
                    return  true;
                }

                // The popup WebView never shows content. Its first navigation is intercepted and
                // handed to the callback, with payment requests going to startPayment and
                // everything else to openExternalUrl.
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        if(isAppUrl(url) && url.contains("pay_request")){
                            callback.startPayment(url);
                        }else{
                            callback.openExternalUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if(isAppUrl(url) && url.contains("pay_request")){
                            callback.startPayment(url);
                        }else{
                            callback.openExternalUrl(url);
                        }
                        return true;
                    }

                });

                // The new view goes back through the transport message, and sending the message
                // lets the page's window request continue in newWebView.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Every way out of the dialog, including a back-cancel, settles the JsResult,
                // because the page's script stays blocked until it is settled.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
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
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms, while Cancel and dismissal both cancel, so the page's confirm
                // returns false unless OK is pressed.
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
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

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {

                // The field is prefilled with the page's default value; OK returns the edited
                // text, and every other exit cancels, which gives the page null.
                final EditText et = new EditText(context);
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                et.setText(defaultValue);

                new AlertDialog.Builder(context)
                        .setView(et)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(et.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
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
        });

        // Page zoom is off. Built-in controls are enabled but their on-screen buttons are hidden,
        // and text zoom is fixed at 100% so the system font size does not rescale pages.
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSupportZoom(false);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            getSettings().setTextZoom(100);
        }

    }

    /**
     * 웹뷰 클라이언트 설정.
     * 로딩이 끝났을 때, 에러가 났을 때, 이동 용 url로 파악할 때 분기.
     */
    public final void setupWebViewClient(){
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d ( "test", "OnPageFinished" );

                // The error view is hidden only when no error has been reported since the last
                // loadUrl or reload, and then only after 1000 ms on the main looper.
                if ( !errorShown ) {
                    if ( errorView != null )
                        uiHandler.postDelayed ( new Runnable ( ) {
                            public void run ( ) {
                                errorView.setVisibility ( View.GONE );
                            }
                        }, 1000 );
                }

                pageFinished = true;

                // The logo is hidden only by a page that finishes more than 2 s after
                // construction; a page that finishes earlier leaves the logo as it is.
                if ( System.currentTimeMillis () - createdTime > 2000 ) {
                    if ( logoLayout != null &&  logoLayout.getVisibility()== View.VISIBLE ) {
                        logoLayout.setVisibility(View.GONE);
                    }
                }

                // Cookies are persisted after every page, with CookieSyncManager below LOLLIPOP
                // and CookieManager.flush from LOLLIPOP on.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                    CookieSyncManager.getInstance ( ).sync ( );
                } else {
                    CookieManager.getInstance ( ).flush ( );
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older overload treats every error it receives as a page error.
                super.onReceivedError ( view, errorCode, description, failingUrl );
                errorShown = true;

                Log.d ( "test", "page Error+ " + errorCode +" : "+description );
                if ( errorView != null )
                    errorView.setVisibility ( View.VISIBLE );
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors for subresources such as images or scripts are ignored, so only
                // main-frame failures show the error view.
                if ( !request.isForMainFrame() ) {
                    return;
                }
                errorShown = true;

                Log.d ( "test", "page Error + " + error.toString() );
                if ( errorView != null ) {
                    errorView.setVisibility ( View.VISIBLE );
                }
            }


            // Both overloads go through dispatchUrl, which always returns true, so the WebView
            // never follows a link by itself; every load in place goes through loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return dispatchUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return dispatchUrl(url);
            }

        });
    }


    /**
     * url에서 폴더명, "/webui/", ".php"를 뺀 경로를 추출한다.
     */
    public String extractPath(String rawUrl){
        String fullPath = Uri.parse(rawUrl).getPath();
        if (fullPath == null){
            return rawUrl;
        }
        return fullPath.replace("/"+ AppConfig.folderName, "")
                    .replace("/webui/","").replace(".php","");
    }

    /**
     * 원하는 url의 규칙에 따라 결과를 분기한다.
     */
    public final boolean dispatchUrl(String url){
        // The checks run in order and the first match wins; the app-URL rules read callback and
        // rootPath, so both must be set beforehand.
        String path = extractPath(url);

        // callto: links are rewritten as tel: and open the dialer without placing a call.
        if ( url.startsWith("callto:") ){
            url = url.replace("callto", "tel");
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            hostContext.startActivity(intent);
            return true;
        }

        if ( url.startsWith("tel:") ){
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            hostContext.startActivity(intent);
            return true;
        }

        if ( url.startsWith("mailto:") ){
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            hostContext.startActivity(intent);
            return true;
        }

        // Logout loads in place instead of opening a new screen.
        if (isAppUrl(url) && url.contains("user_logout.php")) {
            loadUrl(url);
            return true;
        }

        // Payment requests on the app host reach the callback before any path rule could load them
        // in place.
        if ( isAppUrl(url) && url.contains("pay_request")) {
            callback.startPayment(url);
            return true;
        }

        // Because && binds tighter than ||, each line is one pair: moving between coupon and
        // stamp-card pages, or between menu and gift-history pages, in either direction, loads the
        // page in place after rewriteUrl.
        if (isAppUrl(url) && (rootPath.contains("coupon_") && path.contains("stamp_card") ||
                rootPath.contains("stamp_card") && path.contains("coupon_") ||
                rootPath.contains("menu") && path.contains("gift_history") ||
                rootPath.contains("gift_history") && path.contains("menu"))) {
            loadUrl(callback.rewriteUrl(url));
            return true;
        }

        // In order mode, a URL with the root page's own path (compared ignoring case) is loaded in
        // place.
        if ( orderMode && isAppUrl(url) && rootPath.equalsIgnoreCase(path)) {
            loadUrl(callback.rewriteUrl(url));
            return true;
        }

        if ( orderMode && isAppUrl(url) && url.contains("order_result")) {
            loadUrl(callback.rewriteUrl(url));
            return true;
        }

        // order_cart URLs always open as an order page, whatever the mode.
        if ( isAppUrl(url) && url.contains("order_cart")) {
            callback.openOrderPage(url);
            return true;
        }

        // Every URL off the app host ends here, so the checks below only ever see app URLs.
        if (!isAppUrl(url)) {
            callback.openOutsideUrl(url);
            return true;
        }

        // Any other app page whose path differs from the root path opens as a new order page
        // through the callback.
        if ( url.startsWith(AppConfig.BASE_URL) && !path.equalsIgnoreCase(rootPath)) {

            callback.openOrderPage(url);

            return true;
        }

        // An app URL that reaches this point has the root path outside order mode, and it is
        // loaded in place after rewriteUrl.
        if ( url.startsWith(AppConfig.BASE_URL) ) {
            url = callback.rewriteUrl(url);
        } else {
            callback.openExternalUrl(url);
            return true;
        }

        loadUrl(url);


        return true;
    }

    /**
     * The prefix test alone would accept a host that merely starts with the base host, so the host
     * (ignoring case) and the port are compared as well; a port left out of both URLs is -1 on
     * both sides.
     */
    private boolean isAppUrl(String url) {
        if (url == null || !url.startsWith(AppConfig.BASE_URL)) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(AppConfig.BASE_URL);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    public void reload() {
        // Clearing errorShown lets the next finished page hide the error view.
        super.reload();
        errorShown = false;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        errorShown = false;
    }


    /**
     * The host screen implements this interface. dispatchUrl, the popup client and JsBridge all
     * call it, so it must be set before pages load or scripts run.
     */
    public interface WebCallback{
        public void closeView();

        public void requestLocation();

        public void refreshPage();

        public String rewriteUrl(String url);

        public void openUrl(String url);

        public void openOrderPage(final String url);

        public void openExternalUrl(String url);

        public void openOutsideUrl(String url);

        public void startPayment(final String url);
    }

    /**
     * Page scripts call these methods on a WebView background thread, not the UI thread, and all
     * except payment forward to the callback.
     */
    public class JsBridge {

        @JavascriptInterface
        public void payment(String jsonData) {
            // hostContext must be an Activity here, or the cast throws ClassCastException.
            KisPayment.requestPayment((Activity)hostContext, jsonData);
        }

        @JavascriptInterface
        public void setBrightness(String value) {
        }

        @JavascriptInterface
        public void refreshPage(String value) {
            callback.refreshPage();
        }

        @JavascriptInterface
        public void closeView(String value) {
            callback.closeView();
        }

        @JavascriptInterface
        public void getLonLat() {
            callback.requestLocation();
        }

        @JavascriptInterface
        public void goUrl(String url) {
            callback.openUrl(url);
        }
    }


    /**
     * orderMode changes how dispatchUrl treats root-path and order_result URLs.
     */
    public final void setCallback(WebCallback callback, boolean orderMode) {
        this.callback = callback;
        this.orderMode = orderMode;
    }

    public void setErrorImageView(View view) {
        this.errorView = view;
    }

    public void setLogoLayout(RelativeLayout view) {
        this.logoLayout = view;
    }

    public void setRootUrl(String url) {
        this.rootUrl = url;
        // rootPath is derived only here, so the root should be changed only through this method to
        // keep rootUrl and rootPath in step.
        rootPath = this.extractPath(rootUrl);
        Log.d("test","rootPath : "+rootPath);
    }
}
