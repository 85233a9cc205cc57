package external.share.sdk;

import android.content.Intent;

/**
 * Stand-in for the Kakao sign-in SDK (a sign-in service, not rebuilt here): the SDK entry. The stand-in signs in without
 * another screen, so it has no activity result of its own to take.
 */
public class KakaoSdk {

    private static final KakaoSdk INSTANCE = new KakaoSdk();

    public static KakaoSdk getInstance() {
        return INSTANCE;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void pause() {
    }
}
