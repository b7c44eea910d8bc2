/*
 * Robolectric tests of the settings screen, the tab order, the welcome pages, the pro offer and
 * crash reporting. Most tests open MainSettingsActivity from MainActivity's menu through
 * openSettings, change something, and then hand the settings' result intent back with
 * receiveResult. That result is what makes MainActivity apply the change, so each test calls
 * receiveResult before it checks MainActivity's fields. The static flags that tests set on
 * MainActivity are put back in finally blocks, so later tests see the defaults.
 */
package ctrl.remotecs3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;

import org.acra.CrashReportDialog;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mjw.remotecs3.devices.SelectCs2Activity;
import mjw.remotecs3.settings.ReorderActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, tab order, welcome pages, the pro offer and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The one-element array acts as an out-parameter. It keeps the startActivityForResult request
     * so the caller can later return the settings' result to MainActivity against that same
     * intent. Menu item 1 is the one that starts the settings.
     */
    MainSettingsActivity openSettings(MainActivity activity, ShadowActivity.IntentForResult[] request) {
        shadowOf(activity).clickMenuItem(1);
        request[0] = shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MainSettingsActivity.class, request[0].intent).setup().get();
    }

    @Test
    public void settingsOpenFromTheMenuAndApplyOnReturn() {
        MainActivity activity = Launch.start("Demo");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        MainSettingsActivity settings = openSettings(activity, request);
        // Three parents up from the preference list is the screen's root. Its first child must be
        // a Toolbar, which checks that the toolbar sits above the list.
        ViewGroup root = (ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);
        // commit writes synchronously, so the values are stored before the result is delivered.
        // The volume step is stored as the string "20" and comes back as the int 20 percent.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("step_value_volume", "20").putBoolean("halt_on_direction", true).commit();
        settings.finish();
        // Only this delivery of the result makes MainActivity re-read the preferences. Without it,
        // neither assertion below would hold.
        shadowOf(activity).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals(20, activity.stepValueVolumePercent);
        assertTrue(MainActivity.haltOnDirection);
    }

    @Test
    public void clearCacheEmptiesThePictureFolders() throws Exception {
        MainActivity activity = Launch.start("Demo");
        File cached = new File(activity.getFilesDir(), "icons/BR 86.png");
        // createNewFile throws when the icons folder is missing and returns false when the file
        // already exists. This line therefore also proves that launching created the folder and
        // that the file is new.
        assertTrue(cached.createNewFile());
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        MainSettingsActivity settings = openSettings(activity, request);
        Preference clear = settings.findPreference("clear_cache");
        // Calling the listener directly does what a tap on the row would do. The assertion below
        // shows that the listener finishes the settings screen by itself.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertTrue(settings.isFinishing());
        shadowOf(activity).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertFalse(cached.exists());
        // After the result arrives, the picture folder exists again and the four demo locos are
        // loaded again.
        assertTrue(new File(activity.getFilesDir(), "images/cs2/fcticons").isDirectory());
        assertEquals(4, MainActivity.locoByName.size());
    }

    @Test
    public void reorderedTabsFollowOnReturn() {
        MainActivity activity = Launch.start("Demo");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        MainSettingsActivity settings = openSettings(activity, request);
        Preference reorder = settings.findPreference("reorder_controls");
        reorder.getOnPreferenceClickListener().onPreferenceClick(reorder);
        // The reorder preference starts ReorderActivity with a plain startActivity, so the intent
        // is taken with getNextStartedActivity and not as a request for a result.
        ReorderActivity order = Robolectric.buildActivity(ReorderActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The content view's only layout child is the list of tab names.
        ListView list = (ListView) ((ViewGroup) order.findViewById(android.R.id.content)).getChildAt(0);
        // a tap moves Keyboard up before Control2
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        settings.finish();
        shadowOf(activity).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // Before the tap, Control2 held index 1. The tap moved Keyboard up into that slot.
        assertEquals(Integer.valueOf(1), activity.tabIndexByName.get("Keyboard"));
    }

    @Test
    public void settingsHideWhatTheDeviceCanNotUse() {
        // These statics outlive a single test, so the finally block resets them even when an
        // assertion fails.
        MainActivity.isTablet = true;
        MainActivity.mc2Enabled = true;
        try {
            MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
            assertNull(settings.findPreference("hide_status_bar"));
            assertNull(settings.findPreference("stop_on_shake"));
            assertNull(settings.findPreference("use_screen_mode"));
            assertTrue(settings.findPreference("mc2_update_throttle").isEnabled());
        } finally {
            MainActivity.isTablet = false;
            MainActivity.mc2Enabled = false;
        }
        // With the default flags, the shake option is shown and the mc2 throttle setting is
        // disabled.
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        assertNotNull(settings.findPreference("stop_on_shake"));
        assertFalse(settings.findPreference("mc2_update_throttle").isEnabled());
    }

    @Test
    public void aNewUserSeesTheWelcomePagesThenChoosesAStation() {
        // An empty station address counts as a new user, so MainActivity starts the welcome pages
        // for a result.
        MainActivity activity = Launch.start("");
        ShadowActivity.IntentForResult welcome = shadowOf(activity).getNextStartedActivityForResult();
        MyWelcomeActivity pages = Robolectric.buildActivity(MyWelcomeActivity.class, welcome.intent).setup().get();
        // 0x7f0f0001 is the id that the WelcomeActivity stub gives its ViewPager.
        ViewPager pager = (ViewPager) pages.findViewById(0x7f0f0001);
        // four pages and the pro page outside mc2 mode, then the empty page that closes them
        assertEquals(6, pager.getAdapter().getCount());
        // Position 5 equals the number of configured pages, so the pager's onPageSelected sets
        // RESULT_OK and finishes.
        pager.setCurrentItem(5);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(pages.isFinishing());
        // The null data intent is enough. After the welcome pages, MainActivity moves on to the
        // station picker.
        shadowOf(activity).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        assertEquals(SelectCs2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theProOfferReportsTheStoresAnswer() {
        MainActivity activity = Launch.start("Demo");
        // Menu item 4 opens the dialog that offers the pro version.
        shadowOf(activity).clickMenuItem(4);
        assertEquals(activity.getString(R.string.welcome_pro_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.inapp_not_purchased), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCrashAsksBeforeAReportIsSent() throws Exception {
        // ACRA keeps the first test's application in its statics: start it again on this one
        java.lang.reflect.Field application = org.acra.ACRA.class.getDeclaredField("mApplication");
        // ACRA starts only once per application object, so clearing its private static lets the
        // application's onCreate start it again for this test's application.
        application.setAccessible(true);
        application.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        Launch.start("Demo");
        ErrorReporter.getInstance().handleException(new RuntimeException("test"));
        Intent dialog = null;
        // The test polls at most 50 times, running 100 ms each time, so it waits up to about 5 s.
        // If no activity starts, dialog stays null and the next line fails with a
        // NullPointerException.
        for (int i = 0; i < 50 && dialog == null; i++) {
            Launch.run(100);
            dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(CrashReportDialog.class.getName(), dialog.getComponent().getClassName());
    }
}
