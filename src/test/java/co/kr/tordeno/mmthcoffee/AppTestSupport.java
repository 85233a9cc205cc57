/*
 * Prepares each test. setUp starts one AppServer, kept in a static field, and points
 * mmthcoffee.baseUrl at it before AppConfig is loaded. It also gives the package a signature and
 * the fine location permission, and sets the WaldNDK addresses from AppConfig. The other helpers
 * drive the app from outside: await runs the main looper until a condition holds, followLink and
 * bridge reach into a web view's client and script interface, and pageUrl builds page addresses.
 */
package co.kr.tordeno.mmthcoffee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.waldget.stamp.WaldNDK;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import appserver.AppServer;
import core.app.base.common.AppConfig;

/**
 * What the host gives the app in the tests: the stand-in app server (started once, before AppConfig
 * reads its address), a signed package, the location permission, and the stamp SDK settings that
 * SplashActivity makes at launch.
 */
final class AppTestSupport {

    static AppServer server;

    static Application setUp() throws Exception {
        // Only the first call starts a server. AppConfig.BASE_URL is fixed once it is loaded, so a
        // second server would never be reached.
        if (server == null) {
            server = new AppServer(0);
            System.setProperty("mmthcoffee.baseUrl", server.getBaseUrl());
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Robolectric's package has no signatures of its own; this gives it one for code that
        // reads the app's signature.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WaldNDK ndk = new WaldNDK();
        ndk.setTitleUrl(AppConfig.BASE_URL);
        ndk.setFolderName(AppConfig.folderName);
        ndk.setOrderTitleUrl(AppConfig.BASE_URL);
        return app;
    }

    /** Runs the main looper, letting the app's own threads post to it, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, then the looper is drained and the thread sleeps 10 ms.
        // After 10 s of real time, the test fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A link the page follows, as the web view hands it to its client. */
    static boolean followLink(WebView view, String url) {
        // Returns the client's answer, which is true when the app takes the link itself instead of
        // letting the web view load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    static Object bridge(WebView view) {
        // Returns the object registered under PaperlotBridge through addJavascriptInterface.
        return shadowOf(view).getJavascriptInterface("PaperlotBridge");
    }

    /**
     * For example, main.php?pid=member7 gives BASE_URL followed by
     * /mmthcoffee/webui/main.php?pid=member7.
     */
    static String pageUrl(String page) {
        return AppConfig.BASE_URL + AppConfig.APP_PATH + "/" + page;
    }
}
