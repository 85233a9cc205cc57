/*
 * A launch screen that sizes two images to the display, fades one in half a second after each
 * resume and, when the fade ends, requests app info from the server on a background thread. A
 * result of 200 is saved, and the next screen opens once at least 2500 ms have passed since
 * onCreate. Any other result, a JSON error or an I/O error moves on at once with the data already
 * stored. The next screen depends on the saved uid and first-login flag, and the launch extras are
 * passed on to the main screen.
 */
package co.kr.tordeno.mmthcoffee;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.waldget.stamp.WaldNDK;
import com.waldget.stamp.util.ServerUtil;

import core.app.base.common.AppConfig;
import core.app.base.common.util.AppStorage;

import lib.support.content.pm.PackageUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    public long startTime;
    public String uid;
    public ImageView backImage, aniImage;
    /**
     * These fields are static, so other code can read the decor view and the flags built in
     * onCreate; onCreate only computes the flags, and this class does not apply them.
     */
    public static View decorView;
    public static int systemUiFlags;

    /**
     * 앱이 구동될 때 보여주는 스플래시 화면.
     * 이미지 애니메이션이 끝나면 서버 통신을 통해 앱 정보를 받아 저장하고 다음 activity로 분기한다.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();

        // The flags start from the current visibility bits, and each of hide-navigation,
        // fullscreen and immersive-sticky is ORed in only on API levels that define it.
        systemUiFlags = decorView.getSystemUiVisibility();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        setContentView(R.layout.activity_splash);

        // WaldNDK is set up from AppConfig before fetchAppInfo can run, and the instance is not
        // kept in a field.
        WaldNDK waldNDK =new WaldNDK();
        waldNDK.setTitleUrl(AppConfig.BASE_URL);
        waldNDK.setFolderName(AppConfig.folderName);
        waldNDK.setVersion(AppConfig.version);
        waldNDK.setOrderTitleUrl(AppConfig.BASE_URL);
        // This is the reference time for the minimum splash duration that fetchAppInfo computes.
        startTime = System.currentTimeMillis();

        // The uid is read once here, and proceedToNext uses this value rather than a fresh read.
        uid = AppStorage.loadUid(this);

        Log.d("test","hash key : "+getSignatureHash(getApplicationContext()));

        android.view.Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();

        display.getSize(size);
        // Both images get 60% of the screen width, with 1.5 times that as height: on a display
        // 1080 px wide they become 648 by 972 px.
        int scaleImageWidth = (int) (size.x * 0.6);

        backImage = findViewById(R.id.backImageView);
        aniImage = findViewById(R.id.aniImageView);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)backImage.getLayoutParams();
        layoutParams.width = scaleImageWidth;
        layoutParams.height = (int) (scaleImageWidth * 1.5);

        // The same LayoutParams object is given to both views, so they always share one size.
        backImage.setLayoutParams(layoutParams);
        aniImage.setLayoutParams(layoutParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        Handler handler = new Handler();
        // This is posted on every resume, so coming back to this screen before it has moved on
        // starts the fade and the server request again.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                //애니메이션을 XML에 지정하는 것을 추천드립니다 :)
                Animation animation = android.view.animation.AnimationUtils.loadAnimation(SplashActivity.this,R.anim.fade_in);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    // The server request starts only after the fade-in completes.
                    public void onAnimationEnd(Animation animation){
                        fetchAppInfo();
                    }
                });
                aniImage.startAnimation(animation);
                aniImage.setVisibility(View.VISIBLE);
            }
        },500);
    }

    /**
     * 서버에서 앱 정보를 가져와 저장하는 함수
     */
    public void fetchAppInfo(){

        Log.e("test","getAppinfo"+startTime);
        // The request runs off the UI thread, and its result arrives through callbackResult.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                        ServerUtil.getAppInfo(new ServerUtil.ResultInterface() {
                            @Override
                            public void callbackResult(String result) {
                                // The string is trimmed before parsing and saving, so the stored
                                // app info is the trimmed text.
                                result = result.trim();
                                Log.e("test","result app info : "+result);
                                try{
                                    JSONObject data = new JSONObject(result);
                                    // getString throws JSONException when there is no result key,
                                    // which leads to the catch below and moves on without saving.
                                    if(data.getString("result").equalsIgnoreCase("200")){
                                        AppStorage.saveAppInfo(getApplicationContext(), result);
                                        Log.e("test","getAppinfo end : "+(System.currentTimeMillis()-startTime));
                                        new Thread(new Runnable(){
                                            @Override
                                            public void run() {
                                                // Navigation is posted to the UI thread with a delay
                                                // that brings the splash up to 2500 ms since
                                                // onCreate. If the response lands at 1800 ms, it
                                                // waits 700 ms; past 2500 ms, the delay is negative
                                                // and the step runs at once.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new Handler().postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                proceedToNext();
                                                            }
                                                        }, 2500 - (System.currentTimeMillis() -startTime));
                                                    }
                                                });
                                            }
                                        }).start();
                                    }else{
                                        // A code other than 200 skips saving and goes on with
                                        // whatever is already stored.
                                        proceedWithoutAppInfo();
                                    }
                                }catch (JSONException e){e.printStackTrace(); proceedWithoutAppInfo();}
                            }
                        },AppConfig.appCode,"kokonut");
                    }catch (IOException e){e.printStackTrace(); proceedWithoutAppInfo();}
            }
        }).start();
        // This is logged right after the thread starts, before any response has arrived.
        Log.e("test","getAppinfo end");
    }

    /**
     * 앱 정보를 받지 못하면 저장된 값대로 다음 화면으로 넘어간다.
     */
    private void proceedWithoutAppInfo(){
        // proceedToNext starts an activity, so it is posted to the UI thread from the worker
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                proceedToNext();
            }
        });
    }

    /**
     * 앱 서명의 SHA 해시를 Base64 문자열로 가져오기
     */
    public  String getSignatureHash(Context context) {
        // If no package info is available, the method returns null.
        final PackageInfo info = PackageUtils.getPackageInfo(context, PackageManager.GET_SIGNATURES);//패키지 정보 수집
        if (info == null)
            return null;

        // Only the first signature is hashed; later entries are reached only when getInstance
        // throws.
        for (Signature signature : info.signatures) {//배열의 내용을 추출 ( 반복자 )
            try {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // In Java providers "SHA" names SHA-1, so the 20-byte digest is Base64 encoded
                // without line breaks.
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                Log.w("test", "Unable to get MessageDigest. signature=" + signature, e);
            }
        }
        return null;
    }

    /**
     * 실제 화면으로 분기 하는 부분.
     * 저장된 값을 확인하여 첫 화면 또는 메인 화면으로 분기한다.
     */
    public final void proceedToNext(){
        String firstLogin = AppStorage.getString(this, AppStorage.KEY_FIRST_LOGIN);

        // With no saved uid, a first-login flag of "0" leads to FirstActivity; any other flag, or
        // any saved uid, opens the main screen.
        if(uid==null || uid.equalsIgnoreCase("")){

            if(firstLogin.equalsIgnoreCase("0")) {
                startActivity(new Intent(this, FirstActivity.class));
                // finish removes the splash, so Back does not return to it.
                finish();
            }
            else
                openMainActivity();
        }else{
            openMainActivity();
        }
    }

    public final void openMainActivity(){
        Intent intent = new Intent(this, OrderMainActivity.class);
        // Extras that the splash was started with are copied onto the main screen's intent.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
    }
}
