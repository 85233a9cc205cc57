/*
 * Runs the launch flow from SplashActivity against the AppServer that AppTestSupport started, and
 * checks where it leads. Without a member id it must reach FirstActivity and from there main. With
 * a member id it must go straight to OrderMainActivity, carrying the notification extras. It must
 * reach main even when app info cannot be had. The last tests check the guest main page, and how
 * AppStorage keeps and clears app info fields.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.waldget.stamp.WaldNDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;
import java.time.Duration;

import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.setUp();
    }

    /** Launches with the app info fetched from the given server. */
    private Intent launch(Intent intent, String server) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().visible().get();
        // This is set after setup and before the looper is advanced below, replacing the address
        // AppTestSupport.setUp gave.
        new WaldNDK().setTitleUrl(server);
        ShadowActivity shadow = shadowOf(splash);
        AppTestSupport.await(() -> {
            // Each round moves the looper clock by 100 ms so the splash's timers come due, while
            // await's real sleeps let its network threads post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return splash.isFinishing();
        });
        // This is the intent of the screen the splash opened before finishing.
        return shadow.getNextStartedActivity();
    }

    @Test
    public void launchWithoutMemberSavesAppInfoAndOpensFirstScreenWhoseButtonOpensMain() throws Exception {
        Intent next = launch(new Intent(Intent.ACTION_MAIN), AppConfig.BASE_URL);

        // The value 0 is the first_login field saved from the app info that the app server
        // returned.
        assertEquals("0", AppStorage.getString(app, AppStorage.KEY_FIRST_LOGIN));
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());

        FirstActivity first = Robolectric.buildActivity(FirstActivity.class, next).setup().get();
        first.findViewById(R.id.startButton).performClick();
        assertEquals(OrderMainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void launchWithMemberOpensMainWithNotificationExtras() throws Exception {
        AppStorage.saveUid(app, "member7");
        Intent next = launch(new Intent(Intent.ACTION_MAIN).putExtra("NotificationTitle", "hello"), AppConfig.BASE_URL);

        assertEquals(OrderMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello", next.getStringExtra("NotificationTitle"));

        OrderMainActivity main = Robolectric.buildActivity(OrderMainActivity.class, next).setup().get();
        // The saved member id becomes the pid of the main page address.
        assertEquals(AppTestSupport.pageUrl("main.php?pid=member7"), main.orderWebView.getUrl());
    }

    @Test
    public void appInfoRefusedUnreadableOrUnreachableStillLeavesTheSplash() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves a port nobody listens on, so the
        // third address refuses connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String[] servers = {
                AppConfig.BASE_URL + "/app_info.php?app_code=other&then=",  // knows no such app: result 404
                AppConfig.BASE_URL + "/nothing",                           // answers a page that is not JSON
                "http://localhost:" + closed.getLocalPort()};              // does not answer
        for (String server : servers) {
            Intent next = launch(new Intent(Intent.ACTION_MAIN), server);
            // Each failure must still end the splash and lead to main.
            assertEquals(OrderMainActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void guestMainLoadsGuestPageAndOpensSignIn() {
        OrderMainActivity main = Robolectric.buildActivity(OrderMainActivity.class).setup().get();

        // Without a member id, the page uses pid=paperlot, and the main screen at once starts the
        // sign-in page for a result.
        assertEquals(AppTestSupport.pageUrl("main.php?pid=paperlot"), main.orderWebView.getUrl());
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CertWebViewActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void appInfoFieldsAreSavedUnderTheirNamesAndClearedWithTheMember() throws Exception {
        AppStorage.saveUid(app, "member7");
        AppStorage.saveAppInfo(app, "{\"result\":\"200\",\"first_login\":\"1\",\"notice\":\"Y\"}");

        assertEquals("1", AppStorage.getString(app, AppStorage.KEY_FIRST_LOGIN));
        assertEquals("Y", AppStorage.getString(app, "notice"));
        // clear empties the whole storage file, so both the app info field and the member id read
        // back as empty strings.
        AppStorage.clear(app);
        assertEquals("", AppStorage.getString(app, "notice"));
        assertEquals("", AppStorage.loadUid(app));
    }
}
