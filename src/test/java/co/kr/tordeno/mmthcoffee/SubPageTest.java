/*
 * Checks the sub screen that the main page opens for ppcard.php and how its results come back.
 * Every test starts from that ExternalWebViewActivity, built from the intent main started. Each
 * test ends it with a link, goUrl, the close button or a nested screen's result, and returnToMain
 * hands that result to main as the app would. A result carrying a link closes main too so the link
 * passes further up, RESULT_OK makes main load the order page, and a cancel leaves main as it was.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import co.kr.tordeno.mmthcoffee.Webview.WaldWebView;
import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class SubPageTest {

    private OrderMainActivity main;
    private Intent started;
    private ExternalWebViewActivity sub;

    @Before
    public void setUp() throws Exception {
        AppStorage.saveUid(AppTestSupport.setUp(), "member7");
        main = Robolectric.buildActivity(OrderMainActivity.class).setup().get();
        AppTestSupport.followLink(main.orderWebView, AppTestSupport.pageUrl("ppcard.php"));
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExternalWebViewActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(OrderMainActivity.REQUEST_EXTERNAL_WEB, next.requestCode);
        // The started intent is kept so returnToMain can match the result to main's request.
        started = next.intent;
        sub = Robolectric.buildActivity(ExternalWebViewActivity.class, started).setup().get();
    }

    private WaldWebView page() {
        return sub.findViewById(R.id.externalWebView);
    }

    /** Hands the finished sub page's result to the main screen. */
    private void returnToMain(int resultCode) {
        assertTrue(sub.isFinishing());
        assertEquals(resultCode, shadowOf(sub).getResultCode());
        // receiveResult needs the original intent to find the request code main used.
        shadowOf(main).receiveResult(started, resultCode, shadowOf(sub).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkToAnotherPageReturnsItAndMainPassesItOn() {
        String link = AppTestSupport.pageUrl("stamp_card.php");
        // The link is followed in the sub screen's own web view, and the sub screen finishes at
        // once with resultCodeForLink.
        AppTestSupport.followLink(page(), link);
        returnToMain(ExternalWebViewActivity.resultCodeForLink);
        // main does not open the link itself: it finishes with the same code and link so its own
        // caller gets them.
        assertTrue(main.isFinishing());
        assertEquals(ExternalWebViewActivity.resultCodeForLink, shadowOf(main).getResultCode());
        assertEquals(link, shadowOf(main).getResultIntent().getStringExtra(OrderMainActivity.URL_EXTRA_KEY));
    }

    @Test
    public void linkOnTheServersOtherAddressIsReturnedAsAnAppLink() {
        // The same page on ALT_BASE_URL counts as an app page, so it is returned instead of being
        // loaded.
        AppTestSupport.followLink(page(), AppTestSupport.pageUrl("stamp_card.php").replace(AppConfig.BASE_URL, AppConfig.ALT_BASE_URL));
        assertTrue(sub.isFinishing());
        assertEquals(ExternalWebViewActivity.resultCodeForLink, shadowOf(sub).getResultCode());
    }

    @Test
    public void linkFromANestedScreenIsHandedOn() {
        ((WaldWebView.JavascriptBridge) AppTestSupport.bridge(page())).goUrl(AppTestSupport.pageUrl("store_select.php"));
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult nested = shadowOf(sub).getNextStartedActivityForResult();
        // goUrl to store_select.php from a sub screen opens another sub screen for a result, under
        // the store select request code.
        assertEquals(OrderMainActivity.REQUEST_STORE_SELECT, nested.requestCode);
        ExternalWebViewActivity store = Robolectric.buildActivity(ExternalWebViewActivity.class, nested.intent).setup().get();
        String link = AppTestSupport.pageUrl("menu.php?store=3");
        AppTestSupport.followLink((WebView) store.findViewById(R.id.externalWebView), link);

        // The nested screen's result is given to sub directly, and sub passes the link on exactly
        // as it would its own.
        sub.onActivityResult(nested.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertTrue(sub.isFinishing());
        assertEquals(ExternalWebViewActivity.resultCodeForLink, shadowOf(sub).getResultCode());
        assertEquals(link, shadowOf(sub).getResultIntent().getStringExtra(OrderMainActivity.URL_EXTRA_KEY));
    }

    @Test
    public void pageDialogsDismissedWithoutAButtonStillAnswerThePage() {
        for (WebView view : new WebView[] {main.orderWebView, page()}) {
            JsResult result = new JsResult(null);
            // Closing the dialog with cancel rather than a button must still cancel the page's
            // confirm call, on both screens.
            shadowOf(view).getWebChromeClient().onJsConfirm(view, view.getUrl(), "Delete the item?", result);
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(result).wasCancelled());
        }
    }

    @Test
    public void orderEndsWithOkAndMainLoadsItsPage() {
        String order = AppTestSupport.pageUrl("order_main.php?order=5");
        ((WaldWebView.JavascriptBridge) AppTestSupport.bridge(page())).goUrl(order);
        // goUrl to order_main.php finishes the sub screen with RESULT_OK, and main then loads that
        // address itself.
        returnToMain(Activity.RESULT_OK);
        assertTrue(main.orderWebView.getUrl().startsWith(order));
        assertFalse(main.isFinishing());
    }

    @Test
    public void closeCancelsAndLeavesMainAsItWas() {
        String before = main.orderWebView.getUrl();
        sub.findViewById(R.id.closeButton).performClick();
        returnToMain(Activity.RESULT_CANCELED);
        assertEquals(before, main.orderWebView.getUrl());
        // No reload either: a cancel must not touch the main page.
        assertEquals(0, shadowOf(main.orderWebView).getReloadInvocations());
        assertFalse(main.isFinishing());
    }
}
