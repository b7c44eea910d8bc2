/*
 * A SeekBar turned upright: measurement and size are swapped and drawing is rotated, so the bar
 * runs bottom to top with the maximum at the top. Touches are handled here instead of by SeekBar.
 * Progress goes to the listener kept by setOnSeekBarChangeListener, which must be set before the
 * first touch or setProgressAndThumb call. In stepwise mode only a press on the thumb starts a
 * drag, while a tap above or below it moves progress by one step. lastProgress suppresses repeat
 * notifications of an unchanged value.
 */
package ctrl.remotecs3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	
	Drawable thumbDrawable;
	/**
	 * When true, ACTION_DOWN starts a drag only if the press lands on the thumb.
	 */
	private boolean stepwise = false;
	private int stepSize = 10;
    /**
     * Last value sent to the listener; both the drag path and setProgressAndThumb compare against
     * it.
     */
    private int lastProgress = 0;
    /**
     * Set when the current gesture is a drag. reversed marks a stepwise tap above the thumb, which
     * raises the progress.
     */
    private boolean tracking = false;
    private boolean reversed = false;
    /**
     * Reused to map touch points into the bar's unrotated frame.
     */
    private android.graphics.Matrix matrix = new android.graphics.Matrix();
    private OnSeekBarChangeListener progressListener;
    private int pendingProgress = 0;
    
    public VerticalSeekBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public VerticalSeekBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public VerticalSeekBar(final Context context) {
        super(context);
    }
    
    public Drawable getThumbDrawable() {
    	return thumbDrawable;
    }
    
    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting by the height maps the bar's horizontal x axis onto
        // the view from bottom (x 0) to top, so SeekBar's own drawing code works unchanged.
        c.rotate(-90);
        c.translate(-getHeight(),0);
        
        super.onDraw(c);
    }
    
    @Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the width and height specs swapped, then swaps the
        // result back for the vertical view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);	
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // The superclass sees the swapped size, so it lays out the track horizontally. The
            // touch code calls this again with zero old sizes to reposition the thumb after
            // progress changes.
            super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
            if(!isEnabled()) {
            	return false;
            }
            switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	if (stepwise) {
                    		Rect bounds = getThumbDrawable().getBounds();
                    		// Rotating the touch point 90 degrees about (height, 0) turns screen y
                    		// into bar x as height minus y, the frame the thumb bounds use. This
                    		// needs setThumb to have been called, since the bounds come from the
                    		// stored drawable.
                    		matrix.setRotate(90f, getHeight(), 0);
                    		float evBounds[] = {event.getX(), event.getY()};
                    		matrix.mapPoints(evBounds);
                    		if ((evBounds[0] >= bounds.left) && (evBounds[0] <= bounds.right)) {
                    			tracking = true;
                    		} else {
                    			tracking = false;
                    			if (evBounds[0] > bounds.right) { // click right from bounds, reverse
                    				reversed = true;
                    			} else {
                    				reversed = false;
                    			}	
                    		}
                    	} else {
                    		tracking = true;
                    	}

                    	if (tracking) {
                    		progressListener.onStartTrackingTouch(this);
                    		setPressed(true);
                    		setSelected(true);
                    	}

                    	break;

                    case MotionEvent.ACTION_MOVE:
                    	if(tracking) {
                    		int i=0;
                    		// The top of the view is the maximum: with max 100 and height 400, y
                    		// 100 gives 100 - 25 = 75. Touches beyond the view are clamped to max
                    		// or 0.
                    		i = getMax() - (int)(getMax() * event.getY() / getHeight());
                    		if (i < 0) {
                    			i = 0;
                    		}
                    		if (i > getMax()) {
                    			i = getMax();
                    		}
                    		

                    		setProgress(i);
                    		if (i != lastProgress) {
                    			lastProgress = i;
                        		progressListener.onProgressChanged(this, i, true);
                    		}
                    		
                    		onSizeChanged(getWidth(), getHeight(), 0, 0);
                    		setPressed(true);
                    	    setSelected(true);
                    	}
                    	break;

                    case MotionEvent.ACTION_UP:
                    	if(tracking) {
                    		progressListener.onStopTrackingTouch(this);
                    		setPressed(false);
                    		setSelected(false);
                    	} else {
                    		// process click
                    		int offset = (stepSize * 1000) / 100;
                    		// The step is stepSize times ten. With the default 10 and progress
                    		// 300, a tap above gives 400 and a tap below gives 200, and
                    		// setProgress keeps the result within 0 to max.
                    		if (reversed) {
                    			pendingProgress = getProgress() + offset;
                    		} else {
                    			pendingProgress = getProgress() - offset;
                    		}
                        	setProgressAndThumb(pendingProgress);
                    	}
                    	tracking = false;
                        break;
                    
                    default:
                    	break;
            }
            return true;
    }
    
    public synchronized void setMaximum(int maximum) {
            setMax(maximum);
    }
    
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
    	progressListener = l;
    }
    
    public synchronized void setProgressAndThumb(int progress) {

            setProgress(progress);
            // the listener hears the value the bar holds, clamped to 0..max
            progress = getProgress();
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            if (progress != lastProgress) {
            	lastProgress = progress;
            	progressListener.onProgressChanged(this, progress, true);
            }
    }
    
    /**
     * step is multiplied by ten when a tap applies it.
     */
    public void setStepwise(boolean value, int step) {
    	stepwise = value;
    	stepSize = step;
    }
    
    @Override
    public void setThumb(Drawable thumb) {
    	super. setThumb(thumb);
    	thumbDrawable = thumb;
    }
}
