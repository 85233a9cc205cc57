/*
 * Turns accelerometer readings into onBack calls. start registers this object with the sensor
 * manager, and stop unregisters it. onSensorChanged measures the total acceleration in units of
 * gravity and calls the listener when it passes the threshold. On a device without an
 * accelerometer, start does nothing and no calls ever come.
 */
package core.app.base.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 가속도 센서로 흔들기를 감지해 OnBackListener.onBack()을 부른다.
 */
public class BackButtonHandler implements SensorEventListener {

    public interface OnBackListener {
        void onBack();
    }

    // 중력의 배수로 본 흔들기 기준과, 한 번 흔든 뒤 다시 감지하지 않는 시간
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final long SHAKE_INTERVAL_MS = 1000;

    private final SensorManager sensorManager;
    private OnBackListener listener;
    /**
     * Starting at 0 means the first shake always passes the interval check.
     */
    private long lastShakeTime = 0;

    public BackButtonHandler(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnBackListener(OnBackListener listener) {
        this.listener = listener;
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by standard gravity gives units of g. A phone lying still already reads about 1
        // g from gravity alone, so only a hard motion passes 2.7.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // For example, readings of 30, 20 and 9.8 m/s² give about 3.06, 2.04 and 1.0 g, a
        // magnitude near 3.8, which passes. Readings of 0, 0.3 and 9.8 give about 1.0, which does
        // not.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        long now = System.currentTimeMillis();
        // More than 1000 ms must have passed since the last accepted shake. Readings inside that
        // window are ignored, so one shake gives one call.
        if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShakeTime > SHAKE_INTERVAL_MS) {
            lastShakeTime = now;
            if (listener != null) {
                listener.onBack();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
