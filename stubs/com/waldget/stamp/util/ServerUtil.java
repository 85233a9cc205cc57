package com.waldget.stamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.waldget.stamp.WaldNDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the stamp SDK's ServerUtil: the network check and the app-info request to the
 * app's server (the title URL set on WaldNDK), over plain HTTP.
 */
public class ServerUtil {

    public interface ResultInterface {
        void callbackResult(String result);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Asks the server for the app info and hands the reply body to the callback. */
    public static void getAppInfo(ResultInterface callback, String appCode, String brand) throws IOException {
        String query = "app_code=" + URLEncoder.encode(appCode, "UTF-8") + "&brand=" + URLEncoder.encode(brand, "UTF-8");
        callback.callbackResult(get(new URL(WaldNDK.getTitleUrl() + "/app_info.php?" + query)));
    }

    private static String get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            return read(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
