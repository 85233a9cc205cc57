/*
 * Runs an external verification page in a WebView and returns its outcome to the caller as an
 * activity result. The page comes from the external_url extra. When the page navigates to a link
 * starting with "uid:", the text after that prefix is returned with RESULT_OK under
 * OrderMainActivity.UID_EXTRA_KEY. If a script closes the window, or the console reports that a
 * script could not close it, the screen ends with RESULT_CANCELED. finish is overridden so every
 * exit plays the same slide-down animation.
 */
package co.kr.tordeno.mmthcoffee;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CertWebViewActivity extends Activity {

    private WebView webView;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        // Bound to the main looper, so the setResult and finish calls posted from the WebView
        // callbacks run on the UI thread.
        handler = new Handler(getMainLooper());

        webView = findViewById(R.id.externalWebView);

        // 인증 완료 후 처리
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }

            // The request-based overload is used from API 24; older releases call the String
            // overload below, so both check the same prefix.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                final String url = request.getUrl().toString();

                // Example: "uid:abc123" splits into "" and "abc123", and "abc123" is returned to
                // the caller. The screen closes through the posted task rather than through the
                // return value.
                if (url.startsWith("uid:")) {

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {


                            Intent intent = new Intent();
                            intent.putExtra(OrderMainActivity.UID_EXTRA_KEY, url.split("uid:")[1]);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                // The default result lets the WebView handle the link itself; ending the screen is
                // left to the posted task.
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Overload for releases before API 24, with the same uid rule as above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                if (url.startsWith("uid:")) {

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {


                            Intent intent = new Intent();
                            intent.putExtra(OrderMainActivity.UID_EXTRA_KEY, url.split("uid:")[1]);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // 지우지말것
        webView.setWebChromeClient(new WebChromeClient() {
            // window.close 호출 시 결과 없이 종료한다
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);

                setResult(RESULT_CANCELED);
                finish();
            }

            // 스크립트가 창을 닫지 못한 경우에도 결과 없이 종료한다
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                String message = consoleMessage.message();

                // Compared ignoring case against the whole message, so a console line with any
                // other text does not end the screen.
                if (message.equalsIgnoreCase("Scripts may close only the windows that were opened by it.")) {

                    setResult(RESULT_CANCELED);
                    finish();
                }

                return super.onConsoleMessage(consoleMessage);
            }
        });

        // With no extra nothing is loaded, and the screen stays blank until the user leaves.
        String url = getIntent().getStringExtra("external_url");
        if (url != null) {

            Log.d("test", "url : " + url);

            webView.loadUrl(url);
        }
    }
    private Handler getHandler() {

        return handler;
    }

    public void clickBack(View v) {

        finish();
    }

    public void finish() {

        super.finish();

        // Called after super.finish so it replaces the default exit transition on every path,
        // including the result paths above.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }
}
