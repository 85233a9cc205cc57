package e.b.e.f.e;

import android.util.Log;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): the logger.
 */
public class a_2 {

    public static void e(String message) {
        Log.e("kakao", message);
    }
}
