/*
 * Checks the two payment paths between the main page and other screens. A card payment goes from
 * the page's payment bridge call to a card app intent and back, and its result becomes an
 * order_payment script call. A web payment goes from a pay_request.php link to PayWebViewActivity,
 * whose payResult bridge call finishes that screen with a result the main screen turns into
 * pay_result. Links in a popup window are also checked: only the app's own pay address may reach
 * the payment screen.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;

import co.kr.tordeno.mmthcoffee.Webview.OrderWebView;
import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;
import core.app.base.common.util.KisPayment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private OrderMainActivity main;

    @Before
    public void setUp() throws Exception {
        AppStorage.saveUid(AppTestSupport.setUp(), "member7");
        main = Robolectric.buildActivity(OrderMainActivity.class).setup().get();
    }

    /** Pays by card from the main page and hands the card app's result back; returns what the page was given. */
    private String payByCard(Intent cardResult) {
        ((OrderWebView.JsBridge) AppTestSupport.bridge(main.orderWebView)).payment("{\"amount\":\"4500\",\"goods\":\"latte\"}");
        // The JSON fields amount and goods are expected as extras of the same names on the card
        // app intent, which is sent under KIS_REQUEST_CODE.
        IntentForResult card = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(KisPayment.ACTION_PAYMENT, card.intent.getAction());
        assertEquals("4500", card.intent.getStringExtra("amount"));
        assertEquals("latte", card.intent.getStringExtra("goods"));
        assertEquals(KisPayment.KIS_REQUEST_CODE, card.requestCode);
        // Delivering the result through the shadow routes it to onActivityResult under the request
        // code of the intent it was started with.
        shadowOf(main).receiveResult(card.intent, Activity.RESULT_OK, cardResult);
        return shadowOf(main.orderWebView).getLastLoadedUrl();
    }

    @Test
    public void approvedCardPaymentHandsApprovalAndOrderToPage() {
        assertEquals("javascript:order_payment('A123', 'O77')", payByCard(new Intent()
                .putExtra(KisPayment.EXTRA_RESULT_TYPE, KisPayment.RESULT_SUCCESS)
                .putExtra(KisPayment.EXTRA_APPROVAL, "A123")
                .putExtra(KisPayment.EXTRA_ORDER_DATA, "O77")));
    }

    @Test
    public void failedCardPaymentHandsErrorToPage() {
        // No approval extra is set, so the first argument is the text null, and the error message
        // fills the second argument.
        assertEquals("javascript:order_payment('null', 'declined')", payByCard(new Intent()
                .putExtra(KisPayment.EXTRA_RESULT_TYPE, "fail")
                .putExtra(KisPayment.EXTRA_ERROR, "declined")));
    }

    @Test
    public void webPaymentResultGoesToPage() throws Exception {
        String link = AppTestSupport.pageUrl("pay_request.php?order=5");
        AppTestSupport.followLink(main.orderWebView, link);
        IntentForResult payPage = shadowOf(main).getNextStartedActivityForResult();
        // A pay_request.php link on the app's own server opens the payment screen instead of the
        // browser, unlike the example.com link in MainScreenTest.
        assertEquals(PayWebViewActivity.class.getName(), payPage.intent.getComponent().getClassName());
        assertEquals(AppConfig.PAY_REQUEST_CODE, payPage.requestCode);

        PayWebViewActivity pay = Robolectric.buildActivity(PayWebViewActivity.class, payPage.intent).setup().get();
        WebView page = pay.findViewById(R.id.externalWebView);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        // The bridge is reached by reflection, with setAccessible, so the test never names the
        // bridge's type.
        Object bridge = AppTestSupport.bridge(page);
        Method payResult = bridge.getClass().getMethod("payResult", String.class);
        payResult.setAccessible(true);
        payResult.invoke(bridge, "done");
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        Intent result = shadowOf(pay).getResultIntent();
        // The page's result text travels back under key_pay_result.
        assertEquals("done", result.getStringExtra("key_pay_result"));

        shadowOf(main).receiveResult(payPage.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:pay_result('done')", shadowOf(main.orderWebView).getLastLoadedUrl());
    }

    @Test
    public void popupStartsPaymentOnlyForTheAppsOwnPayLink() {
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = main.orderWebView.new WebViewTransport();
        opened.obj = transport;
        // onCreateWindow hands the popup web view back through the transport in the message, which
        // is where the test finds it.
        shadowOf(main.orderWebView).getWebChromeClient().onCreateWindow(main.orderWebView, false, true, opened);

        AppTestSupport.followLink(transport.getWebView(), AppTestSupport.pageUrl("pay_request.php?order=5"));
        assertEquals(PayWebViewActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The same file name on another host opens the general sub screen instead.
        AppTestSupport.followLink(transport.getWebView(), "https://example.com/pay_request.php");
        assertEquals(ExternalWebViewActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
