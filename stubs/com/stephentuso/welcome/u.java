/*
 * Stand-in for the welcome-screen library: a page fragment implementing u.a is told about paging.
 */
package com.stephentuso.welcome;

public class u {
    public interface a {
        /** The page at position was selected; index is this page's own position. */
        void a(int index, int position);

        void b(int scrollState, int pagePosition);

        /** The pager scrolled; pixFromLeft is this page's distance from the left edge. */
        void c(int index, float offset, int pixFromLeft);
    }
}
