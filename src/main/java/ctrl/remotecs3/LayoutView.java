/*
 * Draws a pannable, zoomable grid of drawables, text labels and numbered markers, and turns taps
 * on markers into commands for fragments of MainActivity. onTouchEvent maps a screen point to
 * layout coordinates with (screen - offset) / scale, which undoes the translate-then-scale in
 * onDraw. nearestLabel then turns that point into the name of the closest entry in positionNames.
 * Drag distance summed in totalMoveX/Y tells taps from pans. A momentary marker sends "on" at
 * ACTION_DOWN and "off" at ACTION_UP or ACTION_CANCEL, carried between them in pendingId and
 * pendingType. Offset and scale are saved to shared preferences on each pan and zoom step and
 * copied into MainActivity static fields.
 */
package ctrl.remotecs3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LayoutView extends View {
	
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Absolute pixels dragged on each axis since the touch began. A total of 15 or more on either
	 * axis turns the gesture into a pan rather than a tap.
	 */
	private float totalMoveX = 0;
	private float totalMoveY = 0;
	/**
	 * Id of the pointer whose movement pans the layout, or -1 while no finger is down.
	 */
	private int activePointerId = -1;
	private ScaleGestureDetector scaleDetector=null;
	/**
	 * Screen position of a layout point p is offset + scale * p. For example, with offsetX 50 and
	 * scale 0.75, layout x 200 is drawn at screen x 200.
	 */
	private float scale;
	private float offsetX;
	private float offsetY;
	/**
	 * Size of one grid cell in pixels, 48dp converted for the display density. It sets label and
	 * marker placement, text size and the reach of a marker hit.
	 */
	int cellSize;
	ArrayList drawables = new ArrayList();
	ArrayList labels = new ArrayList();
	ArrayList markers = new ArrayList();
	/**
	 * Keys are PointF positions in unscaled layout coordinates, and values are the names looked up
	 * in MainActivity.markerItems.
	 */
	Map positionNames = new HashMap();
	/**
	 * Id of a momentary marker whose "on" has been sent and whose "off" is still owed. -1 means
	 * nothing is pending. pendingType is 1 for a green item and 0 otherwise.
	 */
	int pendingId = -1;
	byte pendingType = 0;
	boolean zoomWarningShown = false;
	/**
	 * While true, onDraw draws nothing, although touches are still handled.
	 */
	boolean hidden = false;
	boolean layoutLocked = false;
	/**
	 * Appended to every preference key so that each layout keeps its own saved position and zoom.
	 */
	String settingsPrefix = "";
	Context context = null;
	
    /**
     * Only this constructor sets context and restores offset and scale from the MainActivity
     * statics. The delegated constructor's 0.75 scale is therefore overwritten here.
     */
    public LayoutView(Context context) {
        this(context, null, 0);
        this.context = context;
        offsetX=MainActivity.layoutOffsetX;
        offsetY=MainActivity.layoutOffsetY;
        scale = MainActivity.defaultScale;
        cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, this.getResources().getDisplayMetrics());        
    }  

    public LayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scale=0.75f;
        // Zoom gestures reach ZoomListener only because onTouchEvent feeds every event to this
        // detector first.
        scaleDetector = new ScaleGestureDetector(context, new ZoomListener());
    }
	
	public boolean isLayoutLocked() {
		return layoutLocked;
	}
	
	public void setLayoutLocked(boolean layoutLocked) {
		this.layoutLocked = layoutLocked;
	}
	
	/**
	 * Returns the name of the positionNames entry closest to location, measured as Euclidean
	 * distance. It returns "" when the map is empty or the closest entry is not nearer than
	 * cellSize. For example, with cellSize 48, a point at distance 50 yields "", while one at
	 * distance 30 yields its name.
	 */
	private String nearestLabel(PointF location) {
        Map namesByDistance = new HashMap();
        Iterator iter = positionNames.keySet().iterator();
        PointF gridLocation = null; 
        while (iter.hasNext()) {
        	gridLocation = (PointF) iter.next();
        	// Distance is the map key, so two entries at exactly the same distance collapse into
        	// one, and the later entry in iteration order wins.
        	namesByDistance.put(Math.sqrt(Math.pow(location.x - gridLocation.x, 2) + Math.pow(location.y - gridLocation.y, 2)), positionNames.get(gridLocation));
        }
        if (!namesByDistance.isEmpty()) {
        	// A null comparator makes Collections.min use the natural ordering of Double, so this
        	// is the smallest distance.
        	Double d = (Double) Collections.min(namesByDistance.keySet(),null);
        	if (cellSize > d) {
        		return (String)namesByDistance.get(d);
        	}
        }
        return "";
	}
	
    /**
     * Shown when a zoom is attempted without proVersion. The positive button hands off to
     * MainActivity.showRemoveAdsDialog, which assumes context is a MainActivity.
     */
    public void showRemoveAdsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(this.context.getString(R.string.inapp_title));
		builder.setIcon(R.mipmap.ic_launcher);                                            
		builder.setMessage(this.context.getString(R.string.inapp_note_zoom));
		builder.setPositiveButton(this.context.getString(R.string.menu_removeads), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity)context).showRemoveAdsDialog();
					}});	
		builder.setNegativeButton("OK", null);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.create().show();	     	
    }	
    
    @Override public boolean onTouchEvent(MotionEvent ev) {
	    scaleDetector.onTouchEvent(ev);
                
	    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN: {
	            final float x = ev.getX();
	            final float y = ev.getY();
	            lastTouchX = x;
	            lastTouchY = y;
	            activePointerId = ev.getPointerId(0);	             
	            
                // The totals grow on ACTION_MOVE and are cleared when a touch ends.
                if ((totalMoveX < 15) && (totalMoveY < 15)) { //check for previous scrolling action          
                	// Undoes the pan and zoom. With offsetX 50 and scale 0.75, a touch at x 200
                	// becomes layout x 200.
                	String markerValue = nearestLabel(new PointF((ev.getX()-offsetX)/scale, (ev.getY()-offsetY)/scale));
                    if (MainActivity.markerItems.containsKey(markerValue)) {
                		TrackItem item = MainActivity.markerItems.get(markerValue);             		                		
                		// Only momentary markers act on touch-down. Every other kind waits for
                		// ACTION_UP, so a drag can still cancel it.
                		if (item.isMomentary() && item.getId() > 0) { //marker for default actions i.e. onDown							
                			pendingId = item.getId();
                			if (pendingId >0) {
                				pendingType = 0;
                				if (item.isGreen()) {
                					pendingType = 1;
                				}
                				if (((MainActivity)context).keyboardFragment!=null) {
                					((MainActivity)context).keyboardFragment.sendOn(pendingId, pendingType);
                				}
                			}
                		}
                	}
                }
	            break;
	        }
	            
	        case MotionEvent.ACTION_MOVE: {
	        	// A locked layout neither pans nor adds to the move totals, so any drag on it
	        	// still ends as a tap at ACTION_UP.
	        	if (isLayoutLocked()) {
	        		break;				
	        	}
	            
	        	final int pointerIndex = ev.findPointerIndex(activePointerId);
	            final float x = ev.getX(pointerIndex);
	            final float y = ev.getY(pointerIndex);
	            boolean scaleDetected = false;
	            // Without proVersion, scaleDetected stays false, so a two-finger gesture pans
	            // instead of pausing the pan.
	            if (MainActivity.proVersion) {
	            	scaleDetected = scaleDetector.isInProgress();
	            }
	            if (!scaleDetected) {
	            	final float dx = x - lastTouchX;
	            	final float dy = y - lastTouchY;
	            	offsetX +=dx;
	            	totalMoveX=totalMoveX + Math.abs(dx);
	            	lastTouchX = x;
	            	offsetY +=dy;
	            	totalMoveY=totalMoveY + Math.abs(dy);
	            	lastTouchY = y;
	            	invalidate();
	            } else {
	            	// During a pinch, only the reference point is updated, so the layout does not
	            	// jump when panning resumes.
	            	lastTouchX = x;
	            	lastTouchY = y;
	            }	            
	            
	    		// Saves the state on every move event with a synchronous commit. The keys match
	    		// those written in ZoomListener.
	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putFloat("lastUsedmPosX" + settingsPrefix, offsetX);
            	editor.putFloat("lastUsedmPosY" + settingsPrefix, offsetY);
            	editor.putFloat("lastUsedScaleFactor" + settingsPrefix, scale);
            	editor.commit();	            
	        	break;
	        }
	            
	        case MotionEvent.ACTION_UP: {
	            activePointerId = -1;
                // If a momentary "on" was sent at touch-down, this release only sends the matching
                // "off", and no tap action is dispatched.
                int offTrackId = pendingId;	            
                byte offTrackType = pendingType;
                if (offTrackId>-1) {
                	if (((MainActivity)context).keyboardFragment!=null) {
                		((MainActivity)context).keyboardFragment.sendOff(offTrackId, offTrackType);
                	}
            		pendingId = -1;            		
            		pendingType = 0;
                } else {	            
                	// Example: a drag of 20 px to the right leaves totalMoveX at 20, so no marker
                	// is triggered.
                	if ((totalMoveX < 15) && (totalMoveY < 15)) { //check for previous scrolling action
                		String markerValue = nearestLabel(new PointF((ev.getX()-offsetX)/scale, (ev.getY()-offsetY)/scale));
                		if (MainActivity.markerItems.containsKey(markerValue)) {
                			TrackItem item = MainActivity.markerItems.get(markerValue);	               
                        	// A function marker is handled by functionPanel alone. Other markers
                        	// need an id above 0 and are sent to the keyboard or memory fragment
                        	// according to their kind.
                        	if (item.isFunction()) { //marker for functions panel							
								if (((MainActivity)context).functionPanel!=null) {
									((MainActivity)context).functionPanel.handleCommand(item.getId());
									// Leaves the switch, so the move totals are cleared here.
									totalMoveX=0;
									totalMoveY=0;
									break;								
								}
							} else {
								int trackId = item.getId();
								if (trackId>0) {
	                				if (item.isKeyboard()) { //marker for keyboard panel							                													
	                					if (((MainActivity)context).keyboardFragment!=null) {
	                						((MainActivity)context).keyboardFragment.pressKeyboardButton(trackId);
	                					}					
	                				} else if (item.isMemory()) { //marker for memory objects							
	                            		if (((MainActivity)context).memoryFragment!=null) {
	                            			((MainActivity)context).memoryFragment.selectMemory(trackId);
	                            		}								
	                				}
	                			}
							}
                		}
                	}
                }
                // Clearing the totals here means the next ACTION_DOWN starts from zero and can
                // trigger momentary markers again.
                totalMoveX=0;
	            totalMoveY=0;
	            break;
	        }
	            
	        case MotionEvent.ACTION_CANCEL:  {
	            activePointerId = -1;
	            // a pending momentary "on" gets its "off" here too, and no tap follows
	            if (pendingId>-1 && ((MainActivity)context).keyboardFragment!=null) {
	            	((MainActivity)context).keyboardFragment.sendOff(pendingId, pendingType);
	            }
	            pendingId = -1;
	            pendingType = 0;
	            totalMoveX=0;
	            totalMoveY=0;
	            break;
	        }
	        
	        case MotionEvent.ACTION_POINTER_UP: {
	        	// Extracts which pointer index went up from the packed action value.
	        	final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) 
	        	>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	            final int pointerId = ev.getPointerId(pointerIndex);
	            if (pointerId == activePointerId) {
	                // This was our active pointer going up. Choose a new
	                // active pointer and adjust accordingly.
	            	final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	    	            lastTouchX = ev.getX(newPointerIndex);
	    	            lastTouchY = ev.getY(newPointerIndex);
	    	            activePointerId = ev.getPointerId(newPointerIndex);
	    	            break;
	            }	        	
	        }
	        
	    }
	    return true;
	}

    /**
     * Handles pinch zoom. With proVersion and an unlocked layout, it rescales, saves the state and
     * redraws. Otherwise it shows the upgrade dialog at most once per view.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (MainActivity.proVersion) {
                if (!isLayoutLocked()) {
                    scale *= detector.getScaleFactor();
                    // Clamps the zoom to the range 0.2 to 5.0. For example, a scale of 4.5 with
                    // factor 1.2 gives 5.4, which is clamped to 5.0.
                    scale = Math.max(0.2f, Math.min(scale, 5.0f));
                    // Stored in MainActivity so that a LayoutView created later through the
                    // one-argument constructor starts at this zoom.
                    MainActivity.defaultScale = scale;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("lastUsedmPosX" + settingsPrefix, offsetX);
                    editor.putFloat("lastUsedmPosY" + settingsPrefix, offsetY);
                    editor.putFloat("lastUsedScaleFactor" + settingsPrefix, scale);
                    editor.commit();
                    invalidate();
                }
            } else {
                if (!zoomWarningShown) {
																						
                    // Set before the dialog is shown, so further scale events in the same pinch do
                    // not open more dialogs.
                    zoomWarningShown = true;
                    showRemoveAdsDialog();		            		
                }
            }
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hidden) {
            return;
        }
        
        canvas.save();		
		// Translation comes before scaling, so offsets stay in screen pixels while all content is
		// drawn in layout units.
		canvas.translate(offsetX, offsetY);
		canvas.scale(scale, scale);
		// Published here so that a LayoutView created later through the one-argument constructor
		// restores this pan position.
		MainActivity.layoutOffsetX = offsetX;
		MainActivity.layoutOffsetY = offsetY;
		
	    // Drawables are drawn in list order, so later entries cover earlier ones.
	    Iterator iter = drawables.iterator();
	    while (iter.hasNext()) {
	       	Drawable myDrawable = (Drawable)iter.next();
	       	myDrawable.draw(canvas);
        }
	    
	    //paint labels
	    Paint pText = new Paint();   
	    pText.setStyle(Paint.Style.FILL);   
	    pText.setColor(Color.BLACK);
	    pText.setTextSize(cellSize*0.5f);
    	iter = labels.iterator();
    	while (iter.hasNext()) {
    		TrackItem item = (TrackItem)iter.next();
	    	// The text baseline sits on the bottom edge of the item's cell. For example, with
	    	// cellSize 48, row 2 and column 3, the text starts at (144, 144).
	    	canvas.drawText(item.getText(), item.getColumn() * cellSize, item.getRow() * cellSize + cellSize, pText);        	    		
    	}
    	
    	//paint markers
	    pText.setTextSize(cellSize*0.3f);
	    pText.setAlpha(100);
	    pText.setColor(Color.RED);   
    	iter = markers.iterator();
    	while (iter.hasNext()) {
    		TrackItem item = (TrackItem)iter.next();
    		String colorSuffix = "";
    		// Only items of type "entkuppler" get a "(g)" or "(r)" suffix, taken from isGreen.
    		if (item.getType().compareTo("entkuppler")==0) {    			    			
    			if (item.isGreen()) {
    				colorSuffix = "(g)";
    			} else {
    				colorSuffix = "(r)";
    			}
    		}
	    	canvas.drawText(String.valueOf(item.getId()) + colorSuffix, item.getColumn() * cellSize, item.getRow() * cellSize + cellSize, pText);    	    		
    	}
	    
	    // Pairs with the save above, so the pan and zoom do not leak into later drawing on this
	    // canvas.
	    canvas.restore();
    }

}
