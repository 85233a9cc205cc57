/*
 * Loads the URL stored by putPayUrl into a JavaScript-enabled web view and registers PayBridge
 * under the name PaperlotBridge. When the page calls payResult, the result string goes back to the
 * caller as an activity result. Every way out goes through the overridden finish, so each close
 * plays the same slide-down animation.
 */
package co.kr.tordeno.mmthcoffee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the pay page of a "pay_request" link. The page hands its result to
 * PaperlotBridge.payResult(result); the screen then finishes with RESULT_OK and "key_pay_result".
 * Back cancels.
 */
public class PayWebViewActivity extends Activity {

    /**
     * Callers put the address here before starting the screen; onCreate reads the same pay_url
     * extra back.
     */
    public static void putPayUrl(Intent intent, String url) {

        intent.putExtra("pay_url", url);
    }

    private class PayBridge {

        @JavascriptInterface
        public void payResult(String result) {

            Intent intent = new Intent();
            intent.putExtra("key_pay_result", result);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        findViewById(R.id.topView).setVisibility(View.GONE);

        WebView webView = findViewById(R.id.externalWebView);
        // Without a WebViewClient, the web view hands link navigation to another app; with this
        // default client, links load in place.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new PayBridge(), "PaperlotBridge");
        webView.loadUrl(getIntent().getStringExtra("pay_url"));
    }

    /**
     * Finishes without calling setResult, so the caller gets RESULT_CANCELED.
     */
    public void clickBack(View v) {

        finish();
    }

    public void finish() {

        super.finish();

        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }
}
