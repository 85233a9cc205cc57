/*
 * Receives push data messages. If a screen has registered a PushCallback, it hands the title and
 * message to it. With none registered, it posts a notification that opens SplashActivity with the
 * title and link as extras. New push tokens are stored through AppStorage.saveToken, under the key
 * that ServerHelper later sends. pushCallback is static, so it is shared between this service and
 * whichever screen set it, and it stays set until replaced or cleared with null.
 */
package co.kr.tordeno.mmthcoffee.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import co.kr.tordeno.mmthcoffee.R;
import co.kr.tordeno.mmthcoffee.SplashActivity;
import core.app.base.common.util.AppStorage;

/**
 * 푸시 메시지를 받는다. 앞에 떠 있는 화면이 있으면 그 화면의 알림창으로, 없으면 알림으로 보여준다.
 */
public class MessagingService extends FirebaseMessagingService {

    public interface PushCallback {
        void showAlert(String title, String message);
    }

    private static final String CHANNEL_ID = "push";

    private static PushCallback pushCallback;

    public static void setPushCallback(PushCallback callback) {
        pushCallback = callback;
    }

    @Override
    public void onNewToken(String token) {
        AppStorage.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data message carries title, message and link. A missing key yields null, which is
        // passed on without a check.
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        String link = data.get("link");

        // The callback is read into a local once, so a screen clearing the static field between
        // the check and the call cannot turn it null.
        PushCallback callback = pushCallback;
        if (callback != null) {
            // Only the notification path carries link; showAlert gets just the title and message.
            callback.showAlert(title, message);
        } else {
            showNotification(title, message, link);
        }
    }

    private void showNotification(String title, String message, String link) {
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK is needed because a service has no task of its own; CLEAR_TOP drops screens
        // above an existing SplashActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (title != null) {
            intent.putExtra("NotificationTitle", title);
        }
        // This extra is added even when link is null, unlike the title.
        intent.putExtra("NotificationLink", link);
        // The request code is the current time cut to an int, so each notification gets its own
        // PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would rewrite the extras of an
        // earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26 on; creating the same id again leaves the existing
            // channel in place.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The id is also time-based, so each message shows as a separate notification. Two
        // messages in the same millisecond share an id, and the later one replaces the earlier.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
