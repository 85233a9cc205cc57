/*
 * Checks the shake-to-barcode path of OrderMainActivity with a fake accelerometer. A strong
 * reading must vibrate for 1000 ms and open BarcodeWebViewActivity. That screen raises the window
 * to full brightness while resumed, restores it on pause, and finishes when its page calls
 * closeView. A still reading must open nothing and must not vibrate.
 */
package co.kr.tordeno.mmthcoffee;

import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Method;

import core.app.base.common.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    private Application app;
    private Sensor accelerometer;
    private OrderMainActivity main;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.setUp();
        AppStorage.saveUid(app, "member7");
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without this, the shadow sensor manager has no accelerometer to hand out, so no listener
        // could receive the events sent by move.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        main = Robolectric.buildActivity(OrderMainActivity.class).setup().get();
    }

    /**
     * Delivers one reading to every listener on the sensor manager and returns the next screen
     * started by main, or null if none was started.
     */
    private Intent move(float... values) {
        shadowOf(app.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void shakeVibratesAndOpensBarcodeThatHoldsFullBrightnessAndClosesFromThePage() throws Exception {
        // These give about 3.06, 2.04 and 1.0 g, a total near 3.8 g.
        Intent barcode = move(30f, 20f, 9.8f);

        assertEquals(1000, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(BarcodeWebViewActivity.class.getName(), barcode.getComponent().getClassName());

        ActivityController<BarcodeWebViewActivity> controller = Robolectric.buildActivity(BarcodeWebViewActivity.class, barcode).setup();
        BarcodeWebViewActivity screen = controller.get();
        // 1f is full brightness; after pause, the value must be BRIGHTNESS_OVERRIDE_NONE again,
        // which leaves brightness to the system.
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0f);
        controller.pause();
        assertEquals(BRIGHTNESS_OVERRIDE_NONE, screen.getWindow().getAttributes().screenBrightness, 0f);

        Object bridge = AppTestSupport.bridge((WebView) screen.findViewById(R.id.externalWebView));
        // The method is looked up by reflection because the bridge's class is not visible here;
        // setAccessible lets invoke call a public method of a non-public class.
        Method closeView = bridge.getClass().getMethod("closeView", String.class);
        closeView.setAccessible(true);
        closeView.invoke(bridge, "");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stillPhoneOpensNothing() {
        // The total is near 1 g, the pull of gravity on a phone at rest.
        assertNull(move(0f, 0.3f, 9.8f));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }
}
