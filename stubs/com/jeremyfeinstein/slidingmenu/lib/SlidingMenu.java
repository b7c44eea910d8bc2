/*
 * Stand-in for the sliding side-menu library the app was built with: it hands on to support-v4's
 * DrawerLayout. The first child is the content, the second the menu sliding in from the start edge.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class SlidingMenu extends DrawerLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** TOUCHMODE_NONE keeps the menu from being swiped open; the other modes allow it. */
    public void setTouchModeAbove(int mode) {
        setDrawerLockMode(mode == TOUCHMODE_NONE ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED);
    }

    public void showMenu() {
        openDrawer(GravityCompat.START);
    }

    public boolean isMenuShowing() {
        return isDrawerOpen(GravityCompat.START);
    }

    /** Shows the content again, closing the menu. */
    public void showContent(boolean animate) {
        closeDrawer(GravityCompat.START);
    }
}
