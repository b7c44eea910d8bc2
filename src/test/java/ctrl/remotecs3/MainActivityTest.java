package ctrl.remotecs3;

import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsInDemoModeAndShowsTabs() {
        MainActivity activity = Launch.start("Demo");
        shadowOf(Looper.getMainLooper()).idle();
        TabWidget tabs = activity.tabHost.getTabWidget();
        assertEquals(5, tabs.getTabCount());
        assertTrue(tabs.isShown());
        assertEquals("BR 86", MainActivity.locoByName.get("BR 86").getName());
    }
}
