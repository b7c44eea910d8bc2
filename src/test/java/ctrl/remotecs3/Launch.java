package ctrl.remotecs3;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import station.Station;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android would: the launcher intent, with the live link service bound. */
class Launch {
    static CanListenerService service;

    static MainActivity start(String cs2Ip) {
        Application app = RuntimeEnvironment.getApplication();
        // the app's statics outlive a test in Robolectric's sandbox
        MainActivity.fillItems(new String[] {"", "", "", "", ""});
        MainActivity.cs2Connected = false;
        MainActivity.cs2Busy = false;
        MainActivity.haltDialogShowing = false;
        // a new user has chosen no station and not seen the welcome pages yet
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cs2_ip", cs2Ip).putBoolean("welcome_shown", cs2Ip.length() > 0).commit();
        // Robolectric binds services to nothing unless told which one answers
        service = Robolectric.buildService(CanListenerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CanListenerService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("mjw.remotecs3");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The station stand-in on 127.0.0.1, serving the demo files. */
    static Station station() throws IOException {
        Station station = new Station(new File("src/main/assets/demo"));
        station.start();
        return station;
    }

    /** Ends the live link and the station. */
    static void stop(Station station) {
        if (service != null) service.stopListening();
        station.stop();
    }

    /** Runs the main looper for the given time, letting background threads answer. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
