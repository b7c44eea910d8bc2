package ctrl.remotecs3;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import station.Station;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Switching accessories and triggering routes against the station stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    Station station;
    MainActivity activity;

    @Before
    public void startStation() throws Exception {
        station = Launch.station();
        activity = Launch.start("127.0.0.1");
        StationTest.waitFor(() -> MainActivity.cs2Connected && activity.keyboardFragment != null && !MainActivity.magnetArticleById.isEmpty() && !MainActivity.cs2Busy);
    }

    @After
    public void stopStation() {
        Launch.stop(station);
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** The switching frames (address, position, power) that reached the station, in order. */
    List<String> switchFrames() {
        List<String> frames = new ArrayList<String>();
        synchronized (station) {
            for (byte[] f : station.received) if (f[1] == 0x16) frames.add(Station.toInt(f, 5, 4) + "/" + f[9] + "/" + f[10]);
        }
        return frames;
    }

    @Test
    public void aTurnoutShowsTheConfirmedState() throws Exception {
        ToggleButton w1 = (ToggleButton) activity.keyboardFragment.getView().findViewById(1);
        assertFalse(w1.isChecked());
        touch(w1, MotionEvent.ACTION_DOWN);
        // the station confirms position 0 of article 1 at mm2 address 0x3000
        StationTest.waitFor(() -> switchFrames().contains(0x3000 + "/0/1") && MainActivity.magnetArticleById.get("1").getState() == 0);
        Launch.run(300);
        assertTrue(switchFrames().contains(0x3000 + "/0/0"));
        assertTrue(w1.isChecked());
    }

    @Test
    public void theThreeWayTurnoutCyclesOverItsTwoAddresses() throws Exception {
        ToggleButton w3 = (ToggleButton) activity.keyboardFragment.getView().findViewById(3);
        MainActivity.magnetArticleById.get("3").setState(0);
        for (int i = 0; i < 3; i++) {
            touch(w3, MotionEvent.ACTION_DOWN);
            if (i == 2) activity.buildTabs();
            Launch.run(1500);
        }
        // the last step's second command goes out after the keyboard is rebuilt: six, each with its off
        StationTest.waitFor(() -> switchFrames().size() == 12);
        List<String> on = new ArrayList<String>();
        for (String frame : switchFrames()) if (frame.endsWith("/1")) on.add(frame);
        // 0 -> 1: second address on, then the first off; 1 -> 2: first on, second off; 2 -> 0: both on
        assertEquals(java.util.Arrays.asList(0x3003 + "/1/1", 0x3002 + "/0/1", 0x3002 + "/1/1", 0x3003 + "/0/1", 0x3002 + "/1/1", 0x3003 + "/1/1"), on);
    }

    @Test
    public void anSh01SignalSendsItsOwnStepsAndATakenOverTouchReleases() throws Exception {
        MagnetArticle signal = new MagnetArticle(30, "S4");
        signal.setType("lichtsignal_HP012_SH01");
        signal.setDecoder("mm2");
        signal.setState(0);
        MainActivity.magnetArticleById.put("30", signal);
        MainActivity.magnetArticleKeyByNumber.put(30, "30");
        activity.buildTabs();
        StationTest.waitFor(() -> activity.keyboardFragment != null);
        touch(activity.keyboardFragment.getView().findViewById(30), MotionEvent.ACTION_DOWN);
        // an uncoupler pressed while the list scrolls away still gets its off
        View uncoupler = activity.keyboardFragment.getView().findViewById(16);
        touch(uncoupler, MotionEvent.ACTION_DOWN);
        touch(uncoupler, MotionEvent.ACTION_CANCEL);
        StationTest.waitFor(() -> switchFrames().size() == 8);
        List<String> frames = switchFrames();
        java.util.Collections.sort(frames);
        // 0 -> 1: first address 0, second address 0 then 1, each with its own off
        assertEquals(java.util.Arrays.asList((16 + 0x2FFF) + "/1/0", (16 + 0x2FFF) + "/1/1", (30 + 0x2FFF) + "/0/0", (30 + 0x2FFF) + "/0/1",
                (31 + 0x2FFF) + "/0/0", (31 + 0x2FFF) + "/0/1", (31 + 0x2FFF) + "/1/0", (31 + 0x2FFF) + "/1/1"), frames);
    }

    /** A tap whose answer comes while the finger is down (wait > 0) or after it lifts. */
    static void tap(View button, long waitBeforeLift) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN);
        Launch.run(waitBeforeLift);
        touch(button, MotionEvent.ACTION_UP);
        Launch.run(1500);
    }

    @Test
    public void tableTapsAlternateAndShowTheStationsState() throws Exception {
        View table = (View) activity.keyboardFragment.layoutsByAddress.get(24);
        ToggleButton direction = (ToggleButton) table.findViewById(R.id.directionButton);
        tap(direction, 500);
        tap(direction, 0);
        // go, then stop: 1, then 1 and 0
        tap(table.findViewById(R.id.StopGoButton), 500);
        tap(table.findViewById(R.id.StopGoButton), 0);
        // the old turntable stands at 0, as the station reported: it goes to 1 and back
        View oldTurntable = ((View) activity.keyboardFragment.layoutsByAddress.get(26)).findViewById(R.id.directionButton);
        tap(oldTurntable, 0);
        tap(oldTurntable, 0);
        assertEquals(java.util.Arrays.asList((24 + 0x2FFF) + "/1/1", (24 + 0x2FFF) + "/0/1", (25 + 0x2FFF) + "/1/1", (25 + 0x2FFF) + "/1/1",
                (25 + 0x2FFF) + "/0/1", (26 + 0x2FFF) + "/1/1", (26 + 0x2FFF) + "/0/1"), switchFrames());
        // another handset moves the table down
        new UdpSender().sendFunctionUpdate(CacheUtils.intToBytes(24 + 0x2FFF), (byte) 1, (byte) 1);
        StationTest.waitFor(direction::isChecked);
    }

    @Test
    public void aRouteTurnsGreenWhenTheStationSetsIt() throws Exception {
        activity.tabHost.setCurrentTabByTag("memory");
        Launch.run(200);
        GridView grid = (GridView) activity.memoryFragment.getView().findViewById(R.id.gridviewmem);
        View shed = grid.getAdapter().getView(2, null, grid);
        grid.performItemClick(shed, 2, grid.getAdapter().getItemId(2));
        StationTest.waitFor(() -> MainActivity.fahrstrasseById.get("10").getState() == 1);
        assertEquals(R.drawable.memory_green_icon, shadowOf(((android.widget.ImageView) activity.memoryFragment.adapter.iconViews.get(10)).getDrawable()).getCreatedFromResId());
    }
}
