/*
 * Builds an on-screen keyboard from the articles in MainActivity.magnetArticleById and turns
 * touches on it into function commands sent through the activity's cs2Client. onCreateView picks a
 * placeholder layout or the keyboard layout. onActivityCreated then adds one row per article in
 * numeric key order: a toggle row for most types, an inflated table panel for schiebebuehne and
 * drehscheibe_alt, and a turntable panel for digitaldrehscheibe. A toggle row goes through
 * pressButton, which advances the article's state in the shared map and sends the commands for
 * that step; updateButtonImage then redraws the row from that state, and releaseButton may follow
 * on release. The three maps filled while building let the public methods pressKeyboardButton,
 * refreshButtonState and setTableState reach rows by article key or article number.
 */
package ctrl.remotecs3;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The instance is retained across configuration changes (see onCreateView). The three maps and the
 * touch listeners therefore outlive any one view hierarchy, while rootView is replaced each time
 * onCreateView runs.
 */
public class KeyboardFragment extends Fragment
{
    /**
     * Set by onCreateView and read by onActivityCreated to find buttonSync and KeyBoardSwitches.
     * The fragment lifecycle runs onCreateView first, so it is set by the time it is read.
     */
    View rootView = null;
    /**
     * Toggle-row buttons keyed by their view id, which is the article key parsed as an int.
     * updateButtonImage finds rows only here, so table panels, which are never put in this map,
     * are never redrawn by it. Keys are boxed Integers, so a lookup with a String key would find
     * nothing.
     */
    HashMap buttonsById;
    /**
     * Toggle-row buttons keyed by MagnetArticle.getNumber() rather than by the article key. This
     * is the number that pressKeyboardButton receives.
     */
    HashMap buttonsByAddress;
    /**
     * Table panels, each stored under getNumber() and under getNumber() + 1, one entry per panel
     * button, so setTableState finds the same panel for a report on either number. The digital
     * turntable panel is not stored here.
     */
    HashMap layoutsByAddress;

    /**
     * The system recreates fragments through a public no-argument constructor. The maps start
     * empty and are filled only in onActivityCreated.
     */
    public KeyboardFragment()
    {
        buttonsById = new HashMap();
        buttonsByAddress = new HashMap();
        layoutsByAddress = new HashMap();
        rootView = null;
    }

    //region OnTouchListenerFunctions
    public View.OnTouchListener turnTableListener = new View.OnTouchListener() {
        // Serves every control of one digitaldrehscheibe panel. A command is built only on
        // ACTION_UP, from the touched button's id, the seek bar position and the article's
        // address. ACTION_DOWN sends nothing.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton b = (ToggleButton) v;
            // The tag chain runs from button to panel layout to MagnetArticle, and
            // onActivityCreated sets every link. A missing link ends the touch before any button
            // is changed.
            if (b == null) return false;
            RelativeLayout layout = (RelativeLayout) b.getTag();
            if (layout == null) return false;
            MagnetArticle magnetArticle = (MagnetArticle) layout.getTag();
            if (magnetArticle == null) return false;

            // Every event, moves included, unchecks all nine panel buttons first. Returning false
            // then leaves the event to the ToggleButton's own handling, whose click on release
            // toggles the touched button, so a completed tap leaves that button checked and the
            // others unchecked.
            ToggleButton tClear = (ToggleButton) layout.findViewById(R.id.Gclear);
            tClear.setChecked(false);

            ToggleButton tEnd = (ToggleButton) layout.findViewById(R.id.Gend);
            tEnd.setChecked(false);

            ToggleButton tGo = (ToggleButton) layout.findViewById(R.id.Ggo);
            tGo.setChecked(false);

            ToggleButton tInput = (ToggleButton) layout.findViewById(R.id.Ginput);
            tInput.setChecked(false);

            ToggleButton tLeft = (ToggleButton) layout.findViewById(R.id.Gleft);
            tLeft.setChecked(false);

            ToggleButton tRight = (ToggleButton) layout.findViewById(R.id.Gright);
            tRight.setChecked(false);

            ToggleButton tStepLeft = (ToggleButton) layout.findViewById(R.id.Gstepleft);
            tStepLeft.setChecked(false);

            ToggleButton tStepRight = (ToggleButton) layout.findViewById(R.id.Gstepright);
            tStepRight.setChecked(false);

            ToggleButton tTurn = (ToggleButton) layout.findViewById(R.id.Gturn);
            tTurn.setChecked(false);

            // Only the Ggo branch reads the seek bar, whose progress selects the track.
            SeekBar seekbar = (SeekBar) layout.findViewById(R.id.seekBarTrackNr);

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {

            }
            else if(event.getAction() == MotionEvent.ACTION_UP)
            {
                // Each command goes to the article's address plus an offset. The offset picks one
                // of several consecutive addresses, and bData (0 or 1) is sent as the data byte.
                int bAdress = magnetArticle.getAddress();
                byte bData;
                int offset = 0;

                if (b.getId() == R.id.Gturn)
                {
                    // The controls pair up on shared offsets and differ only in the data byte:
                    // Gturn 1 and Gclear 0 at offset 1, Gstepleft 1 and Gstepright 0 at offset 2,
                    // Gleft 1 and Gright 0 at offset 3, Ginput 1 and Gend 0 at offset 0.
                    offset = 1;
                    bData = 1;
                }
                else if (b.getId() == R.id.Gstepright)
                {
                    offset = 2;
                    bData = 0;
                } else if (b.getId() == R.id.Gstepleft)
                {
                    offset = 2;
                    bData = 1;
                }
                else if (b.getId() == R.id.Gright)
                {
                    offset = 3;
                    bData = 0;
                }
                else if (b.getId() == R.id.Gleft)
                {
                    offset = 3;
                    bData = 1;
                }
                else if (b.getId() == R.id.Ggo)
                {
                    // Tracks are packed two per address from offset 4: progress nr goes to offset
                    // nr / 2 + 4 with data nr % 2. Example: progress 5, which the seek bar
                    // listener shows as Track 6, gives offset 6 and data 1. Progress 4 gives
                    // offset 6 and data 0.
                    int nr = seekbar.getProgress();
                    offset = nr / 2 + 4;
                    if (nr % 2 == 0)
                    {
                        bData = 0;
                    }
                    else
                    {
                        bData = 1;
                    }
                } else if (b.getId() == R.id.Ginput)
                {
                    offset = 0;
                    bData = 1;
                } else if (b.getId() == R.id.Gend)
                {
                    offset = 0;
                    bData = 0;
                } else if (b.getId() == R.id.Gclear)
                {
                    offset = 1;
                    bData = 0;
                } else
                {
                    // Any other id sends offset 0 with data 0, the same command as Gend.
                    offset = 0;
                    bData = 0;
                }
                // ByteBuffer writes big-endian, so the sum fills the four bytes most significant
                // first. For example, 14000 becomes 00 00 36 B0.
                byte[] bytesAdress = ByteBuffer.allocate(4).putInt(bAdress + offset).array();

                // send the function to the CS3
                if (getActivity() != null)
                    ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, bData, (byte)1);
            }
            return false;
        }
    };

    /**
     * The tag must be an Integer address, as set in onActivityCreated. A null tag throws when
     * unboxed. Checked sends 1 and shows the right arrow, and unchecked sends 0 and shows the left
     * arrow. The table listeners flip the button on ACTION_DOWN and keep the whole touch, so no
     * click flips it back over a station answer that came while the finger was down.
     */
    public View.OnTouchListener reverseDirectionListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton b = (ToggleButton) v;
            if (b == null) return false;
            int decoder = (Integer)b.getTag();
            byte[] bytesAdress = ByteBuffer.allocate(4).putInt(decoder).array();

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (b.isChecked())
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_rechts));

                    // send the function to the CS3
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, (byte) 1, (byte) 1);
                }
                else
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_links));
                    // send the function to the CS3
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, (byte) 0, (byte)1);
                }
                b.setChecked(!b.isChecked());
            }

            return true;
        }
    };

    /**
     * Drives the direction button of a schiebebuehne panel with the reverse of
     * reverseDirectionListener's mapping. A checked button sends 0 and shows pfeil_hoch; an
     * unchecked one sends 1 and shows pfeil_runter. The flip afterwards makes the next touch send
     * the other value. Returning true keeps the whole touch, so the view's own click never toggles
     * it a second time.
     */
    public View.OnTouchListener slideDirectionListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton b = (ToggleButton) v;
            if (b == null) return false;
            // The tag must be the boxed article address set in onActivityCreated. Unboxing a null
            // tag throws.
            int decoder = (Integer)b.getTag();
            byte[] bytesAdress = ByteBuffer.allocate(4).putInt(decoder).array();

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (b.isChecked())
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_hoch));

                    // send the function to the CS3
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, (byte) 0, (byte)1);
                }
                else
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_runter));
                    // send the function to the CS3
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, (byte) 1, (byte)1);
                }
                b.setChecked(!b.isChecked());
            }

            return true;
        }
    };

    /**
     * Serves the stop/go button of both table types, tagged with the article address + 1. Both
     * states send 1. The checked state shows stop and follows up with a 0 to the same address 1100
     * ms later; the unchecked state shows go and sends the 1 alone. The flip afterwards alternates
     * the two.
     */
    public View.OnTouchListener stopGoListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ToggleButton b = (ToggleButton) v;
            if (b == null) return false;
            // The tag must be the boxed address + 1 from onActivityCreated. A null tag throws on
            // unboxing.
            int decoder = (Integer)b.getTag();
            final byte[] bytesAdress = ByteBuffer.allocate(4).putInt(decoder).array();

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (b.isChecked())
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop));
                    // send the function to the CS3
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, (byte) 1, (byte)1);
                    // The delayed 0 looks up the activity when it runs, where pressButton captures
                    // the client up front. It is therefore dropped if the fragment has been
                    // detached in the meantime.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, (byte) 0, (byte) 1);
                        }
                    }, 1100);
                }
                else
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));

                    // send the function to the CS3
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, (byte) 1, (byte)1);
                }
                // The flip comes after the send, so the drawable and command chosen above depend
                // on the checked state from before the touch.
                b.setChecked(!b.isChecked());
            }

            return true;
        }
    };

    /**
     * ACTION_DOWN presses, and ACTION_UP or ACTION_CANCEL releases, so a touch that a parent takes
     * over still sends its release command. Moves reach neither branch.
     */
    public View.OnTouchListener keyboardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            ToggleButton b = (ToggleButton) v;
            if (b == null) return false;

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                pressButton(b);
            }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                releaseButton(b);
            }

            // Returning false leaves the touch to the ToggleButton as well, so its checked flag
            // toggles on each click. pressButton redraws with syncCheckedState false and so leaves
            // that flag alone.
            return false;
        }
    };
    //endregion

    private void pressButton(final ToggleButton b)
    {
        // Advances the article on b by one step and sends the commands for that step. Each type
        // has its own state cycle: the current state chooses the addresses, the data bytes and the
        // next state, and the next state is written back to the shared map, where
        // updateButtonImage and later presses read it. Several types send a second command on an
        // 1100 ms Handler delay. The activity must be a MainActivity with a cs2Client, or the
        // casts and calls fail.
        if (getActivity() == null) return;
        // the delayed second commands go out even when the fragment has left by then
        final UdpSender cs2Client = ((MainActivity) getActivity()).cs2Client;

        if (b == null) return;

        // get the MagnetArticle from Button
        final MagnetArticle mArticle = (MagnetArticle) b.getTag();
        if (mArticle == null) return;

        // get the adress of the decoder and the pin which should be switched on
        int decoder = mArticle.getAddress();
        // Where a type uses a second address it is decoder + 1, and both are encoded as four
        // big-endian bytes.
        final byte[] bytesAdress = ByteBuffer.allocate(4).putInt(decoder).array();

        // Only byte 3 of the decoded encoded address is used. It is the data byte for the exact
        // types entkupplungsgleis, std_rot and std_gruen, which send it with last argument 1 and
        // never change state, and releaseButton sends it with 0. Those uses need the decoded array
        // to hold at least four bytes.
        byte[] address = CacheUtils.hexToBytes(mArticle.getEncodedAddress());

        if(mArticle != null)
        {
            // 200 stays when getDelay() is null or not a whole number, because parseInt then
            // throws and the catch keeps the default. For example, "350" gives 350 and "abc"
            // leaves 200. The value is passed only as the last argument of sendDelayedFunction; it
            // is not the 1100 ms Handler gap.
            int delay = 200;
            try
            {
                delay = Integer.parseInt(mArticle.getDelay());
            }
            catch(Exception ex)
            {
                // keep the default delay
            }

            // Types match by prefix and the first match wins. urc_lichtsignal_HP012_SH01 must
            // therefore be tested before urc_lichtsignal_HP012, since the longer name also starts
            // with the shorter one; the plain HP012 signals leave their _SH01 variants below.
            if (mArticle.getType().startsWith("dreiwegweiche"))
            {
                // delayFinal copies delay because an anonymous Runnable can capture only
                // effectively final locals, and delay is assigned twice above.
                final int delayFinal = delay;
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();
                // Three states, 0 → 1 → 2 → 0, over address A (decoder) and A + 1. From 0, A + 1
                // gets 1, then A gets 0. From 1, A gets 1, then A + 1 gets 0. From any other
                // state, A gets 1, then A + 1 gets 1. Each second command follows 1100 ms later.
                // Example with decoder 20: from state 0, address 21 receives 1 at once and address
                // 20 receives 0 1100 ms later.
                if (mArticle.getState() == 0)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delayFinal);
                        }
                    }, 1100);
                    // The new state is stored at once, before the delayed command goes out, so a
                    // repeat press within 1100 ms already steps from the new state.
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                } else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                }
                else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if (mArticle.getType().startsWith("k84_doppelausgang"))
            {
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();
                final int delayFinal = delay;
                // Three states over A and A + 1, each second command 1100 ms after the first. From
                // 0, A + 1 gets 0, then A gets 0, giving 1. From 1, A + 1 gets 0, then A gets 1,
                // giving 2. From any other state, A gets 0, then A + 1 gets 1, giving 0.
                if (mArticle.getState() == 0)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                }
                else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                } else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if (mArticle.getType().startsWith("urc_lichtsignal_HP012_SH01"))
            {
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();

                // Four states, each step a single immediate command with no Handler delay. 0 → 1
                // sends 1 to A, 1 → 2 sends 1 to A + 1, 2 → 3 sends 0 to A + 1, and any other
                // state sends 0 to A and returns to 0. Unlike the other signal branches here, this
                // cycle reaches a state 3, which updateButtonImage draws for this type.
                if (mArticle.getState() == 0)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                }
                else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                }
                else if (mArticle.getState() == 2)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(3);
                } else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if (mArticle.getType().startsWith("urc_lichtsignal_HP012"))
            {
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();

                // Three states, one immediate command each. 0 → 1 sends 1 to A, 1 → 2 sends 1 to A
                // + 1, and any other state sends 0 to A and returns to 0.
                if (mArticle.getState() == 0)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                }
                else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                }
                else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if (mArticle.getType().startsWith("urc_lichtvorsignal_HP012"))
            {
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();

                // The same cycle and commands as urc_lichtsignal_HP012 above; updateButtonImage
                // draws this type with its own images.
                if (mArticle.getState() == 0)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                }
                else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                }
                else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if ((mArticle.getType().startsWith("lichtsignal_HP012") ||
                    mArticle.getType().startsWith("formsignal_HP012") ||
                    mArticle.getType().startsWith("profi_formsignal_HP012")) &&
                    !mArticle.getType().contains("_SH01"))
            {
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();

                // From 0, A gets 0 at once and A + 1 gets 1 after 1100 ms, giving 1. From 1, A
                // gets 1, giving 2. From any other state, A gets 0, giving 0. Only the step out of
                // state 0 uses the second address or the Handler delay.
                if (mArticle.getState() == 0)
                {
                    final int delayFinal2 = delay;
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delayFinal2);
                        }
                    }, 1100);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                }
                else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                }
                else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if (mArticle.getType().startsWith("lichtsignal_HP012_SH01") ||
                    mArticle.getType().startsWith("formsignal_HP012_SH01") ||
                    mArticle.getType().startsWith("profi_formsignal_HP012_SH01"))
            {
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();

                // Three states with up to three commands sent back to back in this order, each
                // with the same delay argument. From 0, A gets 0, A + 1 gets 0, then A + 1 gets 1,
                // giving 1. From 1, A gets 0, A + 1 gets 0, then A gets 1, giving 2. From any
                // other state, only A gets 0, giving 0. No Handler delay separates them.
                if (mArticle.getState() == 0)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delay);
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                } else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delay);
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                }
                else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if (mArticle.getType().startsWith("dkw_2antriebe"))
            {
                final int delayFinal = delay;
                final byte[] bytesAdress2 = ByteBuffer.allocate(4).putInt(decoder + 1).array();
                // Four states over A and A + 1, each step one command at once and one after 1100
                // ms. 0 → 1 sends A + 1 = 0, then A = 0. 1 → 2 sends A = 1, then A + 1 = 0. 2 → 3
                // sends A + 1 = 1, then A = 1. Any other state sends A = 0, then A + 1 = 1, and
                // returns to 0.
                if (mArticle.getState() == 0)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                } else if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress2, (byte) 0, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(2);
                } else if (mArticle.getState() == 2)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(3);
                } else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            cs2Client.sendDelayedFunction(bytesAdress2, (byte) 1, (byte) 1, delayFinal);
                        }
                    }, 1100);

                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
            }
            else
            if (mArticle.getType().compareTo("entkupplungsgleis") == 0 ||
                mArticle.getType().compareTo("std_rot") == 0 ||
                mArticle.getType().compareTo("std_gruen") == 0)
            {
                ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, address[3], (byte)1);
            }
            else
            {
                // A two-state toggle for every type that no earlier branch caught. State 1 sends 0
                // and goes to 0; any other state, such as 2 or 10, sends 1 and goes to 1. Example:
                // a linksweiche in state 0 sends 1 to A and becomes 1, and the next press sends 0
                // and returns it to 0.
                if (mArticle.getState() == 1)
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 0, (byte) 1, delay);
                    // State writes go through the shared map by key, not through mArticle, so the
                    // map must hold the key; otherwise get() returns null and the call throws.
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(0);
                }
                else
                {
                    ((MainActivity) getActivity()).cs2Client.sendDelayedFunction(bytesAdress, (byte) 1, (byte) 1, delay);
                    MainActivity.magnetArticleById.get(mArticle.getKey()).setState(1);
                }
            }

            // refresh the Image
            updateButtonImage(b.getId(), mArticle.getKey(), false);

            // refresh the function panel (if it is loaded)
            if ((MainActivity) getActivity() != null)
            {
                if(((MainActivity) getActivity()).functionPanel != null)
                        ((MainActivity) getActivity()).functionPanel.refresh();
            }
        }

        ((MainActivity) getActivity()).notifyNoConnection();
    }

    /**
     * Runs on ACTION_UP or ACTION_CANCEL, and 100 ms after pressKeyboardButton's press. Only an
     * article whose isReleaseOff() is true sends anything: byte 3 of its decoded encoded address,
     * sent to its address with 0 as the last argument where pressButton's exact-type branch passes
     * 1. No state changes, so the image stays as pressButton left it.
     */
    private void releaseButton(final ToggleButton b)
    {
        if (b == null) return;

        // get the MagnetArticle from Button
        final MagnetArticle mArticle = (MagnetArticle) b.getTag();
        if (mArticle == null) return;

        // get the adress of the decoder and the pin which should be switched on
        int decoder = mArticle.getAddress();
        byte[] bytesAdress = ByteBuffer.allocate(4).putInt(decoder).array();

        byte[] address = CacheUtils.hexToBytes(mArticle.getEncodedAddress());

        if(mArticle.isReleaseOff() == true)
        {
            if(getActivity() != null)
                ((MainActivity)getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, address[3], (byte) 0);
        }

        // notifyNoConnection runs on every release that passes the tag checks, whether or not a
        // command was sent.
        if(getActivity() != null)
            ((MainActivity)getActivity()).notifyNoConnection();
    }

    /**
     * Redraws the button registered under buttonId from the state of the article stored under
     * articleKey in the shared map. It does nothing without an activity, for an id with no
     * registered button (table panels pass -1) or for a key missing from the map. With
     * syncCheckedState true the checked flag is set from the state first. The drawable is then
     * chosen by type and state, and a type or state that no branch covers keeps its current
     * drawable.
     */
    private void updateButtonImage(int buttonId, String articleKey, boolean syncCheckedState)
    {
        if(getActivity() == null)
            return;

        if(buttonsById.get(buttonId) != null)
        {
            MagnetArticle mArticle = MainActivity.magnetArticleById.get(articleKey);
            if (mArticle != null)
            {
                ToggleButton b = (ToggleButton) buttonsById.get(buttonId);

                if(syncCheckedState == true)
                {
                    // Only states 0, 1, 10 and 11 change the checked flag: 0 and 11 check it, 1
                    // and 10 uncheck it. Any other state, such as 2, leaves the flag as it was.
                    if (mArticle.getState() == 0)
                        b.setChecked(true);
                    else if (mArticle.getState() == 1)
                        b.setChecked(false);
                    else if (mArticle.getState() == 10)
                        b.setChecked(false);
                    else if (mArticle.getState() == 11)
                        b.setChecked(true);
                }

                // Type tests run in order and the first match wins. Most are exact names; the
                // signal families below use endsWith or contains, so order matters there. For
                // example, urc_lichtsignal_HP012_SH01 is taken by its own endsWith test before the
                // contains("lichtsignal_HP012") test further down, which would also match it.
                if (mArticle.getType().compareTo("rechtsweiche") == 0)
                {
                    // This branch and the other two-image branches draw their first image for
                    // state 0 and their second for any other state, so a state such as 2 shows the
                    // second image.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.rechtsweiche_gebogen));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.rechtsweiche_gerade));
                }
                else if (mArticle.getType().compareTo("linksweiche") == 0)
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gebogen));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gerade));
                }
                else if (mArticle.getType().compareTo("linksweiche") == 0)
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gebogen));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.linksweiche_gerade));
                }
                else if (mArticle.getType().compareTo("y_weiche") == 0)
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.y_rechts));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.y_links));
                }
                else if (mArticle.getType().compareTo("andreas") == 0)
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.andreaskreuz_rot));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.andreaskreuz_weiss));
                }
                else if (mArticle.getType().compareTo("schranke") == 0)
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.schranke_auf));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.schranke_zu));
                }
                else if (mArticle.getType().compareTo("entkupplungsgleis") == 0)
                {
                    // These three exact types always show one fixed image; pressButton neither
                    // reads nor changes their state.
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.entkupplung_on));
                }
                else if (mArticle.getType().compareTo("std_rot") == 0)
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_rot));
                }
                else if (mArticle.getType().compareTo("std_gruen") == 0)
                {
                    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_gruen));
                }
                else if (mArticle.getType().endsWith("lichtsignal_SH01"))
                {
                    // endsWith lets prefixed variants share an image pair: both lichtsignal_SH01
                    // and urc_lichtsignal_SH01 land here.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.sperrsignal_rot));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.sperrsignal_weiss));
                }
                else if (mArticle.getType().endsWith("formsignal_SH01"))
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_sh01_stop));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_sh01_go));
                }
                else if (mArticle.getType().endsWith("lichtsignal_HP01"))
                {
                    // lichtsignal_HP012 and its variants end in HP012 or _SH01, not in
                    // lichtsignal_HP01, so they pass this test and reach the HP012 branches below.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp01_rot));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp01_gruen));
                }
                else if (mArticle.getType().endsWith("formsignal_HP01"))
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h01_rot));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h01_gruen));
                }
                else if (mArticle.getType().endsWith("lichtsignal_HP02"))
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_rot));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_gruen_gelb));
                }
                else if (mArticle.getType().endsWith("formsignal_HP02"))
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_rot));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gelb_gruen));
                }
                else if (mArticle.getType().endsWith("urc_lichtsignal_HP012_SH01"))
                {
                    // The only signal branch with four images. State 3 comes from pressButton's
                    // urc_lichtsignal_HP012_SH01 cycle.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_2x_rot));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_gruen));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_gruen_gelb));
                    else if (mArticle.getState() == 3)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_sh01_rot));
                }
                else if (mArticle.getType().contains("lichtvorsignal_HP012"))
                {
                    // Logs each redraw of this type, with its state, under the RemoteCS3 tag.
                    String log = "RemoteCS3";
                    Log.d(log, "Lichtvorsignal: " + mArticle.getState());
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.vorsignal_hp012_gelb));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.vorsignal_hp012_gruen));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.vorsignal_hp012_gelb_gruen));
                }
                else if (mArticle.getType().contains("lichtsignal_HP012"))
                {
                    // Also catches lichtsignal_HP012_SH01 and any other type containing
                    // lichtsignal_HP012 that no earlier test took. States 0, 1 and 2 each get one
                    // image, and any other state keeps the current one.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_rot));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_gruen));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.signal_hp012_gruen_gelb));
                }
                else if (mArticle.getType().contains("profi_formsignal_HP012"))
                {
                    // Tested before the plain formsignal_HP012 branch, which would also match
                    // these names. States 1 and 2 map the reverse way to that branch: here 2 gets
                    // formsignal_h012_gruen and 1 gets formsignal_h012_gelb_gruen.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_rot));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gruen));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gelb_gruen));
                }
                else if (mArticle.getType().contains("formsignal_HP012"))
                {
                    // Catches formsignal_HP012 and formsignal_HP012_SH01, whose pressButton cycles
                    // both stay within states 0 to 2.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_rot));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gruen));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.formsignal_h012_gelb_gruen));
                }
                else if (mArticle.getType().startsWith("std_rot_gruen"))
                {
                    // std_rot_gruen gets here by startsWith, because the exact std_rot test above
                    // does not match it.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_rot));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.std_gruen));
                }
                else if (mArticle.getType().startsWith("k84_ausgang"))
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_open));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84));
                }
                else if (mArticle.getType().startsWith("k84_doppelausgang"))
                {
                    // Three images for the three states of pressButton's k84_doppelausgang cycle.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_doppel_links));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_doppel_off));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.k84_doppel_rechts));
                }
                else if (mArticle.getType().startsWith("licht_"))
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.licht_off));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.licht_on));
                }
                else if (mArticle.getType().startsWith("dkw_1antrieb"))
                {
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_gebogen));
                    else
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_gekreuzt));
                }
                else if (mArticle.getType().startsWith("dkw_2antriebe"))
                {
                    // One image per state of pressButton's four-state dkw_2antriebe cycle, where
                    // dkw_1antrieb above has two.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_gebogen_links));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_rechts));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_gebogen_rechts));
                    else if (mArticle.getState() == 3)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.kreuz_2_links));
                }
                else if (mArticle.getType().startsWith("dreiwegweiche"))
                {
                    // pressButton produces only states 0, 1 and 2 for this type, and each gets its
                    // own image.
                    if (mArticle.getState() == 0)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.dww_gerade));
                    else if (mArticle.getState() == 1)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.dww_links));
                    else if (mArticle.getState() == 2)
                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.dww_rechts));
                }
            }
        }
    }

    /**
     * Simulates a tap on the row registered under article number address: pressButton at once,
     * then releaseButton 100 ms later, so articles with isReleaseOff() still get their release
     * command. An unknown number does nothing. new Handler() binds to the calling thread's Looper,
     * so this must be called on a thread that has one, such as the main thread.
     */
    public void pressKeyboardButton(int address)
    {
        if (buttonsByAddress.containsKey(address))
        {
            final ToggleButton b = (ToggleButton) buttonsByAddress.get(address);
            if (b != null)
            {
                pressButton(b);
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        releaseButton(b);
                    }
                }, 100);
            }
        }
    }

    /**
     * Sends a command with 1 as the last argument straight to a computed address, bypassing
     * articles, state and images. Addresses up to 1023 get 1024 * 12 - 1 = 12287 added; larger
     * ones get 2048 * 7 - 1 = 14335. Examples: 1 gives 12288, 1023 gives 13310 and 1024 gives
     * 15359. side is passed unchanged as the data byte.
     */
    public void sendOn(int address, byte side)
    {
        int offset;

        if(address > 1023)
            offset = 2048 * 7 - 1;
        else
            offset = 1024 * 12 - 1;

        int bAdress = address + offset;

        byte[] bytesAdress = ByteBuffer.allocate(4).putInt(bAdress).array();
        if(getActivity() != null)
            ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, side, (byte)1);
    }

    /**
     * The same address arithmetic as sendOn, for example 5 gives 12292 and 2000 gives 16335, but
     * it passes 0 as the last argument. This matches the 1 of pressButton's exact-type branch and
     * the 0 of releaseButton.
     */
    public void sendOff(int address, byte side)
    {
        int offset;

        if(address > 1023)
            offset = 2048 * 7 - 1;
        else
            offset = 1024 * 12 - 1;

        int bAdress = address + offset;

        byte[] bytesAdress = ByteBuffer.allocate(4).putInt(bAdress).array();
        if(getActivity() != null)
            ((MainActivity) getActivity()).cs2Client.sendFunctionUpdate(bytesAdress, side, (byte)0);
    }

    /**
     * Redraws the row for articleKey after its state changed elsewhere, with syncCheckedState true
     * so the checked flag follows the state too. The key works as the button id because
     * onActivityCreated sets each row's id to the parsed key. A non-numeric key throws
     * NumberFormatException, and a key with no toggle row, such as a table article, changes
     * nothing.
     */
    public void refreshButtonState(String articleKey)
    {
        // now we have to update the image of the buttons to set the correct switching state
        if (articleKey != null)
            updateButtonImage(Integer.parseInt(articleKey), articleKey, true);
    }

    /**
     * buttonId is the number string a table panel was registered under. A non-numeric value
     * throws. The direction and stop/go buttons carry tags that differ by 1, so one report changes
     * at most one of them. The tags are frame addresses, so they are turned back into article
     * numbers before the comparison. Both the checked flag and the drawable are set, so the next
     * touch sends the other state.
     */
    public void setTableState(String buttonId, int state)
    {
        if(buttonId != null)
        {
            int bId = Integer.parseInt(buttonId);
            if (layoutsByAddress.containsKey(bId))
            {
                RelativeLayout layout = (RelativeLayout)layoutsByAddress.get(bId);
                if(layout != null)
                {
                    // get the MagnetArticle from the layout
                    MagnetArticle mArticle = (MagnetArticle)layout.getTag();
                    if(mArticle != null)
                    {
                        // Only the two table types are handled, and the panel article's type
                        // decides which direction mapping applies.
                        if (mArticle.getType().compareTo("schiebebuehne") == 0)
                        {
                            ToggleButton b = (ToggleButton) layout.findViewById(R.id.directionButton);
                            if (b != null)
                            {
                                // Example: an article with number 5 and address 12292 tags its
                                // direction button 12292 and its stop/go button 12293. These give
                                // adr 5 and 6, so a report for 5 sets the direction button and one
                                // for 6 sets stop/go.
                                int adr = (Integer) b.getTag() - mArticle.getAddress() + mArticle.getNumber();
                                if (adr == bId)
                                {
                                    // A 1 leaves the button checked with pfeil_runter, the same
                                    // look slideDirectionListener leaves after sending 1, so the
                                    // next touch sends 0. Any state other than 1 counts as 0.
                                    if (state == 1)
                                    {
                                        b.setChecked(true);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_runter));
                                    }
                                    else
                                    {
                                        b.setChecked(false);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_hoch));
                                    }
                                }
                            }

                            b = (ToggleButton) layout.findViewById(R.id.StopGoButton);
                            if (b != null)
                            {
                                int adr = (Integer) b.getTag() - mArticle.getAddress() + mArticle.getNumber();
                                if (adr == bId)
                                {
                                    // After a 1 the button is checked with go, so the next
                                    // stopGoListener touch shows stop and sends 1, then the
                                    // delayed 0. Any other state gives the unchecked stop look,
                                    // whose next touch shows go and sends 1 alone.
                                    if (state == 1)
                                    {
                                        b.setChecked(true);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));
                                    }
                                    else
                                    {
                                        b.setChecked(false);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop));
                                    }
                                }
                            }
                        }
                        else
                        if (mArticle.getType().compareTo("drehscheibe_alt") == 0)
                        {
                            ToggleButton b = (ToggleButton) layout.findViewById(R.id.directionButton);
                            if (b != null)
                            {
                                int adr = (Integer) b.getTag() - mArticle.getAddress() + mArticle.getNumber();
                                if (adr == bId)
                                {
                                    // reverseDirectionListener sends 1 when checked, so after a 1 the next touch sends 0
                                    if (state == 1)
                                    {
                                        b.setChecked(false);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_rechts));
                                    }
                                    else
                                    {
                                        b.setChecked(true);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_links));
                                    }
                                }
                            }

                            b = (ToggleButton) layout.findViewById(R.id.StopGoButton);
                            if (b != null)
                            {
                                int adr = (Integer) b.getTag() - mArticle.getAddress() + mArticle.getNumber();
                                if (adr == bId)
                                {
                                    if (state == 1)
                                    {
                                        b.setChecked(true);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));
                                    }
                                    else
                                    {
                                        b.setChecked(false);
                                        b.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the fragment with MainActivity. If the inflated layout has no buttonSync view, it
     * builds one row per article into KeyBoardSwitches; otherwise it only wires buttonSync to
     * reloadItems. With the instance retained, this runs again for each new view, rebuilding every
     * row and replacing the map entries under the same keys.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without an activity nothing is built; the getActivity() casts below need one.
        if (getActivity() == null) return;

        ((MainActivity) getActivity()).keyboardFragment = this;

        // The branch depends only on whether the inflated layout has a buttonSync view;
        // onCreateView chose that layout from whether the map was empty.
        if (rootView.findViewById(R.id.buttonSync) == null)
        {
            ArrayList<Integer> articleIds = new ArrayList<>();
            // The keyboard_show_solenoid_type preference, true by default, decides whether each
            // label adds the readable type in parentheses, as in "Name (type)".
            boolean showType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("keyboard_show_solenoid_type", true);

            // sort the articles by their numeric key
            for (String key : MainActivity.magnetArticleById.keySet())
                articleIds.add(Integer.valueOf(Integer.parseInt(key)));
            // Keys are parsed before sorting so rows come in numeric order: keys "10", "2" and "1"
            // give 1, 2, 10, where string order would give 1, 10, 2. A non-numeric key throws here
            // and stops the build.
            Collections.sort(articleIds);

            // viewId rises by one per article that reaches the type chain and only names the label
            // TextViews of toggle rows. The first such label gets 10001 if the first article
            // builds a toggle row. Button ids come from the keys, not from this counter.
            int viewId = 10000;
            int lastButtonId = -1;
            for (Integer articleId : articleIds)
            {
                // a table panel builds no row button, so it keeps -1
                lastButtonId = -1;
                // The key is rebuilt from the parsed number, so a key stored with a leading zero,
                // such as "07", becomes "7", is not found, and is skipped by the null check below.
                String key = String.valueOf(articleId);
                MagnetArticle mArticle = MainActivity.magnetArticleById.get(key);
                if (mArticle == null)
                    continue;

                // typeName only feeds the label text; all branching below still uses getType().
                // Exact names are tested first, then prefixes. The profi_ formsignal types and
                // urc_lichtsignal_HP01 reuse the strings of their plain counterparts, and a type
                // that no test matches is shown raw.
                String typeName = mArticle.getType();

                // translate the type into a readable name
                if (typeName.compareTo("linksweiche") == 0)
                    typeName = getString(R.string.keyboard_typ_linksweiche);
                else if (typeName.compareTo("rechtsweiche") == 0)
                    typeName = getString(R.string.keyboard_typ_rechtsweiche);
                else if (typeName.compareTo("formsignal_HP012") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP012);
                else if (typeName.compareTo("formsignal_HP02") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP02);
                else if (typeName.compareTo("formsignal_HP01") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP01);
                else if (typeName.compareTo("formsignal_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_SH01);
                else if (typeName.compareTo("formsignal_HP012_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP012_SH01);
                else if (typeName.compareTo("profi_formsignal_HP012") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP012);
                else if (typeName.compareTo("profi_formsignal_HP02") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP02);
                else if (typeName.compareTo("profi_formsignal_HP01") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP01);
                else if (typeName.compareTo("profi_formsignal_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_SH01);
                else if (typeName.compareTo("profi_formsignal_HP012_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_formsignal_HP012_SH01);
                else if (typeName.compareTo("lichtsignal_HP01") == 0)
                    typeName = getString(R.string.keyboard_typ_lichtsignal_HP01);
                else if (typeName.compareTo("urc_lichtsignal_HP01") == 0)
                    typeName = getString(R.string.keyboard_typ_lichtsignal_HP01);
                else if (typeName.compareTo("lichtsignal_HP02") == 0)
                    typeName = getString(R.string.keyboard_typ_lichtsignal_HP02);
                else if (typeName.compareTo("lichtsignal_HP012") == 0)
                    typeName = getString(R.string.keyboard_typ_lichtsignal_HP012);
                else if (typeName.compareTo("lichtsignal_HP012_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_lichtsignal_HP012_SH01);
                else if (typeName.compareTo("lichtsignal_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_lichtsignal_SH01);
                else if (typeName.compareTo("urc_lichtsignal_HP012") == 0)
                    typeName = getString(R.string.keyboard_typ_urc_lichtsignal_HP012);
                else if (typeName.compareTo("urc_lichtvorsignal_HP012") == 0)
                    typeName = getString(R.string.keyboard_typ_urc_lichtvorsignal_HP012);
                else if (typeName.compareTo("urc_lichtsignal_HP012_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_urc_lichtsignal_HP012_SH01);
                else if (typeName.compareTo("urc_lichtsignal_SH01") == 0)
                    typeName = getString(R.string.keyboard_typ_urc_lichtsignal_SH01);
                else if (typeName.compareTo("std_rot_gruen") == 0)
                    typeName = getString(R.string.keyboard_typ_std_rot_gruen);
                else if (typeName.compareTo("k84_ausgang") == 0)
                    typeName = getString(R.string.keyboard_typ_k84_ausgang);
                else if (typeName.compareTo("k84_doppelausgang") == 0)
                    typeName = getString(R.string.keyboard_typ_k84_doppelausgang);
                else if (typeName.startsWith("licht_"))
                    typeName = getString(R.string.keyboard_typ_licht_allgemein);
                else if (typeName.startsWith("andreas"))
                    typeName = getString(R.string.keyboard_typ_andreas);
                else if (typeName.startsWith("schranke"))
                    typeName = getString(R.string.keyboard_typ_schranke);
                else if (typeName.startsWith("entkupplungsgleis"))
                    typeName = getString(R.string.keyboard_typ_entkupplungsgleis);
                else if (typeName.startsWith("std_rot"))
                    typeName = getString(R.string.keyboard_typ_std_rot);
                else if (typeName.startsWith("std_gruen"))
                    typeName = getString(R.string.keyboard_typ_std_gruen);
                else if (typeName.startsWith("dkw_1antrieb"))
                    typeName = getString(R.string.keyboard_typ_dkw_1antrieb);
                else if (typeName.startsWith("dkw_2antrieb"))
                    typeName = getString(R.string.keyboard_typ_dkw_2antrieb);
                else if (typeName.startsWith("dreiwegweiche"))
                    typeName = getString(R.string.keyboard_typ_dreiwegweiche);
                else if (typeName.startsWith("y_weiche"))
                    typeName = getString(R.string.keyboard_typ_y_weiche);
                else if (typeName.startsWith("drehscheibe_alt"))
                    typeName = getString(R.string.keyboard_typ_drehscheibe);
                else if (typeName.startsWith("schiebebuehne"))
                    typeName = getString(R.string.keyboard_typ_schiebebuehne);
                else if (typeName.startsWith("digitaldrehscheibe"))
                    typeName = getString(R.string.keyboard_typ_digitaldrehscheibe);

                // Ends up holding this article's row: an inflated panel for the three table types,
                // or a RelativeLayout built in code for the rest. It stays null if the inflater
                // lookup returns null.
                RelativeLayout layout = null;
                // Transfer table panel. The direction button is tagged with the article's frame
                // address and stop/go with address + 1. The listeners send to those addresses;
                // setTableState turns them back into article numbers to compare.
                if (mArticle.getType().compareTo("schiebebuehne") == 0)
                {
                    // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this
                    // yields the system LayoutInflater.
                    LayoutInflater inflater = (LayoutInflater) ((MainActivity) getActivity()).getSystemService("layout_inflater");
                    if (inflater != null)
                    {
                        // Inflating with a null parent drops the layout params declared on the
                        // panel's root, so the panel takes the default params of KeyBoardSwitches
                        // when it is added below.
                        layout = (RelativeLayout) inflater.inflate(R.layout.transfer_table, null);
                        // setTableState reads the article back from this tag when a report
                        // arrives.
                        layout.setTag(mArticle);

                        ToggleButton directionButton = (ToggleButton) layout.findViewById(R.id.directionButton);
                        // Boxed so slideDirectionListener can unbox it and send to this address.
                        directionButton.setTag(Integer.valueOf(mArticle.getAddress()));
                        directionButton.setOnTouchListener(slideDirectionListener);
                        // The button starts unchecked, so the first touch sends 1 and keeps
                        // pfeil_runter.
                        directionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_runter));

                        ToggleButton stopGoButton = (ToggleButton) layout.findViewById(R.id.StopGoButton);
                        stopGoButton.setTag(Integer.valueOf(mArticle.getAddress() + 1));
                        stopGoButton.setOnTouchListener(stopGoListener);
                        // The button starts unchecked with go showing, so the first stopGoListener
                        // touch keeps go and sends 1.
                        stopGoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));

                        TextView textView = (TextView) layout.findViewById(R.id.textViewTransferTable);
                        if (showType)
                            textView.setText(mArticle.getName() + " (" + typeName + ")");
                        else
                            textView.setText(mArticle.getName());
                        textView.setTextSize(18.0F);

                        layoutsByAddress.put(mArticle.getNumber(), layout);
                        layoutsByAddress.put(mArticle.getNumber() + 1, layout);
                    }
                    // viewId advances for panels too, even though they take no id from it.
                    viewId++;
                }
                else if (mArticle.getType().compareTo("drehscheibe_alt") == 0)
                {
                    LayoutInflater inflater = (LayoutInflater) ((MainActivity) getActivity()).getSystemService("layout_inflater");
                    if (inflater != null)
                    {
                        layout = (RelativeLayout) inflater.inflate(R.layout.transfer_table, null);
                        layout.setTag(mArticle);

                        ToggleButton directionButton = (ToggleButton) layout.findViewById(R.id.directionButton);
                        directionButton.setTag(Integer.valueOf(mArticle.getAddress()));
                        // drehscheibe_alt uses reverseDirectionListener, where checked sends 1;
                        // schiebebuehne uses the opposite mapping. With pfeil_links showing and
                        // the button unchecked, the first touch sends 0 and keeps pfeil_links.
                        directionButton.setOnTouchListener(reverseDirectionListener);
                        directionButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pfeil_links));

                        ToggleButton stopGoButton = (ToggleButton) layout.findViewById(R.id.StopGoButton);
                        stopGoButton.setTag(Integer.valueOf(mArticle.getAddress() + 1));
                        stopGoButton.setOnTouchListener(stopGoListener);
                        // The same starting look and first-touch behaviour as the schiebebuehne
                        // stop/go button.
                        stopGoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.go));

                        TextView textView = (TextView) layout.findViewById(R.id.textViewTransferTable);
                        if (showType)
                            textView.setText(mArticle.getName() + " (" + typeName + ")");
                        else
                            textView.setText(mArticle.getName());
                        textView.setTextSize(18.0F);

                        layoutsByAddress.put(mArticle.getNumber(), layout);
                        layoutsByAddress.put(mArticle.getNumber() + 1, layout);
                    }
                    viewId++;
                }
                else if (mArticle.getType().compareTo("digitaldrehscheibe") != 0)
                {
                    // Every other type except digitaldrehscheibe becomes a row built in code: a
                    // label on the left and a text-free ToggleButton on the right, whose
                    // background drawable shows the state.
                    TextView textView = new TextView(getActivity());
                    viewId++;
                    textView.setId(viewId);
                    if (showType)
                        textView.setText(mArticle.getName() + " (" + typeName + ")");
                    else
                        textView.setText(mArticle.getName());
                    textView.setTextSize(18.0F);
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setGravity(Gravity.CENTER_VERTICAL);

                    ToggleButton b = new ToggleButton(getActivity());
                    // Starts checked; the updateButtonImage call at the end of this loop then
                    // syncs the flag and the drawable to the article's state.
                    b.setChecked(true);
                    // The view id is the article key as an int, the same number refreshButtonState
                    // parses to find this row. Distinct map keys give distinct ids.
                    b.setId(Integer.parseInt(mArticle.getKey()));
                    // pressButton and releaseButton read the article from this tag.
                    b.setTag(mArticle);
                    b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    b.setOnTouchListener(keyboardTouchListener);
                    buttonsById.put(b.getId(), b);
                    // Keyed by getNumber(), the number pressKeyboardButton receives.
                    buttonsByAddress.put(mArticle.getNumber(), b);
                    // Recorded so the updateButtonImage call after the placement chain finds this
                    // button.
                    lastButtonId = b.getId();
                    // Empty on and off texts keep the toggle from showing text when its checked
                    // state changes, so only the drawable remains.
                    b.setTextOn("");
                    b.setTextOff("");
                    b.setText("");

                    layout = new RelativeLayout(getActivity());
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Both views carry plain ViewGroup.LayoutParams; addView converts them to
                    // RelativeLayout.LayoutParams. That conversion makes the casts below valid, so
                    // the adds must come before the casts.
                    layout.addView(textView);
                    layout.addView(b);

                    // name on the left, switch button on the right
                    RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    textView.setLayoutParams(textParams);

                    RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) b.getLayoutParams();
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    b.setLayoutParams(buttonParams);
                }
                else
                {
                    LayoutInflater inflater = (LayoutInflater) ((MainActivity) getActivity()).getSystemService("layout_inflater");
                    if (inflater != null)
                    {
                        // Every control of the turn_table panel, and the seek bar, is tagged with
                        // the panel, and the panel is tagged with the article, so
                        // turnTableListener can walk from any button to the article. This panel is
                        // not put in layoutsByAddress, so setTableState never reaches it.
                        layout = (RelativeLayout) inflater.inflate(R.layout.turn_table, null);
                        layout.setTag(mArticle);

                        // goButton is final because the seek bar listener below captures it to
                        // relabel it.
                        final ToggleButton goButton = (ToggleButton) layout.findViewById(R.id.Ggo);
                        goButton.setTag(layout);
                        goButton.setOnTouchListener(turnTableListener);

                        ToggleButton tClear = (ToggleButton) layout.findViewById(R.id.Gclear);
                        if (tClear != null)
                            tClear.setTag(layout);
                        if (tClear != null)
                            tClear.setOnTouchListener(turnTableListener);

                        ToggleButton tEnd = (ToggleButton) layout.findViewById(R.id.Gend);
                        if (tEnd != null)
                            tEnd.setTag(layout);
                        if (tEnd != null)
                            tEnd.setOnTouchListener(turnTableListener);

                        ToggleButton tGo = (ToggleButton) layout.findViewById(R.id.Ggo);
                        if (tGo != null)
                            tGo.setTag(layout);
                        if (tGo != null)
                            tGo.setOnTouchListener(turnTableListener);

                        ToggleButton tInput = (ToggleButton) layout.findViewById(R.id.Ginput);
                        if (tInput != null)
                            tInput.setTag(layout);
                        if (tInput != null)
                            tInput.setOnTouchListener(turnTableListener);

                        ToggleButton tLeft = (ToggleButton) layout.findViewById(R.id.Gleft);
                        if (tLeft != null)
                            tLeft.setTag(layout);
                        if (tLeft != null)
                            tLeft.setOnTouchListener(turnTableListener);

                        ToggleButton tRight = (ToggleButton) layout.findViewById(R.id.Gright);
                        if (tRight != null)
                            tRight.setTag(layout);
                        if (tRight != null)
                            tRight.setOnTouchListener(turnTableListener);

                        ToggleButton tStepLeft = (ToggleButton) layout.findViewById(R.id.Gstepleft);
                        if (tStepLeft != null)
                            tStepLeft.setTag(layout);
                        if (tStepLeft != null)
                            tStepLeft.setOnTouchListener(turnTableListener);

                        ToggleButton tStepRight = (ToggleButton) layout.findViewById(R.id.Gstepright);
                        if (tStepRight != null)
                            tStepRight.setTag(layout);
                        if (tStepRight != null)
                            tStepRight.setOnTouchListener(turnTableListener);

                        ToggleButton tTurn = (ToggleButton) layout.findViewById(R.id.Gturn);
                        if (tTurn != null)
                            tTurn.setTag(layout);
                        if (tTurn != null)
                            tTurn.setOnTouchListener(turnTableListener);

                        SeekBar seekbar = (SeekBar) layout.findViewById(R.id.seekBarTrackNr);
                        seekbar.setTag(layout);
                        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // show the selected track on the go button
                                goButton.setChecked(false);
                                ToggleButton trackButton = goButton;
                                int track = progress + 1;
                                trackButton.setTextOn("Track\n" + String.valueOf(track));
                                goButton.setTextOff("Track\n" + String.valueOf(track));
                                goButton.setText("Track\n" + String.valueOf(track));
                            }

                            // Nothing happens when a drag starts or stops; turnTableListener reads
                            // the track from the seek bar only when Go is released.
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });

                        // The panel label gets the same name and optional type as the other rows.
                        TextView textView = (TextView) layout.findViewById(R.id.textViewDigitalTurnTable);
                        if (showType)
                            textView.setText(mArticle.getName() + " (" + typeName + ")");
                        else
                            textView.setText(mArticle.getName());
                        textView.setTextSize(18.0F);
                    }
                    viewId++;
                }

                // KeyBoardSwitches holds every row and is looked up again for each article.
                LinearLayout switchesLayout = (LinearLayout) rootView.findViewById(R.id.KeyBoardSwitches);
                // Every branch of this chain adds the same row, so each article is appended in
                // sorted key order whatever its type.
                if (mArticle.getType().contains("dreiwegweiche"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().contains("schiebebuehne"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().contains("drehscheibe_alt"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().contains("digitaldrehscheibe"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().contains("andreas"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().contains("schranke"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().contains("_HP012"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().contains("_SH01"))
                    switchesLayout.addView(layout);
                else if (mArticle.getType().compareTo("entkupplungsgleis") != 0 &&
                        mArticle.getType().compareTo("std_rot") != 0 &&
                        mArticle.getType().compareTo("std_gruen") != 0)
                {
                    if (mArticle.getType().contains("licht"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("weiche"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("Weiche"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("dkw_1antrieb"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("dkw_2antriebe"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("std_rot_gruen"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("kuppl"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("k84"))
                        switchesLayout.addView(layout);
                    else if (mArticle.getType().contains("signal"))
                        switchesLayout.addView(layout);
                    else
                        switchesLayout.addView(layout);
                }
                else
                    switchesLayout.addView(layout);

                // schiebebuehne is skipped. For the other table types lastButtonId is -1, so
                // updateButtonImage finds no button; only toggle rows get their first drawable and
                // checked state here.
                if (mArticle.getType().compareTo("schiebebuehne") != 0)
                    updateButtonImage(lastButtonId, mArticle.getKey(), true);
            }
        }
        else
        {
            // Used when the inflated layout has buttonSync: the button is relabelled and asks the
            // activity to reload its articles.
            Button syncButton = (Button) rootView.findViewById(R.id.buttonSync);
            syncButton.setText(getString(R.string.menu_reload_items));
            syncButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getActivity() is checked again on each click, since the fragment may have
                    // been detached after the listener was set.
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).reloadItems();
                }
            });
        }
    }

    /**
     * Inflates sync_first when the shared map has no articles and activity_keyboard otherwise,
     * without attaching it to container, and keeps the root for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (MainActivity.magnetArticleById.isEmpty())
            rootView = inflater.inflate(R.layout.sync_first, container, false);
        else
            rootView = inflater.inflate(R.layout.activity_keyboard, container, false);

        // Retaining the instance keeps the maps and listeners across configuration changes, while
        // onCreateView and onActivityCreated still run again for each new view.
        setRetainInstance(true);
        return rootView;
    }
}
