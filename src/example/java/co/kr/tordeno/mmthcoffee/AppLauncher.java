/*
 * Drives the whole app under Robolectric from its launcher intent. It starts an AppServer and
 * points mmthcoffee.baseUrl at it, gives the package a signature, then repeatedly builds the
 * screen named by the last started intent, waits through waitForNextScreen for the screen it
 * opens, and records that screen with findWebView and save. The walk ends when no further screen
 * starts, or after ten screens. A FirstActivity that opens nothing by itself gets its start button
 * clicked so the walk goes on. The server and the property must be set up before anything loads
 * AppConfig, which reads the address once.
 */
package co.kr.tordeno.mmthcoffee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import appserver.AppServer;

/**
 * Starts the app under Robolectric as a phone would: the stand-in app server from stubs/ on this
 * machine, the launcher intent, then every screen the app opens in turn. It prints each screen's
 * class and web page, saves a picture of it under target/screens, and taps the first screen's
 * start button as a user would. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The port comes from the mmthcoffee.port system property, and is 0 when that property is
        // not set.
        AppServer server = new AppServer(Integer.getInteger("mmthcoffee.port", 0));
        // This must happen before AppConfig is first loaded, because its BASE_URL is a static
        // final read from this property once.
        System.setProperty("mmthcoffee.baseUrl", server.getBaseUrl());
        System.out.println("app server: " + server.getBaseUrl());

        // An installed app is signed; Robolectric's package has no signature of its own.
        Application app = RuntimeEnvironment.getApplication();
        // This is the mutable PackageInfo held by Robolectric's package manager, so later package
        // info lookups for this app see the signature set below.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("0123456789abcdef".getBytes())};

        File screens = new File("target/screens");
        screens.mkdirs();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // At most ten screens are walked, so an app that keeps opening screens cannot loop
        // forever; next becomes null once a screen opens nothing.
        for (int step = 1; next != null && step <= 10; step++) {
            // The intent must name its component; the launcher intent does, and waitForNextScreen
            // only returns intents that do.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // visible() attaches the window so the decor view gets a size, which save needs in
            // order to make a bitmap.
            Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
            // Waiting comes before capturing, so the printed URL and the picture show the screen
            // after it has run, up to the moment it opens the next one.
            next = waitForNextScreen(activity);
            WebView web = findWebView(activity.getWindow().getDecorView());
            System.out.println("screen " + step + ": " + screen.getSimpleName() + (web == null ? "" : "  page: " + web.getUrl()));
            // Files are named by step and class, for example step 2 on FirstActivity gives
            // 2-FirstActivity.png.
            save(activity, new File(screens, step + "-" + screen.getSimpleName() + ".png"));
            // FirstActivity waits for a tap rather than moving on, so the walk taps start itself
            // and takes the intent that the click started.
            if (next == null && activity instanceof FirstActivity) {
                activity.findViewById(R.id.startButton).performClick();
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
        server.stop();
    }

    /** Lets the screen run, its timers and its network threads included, until it opens another. */
    private static Intent waitForNextScreen(Activity activity) throws InterruptedException {
        // This allows at most 100 rounds of 100 ms of looper time, which is 10 s of the screen's
        // timers, plus a 20 ms real sleep per round so the screen's own threads can post back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents with no component are taken from the queue and passed over, since launch
            // could not build a screen from them.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // Returns null when no screen was opened in time, which ends the walk in launch.
        return null;
    }

    /**
     * Searches the view tree depth-first and returns the first WebView in child order, or null
     * when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full color and alpha. A zero width or height, as on a window never made
        // visible, would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Because the class sets the NATIVE graphics mode, this draw actually renders the views
        // into the bitmap.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
