package ctrl.remotecs3;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import station.Station;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Driving a loco on both throttles against the station stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    Station station;
    MainActivity activity;

    @Before
    public void startStation() throws Exception {
        station = Launch.station();
    }

    @After
    public void stopStation() {
        Launch.stop(station);
    }

    /**
     * Opens the side menu of throttle 1 or 2 and builds each row of its list to compare the name
     * shown; the first exact match is clicked, and if no row matches nothing happens.
     */
    void select(int throttle, String name) {
        activity.showSideMenu(throttle);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            View view = list.getAdapter().getView(row, null, list);
            TextView text = (TextView) view.findViewById(R.id.textLocName);
            if (text != null && text.getText().toString().compareTo(name) == 0) {
                list.performItemClick(view, row, row);
                return;
            }
        }
    }

    boolean stationGot(int command) {
        synchronized (station) {
            for (byte[] frame : station.received) if (frame[1] == command) return true;
        }
        return false;
    }

    /** Frames that switched function fn of the loco uid to value. */
    int functionFrames(int uid, int fn, int value) {
        // Counts frames with command byte 12, byte 4 equal to 6, the uid in bytes 5 to 8, the
        // function number in byte 9 and the value in byte 10.
        int count = 0;
        synchronized (station) {
            for (byte[] f : station.received) if (f[1] == 12 && f[4] == 6 && Station.toInt(f, 5, 4) == uid && f[9] == fn && f[10] == value) count++;
        }
        return count;
    }

    void volumeUp() {
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
    }

    /** On a tablet both throttles stand beside the tabs, also after a reload and the settings. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void bothThrottlesFollowTheConfirmedState() throws Exception {
        // Written before launch, so the activity already reads it while it builds its throttles.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_step_buttons", true).commit();
        activity = Launch.start("127.0.0.1");
        StationTest.waitFor(() -> MainActivity.cs2Connected && MainActivity.locoByName.size() == 4 && !MainActivity.cs2Busy);
        KeyboardFragment keyboard = activity.keyboardFragment;
        // The wait below detects that the keyboard fragment was replaced by comparing it by
        // identity with the one saved before the click.
        shadowOf(activity).clickMenuItem(3);
        StationTest.waitFor(() -> activity.keyboardFragment != keyboard && activity.keyboardFragment != null);
        shadowOf(activity).clickMenuItem(1);
        // The started settings activity is answered with RESULT_OK, so the throttles must survive
        // the return from settings as well.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        select(1, "BR 86");
        select(2, "BR 86");
        View left = activity.controlFragment.getView();
        View right = activity.controlFragmentTablet.getView();
        SeekBar leftBar = (SeekBar) left.findViewById(R.id.SeekBarSpeed);
        SeekBar rightBar = (SeekBar) right.findViewById(R.id.SeekBarSpeed);
        DccPacket loco = MainActivity.locoByName.get("BR 86");

        // speed: a volume key step of 5 % on the left throttle
        volumeUp();
        // The key went to the left throttle; the right bar reaching 50 shows that the new speed
        // also reached the other throttle.
        StationTest.waitFor(() -> rightBar.getProgress() == 50);

        // function 0 from the right throttle, whose buttons show beside its speed bar
        GridView grid = (GridView) right.findViewById(R.id.gridview);
        assertTrue(grid.getChildCount() > 0 && grid.getHeight() >= grid.getChildAt(0).getBottom());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Waits both for a command 12 frame at the station and for the loco object to record
        // function 0 as on.
        StationTest.waitFor(() -> stationGot(12) && loco.isFunctionOn(0));

        // direction: backward on the left throttle, shown on the right; the loco stands
        left.findViewById(R.id.RadioButtonBackward).performClick();
        StationTest.waitFor(() -> ((RadioButton) right.findViewById(R.id.RadioButtonBackward)).isChecked());
        assertTrue(stationGot(10));
        // Changing direction leaves the loco standing: the bar, the km/h text and the loco's speed
        // all read 0.
        assertEquals(0, leftBar.getProgress());
        assertEquals("0\nkm/h", ((TextView) left.findViewById(R.id.textViewSpeedInPercent)).getText().toString());
        assertEquals(0, loco.getSpeed());
        volumeUp();
        // The left bar moves to 50 at once, while the right bar only follows later, so its check
        // waits.
        assertEquals(50, leftBar.getProgress());
        StationTest.waitFor(() -> rightBar.getProgress() == 50);

        // a step of 10 % down on the right throttle stops at 0
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A touch at the very bottom of the bar is a step of 10 % down with step buttons on;
            // from 50 the result stops at 0 and does not go below.
            rightBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, rightBar.getHeight() - 1, 0));
        }
        assertEquals(0, rightBar.getProgress());
        assertEquals(0, loco.getSpeed());

        // stop, then go through the release dialog
        ToggleButton stopLeft = (ToggleButton) left.findViewById(R.id.ToggleButtonStop);
        stopLeft.performClick();
        StationTest.waitFor(() -> ((ToggleButton) right.findViewById(R.id.ToggleButtonStop)).isChecked());
        // The second click does not release the stop directly; it opens a dialog, and only its
        // positive button lets the right throttle's stop button clear.
        stopLeft.performClick();
        assertTrue(MainActivity.haltDialogShowing);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StationTest.waitFor(() -> !((ToggleButton) right.findViewById(R.id.ToggleButtonStop)).isChecked());
    }

    /** A timed function goes off on its own loco, a held one when its touch is taken over. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void functionsEndOnTheirOwnLoco() throws Exception {
        activity = Launch.start("127.0.0.1");
        StationTest.waitFor(() -> MainActivity.cs2Connected && MainActivity.locoByName.size() == 4 && !MainActivity.cs2Busy);
        // function 3 of BR 86 is timed, here for 1 s; function 2 is held
        MainActivity.locoByName.get("BR 86").setFunctionDuration(3, (byte) 1);
        // Counts 1 and then 2, so it also gives how many off frames for a function must have
        // reached the station after each pass.
        int throttle = 1;
        for (View view : new View[] {activity.controlFragment.getView(), activity.controlFragmentTablet.getView()}) {
            select(throttle, "BR 86");
            GridView grid = (GridView) view.findViewById(R.id.gridview);
            // Function 3 is switched on, then the throttle changes to V 200; the off frame that
            // follows must still carry uid 0x4006, the loco whose function it was.
            grid.performItemClick(grid.getChildAt(3), 3, 3);
            select(throttle, "V 200");
            final int offs = throttle++;
            StationTest.waitFor(() -> functionFrames(0x4006, 3, 0) == offs);
            select(offs, "BR 86");
            View held = grid.getChildAt(2);
            // A down followed by a cancel stands for a touch that the parent view takes over; held
            // function 2 must still get its off frame.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL}) {
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, held.getLeft() + 1, held.getTop() + 1, 0));
            }
            StationTest.waitFor(() -> functionFrames(0x4006, 2, 0) == offs);
        }
    }

    @Test
    public void tellsOnceWhenTheStationIsGone() throws Exception {
        // The station is gone before launch, and 500 ms of looper time leave the app unconnected.
        station.stop();
        activity = Launch.start("127.0.0.1");
        Launch.run(500);
        assertFalse(MainActivity.cs2Connected);
        GridView grid = (GridView) activity.controlFragment.getView().findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Two taps give a single toast, so the missing-connection message is shown only once.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
    }
}
