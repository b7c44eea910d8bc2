/*
 * Stand-in for the welcome-screen library: its parallax helper.
 */
package com.stephentuso.welcome;

import android.view.View;
import android.view.ViewGroup;

public class WelcomeUtils {
    /**
     * Shifts each child of the group by offsetPixels times a factor that starts at start and grows
     * by interval per child (reversed order when recursive is false), so children slide at
     * different speeds while the page moves.
     */
    public static void applyParallaxEffect(ViewGroup group, boolean recursive, int offsetPixels, float start, float interval) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(recursive ? i : count - 1 - i);
            child.setTranslationX(offsetPixels * (start + i * interval));
        }
    }
}
