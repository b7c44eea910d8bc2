package ctrl.remotecs3;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;


import station.Station;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Stop on shake and the hardware throttle. */
@RunWith(RobolectricTestRunner.class)
public class ShakeAndThrottleTest {

    /**
     * Only the x axis moves, and the timestamp is the current time. This makes real waits between
     * calls count as time between movements.
     */
    static android.hardware.SensorEvent movement(Sensor sensor, float x) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, 0, 0}).setTimestamp(System.nanoTime()).build();
    }

    @Test
    public void aShakeStopsTheLayout() throws Exception {
        Station station = Launch.station();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The preference is set, and the accelerometer added to the shadow manager, before
            // Launch.start. Both are then in place when the activity starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stop_on_shake", true).commit();
            SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf(sensors).addSensor(accelerometer);
            Launch.start("127.0.0.1");
            // The shake is sent only once the link is up, the locos are loaded and the station is
            // no longer busy.
            StationTest.waitFor(() -> MainActivity.cs2Connected && !MainActivity.locoByName.isEmpty() && !MainActivity.cs2Busy);
            // The swings of +20, -20, +20 are the same quick three-movement pattern that the
            // detector test shows is one shake.
            for (float x : new float[] {20, -20, 20}) shadowOf(sensors).sendSensorEventToListeners(movement(accelerometer, x));
            StationTest.waitFor(() -> {
                // received is read while holding the station's monitor, the lock this test uses
                // for the list.
                synchronized (station) {
                    for (byte[] f : station.received) if (f[1] == 0 && f[9] == 0) return true;
                }
                return false;
            });
        } finally {
            Launch.stop(station);
        }
    }

    @Test
    public void threeQuickMovementsMakeAShake() throws Exception {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShakeDetector detector = new ShakeDetector();
        // An array, because a lambda can only capture an effectively final variable, and it must
        // still be able to count.
        final int[] shakes = {0};
        detector.setOnShakeListener(() -> shakes[0]++);
        // small changes are no movement
        for (float x : new float[] {5, 0, 5, 0}) detector.onSensorChanged(movement(sensor, x));
        assertEquals(0, shakes[0]);
        // too slow: more than 200 ms between movements starts again
        for (float x : new float[] {20, -20, 20}) {
            detector.onSensorChanged(movement(sensor, x));
            // Each 250 ms pause is longer than the 200 ms allowed between movements, so the count
            // restarts every time.
            Thread.sleep(250);
        }
        assertEquals(0, shakes[0]);
        // A new detector drops the movements recorded during the slow sequence.
        detector = new ShakeDetector();
        detector.setOnShakeListener(() -> shakes[0]++);
        // Three large swings with no pause give exactly one shake.
        for (float x : new float[] {-20, 20, -20}) detector.onSensorChanged(movement(sensor, x));
        assertEquals(1, shakes[0]);
    }

    @Test
    public void theHardwareThrottleDrivesTheLeftThrottle() {
        MainActivity.mc2Enabled = true;
        try {
            MainActivity activity = Launch.start("Demo");
            activity.showSideMenu(1);
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            // Selects BR 86 (row 1, after the header) so that the throttle has a loco to drive.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            LeftScreenFragment throttle = activity.controlFragment;
            SeekBar speed = (SeekBar) throttle.getView().findViewById(R.id.SeekBarSpeed);
            // the knob drives only the pro version; otherwise it offers it, once while the offer is open
            for (int step = 0; step < 5; step++) throttle.stepListener.onAdjust(128);
            assertEquals(0, speed.getProgress());
            // Five knob steps open the offer dialog only once, while it stays open.
            assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
            assertEquals(activity.getString(R.string.inapp_note_mc2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Setting the flag directly turns the knob on, with no purchase flow.
            MainActivity.proVersion = true;
            // raw 128 maps to 125 of 250, four times that on the bar
            throttle.stepListener.onAdjust(128);
            assertEquals(500, speed.getProgress());
            // a press on the knob turns the direction and stops
            throttle.stepListener.onRelease();
            // Direction reads 2 after the release, and the bar returns to 0 as the loco stops.
            assertEquals(2, MainActivity.locoByName.get("BR 86").getDirection());
            assertEquals(0, speed.getProgress());
            // the app's own speed changes go back to the throttle
            activity.stepValueVolumePercent = 20;
            // The bar's maximum is 250 × 4 = 1000. A 20 percent volume step then moves it from 0
            // to 200.
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals(200, speed.getProgress());
            // A positive lastThrottle shows that the app's own speed change was sent back to the
            // knob.
            assertTrue(throttle.lastThrottle > 0);
        } finally {
            MainActivity.mc2Enabled = false;
            MainActivity.proVersion = false;
        }
    }
}
