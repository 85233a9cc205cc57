/*
 * Checks that the device position reaches order pages in three ways: appended as lon and lat query
 * parameters to links the main screen opens, appended to the address a sub screen loads, and
 * returned to the page's getLonLat bridge call as a setLonLat script. Each test starts from a
 * signed-in user and a GPS fix set in setUp. Tests that change the permission or the location
 * switch do so before building the main screen, since the screen reads them while it is created.
 */
package co.kr.tordeno.mmthcoffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import co.kr.tordeno.mmthcoffee.Webview.OrderWebView;
import core.app.base.common.util.AppStorage;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * Query suffix expected from the fix set in setUp, longitude first; for example
     * menu.php?pid=member7 is expected to become menu.php?pid=member7&lon=127.5&lat=37.25.
     */
    private static final String COORDS = "lon=127.5&lat=37.25";

    private Application app;
    private ShadowLocationManager location;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.setUp();
        // A saved uid keeps the main screen from opening sign-in, as SignInTest shows for a user
        // with none.
        AppStorage.saveUid(app, "member7");
        location = shadowOf(app.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(127.5);
        here.setLatitude(37.25);
        // This last known GPS fix is the position every expected coordinate in the tests comes
        // from.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private OrderMainActivity main() {
        return Robolectric.buildActivity(OrderMainActivity.class).setup().get();
    }

    private static void askLonLat(OrderMainActivity main) {
        ((OrderWebView.JsBridge) AppTestSupport.bridge(main.orderWebView)).getLonLat();
        // Idling runs whatever the bridge call posted to the main thread before the test inspects
        // the web view or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withLocationOnLinksAndThePageGetTheCoordinates() {
        OrderMainActivity main = main();

        AppTestSupport.followLink(main.orderWebView, AppTestSupport.pageUrl("menu.php?pid=member7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppTestSupport.pageUrl("menu.php?pid=member7&" + COORDS),
                shadowOf(main).getNextStartedActivity().getStringExtra("main_url"));

        askLonLat(main);
        // The coordinates go back as quoted strings, longitude then latitude, matching COORDS.
        assertEquals("javascript:setLonLat('127.5', '37.25')", shadowOf(main.orderWebView).getLastLoadedUrl());
    }

    @Test
    public void addressWithAQueryGetsTheCoordinatesAddedToItOnBothScreens() {
        // The address already has a query, so the coordinates are joined to it with &.
        String expected = AppTestSupport.pageUrl("event?id=3&" + COORDS);
        OrderMainActivity main = main();
        AppTestSupport.followLink(main.orderWebView, AppTestSupport.pageUrl("event?id=3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, shadowOf(main).getNextStartedActivity().getStringExtra("main_url"));

        Intent intent = new Intent(app, ExternalWebViewActivity.class);
        ExternalWebViewActivity.putPageExtras(intent, AppTestSupport.pageUrl("event?id=3"), null, false);
        ExternalWebViewActivity sub = Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
        assertEquals(expected, shadowOf((WebView) sub.findViewById(R.id.externalWebView)).getLastLoadedUrl());
    }

    @Test
    public void grantingThePermissionLaterReloadsMainWithTheCoordinates() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OrderMainActivity main = main();
        // With the permission denied, creating the screen asks for it under request code 200, the
        // code the permission result below must carry.
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(200, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The reload targets main.php for the saved uid, now carrying the coordinates.
        assertEquals(AppTestSupport.pageUrl("main.php?pid=member7&" + COORDS), shadowOf(main.orderWebView).getLastLoadedUrl());
    }

    @Test
    public void withLocationOffThePageAsksToTurnItOnInSettings() {
        location.setLocationEnabled(false);
        OrderMainActivity main = main();

        askLonLat(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button is expected to open the system location source settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
