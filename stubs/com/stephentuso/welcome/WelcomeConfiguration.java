/*
 * Stand-in for the welcome-screen library: the welcome screen's configuration and its Builder.
 */
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WelcomeConfiguration {
    final List<WelcomePage> pages = new ArrayList<WelcomePage>();
    int backgroundColor;
    boolean swipeToDismiss;
    boolean canSkip;

    public static class Builder {
        private final WelcomeConfiguration config = new WelcomeConfiguration();

        public Builder(Context context) {
        }

        /** Background colour resource of every page. */
        public Builder defaultBackgroundColor(int colorRes) {
            config.backgroundColor = colorRes;
            return this;
        }

        public Builder page(WelcomePage page) {
            config.pages.add(page);
            return this;
        }

        /** Swiping past the last page closes the welcome screen. */
        public Builder swipeToDismiss(boolean swipeToDismiss) {
            config.swipeToDismiss = swipeToDismiss;
            return this;
        }

        /** Offers a skip button on every page but the last. */
        public Builder canSkip(boolean canSkip) {
            config.canSkip = canSkip;
            return this;
        }

        public WelcomeConfiguration build() {
            return config;
        }
    }
}
