package ctrl.remotecs3;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class MyViewPager extends ViewPager {

	private Context context;

	/**
	 * Returning true tells ViewPager the child takes the drag, so paging is blocked. This happens
	 * over an unlocked LayoutView, or over a GridView while the left throttle's heldFunction is
	 * not -1.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof LayoutView) {
			if (!((LayoutView)v).isLayoutLocked()) {
				return true;
			}
		} else if (v instanceof GridView) {
			if (((MainActivity)context).controlFragment!=null) {    		
				if (((MainActivity)context).controlFragment.heldFunction!=-1) {
					return true;
				}	
			}	  
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
	
    public MyViewPager(Context context) {
    	super(context);
    	this.context = context;
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	
    /**
     * Only delegates to ViewPager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	return super.onTouchEvent(ev);
    }



}
