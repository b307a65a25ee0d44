/*
 * Registers itself with the manager's default accelerometer at normal rate as soon as it is built,
 * and sends each reading to the channel as a "motion" call with no reply callback. stopListening
 * unregisters it from all of that manager's sensors.
 */
package app.bridge;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import messaging.DartChannel;

import java.util.ArrayList;

/** Sends the accelerometer's readings to Dart as motion, from its making until stopListening. */
public class MotionSensorListener implements SensorEventListener {

    private final SensorManager sensorManager;
    private final DartChannel channel;

    public MotionSensorListener(SensorManager sensorManager, DartChannel channel) {
        this.sensorManager = sensorManager;
        this.channel = channel;
        sensorManager.registerListener(this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final ArrayList<Float> values = new ArrayList<>();
        // Each float is boxed into the list the channel sends, so the test's reading 1, 2, 3 is
        // logged as [1.0, 2.0, 3.0].
        for (final float value : event.values) values.add(value);
        channel.invoke("motion", values, null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
    }
}
