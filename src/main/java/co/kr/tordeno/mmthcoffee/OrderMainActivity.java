/*
 * Hosts an order web view and routes the navigation requests its pages make. Each new order page
 * opens in a fresh instance of this same activity, which carries its start URL in the "main_url"
 * extra; card, item-info, payment and barcode pages go to other activities. Child screens report
 * back through onActivityResult, and finish() in turn hands a URL or a refresh flag to its own
 * parent, so a link chosen deep in the stack travels up until a screen whose root path matches
 * loads it. Once location is permitted it is held in gpsInfo and appended as lon/lat by
 * rewriteUrl. onResume and onPause start and stop location, the push callback and the motion
 * detector as pairs.
 */
package co.kr.tordeno.mmthcoffee;

import android.Manifest;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.kr.tordeno.mmthcoffee.Webview.OrderWebView;
import co.kr.tordeno.mmthcoffee.push.MessagingService;
import co.kr.tordeno.mmthcoffee.util.GpsInfo;

import com.waldget.stamp.WaldNDK;
import com.waldget.stamp.util.ServerUtil;

import core.app.base.common.AppConfig;
import core.app.base.common.server.ServerHelper;
import core.app.base.common.util.AppStorage;
import core.app.base.common.util.BackButtonHandler;
import core.app.base.common.util.KisPayment;

import external.share.sdk.KakaoSdk;

import java.io.IOException;

public class OrderMainActivity extends AppCompatActivity implements OrderWebView.WebCallback, MessagingService.PushCallback {

    /**
     * Request codes for startActivityForResult that onActivityResult dispatches on.
     * REQUEST_STORE_SELECT is also used for order_store_list, prepaid card and item-info pages,
     * not only for store selection.
     */
    public static int REQUEST_LOGIN = 101;
    public static int REQUEST_STORE_SELECT = 104;
    public static int REQUEST_EXTERNAL_WEB = 105;

    /**
     * UID_EXTRA_KEY is read from the login result; URL_EXTRA_KEY carries a URL in results both
     * received by and returned from this activity.
     */
    public static String UID_EXTRA_KEY = "get_uid";
    public static String URL_EXTRA_KEY = "key_url";

    /**
     * Builds server URLs from the server address, the uid and a page path; onCreate sets its title
     * URLs before any URL is built from it.
     */
    public WaldNDK ndk = new WaldNDK();

    /**
     * Bound to the main looper; openOrderPage posts through it so that activities are always
     * started on the UI thread.
     */
    public Handler handler;

    public String uid;

    public GpsInfo gpsInfo = null;

    /**
     * Result state read by finish(). refreshOnResult asks the parent to reload (RESULT_OK).
     * hasResultUrl with resultUrl asks the parent to load resultUrl under resultCodeForLink, and
     * it takes priority over refreshOnResult.
     */
    public boolean refreshOnResult = false;
    public String resultUrl = null;
    public boolean hasResultUrl = false;

    // 감지되면 진동 후 바코드 화면 표시
    public BackButtonHandler motionDetector;
    /**
     * Vibrates for one second just before the barcode screen opens.
     */
    public Vibrator vibrator;

    /**
     * Assigned by ButterKnife.bind in onCreate through OrderMainActivity_ViewBinding; it is null
     * before that call.
     */
    @BindView(R.id.orderWebView)
    public OrderWebView orderWebView;
    @BindView(R.id.notOnlineLayout)
    public RelativeLayout notOnlineImageView;

    /**
     * Marks the intent as a sub-screen. onCreate treats a missing "main_url" extra as the main
     * page screen and, when the extra is present, loads that URL instead of building the main URL.
     */
    public static void putMainUrl(Intent intent, String url) {
        intent.putExtra("main_url", url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_main);
        ButterKnife.bind(this);

        handler = new Handler(getMainLooper());

        // main_url 없이 시작된 화면이 메인 페이지 화면이다
        boolean mainPageScreen = getIntent().getStringExtra("main_url") == null;
        uid = AppStorage.loadUid(this);
        if(uid == null || uid.length() == 0) {
            // A fixed placeholder keeps URL building working until login completes; the login
            // result then replaces it and reloads the main URL.
            uid = "paperlot";
            // 로그인은 메인 페이지 화면에서만 연다
            if (mainPageScreen) {
                Intent loginIntent = new Intent(this, CertWebViewActivity.class);
                loginIntent.putExtra("external_url", AppConfig.CERT_URL);
                startActivityForResult(loginIntent, REQUEST_LOGIN);
            }
        }
        // Must run before getMainURL below and before handlePushIntent builds its URLs.
        ndk.setTitleUrl(AppConfig.BASE_URL);
        ndk.setOrderTitleUrl(AppConfig.BASE_URL);

        ServerHelper.init(this);

        // Sub-screens load the URL they were started with; only the main screen builds its URL
        // from the server, the uid and the main page.
        String mainUrl = getIntent().getStringExtra("main_url");
        if(mainUrl == null) {
            mainUrl = ndk.getMainURL(AppConfig.SERVER_URL, uid, AppConfig.MAIN_PAGE);
        }

        orderWebView.setCallback(this, false);
        orderWebView.setErrorImageView(notOnlineImageView);
        // The root URL must be set before handlePushIntent, finish and UrlNavigationTask read its
        // path.
        orderWebView.setRootUrl(mainUrl);
        // gpsInfo is still null at this point because startGps first runs in onResume, so
        // rewriteUrl returns the URL unchanged here.
        orderWebView.loadUrl(rewriteUrl(mainUrl));

        handlePushIntent();

        // When the detector fires it opens the barcode screen. It is started in onResume and
        // stopped in onPause and in openBarcode.
        motionDetector = new BackButtonHandler(this);
        motionDetector.setOnBackListener(new BackButtonHandler.OnBackListener() {
            @Override
            public void onBack() {
                openBarcode();
            }
        });
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // 위치 권한 결과(200)는 메인 페이지를 좌표와 함께 다시 읽는다
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mainPageScreen
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }
    }

    /**
     * Acts on notification extras only when the root path contains "main". A "NotificationLink" of
     * NOTICE or COUPON (case-insensitive) opens the notice or coupon-book page, with coordinates
     * if known; any other link opens in an outside app, and the title is then ignored. When there
     * is no link, a title starting with "[" opens the order history.
     */
    public final void handlePushIntent() {
        // 뷰 URL을 기준으로 굴기할지 판단
        final String mainUrl = orderWebView.getRootPath();
        String title, url;
        Log.d("test", "controlPushIntent : " + mainUrl);
        if (!mainUrl.contains("main")) return;

        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("NotificationLink")) {
                String link = extras.getString("NotificationLink");
                if(link != null) {
                    if (link.equalsIgnoreCase("NOTICE")) {
                        url = ndk.getUrlFromUrl("notice.php?pid=", AppConfig.SERVER_URL, uid);
                        if (gpsInfo != null) {
                            url += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                        openOrderPage(url);
                    } else if (link.equalsIgnoreCase("COUPON")) {
                        url = ndk.getUrlFromUrl("coupon_book.php?pid=", AppConfig.SERVER_URL, uid);
                        if (gpsInfo != null) {
                            url += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                        }
                        openOrderPage(url);
                    } else {
                        openOutsideUrl(link);
                    }
                    return;
                }
            }
            if(extras.containsKey("NotificationTitle")) {
                title = extras.getString("NotificationTitle");
                if(title.startsWith("[")) {
                    openOrderHistory();
                }
            }
        }
    }

    /**
     * Creates gpsInfo lazily and requests a location update. On M and later it does nothing until
     * fine location is granted, so gpsInfo stays null and URLs go out without coordinates.
     */
    public final void startGps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermissionCheck = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!(locationPermissionCheck == PackageManager.PERMISSION_GRANTED)) return;
            if(gpsInfo == null) {
                gpsInfo = new GpsInfo(this);
            }
        } else {
            if(gpsInfo == null) {
                gpsInfo = new GpsInfo(this);
            }
        }
        gpsInfo.requestLocation();
    }

    public void openOrderHistory() {
        String url = ndk.getUrlFromUrl("order_history.php?pid=", AppConfig.SERVER_URL, uid);
        // Coordinates are appended here, so rewriteUrl then finds "lon=" and leaves the URL as it
        // is, both here and again inside openOrderPage.
        openOrderPage(rewriteUrl(gpsInfo != null ? url + "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude() : url));
    }

    /**
     * UrlLoadTask hops back to the UI thread, where UrlNavigationTask reloads the page, opens a
     * child screen, or finishes with the URL as the result.
     */
    @Override
    public void openUrl(final String url) {
        // 첫 화면과 동일한 URL이면 새로고침
        new Thread(new UrlLoadTask(this, url)).start();
    }

    /**
     * Appends lon/lat only when location is available and the URL has no "lon=" yet, choosing "?"
     * or "&" by whether a query already exists. For example, "a.php" becomes "a.php?lon=X&lat=Y",
     * "a.php?pid=1" becomes "a.php?pid=1&lon=X&lat=Y", and a URL that already carries lon= is
     * returned unchanged.
     */
    @Override
    public String rewriteUrl(String url) {
        // 좌표가 포함되어 있지 않으면 좌표를 붙인다
        if(gpsInfo != null && gpsInfo.isLocationAvailable() && !url.contains("lon=")) {
            url = (url.contains("?") ? (url + "&lon=") : (url + "?lon=")) + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
        }
        Log.e("test", "attachLonLat : " + url);
        return url;
    }

    @Override
    public void openOrderPage(final String url) {
        Log.d("test", "url : " + url);

        // Posting to the main-looper handler lets callers on any thread use this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                // Store selection always opens another OrderMainActivity that slides up, and its
                // result comes back under REQUEST_STORE_SELECT.
                if(url.contains("store_select")) {
                    intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                    OrderMainActivity.putMainUrl(intent, rewriteUrl(url));
                    startActivityForResult(intent, REQUEST_STORE_SELECT);
                    overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                } else {
                    if(url.contains("ppcard") || url.contains("modal_item_info")) {
                        intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
                        // The last flag is true only for modal_item_info; ppcard pages pass false.
                        ExternalWebViewActivity.putPageExtras(intent, rewriteUrl(url), null, url.contains("modal_item_info"));
                    } else {
                        intent = new Intent(getApplicationContext(), OrderMainActivity.class);
                        putMainUrl(intent, rewriteUrl(url));
                    }

                    // These pages return under REQUEST_STORE_SELECT, whose result URL is loaded
                    // here directly. All other pages use REQUEST_EXTERNAL_WEB, which can also pass
                    // a link further up.
                    if (url.contains("order_store_list") || url.contains("prepaid_charge_existed_card") || url.contains("modal_item_info")) {
                        startActivityForResult(intent, REQUEST_STORE_SELECT);
                        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
                    } else {
                        startActivityForResult(intent, REQUEST_EXTERNAL_WEB);
                        overridePendingTransition(R.anim.slide_in_right_to_left, R.anim.hold);
                    }
                }
            }
        });
    }

    public void clickBack(View view) {
        finish();
    }

    public void clickRefresh(View v) {
        // Reloads only when ServerUtil reports the device online; tapping while offline does
        // nothing.
        if (ServerUtil.isOnline(getApplicationContext())) {
            orderWebView.reload();
        }
    }

    @Override
    public void openOutsideUrl(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW; no result comes back.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Intercepts the Back release only while a BASE_URL page is shown. On the cart page it runs
     * the page's update_cart_qty script, marks refreshOnResult and stays open. On the order result
     * page it goes to order_main.php through openUrl. On any other such page it finishes.
     * Returning true consumes the key, so the default back handling does not also run.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && orderWebView.getUrl().contains(AppConfig.BASE_URL)) {
            if (orderWebView.getUrl().contains("order_cart.php")) {
                orderWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        orderWebView.loadUrl("javascript:update_cart_qty()");
                        refreshOnResult = true;
                    }
                });
            } else if (orderWebView.getUrl().contains("order_result.php")) {
                openUrl("order_main.php");
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void closeView() {
        // 뒤로가기
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * On a page under ORDER_PATH/main it reloads at once. Elsewhere it only marks refreshOnResult,
     * so the parent reloads when this screen finishes.
     */
    @Override
    public void refreshPage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(orderWebView.getUrl().contains(AppConfig.ORDER_PATH + "/main")) {
                            orderWebView.reload();
                        } else {
                            refreshOnResult = true;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sets the parent's result before closing. With hasResultUrl it returns resultCodeForLink plus
     * the URL and uses no slide-out. Otherwise it returns RESULT_OK (with resultUrl when set) if
     * refreshOnResult is marked, or RESULT_CANCELED if not. Store-list and prepaid-card screens
     * slide down; all others slide right.
     */
    @Override
    public void finish() {
        int animRes = R.anim.slide_out_left_to_right;
        if(orderWebView.getRootPath().contains("order_store_list") || orderWebView.getRootPath().contains("prepaid_charge_existed_card")) {
            animRes = R.anim.slide_out_up_to_down;
        }

        if(hasResultUrl) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(URL_EXTRA_KEY, resultUrl);
            setResult(ExternalWebViewActivity.resultCodeForLink, resultIntent);
            animRes = R.anim.hold;
        } else {
            // 리프레시가 가능하면 OK
            if(refreshOnResult) {
                if(resultUrl != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(URL_EXTRA_KEY, resultUrl);
                    setResult(RESULT_OK, resultIntent);
                } else {
                    setResult(RESULT_OK);
                }
            } else {
                setResult(RESULT_CANCELED);
            }
        }

        super.finish();
        // Called right after super.finish() so that the exit animation applies to this close.
        overridePendingTransition(R.anim.hold, animRes);

    }

    /**
     * Uses the same permission gate as startGps, but shows the settings alert when location is
     * unavailable. Otherwise it pushes the coordinates into the page through its setLonLat script,
     * run on the web view's thread. Both SDK branches differ only in the permission check.
     */
    @Override
    public void requestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermissionCheck = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!(locationPermissionCheck == PackageManager.PERMISSION_GRANTED)) return;
            if(gpsInfo == null) {
                gpsInfo = new GpsInfo(getApplicationContext());
            }
            if (!gpsInfo.isLocationAvailable()) {
                gpsInfo.showSettingsAlert();
                return;
            }
            gpsInfo.requestLocation();
            Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
            orderWebView.post(new Runnable() {
                public void run() {
                    orderWebView.loadUrl("javascript:setLonLat('" + getGpsInfo().getLongitude() + "', '" + getGpsInfo().getLatitude() + "')");
                }
            });
        } else {
            if(gpsInfo == null) {
                gpsInfo = new GpsInfo(getApplicationContext());
            }
            if (!gpsInfo.isLocationAvailable()) {
                gpsInfo.showSettingsAlert();
                return;
            }
            gpsInfo.requestLocation();
            Log.d("test", "lon : " + gpsInfo.getLongitude() + " lat : " + gpsInfo.getLatitude());
            orderWebView.post(new Runnable() {
                public void run() {
                    orderWebView.loadUrl("javascript:setLonLat('" + getGpsInfo().getLongitude() + "', '" + getGpsInfo().getLatitude() + "')");
                }
            });
        }
    }

    /**
     * Read by the posted setLonLat scripts when they actually run.
     */
    private GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    /**
     * Ignored unless the activity is resumed, so a request arriving while in the background opens
     * nothing. store_select URLs use REQUEST_STORE_SELECT so that their returned URL is loaded
     * into this view.
     */
    @Override
    public void openExternalUrl(String url) {
        if(getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), ExternalWebViewActivity.class);
        ExternalWebViewActivity.putPageExtras(intent, url, null, true);
        startActivityForResult(intent, url.contains("store_select") ? REQUEST_STORE_SELECT : REQUEST_EXTERNAL_WEB);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void startPayment(String url) {
        Intent intent = new Intent(getApplicationContext(), PayWebViewActivity.class);
        PayWebViewActivity.putPayUrl(intent, url);
        // On RESULT_OK the payment screen returns "key_pay_result", which onActivityResult passes
        // to the page's pay_result script.
        startActivityForResult(intent, AppConfig.PAY_REQUEST_CODE);
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    /**
     * Stops the detector first so it cannot fire again during the launch; onResume restarts it on
     * return. The barcode screen is not started for a result.
     */
    public final void openBarcode() {
        motionDetector.stop();
        vibrator.vibrate(1000);
        startActivity(new Intent(getApplicationContext(), BarcodeWebViewActivity.class));
        overridePendingTransition(R.anim.slide_in_down_to_up, R.anim.hold);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kakao SDK results are checked first and end here when the SDK handles them.
        if (KakaoSdk.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // After login the uid is stored and sent to the server (the callback only logs the reply),
        // and then the main URL is rebuilt for that uid.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            uid = data.getExtras().getString(UID_EXTRA_KEY);

            AppStorage.saveUid(this, uid);
            try {
                ServerHelper.request(this, new ServerUtil.ResultInterface() {
                    @Override
                    public void callbackResult(String result) {
                        Log.d("test", "result : " + result);
                    }
                }, uid);
            } catch (IOException e) {
                e.printStackTrace();
            }

            orderWebView.loadUrl(ndk.getMainURL(AppConfig.SERVER_URL, uid, AppConfig.MAIN_PAGE));
        } else if(requestCode == KisPayment.KIS_REQUEST_CODE && resultCode == RESULT_OK) {
            Log.i("kis", "resultType : " + data.getStringExtra("resultType"));
            Log.i("kis", "resultCode : " + resultCode);

            KisPayment.handleResult(data, new KisPayment.PaymentCallback() {
                @Override
                public void onResult(String cookInfo, String orderData) {
                    // A null orderData is passed to order_payment as an empty string.
                    orderWebView.loadUrl("javascript:order_payment('" + cookInfo + "', '" + ((orderData == null) ? "" : orderData) + "')");
                }
            });

        } else if(requestCode == REQUEST_STORE_SELECT && data != null && (resultCode == ExternalWebViewActivity.resultCodeForLink || resultCode == RESULT_OK)) {
            // The URL picked by the child screen replaces this view's page, with coordinates added
            // when available.
            String url = data.getExtras().getString(URL_EXTRA_KEY);
            orderWebView.loadUrl(rewriteUrl(url));
        } else if(requestCode == REQUEST_EXTERNAL_WEB && resultCode == RESULT_OK) {
            if(data != null) {
                String url = data.getExtras().getString(URL_EXTRA_KEY);
                orderWebView.loadUrl(rewriteUrl(url));
            } else {
                // Without data it reloads and marks refreshOnResult, so when this screen finishes
                // its own parent also gets RESULT_OK and reloads.
                refreshOnResult = true;
                orderWebView.reload();
            }
        } else if(requestCode == REQUEST_EXTERNAL_WEB && resultCode == ExternalWebViewActivity.resultCodeForLink) {
            String url = data.getExtras().getString(URL_EXTRA_KEY);
            // If the link's path differs from this screen's root path, this screen finishes and
            // returns the link under the same code, and its parent repeats this check. A screen
            // whose root path matches reloads instead.
            String targetPath = orderWebView.extractPath(url);
            String curPath = orderWebView.getRootPath();
            if(!curPath.equalsIgnoreCase(targetPath)) {
                hasResultUrl = true;
                resultUrl = url;
                finish();
            } else {
                orderWebView.reload();
            }
        } else if(requestCode == AppConfig.PAY_REQUEST_CODE && resultCode == RESULT_OK) {
            String payResult = data.getExtras().getString("key_pay_result");
            orderWebView.loadUrl("javascript:pay_result('" + payResult + "')");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        // Releases what onResume acquired (the motion detector, GPS updates and the push callback)
        // so that detections and pushes don't reach a paused screen.
        super.onPause();
        motionDetector.stop();
        if (gpsInfo != null) {
            gpsInfo.stopUsingGps();
        }

        MessagingService.setPushCallback(null);

        KakaoSdk.getInstance().pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 200, requested in onCreate on the main screen, is handled. On grant it starts
        // location and reloads the main URL with lon/lat appended directly, because the page
        // loaded in onCreate had no coordinates. A denial leaves the page as it was loaded.
        if (requestCode == 200) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("test", "LOCATION Permission always deny");
                if(gpsInfo == null) {
                    gpsInfo = new GpsInfo(this);
                }
                gpsInfo.requestLocation();
                String mainUrl = ndk.getMainURL(AppConfig.SERVER_URL, uid, AppConfig.MAIN_PAGE);
                if(gpsInfo != null) {
                    mainUrl += "&lon=" + gpsInfo.getLongitude() + "&lat=" + gpsInfo.getLatitude();
                }
                Log.d("test", "main: " + mainUrl);
                orderWebView.loadUrl(mainUrl);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing without location permission.
        startGps();

        MessagingService.setPushCallback(this);

        // An order result page is fetched again whenever this screen returns to the foreground.
        if(orderWebView.getUrl().contains("order_result")) {
            orderWebView.reload();
        }

        motionDetector.start();
    }

    /**
     * Built on the UI thread and not cancelable. Confirming dismisses it and reloads an order
     * detail or order result page.
     */
    @Override
    public void showAlert(final String title, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderMainActivity.this);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if(orderWebView.getUrl().contains("order_detail") || orderWebView.getUrl().contains("order_result")) {
                                    orderWebView.reload();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            }
        }).start();
    }

}
