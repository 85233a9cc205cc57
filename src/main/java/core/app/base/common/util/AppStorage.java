/*
 * Stores strings in one private SharedPreferences file, app_storage, which every key here shares.
 * Because of that, clear removes the member id, the push token and the app info together. Reads
 * through getString return the empty string for any key that was never saved.
 */
package core.app.base.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 앱 정보, 회원 아이디, 푸시 토큰을 SharedPreferences에 저장한다.
 */
public class AppStorage {

    public static final String KEY_FIRST_LOGIN = "first_login";
    public static final String KEY_APP_INFO = "app_info";
    public static final String KEY_UID = "uid";
    public static final String KEY_PUSH_TOKEN = "push_token";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_storage", Context.MODE_PRIVATE);
    }

    /**
     * 서버에서 받은 앱 정보 전체와 그 최상위 값을 각각의 이름으로 저장한다.
     */
    public static void saveAppInfo(Context context, String json) throws JSONException {
        // Parsing comes first, so malformed JSON throws before anything is written.
        JSONObject info = new JSONObject(json);
        SharedPreferences.Editor editor = prefs(context).edit().putString(KEY_APP_INFO, json);
        // Each top-level field becomes its own entry; for example,
        // {"result":"200","first_login":"1"} stores result and first_login beside app_info. A
        // field named uid or push_token would replace that stored value, and one named app_info
        // would replace the full text, since the later put wins.
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, info.getString(key));
        }
        // commit writes synchronously, so a read right after this sees the new values.
        editor.commit();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveUid(Context context, String uid) {
        prefs(context).edit().putString(KEY_UID, uid).commit();
    }

    public static String loadUid(Context context) {
        return getString(context, KEY_UID);
    }

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString(KEY_PUSH_TOKEN, token).commit();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
