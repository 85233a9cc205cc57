/*
 * Drives the order main screen through its web view to check how it routes links and navigation.
 * Phone and outside links go to other apps, and app pages open further main screens for a result.
 * The page's goUrl bridge call and the back key each either reload, open a screen, or finish with
 * a result. Screens opened for a page are built from the very intent the first screen started, so
 * their result codes match what the app itself would see. The offline layout is checked against
 * main-frame and sub-resource load errors.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import co.kr.tordeno.mmthcoffee.Webview.OrderWebView;
import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private OrderMainActivity main;

    @Before
    public void setUp() throws Exception {
        AppStorage.saveUid(AppTestSupport.setUp(), "member7");
        main = Robolectric.buildActivity(OrderMainActivity.class).setup().get();
    }

    /**
     * Follows a link, lets posted work run, then takes the started-for-result intent; this is null
     * if the link started nothing for a result.
     */
    private IntentForResult follow(String url) {
        AppTestSupport.followLink(main.orderWebView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The main screen the app opens for a link to the page. */
    private OrderMainActivity open(String page) {
        return Robolectric.buildActivity(OrderMainActivity.class, follow(AppTestSupport.pageUrl(page)).intent).setup().get();
    }

    /**
     * The bridge call's effect is not checked at once; the test waits until the given condition
     * holds.
     */
    private static void goUrl(OrderMainActivity screen, String url, BooleanSupplier done) throws InterruptedException {
        ((OrderWebView.JsBridge) AppTestSupport.bridge(screen.orderWebView)).goUrl(url);
        AppTestSupport.await(done);
    }

    private static void back(OrderMainActivity screen) {
        // dispatchKeyEvent must return true, meaning the screen consumed the back key rather than
        // leaving it to default handling.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void telLinkOpensDialer() {
        AppTestSupport.followLink(main.orderWebView, "tel:0212345678");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
    }

    @Test
    public void outsideLinkOpensBrowser() {
        for (String link : new String[] {"https://example.com/news", "https://example.com/pay_request.php"}) {
            AppTestSupport.followLink(main.orderWebView, link);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
    }

    @Test
    public void offlineLayoutShowsWhenThePageFailsNotItsImagesAndHidesWhenAnotherPageLoads() {
        WebViewClient client = shadowOf(main.orderWebView).getWebViewClient();
        // The proxy answers false to isForMainFrame and null to every other method, so the request
        // looks like an image or other sub-resource of the page.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        client.onReceivedError(main.orderWebView, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "no host"; }
        });
        // An error on a sub-resource must leave the offline layout hidden.
        assertEquals(View.GONE, main.notOnlineImageView.getVisibility());

        // The older callback, which has no request, is treated as a failure of the page itself and
        // shows the layout.
        client.onReceivedError(main.orderWebView, WebViewClient.ERROR_HOST_LOOKUP, "no host", main.orderWebView.getUrl());
        assertEquals(View.VISIBLE, main.notOnlineImageView.getVisibility());
        String page = AppTestSupport.pageUrl("menu.php");
        main.orderWebView.loadUrl(page);
        client.onPageFinished(main.orderWebView, page);
        // Idling one more second lets work posted with a delay of up to a second run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.notOnlineImageView.getVisibility());
    }

    @Test
    public void storeSelectPageOpensMainScreenForStoreSelect() throws Exception {
        IntentForResult next = follow(AppTestSupport.pageUrl("store_select.php"));
        assertEquals(OrderMainActivity.REQUEST_STORE_SELECT, next.requestCode);
        OrderMainActivity store = Robolectric.buildActivity(OrderMainActivity.class, next.intent).setup().get();
        assertTrue(store.orderWebView.getUrl().startsWith(AppTestSupport.pageUrl("store_select.php")));

        // refreshed and closed with no link: OK with no data
        ((OrderWebView.JsBridge) AppTestSupport.bridge(store.orderWebView)).refreshPage("");
        // refreshOnResult is set through the bridge, so the test waits for it to turn true before
        // pressing back.
        AppTestSupport.await(() -> store.refreshOnResult);
        back(store);
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
        // A result with empty data must not make the main screen finish.
        main.onActivityResult(next.requestCode, Activity.RESULT_OK, shadowOf(store).getResultIntent());
        assertFalse(main.isFinishing());
    }

    @Test
    public void goUrlWithTheSamePageReloadsIt() throws Exception {
        String page = main.orderWebView.getUrl();
        // Going to the same address as the current page gives exactly one reload and opens no new
        // screen.
        goUrl(main, page, () -> shadowOf(main.orderWebView).getReloadInvocations() == 1);
        assertEquals(page, main.orderWebView.getUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void goUrlOnOrderMainOpensThePageInNewScreen() throws Exception {
        // A bare file name is resolved under BASE_URL plus ORDER_PATH, and the main screen opens
        // it as a sub page instead of navigating itself.
        goUrl(main, "order_history.php", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OrderMainActivity.REQUEST_EXTERNAL_WEB, next.requestCode);
        assertTrue(next.intent.getStringExtra("main_url").startsWith(AppConfig.BASE_URL + AppConfig.ORDER_PATH + "/order_history.php"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void goUrlElsewhereFinishesWithTheLink() throws Exception {
        OrderMainActivity notice = open("notice.php");
        String link = AppTestSupport.pageUrl("event.php");
        // The notice screen is not the order main screen, so goUrl closes it and hands the link
        // back under URL_EXTRA_KEY.
        goUrl(notice, link, notice::isFinishing);
        assertEquals(ExternalWebViewActivity.resultCodeForLink, shadowOf(notice).getResultCode());
        assertEquals(link, shadowOf(notice).getResultIntent().getStringExtra(OrderMainActivity.URL_EXTRA_KEY));
    }

    @Test
    public void backOnCartPageUpdatesQuantities() {
        OrderMainActivity cart = open("order_cart.php");
        back(cart);
        // On the cart page, back runs the page's quantity update instead of closing the screen.
        assertEquals("javascript:update_cart_qty()", shadowOf(cart.orderWebView).getLastLoadedUrl());
        assertFalse(cart.isFinishing());
    }

    @Test
    public void backOnOrderResultReturnsToOrderMain() throws Exception {
        // main is swapped for a screen showing order_main.php so the result below lands on that
        // page.
        main = open("order_main.php");
        OrderMainActivity result = open("order_result.php");
        back(result);
        AppTestSupport.await(result::isFinishing);
        assertEquals(ExternalWebViewActivity.resultCodeForLink, shadowOf(result).getResultCode());
        shadowOf(main).receiveResult(result.getIntent(), shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        // A resultCodeForLink result from the order result screen makes the order main screen
        // reload once instead of closing.
        assertEquals(1, shadowOf(main.orderWebView).getReloadInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backElsewhereFinishesCancelled() {
        OrderMainActivity notice = open("notice.php");
        // Back on any other page closes the screen with RESULT_CANCELED and no link.
        back(notice);
        assertTrue(notice.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notice).getResultCode());
    }
}
