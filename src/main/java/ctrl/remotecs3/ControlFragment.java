/*
 * Drives one model loco from a control panel made of a speed bar, two direction buttons, a 32-cell
 * function grid, a stop toggle and a loco picture. Each user action looks up the loco by
 * currentLocName in MainActivity.locoByName, updates that object and sends a drive command through
 * the activity's cs2Client. refreshLoco redraws the panel from currentLoco after outside changes.
 * onCreateView must run first to inflate rootView; onActivityCreated then wires the listeners and
 * disables the controls until selectLoco enables them, either called directly or through
 * restoreLastLoco in onResume. Icon bitmaps load on worker threads and reach the views through
 * uiHandler messages.
 */
package ctrl.remotecs3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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

public class ControlFragment extends Fragment
{
    /**
     * Static, so every instance shares it. It is true from the start of a drag until 1000 ms after
     * release. While it holds, refreshLoco leaves the bar alone, and it is one of the two flags
     * that let the vertical bar send speed.
     */
    private static boolean seeking = false;
    /**
     * When true, speed changes that don't come from the user still store the speed and send it.
     * Within this class only setSeeking(false) assigns it, and that clears it.
     */
    private static boolean sendAlways = false;
    /**
     * Set by a touch on the vertical bar in stepwise mode, so the next progress change is sent
     * once; onProgressChanged then clears it.
     */
    private static boolean touchPending = false;
    /**
     * onActivityCreated sets at most one of the two bars, chosen by the runtime type of
     * R.id.SeekBarSpeed. setSeekProgress and setControlsEnabled act on whichever one is present.
     */
    private HorizontalSeekBar horizontalSeekBar = null;
    private VerticalSeekBar verticalSeekBar = null;
    private TextView speedText = null;
    /**
     * Stepwise mode and its step in percent, copied from MainActivity at creation and replaceable
     * through setStepwise.
     */
    private boolean stepwise = false;
    private int stepSize = 10;

    // Icons
    IconAdapter gridAdapter = null;
    /**
     * Drawable resource ids for the direction buttons in their on and off states, chosen in
     * onActivityCreated from the forward button's tag.
     */
    int backwardOnIcon = 0;
    int backwardOffIcon = 0;
    int forwardOnIcon = 0;
    int forwardOffIcon = 0;

    // Status
    public static String currentLocName = "";
    /**
     * The loco last chosen in selectLoco or kept in onPause. refreshLoco, resetSpeed and the plain
     * setters act on it, while the command paths look the loco up again through getLoco.
     */
    DccPacket currentLoco;
    /**
     * The grid cell of a momentary function whose touch began but hasn't ended, or -1. It keeps
     * the later events of the same gesture on that cell even when the finger moves.
     */
    int pressedPosition = -1;

    // UI
    View rootView = null;
    /**
     * The worker thread in selectLoco writes this and uiHandler reads it on UPDATE_LOCO_IMAGE;
     * when it is null, the handler shows the fallback drawable.
     */
    Bitmap locBitmap = null;

    // Handle Messages
    public static final int UI_UPDATE_GRID_ICONS_MESSAGE = 6401;
    /**
     * These values of Message.what are the only two that uiHandler acts on.
     */
    public static final int UPDATE_LOCO_IMAGE = 6402;

    // Function currently held down, -1 if none
    public byte heldFunction = -1;

    // Tag of the stop button
    public static final int REQ_STOP_SIGNAL = 1001;

    // Icon
    private Bitmap defaultBitmap = null;

    /*****************************************************************************
    **
    ** applySpeed - set speed and display all in one
    **
    *****************************************************************************/
    private void applySpeed(int newSpeed, boolean userChange)
    {
        // Called with the bar's progress. userChange is false for changes made from code, which
        // then only update the text unless sendAlways is set. The speed goes out as command byte
        // 0x08 with the progress split into two bytes.
        if (userChange || sendAlways)
        {
            // The speed field holds the last speed progress. refreshLoco and onResume
            // read it back to place the bar.
            if (getLoco().isValid())
                getLoco().setSpeed(newSpeed);

            // Big-endian bytes 2 and 3 of the int hold bits 8 to 15 and 0 to 7. Progress 555 is
            // 0x022B, so high is 0x02 and low is 0x2B.
            byte high = ByteBuffer.allocate(4).putInt(newSpeed).array()[2];
            byte low = ByteBuffer.allocate(4).putInt(newSpeed).array()[3];

            // When the activity is attached, the command is sent and notifyNoConnection is then
            // called.
            if (getActivity() != null)
                ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 0x08, high, low);
                if (getActivity() != null)
                ((MainActivity)getActivity()).notifyNoConnection();
        }

        // Set display
        float speedStep = newSpeed * 100 / 1000;

        if (getLoco().isValid())
            speedStep = speedStep * getLoco().getMaxSpeed() / 100.0F;

        // %.0f prints the float with no decimals. The number goes on the first line and the unit
        // on the second.
        speedText.setText(String.format("%.0f", speedStep) + "\n" + "km/h");
    }

    /*****************************************************************************
     **
     ** setSeekProgress - regardless of kind of seekbar
     **
     *****************************************************************************/
    private void setSeekProgress(int value)
    {
        // The horizontal bar is used when present; otherwise the vertical one is set through
        // setProgressAndThumb. With neither bar, the call does nothing.
        if (horizontalSeekBar != null)
            horizontalSeekBar.setProgress(value);
        else if (verticalSeekBar != null)
            verticalSeekBar.setProgressAndThumb(value);
    }

    /*****************************************************************************
    **
    ** selectBackward - button handler
    **
    *****************************************************************************/
    private void selectBackward()
    {
        // Returns before the panel is built or after the activity detaches, because both the
        // commands and the buttons need them.
        if (rootView == null || getActivity() == null)
            return;

        // With MainActivity.haltOnDirection set, command 0 with bytes 3 and 0xFF goes out before
        // the direction change, and it is sent even for an invalid loco.
        if (MainActivity.haltOnDirection)
            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 0, (byte) 3, (byte) 0xFF);

        // The bar goes to zero on every direction change. On the horizontal bar, a change from
        // code reaches onProgressChanged with fromUser false, so only the display changes unless
        // sendAlways is set.
        setSeekProgress(0);

        // Direction is stored and sent only when isValid() holds. The button icons switch either
        // way.
        if (getLoco().isValid())
        {
            // Command 10 carries the same value 2 as its second byte.
            getLoco().setDirection(2);
            ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 10, (byte) 2, (byte) 0xFF);
        }

        ((RadioButton) rootView.findViewById(R.id.RadioButtonBackward)).setButtonDrawable(backwardOnIcon);
        ((RadioButton) rootView.findViewById(R.id.RadioButtonForward)).setButtonDrawable(forwardOffIcon);
    }

    /*****************************************************************************
    **
    ** selectForward - button handler
    **
    *****************************************************************************/
    private void selectForward()
    {
        // Mirrors selectBackward, using direction value 1 and the icons swapped.
        if (rootView == null || getActivity() == null)
            return;

        if (MainActivity.haltOnDirection)
            ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 0, (byte) 3, (byte) 0xFF);

        setSeekProgress(0);

        // As in selectBackward, the direction is stored and sent only for a valid loco, while the
        // icons below change either way.
        if (getLoco().isValid())
        {
            getLoco().setDirection(1);
            ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 10, (byte) 1, (byte) 0xFF);
        }

        ((RadioButton) rootView.findViewById(R.id.RadioButtonForward)).setButtonDrawable(forwardOnIcon);
        ((RadioButton) rootView.findViewById(R.id.RadioButtonBackward)).setButtonDrawable(backwardOffIcon);
    }

    /*****************************************************************************
    **
    ** toggleFunction
    **
    *****************************************************************************/
    private void toggleFunction(int position)
    {
        // Clicks on grid cells 0..31 reach this method. The loco is captured once, so the delayed
        // reset below acts on the same object even if another loco is selected in between.
        final DccPacket loco = getLoco();

        // Only cells whose isFunctionHigh is 0 toggle here. Cells with any other value are pressed
        // and released by the grid touch listener, which consumes their events.
        if ( (loco.isValid()) && (loco.isFunctionHigh(position) == 0) )
        {
            // A function code below 1 marks a cell with nothing to toggle, so the click is
            // ignored.
            if ( (position < 32) && (loco.getFunctionCode(position) < 1) )
                return;

            // Positions 0..31 fit in the low byte of the big-endian int.
            final byte function = ByteBuffer.allocate(4).putInt(position).array()[3];
            final byte off = 0x00;

            // The new state is the inverse of the current flag: on becomes 0 and off becomes 1.
            // The same value is sent as the last byte of command 12.
            int value = loco.isFunctionOn(position) ? 0 : 1;
            loco.setFunctionFlag(position, value);

            if (getActivity() != null)
            ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 12, function, (byte) value);

            // Change item icon
            Bitmap icon = null;
            // The icon name is looked up for the new state, since the flag has already been
            // flipped.
            String fileName = loco.getFunctionIconName(position, loco.isFunctionOn(position));

            if (getActivity() != null)
                icon = ((MainActivity)getActivity()).loadTrackIcon(fileName, false);

            // The icon is chosen as in the touch listener and refreshLoco: a named track icon if
            // it loads, the default bitmap when the name is empty, and otherwise the built-in
            // function icon for that state.
            if (icon != null)
                gridAdapter.icons[position] = icon;
            else if (fileName.isEmpty())
                gridAdapter.icons[position] = defaultBitmap;
            else
                gridAdapter.icons[position] = ((MainActivity)getActivity()).loadFunctionIcon(position, loco.isFunctionOn(position));

            gridAdapter.notifyDataSetChanged();

            // Drop on duration
            if ( (loco.isFunctionOn(position)) && (loco.getFunctionDuration(position) > 0) )
                {
                    // After getFunctionDuration seconds (times 1000 ms), the flag is reset and the
                    // off command is sent. A duration of 0 or less leaves the function on.
                    final int duration = loco.getFunctionDuration(position);

                    // A Handler created this way binds to the calling thread's looper, here the UI
                    // thread of the click, so run executes there.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only the flag and the command are reset; the grid icon keeps its on
                            // image until the next refresh.
                            loco.setFunctionFlag(position, 0);
                            if (getActivity() != null)
                                ((MainActivity) getActivity()).cs2Client.sendDriveCommand(loco, (byte) 12, function, off);
                        }
                    }, duration * 1000);
                }
        }

        // notifyNoConnection is called after every click, including ignored ones.
        if (getActivity() != null)
            ((MainActivity)getActivity()).notifyNoConnection();
    }

    /*****************************************************************************
    **
    ** On Activity Created
    **
    *****************************************************************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Registers this instance with the activity as controlFragmentTablet.
        if (getActivity() != null)
            ((MainActivity)getActivity()).controlFragmentTablet = this;

        // Stepwise settings and default icon
        stepwise = MainActivity.useStepButtons;
        stepSize = MainActivity.stepValueButtonsPercent;
        // Used for cells whose icon name is empty.
        defaultBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.f_default)).getBitmap();

        // Speed text
        if (rootView.findViewById(R.id.textViewSpeedInPercent) != null)
        {
            // speedText is only set when the layout has this view; applySpeed and the vertical
            // listener both write to it.
            speedText = (TextView) rootView.findViewById(R.id.textViewSpeedInPercent);
            speedText.setText("0" + "\n" + "km/h");
        }

        // Both references are cleared first, and the block below then sets at most one of them.
        horizontalSeekBar = null;
        verticalSeekBar = null;

        // Vertical seekbar
        if (rootView.findViewById(R.id.SeekBarSpeed) instanceof VerticalSeekBar)
        {
            verticalSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.SeekBarSpeed);
            // In stepwise mode the vertical bar does its own stepping; this fragment only marks
            // the touch.
            verticalSeekBar.setStepwise(stepwise, stepSize);

            // The touch listener is installed only if stepwise is on at this moment.
            if (stepwise)
                verticalSeekBar.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (stepwise)
                            touchPending = true;

                        // Returning false leaves the touch to the bar itself, so the bar still
                        // moves.
                        return false;
                    }
                });

            verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Works like applySpeed but sends only while dragging, or once after a
                    // stepwise tap. A change from code with sendAlways off only updates the
                    // display.
                    if (fromUser || sendAlways)
                    {
                        if ( (getLoco().isValid()) )
                            getLoco().setSpeed(progress);

                        byte high = ByteBuffer.allocate(4).putInt(progress).array()[2];
                        byte low = ByteBuffer.allocate(4).putInt(progress).array()[3];

                        // The non-short-circuit | evaluates both flags, and either one allows the
                        // send. touchPending is cleared here so that a tap sends only once.
                        if ( (getActivity() != null) && (seeking | touchPending) )
                        {
                            touchPending = false;

                            ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 0x08, high, low);
                            ((MainActivity)getActivity()).notifyNoConnection();
                        }
                    }

                    // Set display
                    float speedStep = progress * 100 / 1000;

                    // Same conversion as in applySpeed: first the truncated integer percent, then
                    // scaling by getMaxSpeed for a valid loco.
                    if (getLoco().isValid())
                        speedStep = speedStep * getLoco().getMaxSpeed() / 100.0F;

                    speedText.setText(String.format("%.0f", speedStep) + "\n" + "km/h");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Set as a drag starts, so refreshLoco stops positioning the bar.
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // seeking stays true for 1000 ms after release. Until then refreshLoco
                    // leaves the bar where the user put it.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            seeking = false;
                        }
                    }, 1000);
                }
            });
        }
        // Horizontal Seekbar
        else if (rootView.findViewById(R.id.SeekBarSpeed) instanceof SeekBar)
        {
            // In stepwise mode, the touch listener below turns taps beside the thumb into single
            // steps, while a touch on the thumb drags as usual.
            horizontalSeekBar = (HorizontalSeekBar) rootView.findViewById(R.id.SeekBarSpeed);

            horizontalSeekBar.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state kept across events. dragging means the gesture began off the
                // thumb and is being consumed; fromRight records which side it began on.
                boolean dragging = false;
                boolean fromRight = false;

                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Unlike the vertical bar, this listener is always installed and reads
                    // stepwise on each event, so setStepwise takes effect here as well.
                    if (!stepwise)
                        return false;

                    // Moves in a gesture that began off the thumb are consumed so the bar doesn't
                    // jump to the finger; other moves pass to the bar.
                    if (e.getAction() == MotionEvent.ACTION_MOVE)
                        return dragging;

                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        Drawable thumb = horizontalSeekBar.getThumbDrawable();
                        Rect dst = thumb.getBounds();

                        // A press within the thumb's horizontal bounds is left to the bar by
                        // returning false; a press outside them takes the gesture over.
                        if ((e.getX() >= dst.left) && (e.getX() <= dst.right)) {
                            dragging = false;
                        } else {
                            fromRight = e.getX() > dst.right;
                            dragging = true;
                        }
                        return dragging;
                    }
                    else if (e.getAction() == MotionEvent.ACTION_UP) {
                        if (dragging) {
                            // One step in progress units. With stepSize 10, the step is 10 * 1000
                            // / 100 = 100, so progress 300 becomes 400 after a tap right of the
                            // thumb and 200 after a tap left of it.
                            int step = stepSize * 1000 / 100;

                            if (fromRight)
                                horizontalSeekBar.setProgress(horizontalSeekBar.getProgress() + step);
                            else
                                horizontalSeekBar.setProgress(horizontalSeekBar.getProgress() - step);

                            // setProgress from code reaches onProgressChanged with fromUser false,
                            // which only updated the display. This call sends the value the bar
                            // now holds, which setProgress has clamped to the bar's range.
                            applySpeed(horizontalSeekBar.getProgress(), true);
                        }

                        return dragging;
                    }
                    // Any other action, such as ACTION_CANCEL, passes to the bar.
                    return false;
                }
            });

            horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // applySpeed decides from fromUser and sendAlways whether to send.
                    applySpeed(progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // As on the vertical bar, seeking is released 1000 ms after the drag ends.
                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            seeking = false;
                        }
                    }, 1000);
                }
            });
        }


        ImageView locoImage = (ImageView)rootView.findViewById(R.id.LocImageView);

        // Lifting a finger from the loco picture stops the loco through resetSpeed. Returning true
        // for every event, including ACTION_DOWN, is what makes the view receive the later
        // ACTION_UP.
        locoImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    resetSpeed();

                return true;
            }
        });

        // Left / Right Radio Button Images
        final RadioButton forwardButton = (RadioButton)rootView.findViewById(R.id.RadioButtonForward);

        // Icons small?
        String smallIcons = (String)forwardButton.getTag();
        // The forward button's tag selects the icon size: the string small picks the _34
        // drawables, while no tag or any other tag picks the full-size ones.
        if (smallIcons == null)
        {
            backwardOffIcon = R.drawable.dir_left_off;
            backwardOnIcon = R.drawable.dir_left_on;

            forwardOffIcon = R.drawable.dir_right_off;
            forwardOnIcon = R.drawable.dir_right_on;
        }
        else if (smallIcons.compareTo("small") == 0)
        {
            backwardOffIcon = R.drawable.dir_left_off_34;
            backwardOnIcon = R.drawable.dir_left_on_34;

            forwardOffIcon = R.drawable.dir_right_off_34;
            forwardOnIcon = R.drawable.dir_right_on_34;
        }
        else
        {
            backwardOffIcon = R.drawable.dir_left_off;
            backwardOnIcon = R.drawable.dir_left_on;

            forwardOffIcon = R.drawable.dir_right_off;
            forwardOnIcon = R.drawable.dir_right_on;
        }

        // Both buttons start with the off icon until refreshLoco or a click handler switches them.
        forwardButton.setButtonDrawable(forwardOffIcon);
        forwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectForward();
            }
        });

        final RadioButton backwardButton = (RadioButton)rootView.findViewById(R.id.RadioButtonBackward);
        backwardButton.setButtonDrawable(backwardOffIcon);

        backwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectBackward();
            }
        });

        // Grid view for button map
        final GridView gridView = (GridView)rootView.findViewById(R.id.gridview);
        // The adapter is created only when the fragment is attached. Its icons array is written by
        // index 0..31 in toggleFunction, the touch listener and refreshLoco.
        if (getActivity() != null)
        {
            gridAdapter = new IconAdapter(getActivity());
            gridView.setAdapter(gridAdapter);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // Every cell click clears MainActivity.backPressedOnce, as the stop button does.
                MainActivity.backPressedOnce = false;

                // Only cells 0..31 toggle, the same range refreshLoco fills icons for.
                if ((position >= 0) && (position <= 31))
                    toggleFunction(position);
            }
        });

        // Treats cells whose isFunctionHigh is nonzero as press-and-hold: ACTION_DOWN sends on,
        // and ACTION_UP or ACTION_CANCEL sends off. It returns false for other cells and positions
        // so the click listener still sees them.
        gridView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getActionMasked();
                float x = event.getX();
                float y = event.getY();

                // pointToPosition returns AdapterView.INVALID_POSITION, which is -1, when the
                // point is over no cell.
                int position = gridView.pointToPosition( (int) x, (int) y );

                // If last pressed position pending
                if (pressedPosition > -1)
                    position = pressedPosition;

                // For example, a finger pressed on cell 5 that then slides over cell 6 keeps
                // pressedPosition at 5, so the release goes to cell 5 and not to 6.
                if ((position < 0) || (position > 31))
                    return false;

                DccPacket loco = getLoco();

                if (!loco.isValid())
                    return false;

                if (loco.isFunctionHigh(position) == 0)
                    return false;

                // Big-endian bytes of the position; index 3 is the low byte that carries the
                // function number.
                byte[] converted = ByteBuffer.allocate(4).putInt(position).array();

                // This is set before the action is checked, so every event on a momentary cell
                // keeps it pinned until ACTION_UP or ACTION_CANCEL clears it.
                pressedPosition = position;

                if (action == MotionEvent.ACTION_DOWN)
                {
                    // On press, the flag, the command and the icon all switch to on.
                    loco.setFunctionFlag(position, 1);

                    // The low byte of the held function is kept so that releaseHeldFunction can
                    // send its release from outside this listener.
                    heldFunction = converted[3];

                    if (getActivity() != null)
                    ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 12, converted[3], (byte)1);

                    // Change item icon
                    Bitmap icon = null;
                    String fileName = loco.getFunctionIconName(position, true);

                    if (getActivity() != null)
                        icon = ((MainActivity)getActivity()).loadTrackIcon(fileName, false);

                    if (icon != null)
                        gridAdapter.icons[position] = icon;
                    else
                    if (fileName.isEmpty())
                        gridAdapter.icons[position] = defaultBitmap;
                    else
                    gridAdapter.icons[position] = ((MainActivity)getActivity()).loadFunctionIcon(position, true);

                    gridAdapter.notifyDataSetChanged();
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                {
                    // The release clears the flag, the held function and the latched cell before
                    // sending off, so releaseHeldFunction has nothing left to send.
                    loco.setFunctionFlag(position, 0);

                    heldFunction = -1;
                    pressedPosition = -1;

                    if (getActivity() != null)
                    ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 12, converted[3], (byte)0);

                    // Change item icon
                    Bitmap icon = null;
                    String fileName = loco.getFunctionIconName(position, false);

                    if (getActivity() != null)
                        icon = ((MainActivity)getActivity()).loadTrackIcon(fileName, false);

                    if (icon != null)
                        gridAdapter.icons[position] = icon;
                    else
                    if (fileName.isEmpty())
                        gridAdapter.icons[position] = defaultBitmap;
                    else
                    gridAdapter.icons[position] = ((MainActivity)getActivity()).loadFunctionIcon(position, false);

                    gridAdapter.notifyDataSetChanged();
                }

                // notifyNoConnection runs after every event on a held cell, not only on down and
                // up.
                if (getActivity() != null)
                    ((MainActivity)getActivity()).notifyNoConnection();

                // Consuming the event keeps the GridView's own touch handling, and so its item
                // click, away from held cells.
                return true;
            }
        });

        // Stop button
        ToggleButton stopButton = (ToggleButton)rootView.findViewById(R.id.ToggleButtonStop);
        // stopClickListener is a field initialized with the instance, so it is already set by this
        // point.
        stopButton.setOnClickListener(stopClickListener);

        // Select loc button
        Button selectLoc = (Button)rootView.findViewById(R.id.ButtonSelectLoc);
        selectLoc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                    ((MainActivity)getActivity()).showSideMenu(2);
            }
        });

        // Disable controls
        setControlsEnabled(false);
    }

    /*****************************************************************************
     **
     ** On Create View
     **
     *****************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false, so the fragment manager adds the returned view to container.
        rootView = inflater.inflate(R.layout.mainscreen_right , container, false);
        // Keeps this instance and its fields, such as currentLoco and stepwise, across
        // configuration changes. rootView is replaced on each onCreateView, and onActivityCreated
        // wires the new one.
        setRetainInstance(true);

        return rootView;
    }

    /*****************************************************************************
    **
    ** On Pause, Save Loco
    **
    *****************************************************************************/
    @Override
    public void onPause()
    {
        super.onPause();

        // Keeps the loco in use so that onResume can return the bar to its speed.
        if (getLoco()!= null)
            currentLoco = getLoco();
    }

    /*****************************************************************************
    **
    ** On Resume, Get Last Loco
    **
    *****************************************************************************/
    @Override
    public void onResume()
    {
        super.onResume();

        // restoreLastLoco replaces loco when the saved name is known. Otherwise the one
        // kept in onPause stays.
        restoreLastLoco();

        // Places the bar at the stored speed of currentLoco, which selectLoco has just set if the
        // saved loco was found.
        if (currentLoco != null)
            setSeekProgress(currentLoco.getSpeed());
    }

    /*****************************************************************************
    **
    ** Stop Clicked
    **
    *****************************************************************************/
    public View.OnClickListener stopClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MainActivity.backPressedOnce = false;

            // Without a view or an activity there is nothing to toggle or send.
            if (rootView == null || getActivity() == null)
                return;

            // While there is no connection, the toggle is forced back to unchecked, so it never
            // shows a stop that wasn't sent.
            if (!MainActivity.cs2Connected)
            {
                ((ToggleButton)rootView.findViewById(R.id.ToggleButtonStop)).setChecked(false);
                return;
            }

            if (v instanceof ToggleButton)
            {
                ToggleButton stopButton = (ToggleButton) v;

                // The tag must parse as an int, and only the tag REQ_STOP_SIGNAL does anything.
                int stopCS = Integer.parseInt(stopButton.getTag().toString());

                if (stopCS == REQ_STOP_SIGNAL)
                {
                    // Checking the toggle sends system command 3 with 0x00. Unchecking it asks for
                    // confirmation first, and only OK sends 3 with 0x01.
                    if (stopButton.isChecked())
                    {
                        if (getActivity() != null)
                            ((MainActivity) getActivity()).cs2Client.sendSystemCommand((byte) 3, (byte) 0x00, (byte) 0xFF);
                    }
                    else
                    {
                        // No dialog is built when the activity is gone or finishing.
                        if ( (getActivity() ==  null) || (((MainActivity)getActivity()).isFinishing()) )
                            return;

                        // haltDialogShowing stays true from here until OK is pressed.
                        MainActivity.haltDialogShowing = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(getString(R.string.text_title_nothalt));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage(getString(R.string.text_nothalt));
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        ((MainActivity) getActivity()).cs2Client.sendSystemCommand((byte) 3, (byte) 0x01, (byte) 0xFF);

                                        MainActivity.haltDialogShowing = false;
                                    }
                                });
                        // The dialog is not cancelable, so back or an outside tap doesn't dismiss
                        // it; OK is the only way out and it sends the command.
                        builder.setCancelable(false);

                        builder.create().show();
                    }
                }
            }
        }
    };

    /*****************************************************************************
    **
    ** UI Update Handler
    ** =================
    *****************************************************************************/
    private Handler uiHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // The image view is looked up for both messages but used only for UPDATE_LOCO_IMAGE.
            ImageView imageView = (ImageView)rootView.findViewById(R.id.LocImageView);

            switch (msg.what)
            {
                case UI_UPDATE_GRID_ICONS_MESSAGE:
                    // refreshLoco's worker thread fills gridAdapter.icons, and this redraws the
                    // grid on the handler's thread.
                    gridAdapter.notifyDataSetChanged();
                    break;

                case UPDATE_LOCO_IMAGE:
                    // A null locBitmap means no icon was loaded, so the fallback drawable is
                    // shown.
                    if (locBitmap != null)
                    {
                        if (imageView != null)
                            imageView.setImageBitmap(locBitmap);
                    }
                    else
                    if (imageView != null)
                        imageView.setImageResource(R.drawable.keinbild);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /*****************************************************************************
    **
    ** Handle Loco selected
    ** ====================
    *****************************************************************************/
    boolean selectLoco(String uid, String name)
    {
        // Returns true only when the loco is found and selected; on every other path nothing
        // changes.
        if (rootView == null || getActivity() == null)
            return false;

        // The lookup is by name; uid is only written to the preferences.
        if (MainActivity.locoByName.containsKey(name))
        {
            currentLocName = name;

            TextView locName = (TextView)rootView.findViewById(R.id.CurrentLocName);
            locName.setText(name);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor e = prefs.edit();
            // restoreLastLoco reads these keys back on the next resume.
            e.putString("lastUsedLocName2", name);
            e.putString("lastUsedLocUid2", uid);

            List<String> locNamesShort = MainActivity.lastUsedLocNames;

            // The list is joined with ';' and written only when it is non-empty, so an empty list
            // leaves the stored value as it was.
            if (!locNamesShort.isEmpty())
                e.putString("lastUsedLocNameList", TextUtils.join(";", locNamesShort));

            // commit writes synchronously, so the choice is saved before the method continues.
            e.commit();

            // Show icon
            final DccPacket loco = MainActivity.locoByName.get(name);

            currentLoco = loco;

            // The loco icon, named by getIcon plus .png, loads off the UI thread. The result is
            // passed through locBitmap and shown by uiHandler.
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                        locBitmap = ((MainActivity)getActivity()).loadIcon(loco.getIcon() + ".png", false);

                    Message msg = new Message();
                    msg.what = UPDATE_LOCO_IMAGE;
                    uiHandler.sendMessage(msg);
                }
            });
            t.start();

            // Draw function icons
            refreshLoco(currentLocName);

            // Send info to CS
            boolean isNoteEmpty = loco.getTraction().length() <= 0;

            ((MainActivity)getActivity()).cs2Client.sendLocoFullUpdate(loco, isNoteEmpty);

            // Enable Controls
            setControlsEnabled(true);

            return true;
        }

        return false;
    }

    /*****************************************************************************
    **
    ** Set Stepwise button config
    **
    *****************************************************************************/
    public void setStepwise(boolean useStepwise, int stepValuePercent)
    {
        // The horizontal listener reads these fields on each event, so only the vertical bar needs
        // an explicit update.
        stepwise = useStepwise;
        stepSize = stepValuePercent;

        if (verticalSeekBar != null)
            verticalSeekBar.setStepwise(useStepwise, stepValuePercent);
    }

    /*****************************************************************************
    **
    ** reset Loco speed
    **
    *****************************************************************************/
    public void resetSpeed()
    {
        // Stops the loco by setting the bar to zero, the stored speed to zero and sending speed
        // command 0x08 with both bytes zero.
        setSeekProgress(0);

        if (currentLoco != null)
            currentLoco.setSpeed(0);

        // The command goes to getLoco, the loco found by currentLocName, while the zero speed is
        // stored on currentLoco.
        if (getActivity() != null)
        ((MainActivity)getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte)0x08, (byte)0, (byte)0);
    }

    /*****************************************************************************
    **
    ** refreshLoco
    **
    *****************************************************************************/
    public void refreshLoco(String name)
    {
        // The name only has to be known. The redraw itself uses currentLoco and runs only when
        // currentLocName equals that loco's name.
        if (rootView == null || getActivity() == null)
            return;

        if (!MainActivity.locoByName.containsKey(name))
            return;

        if (currentLoco == null)
            return;

        if (currentLocName.compareTo(currentLoco.getName()) == 0)
        {
            // Don't move the seekbar while the user is dragging it
            if (!seeking)
                setSeekProgress(currentLoco.getSpeed());

            RadioButton backwardButton = (RadioButton) rootView.findViewById(R.id.RadioButtonBackward);
            RadioButton forwardButton = (RadioButton) rootView.findViewById(R.id.RadioButtonForward);

            // Direction is kept in the direction field: selectBackward stores 2 and selectForward
            // stores 1. Any value other than 2 shows forward.
            if (currentLoco.getDirection() == 2)
            {
                backwardButton.setChecked(true);
                forwardButton.setButtonDrawable(forwardOffIcon);
                backwardButton.setButtonDrawable(backwardOnIcon);
            }
            else
            {
                forwardButton.setChecked(true);
                forwardButton.setButtonDrawable(forwardOnIcon);
                backwardButton.setButtonDrawable(backwardOffIcon);
            }

            // Set name
            TextView locName = (TextView)rootView.findViewById(R.id.CurrentLocName);
            locName.setText(currentLoco.getName());

            // Captured for the worker thread, which reads it even if currentLoco is replaced
            // meanwhile.
            final DccPacket loco = currentLoco;

            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    int function;

                    // Fills all 32 icon slots on the worker thread, then asks uiHandler to redraw
                    // the grid once.
                    for (function = 0; function < 32; function++)
                    {
                        Bitmap icon = null;
                        String fileName = loco.getFunctionIconName(function, loco.isFunctionOn(function));

                        if (getActivity() != null)
                            icon = ((MainActivity)getActivity()).loadTrackIcon(fileName, false);

                        // If the name isn't empty but the icon didn't load and the activity is
                        // gone, the slot keeps its old icon.
                        if (icon != null)
                            gridAdapter.icons[function] = icon;
                        else if (fileName.isEmpty())
                            gridAdapter.icons[function] = defaultBitmap;
                        else if (getActivity() != null)
                            gridAdapter.icons[function] = ((MainActivity)getActivity()).loadFunctionIcon(function, loco.isFunctionOn(function));
                    }

                    Message msg = new Message();
                    msg.what = UI_UPDATE_GRID_ICONS_MESSAGE;
                    uiHandler.sendMessage(msg);
                }
            });
            t.start();
        }
    }

    /*****************************************************************************
    **
    ** setDirection
    **
    *****************************************************************************/
    public void setDirection(int value)
    {
        // These setters only change currentLoco; nothing is sent, and the panel shows the change
        // after the next refreshLoco.
        if (currentLoco != null)
            currentLoco.setDirection(value);
    }

    public void setFunctionState(int position, int state)
    {
        if (currentLoco != null)
            currentLoco.setFunctionFlag(position, state);
    }

    public void setSpeed(int newSpeed)
    {
        if (currentLoco != null)
            currentLoco.setSpeed(newSpeed);
    }

    /*****************************************************************************
    **
    ** releaseHeldFunction - release a function that is still held down
    **
    *****************************************************************************/
    public void releaseHeldFunction()
    {
        // Each guard returns without clearing heldFunction, so a later call can still send the
        // release.
        if (getActivity() == null)
            return;

        if (((MainActivity)getActivity()).cs2Client == null)
            return;

        if (getLoco() == null)
            return;

        // Release pending function: sent only while one is held (not -1), then cleared so it goes
        // out once.
        if (heldFunction != -1)
        {
            ((MainActivity) getActivity()).cs2Client.sendDriveCommand(getLoco(), (byte) 12, heldFunction, (byte) 0);

            heldFunction = -1;
        }
    }

    /*****************************************************************************
    **
    ** matchesLoco - uid belongs to the current loco
    **
    *****************************************************************************/
    public boolean matchesLoco(String uid)
    {
        // With no current loco, no uid matches.
        if (currentLoco != null)
        {
            // A match is either the exact uid string or any traction that contains the uid as a
            // substring.
            if (CacheUtils.bytesToHex(currentLoco.getUid()).compareTo(uid) == 0)
                return true;

            if (currentLoco.getTraction().contains(uid))
                return true;
        }

        return false;
    }

    /*****************************************************************************
    **
    ** setControlsEnabled
    **
    *****************************************************************************/
    public void setControlsEnabled(boolean state)
    {
        // Enables or disables the speed bars and direction buttons. The grid and the stop button
        // keep their state, and the grid only scrolls back to its first cell.
        if (rootView != null && getActivity() != null)
        {
            RadioButton backwardButton = (RadioButton) rootView.findViewById(R.id.RadioButtonBackward);
            RadioButton forwardButton = (RadioButton) rootView.findViewById(R.id.RadioButtonForward);

            if (horizontalSeekBar != null)
                horizontalSeekBar.setEnabled(state);

            if (verticalSeekBar != null)
                verticalSeekBar.setEnabled(state);

            backwardButton.setEnabled(state);
            forwardButton.setEnabled(state);

            GridView gridView = (GridView) rootView.findViewById(R.id.gridview);

            if (gridView != null)
                gridView.smoothScrollToPosition(0);
        }
    }

    /*****************************************************************************
    **
    ** getLoco
    **
    *****************************************************************************/
    public DccPacket getLoco()
    {
        // Looks the loco up by currentLocName on every call, so it follows selectLoco at once.
        // Otherwise it returns a new placeholder packet each time, which the callers mostly check
        // with isValid() before changing it.
        if (getActivity() != null)
            if (MainActivity.locoByName.containsKey(currentLocName))
                return MainActivity.locoByName.get(currentLocName);

        return new DccPacket(new byte[] {0,0,0,0}, "", "");
    }

    /*****************************************************************************
    **
    ** getCurrentLocName
    **
    *****************************************************************************/
    public String getCurrentLocName()
    {
        return currentLocName;
    }

    public boolean isSeeking()
    {
        return seeking;
    }

    public void setSeeking(boolean value)
    {
        // Passing false also clears sendAlways; passing true leaves sendAlways as it is.
        seeking = value;

        // Reset extra seeking mode
        if (!value)
            sendAlways = false;
    }

    /*****************************************************************************
    **
    ** restoreLastLoco
    **
    *****************************************************************************/
    void restoreLastLoco()
    {
        // Called from onResume; an attached activity is needed to reach the preferences.
        if (getActivity() == null)
            return;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // selectLoco changes nothing and returns false if the stored name isn't in locoByName.
        String locName = prefs.getString("lastUsedLocName2", "");
        String uid = prefs.getString("lastUsedLocUid2", "");

        // The stored uid is passed on and written back by selectLoco.
        selectLoco(uid, locName);
    }
}
