/*
 * Posts a member id together with the stored push token to member_register.php on a new thread,
 * and delivers the reply text to a ResultInterface on the main thread. init must run before
 * request, because the worker posts the reply through the static handler that init creates. The
 * token is whatever AppStorage holds under KEY_PUSH_TOKEN, which is the empty string when none has
 * been saved yet.
 */
package core.app.base.common.server;

import android.content.Context;
import android.os.Handler;

import com.waldget.stamp.util.ServerUtil;

import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 로그인한 회원을 푸시 토큰과 함께 서버에 등록한다.
 */
public class ServerHelper {

    private static Handler handler;

    /**
     * 응답을 넘겨줄 메인 스레드를 정한다.
     */
    public static void init(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * 회원 등록을 백그라운드에서 보내고 응답을 메인 스레드에서 callback에 넘긴다.
     */
    public static void request(Context context, final ServerUtil.ResultInterface callback, String uid) throws IOException {
        // The URL and body are built on the calling thread, so a bad URL or an encoding failure
        // throws to the caller rather than inside the worker; uid must not be null.
        final URL url = new URL(AppConfig.BASE_URL + "/member_register.php");
        // For example, uid member7 and token abc give uid=member7&token=abc&os=android. Encoding
        // keeps any & or = inside a value from splitting the fields.
        final String body = "uid=" + URLEncoder.encode(uid, "UTF-8")
                + "&token=" + URLEncoder.encode(AppStorage.getString(context, AppStorage.KEY_PUSH_TOKEN), "UTF-8")
                + "&os=android";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = post(url, body);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.callbackResult(result);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String post(URL url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Connecting and reading each get 10 s, after which the call fails with an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // An error status makes this call throw, so only a successful reply reaches the
            // callback.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies bytes until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            // This runs even when writing or reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}
