/*
 * Stand-in for the welcome-screen library: its parallax helper.
 */
package com.stephentuso.welcome;

import android.view.View;
import android.view.ViewGroup;

public class x {
    /**
     * Shifts each child of the group by pixFromLeft times a factor that starts at start and grows
     * by interval per child (reversed order when recursive is false), so children slide at
     * different speeds while the page moves.
     */
    public static void a(ViewGroup group, boolean recursive, int pixFromLeft, float start, float interval) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(recursive ? i : count - 1 - i);
            child.setTranslationX(pixFromLeft * (start + i * interval));
        }
    }
}
