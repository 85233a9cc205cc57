/*
 * Hosts a page in a WaldWebView, answers that page's callbacks, and returns navigation and order
 * outcomes to the screen that started it. onCreate reads the extras set by putPageExtras, shows a
 * title bar only for "ppcard" URLs, and loads the URL with coordinates added when a location is
 * known. Page callbacks and nested screens set orderCompleted, shouldReturnResult and resultUrl;
 * finish turns these into code 3 with a URL, RESULT_OK, or RESULT_CANCELED. Other links open a
 * nested copy of this activity, whose results travel back up through onActivityResult. onResume
 * and onPause start and stop the location, push, back-button and Kakao hooks as a pair.
 */
package co.kr.tordeno.mmthcoffee;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.kr.tordeno.mmthcoffee.Webview.WaldWebView;
import co.kr.tordeno.mmthcoffee.push.MessagingService;
import co.kr.tordeno.mmthcoffee.util.GpsInfo;

import com.kakao.usermgmt.LoginButton;
import com.waldget.stamp.WaldNDK;

import core.app.base.common.AppConfig;
import app.base.common.core.session.KakaoSessionManager;
import core.app.base.common.util.AppStorage;
import core.app.base.common.util.BackButtonHandler;
import core.app.base.common.util.KisPayment;

import e.b.a.p;
import e.b.d.h.c_2;

public class ExternalWebViewActivity extends Activity implements WaldWebView.WebAppCallback, MessagingService.PushCallback, KakaoSessionManager.SessionListener {

    /**
     * Result code meaning the caller should open resultUrl; nested screens return it too, and
     * onActivityResult passes it on, so a link can climb several levels.
     */
    public static int resultCodeForLink = 3;

    private WaldWebView webView;
    private BackButtonHandler backButtonHandler;
    private Handler handler;
    private Vibrator vibrator;

    private GpsInfo gpsInfo = null;

    private KakaoSessionManager sessionManager;

    /**
     * Chooses the exit animation in finish: slide down when modal, slide right otherwise.
     */
    private boolean isModal = false;

    private ImageButton closeButton;
    private TextView titleView;

    /**
     * These three fields are set by page callbacks and by nested results, and finish alone reads
     * them to build the result.
     */
    private boolean orderCompleted = false;
    private boolean shouldReturnResult = false;
    private String resultUrl = null;

    public ExternalWebViewActivity() {

        // 결과는 쓰지 않고 WaldNDK를 생성만 한다
        new WaldNDK();
    }

    /**
     * @param intent Intent 객체에 외부 URL을 추가한다.
     * @param url 외부 URL
     * @param title 외부 페이지의 타이틀
     * @param isModal 모달 여부
     */
    public static void putPageExtras(Intent intent, String url, String title, boolean isModal) {

        // The keys must match those read in onCreate; CertWebViewActivity reads the same
        // external_url key.
        intent.putExtra("external_url", url);
        intent.putExtra("external_title", title);
        intent.putExtra("is_modal", isModal);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);

        // goUrl and logOut post their screen changes through this main-looper handler.
        handler = new Handler(getMainLooper());

        AppStorage.loadUid(this);

        webView = findViewById(R.id.externalWebView);

        String url = getIntent().getStringExtra("external_url");

        String title = getIntent().getStringExtra("external_title");

        isModal = getIntent().getBooleanExtra("is_modal", false);

        RelativeLayout topView = findViewById(R.id.topView);
        topView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        closeButton = findViewById(R.id.closeButton);

        // Only URLs containing "ppcard" show the white title bar with black text and a black close
        // icon; the title is set only when it is non-empty.
        if (url.contains("ppcard")) {

            topView.setVisibility(View.VISIBLE);

            titleView = findViewById(R.id.titleTextView);
            titleView.setTextColor(Color.parseColor("#000000"));

            if (title != null && title.length() > 0) { titleView.setText(title); }

            closeButton.setColorFilter(Color.BLACK);

        } else {

            topView.setVisibility(View.GONE);
        }

        // Runs before buildUrl so coordinates can be appended to the first load.
        ensureGpsInfo();

        webView.setCallback(this, true);
        // Each buildUrl call starts from the original URL, so the root URL gets one coordinate
        // pair of its own rather than a doubled one.
        webView.loadUrl(buildUrl(url));
        webView.setRootUrl(buildUrl(url));

        backButtonHandler = new BackButtonHandler(this);
        // A back event reported by BackButtonHandler opens the barcode screen instead of closing
        // the page.
        backButtonHandler.setOnBackListener(new BackButtonHandler.OnBackListener() {
            @Override
            public void onBack() {
                showBarcode();
            }
        });

        // Used only by showBarcode.
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Started again in onResume. showBarcode also stops it before opening the barcode screen.
        backButtonHandler.stop();

        // gpsInfo stays null when the location permission is missing.
        if (gpsInfo != null) { gpsInfo.stopUsingGps(); }

        // Unregisters this screen as the push callback until onResume registers it again.
        MessagingService.setPushCallback(null);

        p.w().t();
    }

    @Override
    protected void onResume() {

        super.onResume();

        ensureGpsInfo();

        MessagingService.setPushCallback(this);

        // A new KakaoSessionManager on every resume, with this activity as listener; it is passed
        // to p.w().r right after the same p.w().t() call that onPause makes.
        sessionManager = new KakaoSessionManager();
        sessionManager.setSessionListener(this);

        p.w().t();
        p.w().r(sessionManager);

        // Pairs with the stop in onPause and in showBarcode.
        backButtonHandler.start();
    }

    public void clickBack(View v) {

        finish();
    }

    @Override
    public void finish() {

        // The link flag is checked first, so it wins even when an order was also completed; for
        // example, goUrl with a /main URL gives the caller code 3 and that URL.
        if (shouldReturnResult) {

            Intent intent = new Intent();
            intent.putExtra(OrderMainActivity.URL_EXTRA_KEY, resultUrl);
            setResult(resultCodeForLink, intent);

        } else {

            // Without a completed order the caller gets RESULT_CANCELED whatever resultUrl holds;
            // refreshPage sets the flag with no URL, which leads to a plain RESULT_OK.
            if (!orderCompleted) {

                setResult(RESULT_CANCELED);

            } else {

                if (resultUrl == null) {

                    setResult(RESULT_OK);

                } else {

                    Intent intent = new Intent();
                    intent.putExtra(OrderMainActivity.URL_EXTRA_KEY, resultUrl);
                    setResult(RESULT_OK, intent);
                }
            }
        }

        super.finish();

        // Called after super.finish so the chosen exit animation replaces the default.
        overridePendingTransition(R.anim.hold, (isModal ? R.anim.slide_out_up_to_down : R.anim.slide_out_left_to_right));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Card payment result: KisPayment reads the order number and error message from the
        // intent, and both go to the page's order_payment function.
        if (requestCode == KisPayment.KIS_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                Log.i("kis", "resultType : " + intent.getStringExtra("resultType"));
                Log.i("kis", "resultCode : " + resultCode);

                KisPayment.handleResult(intent, new KisPayment.PaymentCallback() {
                    @Override
                    public void onResult(String orderNo, String errMsg) {

                        // A null error becomes empty text, and a null order number becomes the
                        // text "null" through String.valueOf, so toJsStringContent never gets
                        // null.
                        errMsg = (errMsg == null ? "" : errMsg);
                        webView.loadUrl("javascript:order_payment('" + toJsStringContent(String.valueOf(orderNo)) + "', '" + toJsStringContent(errMsg) + "')");
                    }
                });

            } else {

                super.onActivityResult(requestCode, resultCode, intent);
            }

        } else if (requestCode == AppConfig.PAY_REQUEST_CODE) {

            // Pay screen result: key_pay_result goes to the page's pay_result function, escaped
            // the same way.
            if (resultCode == RESULT_OK) {

                Bundle extra = intent.getExtras();

                String payResult = extra.getString("key_pay_result");

                webView.loadUrl("javascript:pay_result('" + toJsStringContent(String.valueOf(payResult)) + "')");

            } else {

                super.onActivityResult(requestCode, resultCode, intent);
            }

        } else if (requestCode == OrderMainActivity.REQUEST_STORE_SELECT || requestCode == OrderMainActivity.REQUEST_EXTERNAL_WEB) {

            // A nested screen's link or completed order is handed on to this screen's caller.
            if (resultCode == resultCodeForLink) {

                // openPage stores the URL as this screen's own link result and finishes, moving
                // the link one level further up.
                openPage(intent.getStringExtra(OrderMainActivity.URL_EXTRA_KEY));

            } else if (resultCode == RESULT_OK) {

                // A RESULT_OK from a nested screen finishes this one with RESULT_OK as well,
                // passing on the nested URL if there is one; a canceled nested screen matches
                // neither branch, and this page stays open.
                resultUrl = (intent == null ? null : intent.getStringExtra(OrderMainActivity.URL_EXTRA_KEY));
                orderCompleted = true;

                finish();
            }

        } else {

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private static String toJsStringContent(String value) {

        StringBuilder builder = new StringBuilder(value.length());

        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {

                builder.append(c);

            } else {

                builder.append(String.format("\\u%04x", (int) c));
            }
        }

        return builder.toString();
    }

    @Override
    public String buildUrl(String url) {

        // Coordinates are added only when a location is available and the URL has no "lon=" yet,
        // so a URL passed in twice does not get a second pair.
        if (gpsInfo != null && gpsInfo.isLocationAvailable() && !url.contains("lon=")) {

            // A URL that already has a query, such as "x.php?id=1", becomes "x.php?id=1&lon=…&lat=…";
            // any other URL gets "?lon=…".
            if (url.contains("?")) {

                url += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();

            } else {

                url += "?lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
            }
        }

        Log.e("test", "attachLonLat : " + url);

        return url;
    }

    /**
     * The link travels back as the result URL with code 3.
     */
    @Override
    public void openPage(final String url) {

        // Also reached from onActivityResult when a nested screen returns a link.
        shouldReturnResult = true;
        resultUrl = url;

        finish();
    }

    @Override
    public void openInWebView(String url) { }

    @Override
    public void openPayment(String targetUrl) {

        // The pay screen's result comes back under PAY_REQUEST_CODE and goes to the page's
        // pay_result function.
        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putPayUrl(intent, targetUrl);
        startActivityForResult(intent, AppConfig.PAY_REQUEST_CODE);

        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void goUrl(String targetUrl) {

        // order_main.php is checked first and completes the order; a URL under WEB_ROOT_URL +
        // "/main" becomes a link result; both of these finish at once. Any other URL opens in a
        // nested copy of this activity, and this one stays open.
        if (targetUrl.contains("order_main.php")) {

            resultUrl = targetUrl;
            orderCompleted = true;

        } else if (targetUrl.contains(AppConfig.WEB_ROOT_URL + "/main")) {

            resultUrl = targetUrl;
            shouldReturnResult = true;

        } else {

            // Posted through the main-looper handler, so the nested screen is started on the UI
            // thread whatever thread calls goUrl.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
                    ExternalWebViewActivity.putPageExtras(intent, targetUrl, null, false);
                    // Example: a URL containing "store_select" is started with
                    // REQUEST_STORE_SELECT and any other with REQUEST_EXTERNAL_WEB; both request
                    // codes are handled by the same branch in onActivityResult.
                    if (targetUrl.contains("store_select")) {

                        startActivityForResult(intent, OrderMainActivity.REQUEST_STORE_SELECT);

                    } else {

                        startActivityForResult(intent, OrderMainActivity.REQUEST_EXTERNAL_WEB);
                    }

                    overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                }
            });

            // Returns before finish, so this screen stays under the nested one and receives its
            // result.
            return;
        }

        finish();
    }

    @Override
    public void openOrder(String targetUrl) {

        // URLs without "order.php" are ignored and leave the screen open.
        if (targetUrl.contains("order.php")) {

            resultUrl = targetUrl;
            orderCompleted = true;

            finish();
        }
    }

    @Override
    public void refreshPage() {

        // Marks the order done with no URL, so a later finish returns a plain RESULT_OK; the
        // screen itself stays open.
        orderCompleted = true;
    }

    @Override
    public void getLonLat() {

    }

    @Override
    public void showSideMenu(String targetUrl) {


    }

    @Override
    public void clickSideMenu(String s) {

    }

    @Override
    public void openExternal(String s) {

    }

    @Override
    public void showBarcode() {

        // Stops back handling before the barcode screen covers this one; onResume starts it again
        // on return.
        backButtonHandler.stop();

        // Vibrates for 1000 ms. The barcode screen is started without a result, so it does not
        // change what finish returns.
        vibrator.vibrate(1000);

        Intent intent = new Intent(getApplicationContext(), BarcodeWebViewActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void closeSideMenu() {


    }

    @Override
    public void memberUnlinkFinish() {


    }

    @Override
    public void onKakaoSessionOpened(e.b.d.j.a_2 result) {

        // An opened Kakao session leads straight on to unlinking the Kakao account.
        memberUnlink("kakao");
    }

    @Override
    public void logOut() {

        e.b.d.f.c().e(new e.b.d.h.a_2() {
            @Override
            public void k() { }
        });

        // NEW_TASK together with CLEAR_TASK clears the current task, this activity included,
        // before FirstActivity opens.
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(ExternalWebViewActivity.this, FirstActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * From API 23 with no fine location permission, nothing is created or requested, so gpsInfo
     * may stay null. buildUrl and onPause allow for that.
     */
    private void ensureGpsInfo() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (gpsInfo == null) { gpsInfo = new GpsInfo(this); }

            } else {

                return;
            }
        } else {

            if (gpsInfo == null) { gpsInfo = new GpsInfo(this);}
        }

        // Runs on every call, and so on each onResume, whenever a GpsInfo exists.
        gpsInfo.requestLocation();
    }

    @Override
    public void showPermissionAlert() {

    }

    @Override
    public void closeView() {

        // The background thread only hands finish back to the UI thread through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void showAlert(final String title, final String message) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ExternalWebViewActivity.this);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                        // Not cancelable, so the dialog closes only through its button.
                        builder.setCancelable(false);

                        builder.show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onKakaoSessionOpenFailed(e.b.e.e.a_2 exception) {


    }

    @Override
    public void memberUnlink(String loginType) {

        // For Kakao logins the result arrives through four callbacks: i and g go on to
        // withdrawKakao, j shows the Kakao logout dialog, and e passes the error text on. Any
        // other login type withdraws at once.
        if (loginType.contains("kakao")) {

            e.b.d.f.c().f(new c_2() {
                @Override
                public void e(e.b.c.c_2 errorResult) {

                    e.b.e.f.e.a_2.e(errorResult.toString());
                }

                @Override
                public void i() {

                    Log.d("test", "onNotSignedUp");
                    withdrawKakao();
                }

                @Override
                public void j(e.b.c.c_2 errorResult) {

                    Log.d("test", "onSessionClosed");
                    showKakaoLogoutDialog();
                }

                @Override
                public void g(Long userId) {

                    withdrawKakao();
                }
            });

        } else {

            withdrawKakao();
        }
    }

    public void showKakaoLogoutDialog() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ExternalWebViewActivity.this);

                        builder.setMessage("\uce74\uce74\uc624 \uacc4\uc815\uc774 \ub85c\uadf8\uc544\uc6c3 \uc0c1\ud0dc\uc785\ub2c8\ub2e4. \ub85c\uadf8\uc778 \ud6c4 \uc11c\ube44\uc2a4 \uc5f0\uacb0\ud574\uc81c\ub97c \uacc4\uc18d \uc9c4\ud589\ud574 \uc8fc\uc138\uc694");
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                //로그인 버튼
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // An invisible Kakao LoginButton is attached under
                                                // the first child of the content view, so
                                                // callOnClick runs its click listener; the button is
                                                // removed right afterwards.
                                                FrameLayout floatingView=new LoginButton(ExternalWebViewActivity.this);
                                                ViewGroup content=findViewById(android.R.id.content); // get main content from Activity
                                                ViewGroup child = (ViewGroup) content.getChildAt(0); // get first childView
                                                child.addView(floatingView);
                                                floatingView.setVisibility(View.INVISIBLE);
                                                floatingView.callOnClick();
                                                // cleanup, remove the temporary view
                                                child.removeView(floatingView);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });

                        builder.show();
                    }
                });
            }
        }).start();
    }

    public void withdrawKakao() {

        // The withdrawal is left to the page's withdraw() script function; both successful Kakao
        // callbacks and non-Kakao logins end here.
        webView.loadUrl("javascript:withdraw()");
    }
}
