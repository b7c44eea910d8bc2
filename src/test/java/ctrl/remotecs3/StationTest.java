package ctrl.remotecs3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


import mjw.remotecs3.devices.SelectCs2Activity;
import station.Station;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the station, against the stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    Station station;

    @Before
    public void startStation() throws Exception {
        station = Launch.station();
        // the station search needs Wi-Fi
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // The search needs some DhcpInfo from the WifiManager, so the shadow is given one.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    @After
    public void stopStation() {
        Launch.stop(station);
    }

    /**
     * The loop polls up to 100 times, running 100 ms between checks, so it waits about 10 s. The
     * final assert makes a timeout fail the test instead of passing silently.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) Launch.run(100);
        assertTrue(condition.call());
    }

    @Test
    public void loadsTheStationsData() throws Exception {
        final MainActivity activity = Launch.start("127.0.0.1");
        // The loco map is filled once the link is up, and the busy flag shows that loading has
        // finished.
        waitFor(() -> MainActivity.cs2Connected && !MainActivity.locoByName.isEmpty() && !MainActivity.cs2Busy);
        assertEquals(4, MainActivity.locoByName.size());
        // The first semicolon-separated field of the traction string is compared.
        assertEquals("00004006", MainActivity.locoByName.get("Double header").getTraction().split(";")[0]);
        assertEquals(1, MainActivity.magnetArticleById.get("1").getState());
        assertEquals("Shed", MainActivity.fahrstrasseById.get("10").getName());
        assertEquals(2, MainActivity.layoutPages.size());
        assertNotNull(activity.keyboardFragment);
        ListView locos = (ListView) activity.findViewById(android.R.id.list);
        // The count is 5: the "All" header plus the station's four locos.
        assertEquals(5, locos.getAdapter().getCount());
        // the station goes away: the link ends and says so
        station.stop();
        // Both the activity's flag and the listener service must report the link as down.
        waitFor(() -> !MainActivity.cs2Connected && !CanListenerService.isConnected());
    }

    @Test
    public void choosesTheStationItFinds() throws Exception {
        MainActivity main = Launch.start("Demo");
        // The picker is started for a result, and that request is replayed into SelectCs2Activity
        // below.
        main.startSelectCs2();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<SelectCs2Activity> controller = Robolectric.buildActivity(SelectCs2Activity.class, request).setup();
        final SelectCs2Activity select = controller.get();
        final ListView list = (ListView) select.findViewById(ctrl.remotecs3.R.id.listView);
        // the stand-in's datagram on UDP 15730 lists it with the serial from geraet.vrs
        waitFor(() -> list.getAdapter().getCount() == 3);
        // after a pause the search listens again, with one "add new" row
        controller.pause().resume();
        Launch.run(300);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(select.getString(ctrl.remotecs3.R.string.text_search_new_cs2_desc), ((TextView) select.findViewById(ctrl.remotecs3.R.id.textViewDesc)).getText().toString());
        TextView serial = (TextView) list.getAdapter().getView(2, null, list).findViewById(ctrl.remotecs3.R.id.textCS2SN);
        assertEquals(Station.SERIAL, serial.getText().toString());
        // Clicking the found station saves its address as cs2_ip and finishes the picker.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        waitFor(select::isFinishing);
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(select).getString("cs2_ip", ""));
        // the demo's locos go, the station's come
        MainActivity.fillItems(new String[] {"", "", "", "", ""});
        // Returning the picker's result makes MainActivity connect to the chosen address and load
        // its four locos.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        waitFor(() -> MainActivity.locoByName.size() == 4 && MainActivity.cs2Connected && !MainActivity.cs2Busy);
        assertEquals("127.0.0.1", MainActivity.cs2Address);
    }

    @Test
    public void rejectsATypedBadAddress() throws Exception {
        // The address and serial are saved before the picker is built, so it lists them as the
        // station in use at row 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cs2_ip", "127.0.0.1").putString("cs2_sn", Station.SERIAL).commit();
        SelectCs2Activity select = Robolectric.buildActivity(SelectCs2Activity.class).setup().get();
        ListView list = (ListView) select.findViewById(ctrl.remotecs3.R.id.listView);
        // the saved station is the row in use, with no "IP: " label
        assertEquals("", ((TextView) list.getAdapter().getView(1, null, list).findViewById(ctrl.remotecs3.R.id.textCS2IP_Label)).getText().toString());
        // the "add new" row asks for an address
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        // Running 100 ms gives the address dialog time to show before it is looked up.
        Launch.run(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText address = (EditText) shadowOf(dialog).getView();
        // The octet 300 is above 255, so the address cannot be valid.
        address.setText("192.168.1.300");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final TextView message = (TextView) select.findViewById(ctrl.remotecs3.R.id.textViewDesc);
        // The check's answer arrives later, so the test waits for the message instead of reading
        // it at once.
        waitFor(() -> message.getText().toString().equals(select.getString(ctrl.remotecs3.R.string.text_add_new_cs2_ip_not_valid)));
    }
}
