/*
 * Drives one locomotive from a throttle screen. The screen has a speed seek bar, forward and
 * backward buttons, a grid of 32 function tiles, an emergency-stop toggle and the loco's picture.
 * User input becomes drive and system commands sent through the activity's cs2Client. When mc2 is
 * enabled, speed is also mirrored to a throttle through sendSpeedValue. The static flags tracking,
 * buttonAdjusting and timerAdjusting are shared by the seek bar listeners, the volume-key steps
 * and the step listener, and they decide whether a progress change is sent. onActivityCreated
 * wires the views and leaves the controls disabled. onResume then restores the last loco through
 * selectLoco, which enables the controls and calls loadLoco to copy the loco's state into the
 * views. Background threads load images and hand them back through uiHandler.
 */
package ctrl.remotecs3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.BaseSpeedFragment;
import unnamed.ValueMapper;

/**
 * Uses setRepeatInterval, setStepListener and sendThrottle, which it inherits because none of them
 * is declared here.
 */
public class LeftScreenFragment extends BaseSpeedFragment {

    /**
     * At most one of the two bars is non-null after onActivityCreated, depending on the runtime
     * type of the SeekBarSpeed view. The helpers check the horizontal bar first.
     */
    private HorizontalSeekBar horizontalSeekBar=null;
    private VerticalSeekBar verticalSeekBar=null;

    /**
     * Assigned only when the layout contains textViewSpeedInPercent. It shows speed in km/h,
     * computed from the 0..1000 progress.
     */
    private TextView speedText=null;
    /**
     * Set from MainActivity.useStepButtons in onActivityCreated and changeable later through
     * setStepwise.
     */
    private boolean stepwise=false;
    /**
     * Percent of the 0..1000 range. For example, 10 moves the horizontal bar by 1000*10/100 = 100
     * units per side tap.
     */
    private int stepSize=10;

    /**
     * Static and volatile because it is shared by all instances and cleared from delayed runnables
     * and from the resetTimer thread.
     */
    private static volatile boolean tracking=false; // indicates that the speed is being adjusted by the user
    private static boolean buttonAdjusting=false; // indicates that button increase or decrease is adjusting the continuous seek bar
    /**
     * Written to false on the java.util.Timer thread, so volatile keeps that write visible to the
     * UI thread.
     */
    public static volatile boolean timerAdjusting=false; // indicates that the step listener is adjusting the continuous seek bar
    /**
     * Static key into MainActivity.locoByName that getCurrentLoco and loadLoco use to find the
     * selected loco.
     */
    public static String selectedLocName ="";
    /**
     * Its icons array is indexed by function number 0..31. It is filled on a worker thread in
     * loadLoco and on the UI thread by the tile handlers.
     */
    IconAdapter gridAdapter=null;
    /**
     * Loco chosen by selectLoco. loadLoco only uses it while its name equals selectedLocName.
     */
    DccPacket currentLoco;
    /**
     * Drawable resource ids for the direction buttons. onActivityCreated picks them from the
     * forward button's tag.
     */
    int leftOnRes =0; int leftOffRes =0;
    int rightOnRes =0; int rightOffRes =0;
    /**
     * Inflated in onCreateView. Most public methods return early while it is still null.
     */
    View rootView=null;
    /**
     * Written by the image-loader thread in selectLoco and read when uiHandler handles
     * UPDATE_LOCO_IMAGE.
     */
    Bitmap locoImage = null;
    /**
     * Low byte of the function code currently held down, or -1 if none. releaseHeldFunction sends
     * the matching off command.
     */
    public byte heldFunction=-1;
    /**
     * Set by the vertical bar's touch listener in stepwise mode. The next user progress change
     * then sends a drive command even when tracking is false, and clears the flag.
     */
    private static boolean touchPending=false;
    /**
     * The f_default bitmap, shown on a function tile whose icon name is empty.
     */
    private Bitmap noImageBitmap=null;
    /**
     * Used in both directions: sendSpeedValue maps scaled bar progress to a throttle value, and
     * onAdjust maps a step amount back to bar units.
     */
    private ValueMapper valueMapper=new ValueMapper(10, 245);
    /**
     * Replaced on every onAdjust. Its task clears timerAdjusting and tracking 500 ms after the
     * latest adjustment.
     */
    private Timer resetTimer=null;
    /**
     * Read from the mc2_speedgauge_visibility preference. When it is true, the horizontal bar is
     * hidden.
     */
    private boolean speedGaugeVisibility=false;
    /**
     * Gates sendSpeedValue together with MainActivity.mc2Enabled and MainActivity.proVersion.
     */
    private boolean updateThrottle =true;

    // returns the value of currently active seek bar
    private int getCurrentProgress() {
        // Returns 0 when neither bar exists, so the decrease and increase steps start from zero.
        if (horizontalSeekBar!=null)
            return horizontalSeekBar.getProgress();
        else if (verticalSeekBar !=null)
            return verticalSeekBar.getProgress();
        else
            return 0;
    }

    // applies throttle to selected loco
    private void applySpeed(int progress, boolean fromUser) {
        // A drive command goes out only for user drags, button steps or step-listener adjustments.
        // Programmatic updates such as loadLoco only refresh the label, so they don't echo
        // speed back.
        if (fromUser | buttonAdjusting | timerAdjusting) {
            // The speed is stored on the loco only when it is valid, but the drive command below
            // goes out either way.
            if (getCurrentLoco().isValid())
                getCurrentLoco().setSpeed(progress);
            // putInt writes big-endian, so bytes[2] and bytes[3] are the high and low bytes. For
            // example, 700 = 0x02BC gives 0x02 and 0xBC.
            byte[] bytes = ByteBuffer.allocate(4).putInt(progress).array();
            if (getActivity()!=null)
                ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 8, bytes[2], bytes[3]);
            if (getActivity()!=null)
                ((MainActivity) getActivity()).notifyNoConnection();
        }
        // The division is done in int before widening to float. For example, 555 gives 55, not
        // 55.5.
        float speed_percent=progress*100/1000;
        if (getCurrentLoco().isValid()) {
            // Scales the percentage by the loco's top speed. For example, 55 percent of a maxSpeed
            // of 120 is 55*120/100 = 66, shown as "66".
            speedText.setText(String.format("%.0f", speed_percent*getCurrentLoco().getMaxSpeed()/100)+"\nkm/h");
        } else {
            speedText.setText(String.format("%.0f", speed_percent)+ "\nkm/h");
        }

    }

    /**
     * The horizontal bar uses plain setProgress, while the vertical bar needs setProgressAndThumb.
     * The change listener's fromUser and flag checks decide whether anything is sent.
     */
    private void setSeekProgress(int progress) {
        if (this.horizontalSeekBar!=null) {
            this.horizontalSeekBar.setProgress(progress);
        } else if (this.verticalSeekBar!=null) {
            this.verticalSeekBar.setProgressAndThumb(progress);
        }
    }

    private void sendSpeedValue(int progress) {
        if (MainActivity.mc2Enabled && MainActivity.proVersion && updateThrottle) {
            // Dividing by 3.92 maps 0..1000 onto roughly 0..255. For example, 1000/3.92 = 255.1
            // rounds to 255, and 500 rounds to 128 before valueMapper. The result is then capped
            // at 250.
            int mc2Val=valueMapper.map((int) Math.round(progress/3.92));
            if (mc2Val>250) mc2Val=250;
            sendThrottle(mc2Val);
        }
    }

    // releases a function that is still held pressed
    public void releaseHeldFunction() {
        // Each guard returns without touching heldFunction, so a later call can still send the
        // release.
        if (getActivity()==null)
            return;
        if (((MainActivity)getActivity()).cs2Client==null)
            return;
        if (getCurrentLoco()==null)
            return;
        if (heldFunction==-1)
            return;
        ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 12, heldFunction, (byte) 0);
        // Resetting it makes a second call a no-op.
        heldFunction=-1;
    }

    /**
     * Returns false when no loco has been selected yet.
     */
    public boolean matchesLoco(String uid) {
        if (currentLoco==null)
            return false;
        // A match is either the hex form of the uid or the uid appearing anywhere in the
        // traction.
        if (CacheUtils.bytesToHex(currentLoco.getUid()).compareTo(uid)==0)
            return true;
        // This is a substring test, so any uid text found inside the traction string counts as a
        // match.
        if (currentLoco.getTraction().contains(uid)) {
            return true;
        }
        return false;
    }

    /**
     * Enables or disables the bar and both direction buttons. The function grid is not disabled,
     * only scrolled back to its first tile.
     */
    public void setControlsEnabled(boolean enabled) {
        if ((rootView==null) || (getActivity()==null))
            return;

        RadioButton backward = (RadioButton) rootView.findViewById(R.id.RadioButtonBackward);
        RadioButton forward = (RadioButton) rootView.findViewById(R.id.RadioButtonForward);
        if (horizontalSeekBar!=null)
            horizontalSeekBar.setEnabled(enabled);
        if (verticalSeekBar!=null)
            verticalSeekBar.setEnabled(enabled);
        backward.setEnabled(enabled);
        forward.setEnabled(enabled);
        GridView view = (GridView) rootView.findViewById(R.id.gridview);
        if (view!=null)
            view.smoothScrollToPosition(0);
    }

    /**
     * Every call without a registry hit builds a new placeholder. Changes such as setSpeed made on
     * it are therefore lost on the next call.
     */
    public DccPacket getCurrentLoco() {
        // if we don't have a selected loco, we return a dummy constructed loco
        if (getActivity()!=null) {
            // Requires an attached activity even though locoByName is static, so a detached
            // fragment always gets a placeholder.
            if (MainActivity.locoByName.containsKey(selectedLocName))
                return MainActivity.locoByName.get(selectedLocName);
        }
        return new DccPacket(new byte[]{0, 0, 0, 0}, "", "");
    }

    public String getSelectedLocName() {
        return selectedLocName;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Clearing tracking also clears both adjusting flags. Setting it to true leaves them
     * unchanged.
     */
    public void setTracking(boolean value) {
        tracking = value;
        if (!value) {
            buttonAdjusting=false;
            timerAdjusting=false;
        }
    }

    /**
     * Reads the keys that selectLoco writes. If the saved name is no longer in locoByName,
     * selectLoco returns false and the controls stay disabled.
     */
    void loadLastUsedLoco() {
        if (getActivity()==null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity ());
        String name=prefs.getString("lastUsedLocName", "");
        String uid=prefs.getString("lastUsedLocUid", "");
        selectLoco(uid, name);

    }

    /**
     * Looks the loco up only by name. uid is just persisted. Returns false when the views are not
     * ready or the name is unknown, and then nothing changes.
     */
    boolean selectLoco(String uid, String name) {
        if ((rootView==null) || (getActivity()==null))
            return false;

        if (MainActivity.locoByName.containsKey(name)) {
            DccPacket loco=MainActivity.locoByName.get(name);
            selectedLocName =name;
            TextView view=(TextView)rootView.findViewById(R.id.CurrentLocName);
            view.setText(selectedLocName);
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity ());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastUsedLocName",name);
            editor.putString("lastUsedLocUid", uid);
            // store the list of last used locos
            List<String> list=MainActivity.lastUsedLocNames;
            // An empty list skips the write, so the previously saved list stays in preferences.
            if (!list.isEmpty())
                editor.putString("lastUsedLocNameList", TextUtils.join(";", list));
            // commit writes synchronously on the calling thread.
            editor.commit();

            // Must be assigned before loadLoco, which returns early when currentLoco is null or
            // its name differs from selectedLocName.
            this.currentLoco=loco;
            // load loco image asynchronous
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // load loco image
                    if (getActivity()!=null)
                        locoImage = ((MainActivity)getActivity()).loadIcon(loco.getIcon()+".png", false);
                    // notify UI thread
                    Message msg = new Message();
                    msg.what = ControlFragment.UPDATE_LOCO_IMAGE;
                    // Views may only be touched on the handler's thread, so the worker thread
                    // posts a message instead of setting the image.
                    uiHandler.sendMessage(msg);
                }
            }).start();
            // Fills the bar, the direction buttons, the name label and the function tiles from the
            // newly stored loco.
            loadLoco(selectedLocName);
            boolean noFull=false;
            // Passes noFull as true when the loco has an empty traction.
            if (loco.getTraction().length()<=0) noFull=true;
            ((MainActivity)getActivity()).cs2Client.sendLocoFullUpdate(loco, noFull);
            // Controls start disabled in onActivityCreated and are only enabled once a loco is
            // selected.
            setControlsEnabled(true);
            return true;
        }
        return false;
    }

    /**
     * Affects only the horizontal bar. GONE also removes it from layout.
     */
    public void setSpeedBarVisible(boolean visible) {
        if (horizontalSeekBar!=null) {
            if (visible)
                horizontalSeekBar.setVisibility(View.VISIBLE);
            else
                horizontalSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * The horizontal touch listener reads stepwise on each event, so a change applies at once. The
     * vertical bar's touch listener exists only if stepwise was true in onActivityCreated.
     */
    public void setStepwise(boolean value, int size) {
        stepwise=value;
        stepSize=size;
        if (verticalSeekBar!=null)
            verticalSeekBar.setStepwise(value, size);
    }

    public void setUpdateThrottle(boolean value) {
        updateThrottle=value;
    }

    void decreaseSpeed() {
        if (getActivity()==null)
            return;
        // A vibrator confirms direction switches and reaching zero by feel, without looking at the
        // screen.
        final Vibrator v = (Vibrator) (getActivity ()).getSystemService(getActivity ().VIBRATOR_SERVICE);

        // At zero speed with no adjustment running, the decrease key switches direction instead. A
        // direction of 2 means backward, so this flips to the other direction: one buzz for
        // forward, two buzzes 300 ms apart for backward.
        if (!tracking && (getCurrentProgress()==0)) {
            if (getCurrentLoco().isValid()) {
                if (getCurrentLoco().getDirection()==2) {
                    selectForward();
                    v.vibrate(100);
                } else {
                    selectBackward();
                    v.vibrate(100);
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            v.vibrate(100);
                        }
                    }, 300);
                }
            }
        } else {
            // Both flags stay set after this step. setTracking(false) or the delayed resets clear
            // them, and until then a zero speed keeps stepping instead of switching direction.
            tracking=true;
            buttonAdjusting=true;
            // step value in seek bar units
            int stepValue=0;
            // A percentage of the 1000-unit range. For example, 5 gives 1000*5/100 = 50 units per
            // press.
            stepValue=1000*((MainActivity)getActivity()).stepValueVolumePercent/100;
            int nextDecrease=getCurrentProgress()-stepValue;
            // Clamped so progress never goes below zero.
            if (nextDecrease<0) {
                nextDecrease = 0;
            }
            setSeekProgress(nextDecrease);
            sendSpeedValue(nextDecrease);
            // A long buzz marks zero speed, after which the next press, once tracking has cleared,
            // switches direction.
            if (nextDecrease==0)
                v.vibrate(500);
        }
    }

    void increaseSpeed() {
        tracking=true;
        buttonAdjusting=true;
        int stepValue=0;
        // Without an activity stepValue stays 0, so the bar keeps its value but the speed is still
        // re-sent.
        if (getActivity()!=null)
            stepValue=1000*((MainActivity)getActivity()).stepValueVolumePercent/100;
        int nextIncrease=getCurrentProgress()+stepValue;
        // Clamped to the bar's 1000-unit maximum. For example, 980 plus 50 becomes 1000.
        if (nextIncrease>1000) nextIncrease=1000;
        setSeekProgress(nextIncrease);
        sendSpeedValue(nextIncrease);
    }

    /**
     * Sends a zero drive command explicitly because setSeekProgress alone only sends when an
     * adjusting flag is set.
     */
    public void resetSpeed() {
        setSeekProgress(0);
        sendSpeedValue(0);
        // Zeroes the stored loco, while the command below targets the registry entry returned by
        // getCurrentLoco.
        if (currentLoco!=null)
            currentLoco.setSpeed(0);
        if (getActivity()!=null)
            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 8, (byte)0, (byte)0);
    }

    /**
     * Runs in this order: optional halt, bar to zero, direction command, then the drawables. The
     * speed is therefore dropped before the direction changes.
     */
    public void selectBackward() {
        if ((rootView==null) || (getActivity()==null))
            return;
        // halt the loco first if configured
        if (MainActivity.haltOnDirection)
            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 0, (byte) 3, (byte)-1);
        // Moving the bar to zero also keeps loadLoco and the display consistent with the zero
        // speed stored below.
        setSeekProgress(0);
        sendSpeedValue(0);
        // Only for locos whose isValid() is true are the direction field and the direction
        // command updated. The radio drawables change either way.
        if (getCurrentLoco().isValid()) {
            getCurrentLoco().setDirection(2);
            getCurrentLoco().setSpeed(0);
            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 10, (byte) 2, (byte)-1);
        }
        ((RadioButton)rootView.findViewById(R.id.RadioButtonBackward)).setButtonDrawable(leftOnRes);
        ((RadioButton)rootView.findViewById(R.id.RadioButtonForward)).setButtonDrawable(rightOffRes);
    }

    /**
     * Mirrors selectBackward with direction 1 and the right-side drawables turned on.
     */
    public void selectForward() {
        if ((rootView==null) || (getActivity()==null))
            return;
        // halt the loco first if configured
        if (MainActivity.haltOnDirection)
            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 0, (byte) 3, (byte)-1);
        setSeekProgress(0);
        sendSpeedValue(0);
        if (getCurrentLoco().isValid()) {
            getCurrentLoco().setDirection(1);
            getCurrentLoco().setSpeed(0);
            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 10, (byte) 1, (byte)-1);
        }
        ((RadioButton)rootView.findViewById(R.id.RadioButtonForward)).setButtonDrawable(rightOnRes);
        ((RadioButton)rootView.findViewById(R.id.RadioButtonBackward)).setButtonDrawable(leftOffRes);
    }

    /**
     * Tile currently held in the grid's touch listener, or -1 when no tile is held.
     */
    int touchedPosition=-1;

    /**
     * Handles latching functions, those whose isFunctionHigh is 0. The grid's touch listener
     * handles the momentary ones, and any other case only reaches notifyNoConnection.
     */
    protected void toggleFunction(final int position) {

        DccPacket loco=getCurrentLoco();

        if (loco.isValid() && (loco.isFunctionHigh(position)==0)) {
            // Functions below 32 with a function code under 1 are ignored.
            if ((position<32) && (loco.getFunctionCode(position)<1))
                return;
            // Only the low byte is sent. For example, position 5 gives code[3] = 0x05.
            final byte[] code = ByteBuffer.allocate(4).putInt(position).array();
            // flag=0 means off, flag=1 means on
            int flag= loco.isFunctionOn(position) ? 0 : 1;
            // The flag is updated first, so the icon lookup below picks the icon for the new
            // state.
            loco.setFunctionFlag(position, flag);
            if (getActivity()!=null)
                ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 12, code[3], (byte)flag);
            Bitmap bmp=null;
            // Icon lookup order: the track icon by name, then noImageBitmap if the name is empty,
            // otherwise the activity's built-in function icon.
            String fileName=loco.getFunctionIconName(position, loco.isFunctionOn(position));
            if (getActivity()!=null)
                bmp=((MainActivity)getActivity ()).loadTrackIcon(fileName, false);
            if (bmp!=null) {
                gridAdapter.icons[position]=bmp;
            } else
                if (fileName.isEmpty()) {
                    gridAdapter.icons[position]=noImageBitmap;
                } else {
                    gridAdapter.icons[position] = ((MainActivity) getActivity()).loadFunctionIcon(position, loco.isFunctionOn(position));
                }
            // Refreshes the grid so the swapped bitmap is drawn.
            gridAdapter.notifyDataSetChanged();
            if ((loco.isFunctionOn(position)) && (loco.getFunctionDuration(position)>0)) {
                // The function duration is in seconds. For example, 3 switches the function off
                // again after 3000 ms.
                int deactivateAfter=loco.getFunctionDuration(position)*1000;
                // Created on the UI thread, so the delayed switch-off also runs there.
                Handler handler=new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the captured loco, so the function is switched off on the loco that
                        // was toggled even if another loco is selected by then.
                        loco.setFunctionFlag(position, 0);
                        if (getActivity()!=null)
                            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(loco, (byte) 12, code[3], (byte)0);
                    }
                }, deactivateAfter);
            }
        }
        if (getActivity()!=null)
            ((MainActivity)getActivity()).notifyNoConnection();
    }

    // *** UI Thread ***
    private Handler uiHandler = new Handler() {
        // The no-argument Handler is bound to the looper of the thread that constructs the
        // fragment.
        @Override
        public void handleMessage(Message inputMessage) {
            // UPDATE_LOCO_IMAGE comes from the image loader, the other from the tile loader. Both
            // threads post here so views are touched only on this handler's thread.
            ImageView imageView=(ImageView)rootView.findViewById(R.id.LocImageView);
            switch (inputMessage.what) {
                case ControlFragment.UPDATE_LOCO_IMAGE:
                    // load icon
                    if (locoImage!=null) {
                        if (imageView!=null) imageView.setImageBitmap(locoImage);
                    }
                    else {
                        // Shown when the worker thread produced no bitmap for the loco.
                        if (imageView!=null) imageView.setImageResource(R.drawable.keinbild);
                    }
                    break;
                case ControlFragment.UI_UPDATE_GRID_ICONS_MESSAGE:
                    // The tile bitmaps were already written into gridAdapter.icons by the loader
                    // thread; this only redraws them.
                    gridAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            super.handleMessage(inputMessage);
        }
    };



    // loads the locomotive info, the function icons are loaded async
    public void loadLoco(String selectedLocName) {
        // The parameter shadows the static field. The parameter is checked against the registry,
        // and the static field is checked against currentLoco.
        if ((rootView==null) || (getActivity()==null))
            return;
        if (!MainActivity.locoByName.containsKey(selectedLocName))
            return;
        // Returns when no loco has been selected yet.
        if (currentLoco==null)
            return;
        // Only applies when the selected name matches the stored loco, so a stale loco
        // never drives the controls.
        if (!(this.selectedLocName.compareTo(currentLoco.getName())==0))
            return;
        // While the user or a step is moving the bar, the stored speed does not override it.
        if (!tracking)
            setSeekProgress(currentLoco.getSpeed());
        // During step-listener adjustments the throttle is not echoed back.
        if (!timerAdjusting)
            sendSpeedValue(currentLoco.getSpeed());
        RadioButton backward=(RadioButton) rootView.findViewById(R.id.RadioButtonBackward);
        RadioButton forward=(RadioButton) rootView.findViewById(R.id.RadioButtonForward);
        // A direction of 2 means backward; any other value shows forward.
        if (currentLoco.getDirection()==2) {
            // setChecked updates the radio group's state. The drawables show the chosen direction
            // because the buttons use custom drawables.
            backward.setChecked(true);
            forward.setButtonDrawable(rightOffRes);
            backward.setButtonDrawable(leftOnRes);
        }
        else {
            forward.setChecked(true);
            forward.setButtonDrawable(rightOnRes);
            backward.setButtonDrawable(leftOffRes);
        }

        // update label
        TextView view=(TextView)rootView.findViewById(R.id.CurrentLocName);
        // Shows the stored loco's own name rather than the lookup key.
        view.setText(currentLoco.getName());

        // load the function tile images
        final DccPacket loco=this.currentLoco;
        // The final loco copy keeps the worker on the loco that was loaded, even if another one is
        // selected meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Covers the 32 tiles 0..31, the same range the grid click and touch handlers
                // accept.
                for (int n=0; n<32; n++) {
                    Bitmap bmp=null;
                    String fileName=loco.getFunctionIconName(n, loco.isFunctionOn(n));
                    if (getActivity()!=null)
                        bmp=((MainActivity)getActivity ()).loadTrackIcon(fileName, false);
                    if (bmp!=null) {
                        gridAdapter.icons[n] = bmp;
                    } else {
                        if (fileName.isEmpty())
                            gridAdapter.icons[n] = noImageBitmap;
                        else if (getActivity()!=null)
                            gridAdapter.icons[n] = ((MainActivity)getActivity ()).loadFunctionIcon(n, loco.isFunctionOn(n));
                    }
                }
                // notify main thread
                Message msg = new Message();
                msg.what = ControlFragment.UI_UPDATE_GRID_ICONS_MESSAGE;
                // One message after all 32 icons are set redraws the grid once.
                uiHandler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * Updates only the stored loco. No command is sent and no view changes.
     */
    public void setSpeed(int speed) {
        if (currentLoco!=null)
            currentLoco.setSpeed(speed);
    }

    public void setDirection(int dir) {
        if (currentLoco!=null)
            currentLoco.setDirection(dir);
    }

    // sets a function button state of the current loco
    public void setFunctionState(int pos, int state) {
        if (currentLoco!=null)
            currentLoco.setFunctionFlag(pos, state);
    }

    // handles the emergency stop toggle button
    public View.OnClickListener stopToggleListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets the activity's back-press state, so a press on this control breaks a pending
            // double back press.
            MainActivity.backPressedOnce=false;
            if ((rootView == null) || (getActivity() == null))
                return;
            // check for connection first, return if we have no connection
            if (!MainActivity.cs2Connected) {
                ToggleButton buttonL = (ToggleButton) rootView.findViewById(R.id.ToggleButtonStop);
                // Unchecks the toggle again so it never shows the stop state without a connection.
                buttonL.setChecked(false);
                return;
            }
            if (v instanceof ToggleButton) {
                final ToggleButton stopButton = ((ToggleButton) v);
                // check if stop button
                int tag = Integer.parseInt(stopButton.getTag().toString());
                if (tag == ControlFragment.REQ_STOP_SIGNAL) {
                    if (stopButton.isChecked()) {
                        // trigger emergency stop
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).cs2Client.sendSystemCommand((byte) 3, (byte) 0, (byte) -1);
                    } else { // trigger release from stop state
                        // Releasing the stop state needs confirmation. The dialog is not
                        // cancelable, so command 3 with 1 goes out only through OK.
                        if ((getActivity() != null) && !((MainActivity)getActivity()).isFinishing()) {
                            // Set while the confirmation dialog is open and cleared in its OK
                            // handler.
                            MainActivity.haltDialogShowing = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.text_title_nothalt));
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setMessage(getString(R.string.text_nothalt));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((MainActivity) getActivity()).cs2Client.sendSystemCommand((byte) 3, (byte) 1, (byte) -1);
                                    ((MainActivity) getActivity()).haltDialogShowing = false;
                                }
                            });
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mainscreen_left, container, false);
        // A retained instance survives configuration changes, so fields such as currentLoco
        // persist while the views are inflated again.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // set references from fragment to activity and vice versa
        if (getActivity()!=null) {
            ((MainActivity) getActivity()).controlFragment = this;
        }
        // Step settings come from the activity's static settings and overwrite the field defaults.
        stepwise= MainActivity.useStepButtons;
        stepSize=MainActivity.stepValueButtonsPercent;
        Resources resources = getResources();
        BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(R.drawable.f_default);
        noImageBitmap=drawable.getBitmap();
        if (rootView.findViewById(R.id.textViewSpeedInPercent)!=null) {
            speedText = (TextView) rootView.findViewById(R.id.textViewSpeedInPercent);
            speedText.setText("0\nkm/h");
        }

        //
        // constructs speed bar and listener for speed bar change
        //
        horizontalSeekBar=null;
        verticalSeekBar=null;
        // The layout decides which bar is used. A VerticalSeekBar takes this branch, and any other
        // SeekBar is cast to HorizontalSeekBar below.
        if (rootView.findViewById(R.id.SeekBarSpeed) instanceof VerticalSeekBar) {
            verticalSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.SeekBarSpeed);
            verticalSeekBar.setStepwise(stepwise, stepSize);
            if (stepwise) {
                verticalSeekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!stepwise)
                            return false;
                        touchPending=true;
                        // Returning false lets the bar still process the touch and move its thumb.
                        return false; // forward touch
                    }
                });
            }
            verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A change is stored and sent only for user or button changes. The inner check
                    // further requires tracking or a pending touch.
                    if (fromUser | buttonAdjusting) {
                        if (getCurrentLoco().isValid())
                            getCurrentLoco().setSpeed(progress);
                        byte[] bytes = ByteBuffer.allocate(4).putInt(progress).array();
                        if (getActivity()!=null)
                            if (tracking | touchPending) {
                                // Consumed once, so only the first change after a stepwise touch
                                // relies on it.
                                touchPending=false;
                                ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 8, bytes[2], bytes[3]);
                                ((MainActivity) getActivity()).notifyNoConnection();
                            }
                    }
                    // Same integer-percent and km/h conversion as applySpeed. For example, 999
                    // shows 99 percent.
                    float speed_percent = progress * 100 / 1000;
                    if (getCurrentLoco().isValid())
                        speedText.setText(String.format("%.0f", speed_percent * getCurrentLoco().getMaxSpeed() / 100) + "\nkm/h");
                    else
                        speedText.setText(String.format("%.0f", speed_percent) + "\nkm/h");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // tracking stays true for 1000 ms after the finger lifts, so a loadLoco in
                    // that window does not move the bar back.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tracking = false;
                        }
                    }, 1000);
                }
            });
        } else if (rootView.findViewById(R.id.SeekBarSpeed) instanceof SeekBar) {
            horizontalSeekBar = (HorizontalSeekBar) rootView.findViewById(R.id.SeekBarSpeed);
            horizontalSeekBar.setOnTouchListener(new View.OnTouchListener() {
                // True when ACTION_DOWN lands outside the thumb. That press is then treated as a
                // step tap, not a drag.
                private boolean pressed=false;
                private boolean rightSide=false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // discard timer adjustment
                    timerAdjusting=false;
                    if (!stepwise)
                        return false;
                    // During a step tap, move events are consumed so the thumb does not follow the
                    // finger.
                    if (event.getAction()==MotionEvent.ACTION_MOVE)
                        return pressed;
                    // check on which side the press occured and set flag
                    if (event.getAction()==MotionEvent.ACTION_DOWN) {
                        Rect bounds=horizontalSeekBar.getThumb().getBounds();
                        // A press on the thumb passes through as a normal drag.
                        if ((event.getX()>=bounds.left) && (event.getX()<=bounds.right))
                            pressed=false;
                        else {
                            if (event.getX()>bounds.right)
                                rightSide=true;
                            else
                                rightSide=false;
                            pressed=true;
                        }
                        return pressed;
                    }
                    if (event.getAction()==MotionEvent.ACTION_UP) {
                        if (pressed) {
                            // For example, stepSize 10 gives 100 units. With progress 430, a tap
                            // right of the thumb requests 530, and a tap left requests 330.
                            int incr=1000*stepSize/100;
                            if (rightSide)
                                horizontalSeekBar.setProgress(horizontalSeekBar.getProgress()+incr);
                            else
                                horizontalSeekBar.setProgress(horizontalSeekBar.getProgress()-incr);
                            sendSpeedValue(horizontalSeekBar.getProgress());
                            // Passing true makes applySpeed send the drive command for the stepped
                            // value.
                            applySpeed(horizontalSeekBar.getProgress(), true);
                        }
                        return pressed;
                    }
                    return false;
                }
            });
            horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is false for programmatic changes, so applySpeed sends only for
                    // drags or while an adjusting flag is set.
                    applySpeed(progress, fromUser);
                    // While the step listener adjusts, the throttle is not sent its own change
                    // back.
                    if (!timerAdjusting)
                        sendSpeedValue(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking=true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Same 1000 ms grace period as the vertical bar before tracking clears.
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tracking=false;
                        }
                    }, 1000);
                }
            });
            if (getActivity()!=null) {
                SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
                // When the gauge is shown, the horizontal bar is hidden.
                speedGaugeVisibility = prefs.getBoolean("mc2_speedgauge_visibility", false);
                setSpeedBarVisible(!speedGaugeVisibility);
                updateThrottle=prefs.getBoolean("mc2_update_throttle", true);
            }
        }

        ImageView view=(ImageView)rootView.findViewById(R.id.LocImageView);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the loco image stops the loco on ACTION_UP.
                if (event.getActionMasked()==MotionEvent.ACTION_UP)
                    resetSpeed();
                // Consuming every event keeps the gesture on this view, so the ACTION_UP arrives.
                return true;
            }
        });

        //
        // display selected locomotive, tacho, etc.
        //
        RadioButton forward=(RadioButton)rootView.findViewById(R.id.RadioButtonForward);
        String tag=(String)forward.getTag();
        if (tag==null) {
            leftOffRes = R.drawable.dir_left_off;
            leftOnRes = R.drawable.dir_left_on;
            rightOffRes = R.drawable.dir_right_off;
            rightOnRes = R.drawable.dir_right_on;
        } else if (tag.compareTo("small")==0) {
            leftOffRes = R.drawable.dir_left_off_34;
            leftOnRes = R.drawable.dir_left_on_34;
            rightOffRes = R.drawable.dir_right_off_34;
            rightOnRes = R.drawable.dir_right_on_34;
        } else {
            // default
            leftOffRes = R.drawable.dir_left_off;
            leftOnRes = R.drawable.dir_left_on;
            rightOffRes = R.drawable.dir_right_off;
            rightOnRes = R.drawable.dir_right_on;
        }

        // Both buttons start with their off drawables until loadLoco or a direction change sets
        // one on.
        forward.setButtonDrawable(rightOffRes);
        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectForward();
            }
        });

        RadioButton backward=(RadioButton)rootView.findViewById(R.id.RadioButtonBackward);
        backward.setButtonDrawable(leftOffRes);
        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBackward();
            }
        });

        // ##################### display function matrix ###############################################
        final GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        if (getActivity()!=null) {
            // Without an activity there is no adapter, and the tile handlers write into
            // gridAdapter.icons.
            gridAdapter = new IconAdapter(getActivity());
            gridview.setAdapter(gridAdapter);
        }
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MainActivity.backPressedOnce=false;
                // Only tiles 0..31 toggle, matching the 32 function slots.
                if ((position>=0) && (position<=31))
                    toggleFunction(position);
            }
        });
        // Handles momentary functions, which are on while pressed and off on release. Returning
        // false for other tiles lets the item click reach toggleFunction.
        gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action=event.getActionMasked();
                float x=event.getX();
                float y=event.getY();
                // pointToPosition returns -1 when the point is not on a tile, and the range check
                // below rejects it.
                int tileNr=gridview.pointToPosition((int)x, (int)y);

                // Once a tile is pressed, events keep going to that tile until ACTION_UP or
                // ACTION_CANCEL, even if the finger slides onto another tile. This way the same
                // function gets released.
                if (touchedPosition>-1)
                    tileNr=touchedPosition;
                if ((tileNr>=0) && (tileNr<=31)) {
                    final DccPacket loco = getCurrentLoco();

                    if(!loco.isValid()) {
                        return false;
                    }
                    // A function whose isFunctionHigh is 0 is left to the click listener, which
                    // toggles it.
                    if (loco.isFunctionHigh(tileNr)==0)
                        return false;
                    final byte[] code = ByteBuffer.allocate(4).putInt(tileNr).array();
                    // Set on every handled event, so later events stay on this tile until release.
                    touchedPosition=tileNr;
                    Bitmap bmp=null;
                    if (action==MotionEvent.ACTION_DOWN) {
                        // Press sends command 12 with a flag of 1 and shows the on icon. Release
                        // sends the same code with 0.
                        loco.setFunctionFlag(tileNr, 1);
                        // Remembered so releaseHeldFunction can send the release if the UP event
                        // never arrives.
                        heldFunction=code[3];
                        if (getActivity()!=null)
                            ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 12, code[3], (byte) 1);
                        String fileName=loco.getFunctionIconName(tileNr, true);
                        if (getActivity()!=null)
                            bmp=((MainActivity)getActivity ()).loadTrackIcon(fileName ,false);
                        if (bmp!=null)
                            gridAdapter.icons[tileNr]=bmp;
                        else {
                            if (fileName.isEmpty())
                                gridAdapter.icons[tileNr]=noImageBitmap;
                            else {
                                gridAdapter.icons[tileNr] = ((MainActivity) getActivity()).loadFunctionIcon(tileNr, true);
                            }
                        }
                        gridAdapter.notifyDataSetChanged();

                    } else if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL) {
                        // ACTION_CANCEL is handled like UP, so a cancelled gesture still switches
                        // the function off.
                        loco.setFunctionFlag(tileNr, 0);
                        heldFunction=-1;
                        touchedPosition=-1;
                        if (getActivity()!=null)
                            ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getCurrentLoco(), (byte) 12, code[3], (byte) 0);
                        String fileName=loco.getFunctionIconName(tileNr, false);
                        if (getActivity()!=null)
                            bmp=((MainActivity)getActivity ()).loadTrackIcon(fileName ,false);
                        if (bmp!=null)
                            gridAdapter.icons[tileNr]=bmp;
                        else {
                            if (fileName.isEmpty())
                                gridAdapter.icons[tileNr]=noImageBitmap;
                            else {
                                gridAdapter.icons[tileNr] = ((MainActivity) getActivity()).loadFunctionIcon(tileNr, false);
                            }
                        }
                        gridAdapter.notifyDataSetChanged();
                    }
                    if (getActivity()!=null) {
                        ((MainActivity) getActivity()).notifyNoConnection();
                    }
                    // Consuming the event keeps the item click listener from also toggling a
                    // momentary function.
                    return true;
                }
                return false;

            }
        });
        // ##################### end function matrix ###############################################
        ToggleButton toggleButton=(ToggleButton) rootView.findViewById(R.id.ToggleButtonStop);
        // The same listener object is public, so other views can share the stop behaviour.
        toggleButton.setOnClickListener(stopToggleListener);

        Button button = (Button) rootView.findViewById(R.id.ButtonSelectLoc);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null)
                    ((MainActivity)getActivity()).showSideMenu(1);
            }
        });

        if (MainActivity.mc2Enabled) {
            // Step input is wired only when mc2 is enabled.
            setRepeatInterval(10);
            setStepListener(new StepListener() {
                @Override
                public void onRelease() {
                    // Releasing toggles direction (backward goes to forward, otherwise to
                    // backward), but only for locos whose isValid() is true.
                    if (getCurrentLoco().isValid()) {
                        if (getCurrentLoco().getDirection()==2)
                            selectForward();
                        else
                            selectBackward();
                    }
                }

                @Override
                public void onHold() {
                }

                @Override
                public void onAdjust(int amount) {
                    // Without proVersion an adjustment only shows the activity's dialog and
                    // changes no speed.
                    if (MainActivity.proVersion) {
                        tracking = true;
                        // timerAdjusting makes applySpeed send even though fromUser is false, and
                        // it stops the throttle from being echoed back.
                        timerAdjusting = true;

                        int val=valueMapper.map(amount);
                        // scale the mapped value to the seek bar range of 1000
                        val *= 4;
                        if (val > 1000)
                            val = 1000;
                        else if (val < 20)
                            val = 0;
                        setSeekProgress(val);
                        // Sends the drive command and updates the label for the new value.
                        applySpeed(val, false);
                        // Cancelling the previous timer leaves only the latest adjustment's reset
                        // pending.
                        if (resetTimer != null) {
                            resetTimer.cancel();
                            resetTimer.purge();
                            resetTimer = null;
                        }
                        resetTimer = new Timer();
                        TimerTask resetTask = new TimerTask() {
                            @Override
                            public void run() {
                                timerAdjusting = false;
                                tracking = false;
                            }
                        };
                        // The flags clear 500 ms after the last adjustment, on the Timer's own
                        // thread.
                        resetTimer.schedule(resetTask, 500);
                    } else {
                        if (getActivity()!=null)
                            ((MainActivity)getActivity()).showRemoveAdsMc2Dialog();
                    }
                }
            });
        }
        // Controls stay disabled until selectLoco succeeds.
        setControlsEnabled(false);
    }

    @Override
    public void onPause() {
        // Refreshes currentLoco before pausing so it holds the registry entry for the selected
        // name.
        super.onPause();
        // getCurrentLoco never returns null, so loco is always replaced, either by the
        // registry entry or by a placeholder.
        if (this.getCurrentLoco()!=null)
            this.currentLoco = this.getCurrentLoco();
    }

    @Override
    public void onResume() {
        super.onResume();

        // load last used loco
        loadLastUsedLoco();

        if (currentLoco!=null) {
            // Pushes the stored speed to the bar and to the throttle, which is also done when no
            // loco could be reselected.
            setSeekProgress(currentLoco.getSpeed());
            sendSpeedValue(currentLoco.getSpeed());
        }
    }

}
