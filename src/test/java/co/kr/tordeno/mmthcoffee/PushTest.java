/*
 * Checks how a push message reaches the user, depending on whether a main screen is in front.
 * MessagingService is created and given a message directly. With a resumed screen it shows a
 * dialog and posts nothing; with the screen paused it posts a notification that opens
 * SplashActivity with the title and link as extras. The last test starts a main screen with those
 * extras and checks which page it opens for each link.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import co.kr.tordeno.mmthcoffee.push.MessagingService;
import core.app.base.common.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.setUp();
        AppStorage.saveUid(app, "member7");
    }

    private static void push(String title, String link) {
        // Every message carries the body text ready; the link is added only when given, so a null
        // link leaves the key out altogether.
        RemoteMessage.Builder message = new RemoteMessage.Builder("x").addData("title", title).addData("message", "ready");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(
                (link == null ? message : message.addData("link", link)).build());
    }

    private String routed(String title, String link) {
        Intent push = new Intent().putExtra("NotificationTitle", title).putExtra("NotificationLink", link);
        OrderMainActivity main = Robolectric.buildActivity(OrderMainActivity.class, push).setup().get();
        // The page chosen for the push is read from the main_url extra of the screen the main
        // screen starts.
        return shadowOf(main).getNextStartedActivity().getStringExtra("main_url");
    }

    @Test
    public void pushWithScreenInFrontShowsItInTheScreensDialog() throws Exception {
        Robolectric.buildActivity(OrderMainActivity.class).setup();
        push("Order", "NOTICE");

        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Order", shadowOf(dialog).getTitle());
        assertEquals("ready", shadowOf(dialog).getMessage());
        // A message shown in a dialog must not also be posted as a notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void pushWithNoScreenPostsNotificationThatOpensSplashWithItsExtras() {
        // Pausing leaves no screen in front, which sends the message down the notification path.
        Robolectric.buildActivity(OrderMainActivity.class).setup().pause();
        push("Order", "COUPON");

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Order", open.getStringExtra("NotificationTitle"));
        assertEquals("COUPON", open.getStringExtra("NotificationLink"));
    }

    @Test
    public void mainScreenRoutesPushExtrasToTheirPages() {
        assertTrue(routed("Notice", "NOTICE").startsWith(AppTestSupport.pageUrl("notice.php?pid=member7")));
        assertTrue(routed("Coupon", "COUPON").startsWith(AppTestSupport.pageUrl("coupon_book.php?pid=member7")));
        // A push with no link, titled [Order] ready, opens order history.
        assertTrue(routed("[Order] ready", null).startsWith(AppTestSupport.pageUrl("order_history.php?pid=member7")));
    }
}
