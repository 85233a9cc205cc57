/*
 * Shows a stamp-card web page inside a panel sized from the screen width, with the window
 * brightness raised to full while the screen is in front. onCreate sets up the WebView and a
 * JavaScript bridge, then waits for the first layout pass, because the base layout's width is only
 * known then; at that point the panel is sized and the page URL is loaded. WaldNDK builds that URL
 * from the stored user id. onResume raises the brightness to 1 and onPause puts back the value
 * saved at creation. Both exits shown here go through finish, which plays a slide-down animation.
 */
package co.kr.tordeno.mmthcoffee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.waldget.stamp.WaldNDK;

import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;

public class BarcodeWebViewActivity extends Activity {

    private LinearLayout baseLayout;
    private FrameLayout webBaseLayout;
    private WebView externalWebView;

    /**
     * Captured in onCreate and restored in onPause; -1 is the window value meaning no brightness
     * override, so restoring it hands brightness back to the system setting.
     */
    private float savedBrightness = -1;
    private WaldNDK ndk = new WaldNDK();

    /**************** 바인딩 클래스 시작 ******************/
    private class WebBridge {

        /**
         * Page scripts call this as PaperlotBridge.closeView(...); the message is ignored, and the
         * call runs the overridden finish so the exit animation plays.
         */
        @JavascriptInterface
        public void closeView(String message) {

            BarcodeWebViewActivity.this.finish();
        }
    }
    /**************** 바인딩 클래스 끝 ******************/

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        ndk.setTitleUrl(AppConfig.TITLE_URL);

        baseLayout = findViewById(R.id.baseView);
        externalWebView = findViewById(R.id.externalWebView);
        webBaseLayout = findViewById(R.id.webBaseView);

        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        // Saved before onResume overrides it, so onPause has the original to put back.
        savedBrightness = layoutpars.screenBrightness;

        ViewTreeObserver vto = baseLayout.getViewTreeObserver();

        // Widths read as zero until the first layout pass, so sizing and the first page load wait
        // for this callback.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int width = getBaseLayout().getWidth();

                // Removed before the requestLayout calls below, which would otherwise fire this
                // listener again and reload the page.
                getBaseLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Example: a 1080 px base width gives a panel 972 px wide and 874 px high (864 +
                // 10).
                getWebBaseLayout().getLayoutParams().width = (int)(width * 0.9);
                getWebBaseLayout().getLayoutParams().height = (int)((width * 0.8) + 10);

                getWebView().requestLayout();
                getBaseLayout().requestLayout();
                getWebBaseLayout().requestLayout();

                String userId = AppStorage.loadUid(BarcodeWebViewActivity.this);

                // The stored user id, the page path and the base URL go to WaldNDK, and the string
                // it returns is loaded as it is.
                String url = getNdk().getUrlFromUrl("stamp_card_shaking.php?pid=", AppConfig.BASE_URL, userId);

                getWebView().loadUrl(url);
            }
        });

        externalWebView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = externalWebView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // JS인터페이스 적용
        externalWebView.addJavascriptInterface(new WebBridge(), "PaperlotBridge");
    }

    @Override
    protected void onResume() {
        super.onResume();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 1 is full brightness, and it applies to this window only.
        params.screenBrightness = 1;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onPause() {
        super.onPause();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = savedBrightness;
        getWindow().setAttributes(params);
    }

    public void clickBack(View v) {

        finish();
    }

    public void finish() {

        super.finish();

        // Called after super.finish so the slide-down replaces the default exit transition.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_up_to_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private LinearLayout getBaseLayout() { return baseLayout; }
    private FrameLayout getWebBaseLayout() { return webBaseLayout; }
    private WebView getWebView() { return externalWebView; }

    private WaldNDK getNdk() {

        return ndk;
    }
}
