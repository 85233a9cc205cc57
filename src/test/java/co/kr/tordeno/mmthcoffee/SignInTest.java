/*
 * Checks when the main screen asks the user to sign in. With no uid saved, it opens
 * CertWebViewActivity at CERT_URL for a result. A uid: link in that page ends sign-in, and the
 * main screen then saves the uid, loads the main page for it and registers the member with the
 * test server. A screen opened for a given page address asks for nothing.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // No uid is saved here, unlike the other test classes, so every main screen starts as a
        // guest.
        app = AppTestSupport.setUp();
    }

    @Test
    public void guestSignsInAndMainSavesRegistersAndShowsTheMember() throws Exception {
        OrderMainActivity main = Robolectric.buildActivity(OrderMainActivity.class).setup().get();
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OrderMainActivity.REQUEST_LOGIN, signIn.requestCode);
        assertEquals(AppConfig.CERT_URL, signIn.intent.getStringExtra("external_url"));

        CertWebViewActivity cert = Robolectric.buildActivity(CertWebViewActivity.class, signIn.intent).setup().get();
        // A link of the form uid: plus an id carries the signed-in id; cert finishes OK with
        // member9 under UID_EXTRA_KEY.
        AppTestSupport.followLink(cert.findViewById(R.id.externalWebView), "uid:member9");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cert.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cert).getResultCode());
        Intent result = shadowOf(cert).getResultIntent();
        assertEquals("member9", result.getStringExtra(OrderMainActivity.UID_EXTRA_KEY));

        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        assertEquals("member9", AppStorage.loadUid(app));
        assertEquals(AppTestSupport.pageUrl("main.php?pid=member9"), main.orderWebView.getUrl());
        // Registration is not checked at once; the test waits until member9 appears among the
        // server's members.
        AppTestSupport.await(() -> AppTestSupport.server.getMembers().containsKey("member9"));
    }

    @Test
    public void guestPageScreenOpensNoSignIn() {
        Intent intent = new Intent(app, OrderMainActivity.class)
                .putExtra("main_url", AppTestSupport.pageUrl("menu.php?pid=paperlot"));
        OrderMainActivity page = Robolectric.buildActivity(OrderMainActivity.class, intent).setup().get();
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }
}
