/*
 * Stand-in for the welcome-screen library: the welcome screen's configuration and its builder c.
 */
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class r {
    final List<WelcomePage> pages = new ArrayList<WelcomePage>();
    int backgroundColor;
    boolean swipeToDismiss;
    boolean canSkip;

    public static class c {
        private final r config = new r();

        public c(Context context) {
        }

        /** Background colour resource of every page. */
        public c t(int colorRes) {
            config.backgroundColor = colorRes;
            return this;
        }

        public c v(WelcomePage page) {
            config.pages.add(page);
            return this;
        }

        /** Swiping past the last page closes the welcome screen. */
        public c w(boolean swipeToDismiss) {
            config.swipeToDismiss = swipeToDismiss;
            return this;
        }

        /** Offers a skip button on every page but the last. */
        public c s(boolean canSkip) {
            config.canSkip = canSkip;
            return this;
        }

        public r r() {
            return config;
        }
    }
}
