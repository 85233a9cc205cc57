/*
 * Robolectric tests of the script bridge that ExternalWebViewActivity gives the member_leave page.
 * Each test starts from a stored uid and a closed session with no callbacks. It then opens the
 * page through open(), calls one bridge method, and checks which URL the page loaded last or which
 * screen was started next.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import co.kr.tordeno.mmthcoffee.Webview.WaldWebView;
import core.app.base.common.util.AppStorage;
import e.b.a.p;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalTest {

    private static final String WITHDRAW = "javascript:withdraw()";

    private Application app;
    private ExternalWebViewActivity screen;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.setUp();
        // Matches the pid in the page URL opened below; the log-out test expects this value to be
        // reset to "".
        AppStorage.saveUid(app, "member7");
        // Signing out here as well as after each test matters because p.w() returns one static
        // session shared by every test.
        signOut();
    }

    @After
    public void signOut() {
        // Drops callbacks registered by an earlier screen, so they cannot fire when a later test
        // opens the session.
        p.w().t();
        // In the shown session code this closes the session and runs k() at once, so there is
        // nothing to wait for.
        e.b.d.f.c().e(new e.b.d.h.a_2() {
            @Override
            public void k() { }
        });
    }

    /** Opens the sub page, its session signed in or not, and returns its bridge. */
    private WaldWebView.JavascriptBridge open(boolean signedIn) {
        if (signedIn) {
            // The session is opened before the activity is built, so the screen sees it signed in
            // from its first lifecycle step.
            p.w().open();
        }
        Intent intent = new Intent(app, ExternalWebViewActivity.class);
        ExternalWebViewActivity.putPageExtras(intent, AppTestSupport.pageUrl("member_leave.php?pid=member7"), null, false);
        // setup() drives the activity through create, start and resume before the bridge is
        // fetched.
        screen = Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
        page = screen.findViewById(R.id.externalWebView);
        return (WaldWebView.JavascriptBridge) AppTestSupport.bridge(page);
    }

    @Test
    public void unlinkWithSessionOpenWithdraws() {
        open(true).memberUnlink("kakao");

        // There is no waiting here: with the session open, the withdraw script must already be
        // loaded when memberUnlink returns.
        assertEquals(WITHDRAW, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void unlinkWithSessionClosedAsksToSignInAndThenWithdraws() throws Exception {
        open(false).memberUnlink("kakao");
        // The dialog appears asynchronously, so the test polls for it instead of asserting at
        // once.
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Proves the withdraw script is held back until the dialog is answered.
        assertNotEquals(WITHDRAW, shadowOf(page).getLastLoadedUrl());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.await(() -> WITHDRAW.equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void logOutClearsStoredDataAndStartsFirstScreenInNewTask() {
        open(true).logOut("");
        // Runs the tasks posted to the main looper, so the stored uid, the session and the started
        // activity are settled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", AppStorage.loadUid(app));
        assertFalse(p.w().isOpened());
        Intent first = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking checks that both flags are set while allowing any other flags the activity adds.
        assertEquals(flags, first.getFlags() & flags);
    }
}
