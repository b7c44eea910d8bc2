/*
 * Stand-in from the hardware throttle's SDK (a device, not available here). The device reports its
 * knob through a StepListener and takes throttle values back through sendThrottle. With no device
 * attached nothing calls the listener (a test may, through stepListener) and sendThrottle keeps
 * only the last value.
 */
package unnamed;

import android.support.v4.app.Fragment;

public class BaseSpeedFragment extends Fragment {

    public interface StepListener {
        void onRelease();
        void onHold();
        void onAdjust(int amount);
    }

    public StepListener stepListener;
    protected int repeatInterval;
    public int lastThrottle = -1;

    /** Whether the app runs on the hardware throttle; never here. */
    public static boolean isDevicePresent() {
        return false;
    }

    public void setRepeatInterval(int interval) {
        repeatInterval = interval;
    }

    public void setStepListener(StepListener listener) {
        stepListener = listener;
    }

    public void sendThrottle(int value) {
        lastThrottle = value;
    }
}
