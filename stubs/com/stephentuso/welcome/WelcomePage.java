/*
 * Stand-in for the welcome-screen library the app was built with (its served release has other
 * names): one page of the welcome screen, which makes the fragment shown for it.
 */
package com.stephentuso.welcome;

import android.support.v4.app.Fragment;

public abstract class WelcomePage {
    protected abstract Fragment d();
}
