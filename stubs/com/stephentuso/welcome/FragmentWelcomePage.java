/*
 * Stand-in for the welcome-screen library: a page backed by a fragment the app supplies.
 */
package com.stephentuso.welcome;

public abstract class FragmentWelcomePage extends WelcomePage {
}
