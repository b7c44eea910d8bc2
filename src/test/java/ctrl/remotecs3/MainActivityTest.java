/*
 * Robolectric tests of MainActivity in demo mode. Launch.start builds the activity, one test
 * checks the tab bar, and the other drives the loco side menu: it picks a loco, then filters the
 * list with a search query.
 */
package ctrl.remotecs3;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsInDemoModeAndShowsTabs() {
        MainActivity activity = Launch.start("Demo");
        // Running the main looper's queued tasks lets posted setup work finish before the tab
        // widget is checked.
        shadowOf(Looper.getMainLooper()).idle();
        TabWidget tabs = activity.tabHost.getTabWidget();
        assertEquals(5, tabs.getTabCount());
        assertTrue(tabs.isShown());
    }

    @Test
    public void locoListSearchesAndSelects() {
        MainActivity activity = Launch.start("Demo");
        activity.showSideMenu(1);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // with no loco used yet: the "All" header, then the locos by name
        assertEquals(5, list.getAdapter().getCount());
        // Row 0 is the "All" header, so position 1 is the first loco by name. Clicking it makes
        // that loco the current one and puts it first in lastUsedLocNames.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("BR 86", ((TextView) activity.controlFragment.getView().findViewById(R.id.CurrentLocName)).getText().toString());
        assertEquals("BR 86", MainActivity.lastUsedLocNames.get(0));
        // a search lists only the matching names, without headers
        ((SearchView) activity.findViewById(R.id.searchtextview)).setQuery("v 2", false);
        // The lower-case query "v 2" matches "V 200", so the filter ignores case here.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("V 200", list.getAdapter().getItem(0));
    }
}
