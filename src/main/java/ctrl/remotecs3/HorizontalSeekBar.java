/*
 * Extends SeekBar only to remember its thumb drawable so callers can read it back; the three
 * constructors just pass through to SeekBar.
 */
package ctrl.remotecs3;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class HorizontalSeekBar extends SeekBar {

    public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
    }

    public HorizontalSeekBar(Context context, AttributeSet attrs) {
          super(context, attrs);
    }

    public HorizontalSeekBar(Context context) {
          super(context);
    }
    
    Drawable thumb;
    
    // the drawable last passed to setThumb
    public Drawable getThumbDrawable() {
    	return thumb;
	}
    
    @Override
	public void setThumb(Drawable thumb) {
    	// Hands the drawable to SeekBar, then keeps the same reference for getThumbDrawable.
    	super.setThumb(thumb);
    	this.thumb = thumb;
	}
}
