/*
 * Stand-in for the welcome-screen library the app was built with, which no registry here serves:
 * one page of the welcome screen, which makes the fragment shown for it. A page fragment
 * implementing OnChangeListener is told about paging.
 */
package com.stephentuso.welcome;

import android.support.v4.app.Fragment;

public abstract class WelcomePage {
    protected abstract Fragment fragment();

    public interface OnChangeListener {
        /** The pager scrolled; offsetPixels is this page's distance from the left edge. */
        void onWelcomeScreenPageScrolled(int pageIndex, float offset, int offsetPixels);

        /** The page at selectedPageIndex was selected; pageIndex is this page's own position. */
        void onWelcomeScreenPageSelected(int pageIndex, int selectedPageIndex);

        void onWelcomeScreenPageScrollStateChanged(int pageIndex, int state);
    }
}
