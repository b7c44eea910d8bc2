/*
 * Checks LayoutFragment and LayoutView: pages drawn from the demo files, taps on markers that
 * switch articles, trigger routes, send pulses or link to another page, touch mapping through
 * offset and scale, and pinch zoom that depends on MainActivity.proVersion. Tests launched with
 * "Demo" need no station. The one that uses the live station starts it itself and stops it in
 * finally. Taps go straight to onTouchEvent as a down and an up at the same point.
 */
package ctrl.remotecs3;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import station.Station;

import static org.junit.Assert.*;

/** The layout page: drawing, taps on its markers, pan and the zoom gate. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A tap on the cell (column, row) of a view at offset 0 and scale 0.75. */
    static void tap(LayoutView view, int column, int row) {
        // The centre of the cell at scale 0.75: column 2 becomes x = 2.5 times cellSize times
        // 0.75.
        float x = (column + 0.5f) * view.cellSize * 0.75f, y = (row + 0.5f) * view.cellSize * 0.75f;
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    boolean stationGot(Station station, int command, int address, int power) {
        synchronized (station) {
            for (byte[] f : station.received) if (f[1] == command && Station.toInt(f, 5, 4) == address && f[10] == power) return true;
        }
        return false;
    }

    @Test
    public void drawsTheDemoPages() {
        MainActivity activity = Launch.start("Demo");
        LayoutFragment layout = (LayoutFragment) activity.functionPanel;
        assertEquals(2, layout.pages.size());
        LayoutView station = layout.pages.get(0);
        assertEquals(1, station.labels.size());
        // The first demo page has one label and seven markers, and one drawable for each of its
        // eight non-text elements.
        assertEquals(7, station.markers.size());
        // one square per element but the text, coloured by state: W1 stands at 1, green
        assertEquals(8, station.drawables.size());
        assertEquals(0xFF2E7D32, ((android.graphics.drawable.ColorDrawable) station.drawables.get(1)).getColor());
        assertEquals(View.GONE, layout.pages.get(1).getVisibility());
        // each page's elements keep their own ids
        assertEquals(13, MainActivity.elementById.size());
    }

    @Test
    public void markersSwitchTriggerPulseAndLink() throws Exception {
        Station station = Launch.station();
        try {
            MainActivity activity = Launch.start("127.0.0.1");
            StationTest.waitFor(() -> MainActivity.cs2Connected && activity.functionPanel != null && !MainActivity.layoutPages.isEmpty() && !MainActivity.cs2Busy);
            LayoutFragment layout = (LayoutFragment) activity.functionPanel;
            LayoutView page = layout.pages.get(0);
            tap(page, 2, 2);
            StationTest.waitFor(() -> MainActivity.magnetArticleById.get("1").getState() == 0);
            // Tapping W1 at (2, 2) moves article 1 from 1 to 0 and recolours drawable 1 from
            // 0xFF2E7D32 to 0xFFD32F2F.
            assertEquals(0xFFD32F2F, ((android.graphics.drawable.ColorDrawable) page.drawables.get(1)).getColor());
            tap(page, 2, 3);
            StationTest.waitFor(() -> MainActivity.fahrstrasseById.get("1").getState() == 1);
            assertEquals(0xFF2E7D32, ((android.graphics.drawable.ColorDrawable) page.drawables.get(5)).getColor());
            tap(page, 3, 3);
            // 16 + 12287 is 16 + 0x2FFF; the pulse must send its on frame and its off frame.
            StationTest.waitFor(() -> stationGot(station, 0x16, 16 + 12287, 1) && stationGot(station, 0x16, 16 + 12287, 0));
            // a pulse whose touch the parent takes over ends too
            synchronized (station) {
                // Cleared so that the check after the cancel sees only frames from the cancelled
                // touch.
                station.received.clear();
            }
            float x = 3.5f * page.cellSize * 0.75f, y = 3.5f * page.cellSize * 0.75f;
            page.onTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
            page.onTouchEvent(event(MotionEvent.ACTION_CANCEL, x, y));
            StationTest.waitFor(() -> stationGot(station, 0x16, 16 + 12287, 1) && stationGot(station, 0x16, 16 + 12287, 0));
            // The marker at (4, 3) links to the second page, which replaces the first.
            tap(page, 4, 3);
            assertEquals(View.VISIBLE, layout.pages.get(1).getVisibility());
            assertEquals(View.GONE, page.getVisibility());
        } finally {
            Launch.stop(station);
        }
    }

    /** A tap maps through offset and scale, and finds a marker nearer than one cell only. */
    @Test
    public void tapsFindMarkersThroughOffsetAndScale() {
        MainActivity activity = Launch.start("Demo");
        MainActivity.layoutOffsetX = 100;
        MainActivity.layoutOffsetY = 0;
        // Layout coordinates are (screen minus offset) divided by scale: screen (300, 200) gives
        // ((300 - 100) / 2, 200 / 2) = (100, 100).
        MainActivity.defaultScale = 2;
        LayoutView view = new LayoutView(activity);
        view.positionNames.put(new android.graphics.PointF(100, 100), "w1");
        MainActivity.markerItems.put("w1", new TrackItem(1, 0, 0, "", "linksweiche"));
        // layout (100, 100 + cellSize) is exactly one cell away: no match
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 200 + 2 * view.cellSize));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 300, 200 + 2 * view.cellSize));
        assertEquals(1, MainActivity.magnetArticleById.get("1").getState());
        // screen (300, 200) is layout (100, 100)
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 300, 200));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 300, 200));
        assertEquals(0, MainActivity.magnetArticleById.get("1").getState());
    }

    static void pinch(LayoutView view) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
        }
        long time = SystemClock.uptimeMillis();
        // Two pointers move apart around x = 300, from 150 to 450 on each side in steps of 60 px
        // and 20 ms apart; step 0 sends a down for pointer 0 and then a pointer-down for pointer
        // 1.
        for (int step = 0; step < 6; step++) {
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = 300 + (i == 0 ? -1 : 1) * (150 + 60 * step);
                coords[i].y = 300;
            }
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (step == 0) view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            view.onTouchEvent(MotionEvent.obtain(time, time + 20 * step, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void zoomNeedsTheProVersion() {
        MainActivity activity = Launch.start("Demo");
        LayoutView view = ((LayoutFragment) activity.functionPanel).pages.get(0);
        float before = MainActivity.defaultScale;
        pinch(view);
        pinch(view);
        // Two pinches without the pro flag show exactly one dialog and leave defaultScale
        // unchanged.
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        assertEquals(before, MainActivity.defaultScale, 0);
        // a test's own call stands for a purchase
        MainActivity.proVersion = true;
        pinch(view);
        assertTrue(MainActivity.defaultScale > before);
    }
}
