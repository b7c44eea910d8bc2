package ctrl.remotecs3;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import station.Station;

import static org.junit.Assert.*;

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

    void select(int throttle, int row) {
        activity.showSideMenu(throttle);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    boolean stationGot(int command) {
        synchronized (station) {
            for (byte[] frame : station.received) if (frame[1] == command) return true;
        }
        return false;
    }

    @Test
    public void bothThrottlesFollowTheConfirmedState() throws Exception {
        activity = Launch.start("127.0.0.1");
        StationTest.waitFor(() -> MainActivity.cs2Connected && MainActivity.locoByName.size() == 4 && !MainActivity.cs2Busy);
        select(1, 1);
        select(2, 1);
        View left = activity.controlFragment.getView();
        View right = activity.controlFragmentTablet.getView();
        DccPacket loco = MainActivity.locoByName.get("BR 86");

        // speed: a volume key step of 5 % on the left throttle
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        StationTest.waitFor(() -> ((SeekBar) right.findViewById(R.id.SeekBarSpeed)).getProgress() == 50);

        // function 0 from the right throttle
        GridView grid = (GridView) right.findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        StationTest.waitFor(() -> stationGot(12) && loco.isFunctionOn(0));

        // direction: backward on the left throttle, shown on the right
        left.findViewById(R.id.RadioButtonBackward).performClick();
        StationTest.waitFor(() -> ((RadioButton) right.findViewById(R.id.RadioButtonBackward)).isChecked());
        assertTrue(stationGot(10));

        // stop, then go through the release dialog
        ToggleButton stopLeft = (ToggleButton) left.findViewById(R.id.ToggleButtonStop);
        stopLeft.performClick();
        StationTest.waitFor(() -> ((ToggleButton) right.findViewById(R.id.ToggleButtonStop)).isChecked());
        stopLeft.performClick();
        assertTrue(MainActivity.haltDialogShowing);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StationTest.waitFor(() -> !((ToggleButton) right.findViewById(R.id.ToggleButtonStop)).isChecked());
    }

    @Test
    public void tellsOnceWhenTheStationIsGone() throws Exception {
        station.stop();
        activity = Launch.start("127.0.0.1");
        Launch.run(500);
        assertFalse(MainActivity.cs2Connected);
        GridView grid = (GridView) activity.controlFragment.getView().findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
    }
}
