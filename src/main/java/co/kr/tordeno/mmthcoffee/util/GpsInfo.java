/*
 * Holds the latest latitude and longitude seen through LocationManager. requestLocation registers
 * this object for updates on each enabled provider and seeds the values from that provider's last
 * known fix; later fixes arrive through onLocationChanged. isLocationAvailable tells whether any
 * provider requestLocation uses is enabled. showSettingsAlert offers the system location settings,
 * and stopUsingGps ends the updates that requestLocation started.
 */
package co.kr.tordeno.mmthcoffee.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 현재 위치(위도, 경도)를 제공한다. 위치 사용이 꺼져 있으면 설정 화면을 열도록 묻는다.
 */
public class GpsInfo implements LocationListener {

    /**
     * With these two values, updates come at most once a minute and only after a move of at least
     * 10 m.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Both values stay 0 until a first fix, so 0,0 reads the same as having no location.
     */
    private double latitude = 0;
    private double longitude = 0;

    public GpsInfo(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationAvailable() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 켜진 제공자에 위치 갱신을 요청하고 마지막으로 알려진 위치를 읽는다.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        // Network is checked first and GPS second, so when both have a last known fix, the GPS one
        // is applied last and wins.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // The manager keeps this listener until stopUsingGps removes it; without the
                // location permission, this call throws SecurityException.
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    onLocationChanged(location);
                }
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void stopUsingGps() {
        locationManager.removeUpdates(this);
    }

    /**
     * The context must be able to show a dialog, such as an activity; the cancel button only
     * closes the dialog.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("위치 서비스 사용")
                .setMessage("위치 서비스가 꺼져 있습니다. 설정에서 켜시겠습니까?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Each fix overwrites both values, whichever provider sent it.
     */
    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Required by LocationListener; provider status changes are not tracked here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
