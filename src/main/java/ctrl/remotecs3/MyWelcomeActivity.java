/*
 * Sets up the first-run walkthrough as a swipeable series of pages on a black background. The user
 * must swipe through every page, because skipping is turned off.
 */
package ctrl.remotecs3;

import android.support.v4.app.Fragment;

import com.stephentuso.welcome.BasicPage;
import com.stephentuso.welcome.FragmentWelcomePage;
import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;

public class MyWelcomeActivity extends WelcomeActivity {
    @Override
    protected WelcomeConfiguration configuration() {
        // Both branches build the same four title-and-text pages. They differ only in whether a
        // fifth page is appended.
        if (MainActivity.mc2Enabled) {
            return new WelcomeConfiguration.Builder(this)
                    .defaultBackgroundColor(android.R.color.black)
                    .page(new BasicPage(R.drawable.welcome_titel,
                            getString(R.string.welcome_page1_title),
                            getString(R.string.welcome_page1_desc)))
                    .page(new BasicPage(R.drawable.welcome_prerequ,
                            getString(R.string.welcome_page2_title),
                            getString(R.string.welcome_page2_desc)))
                    .page(new BasicPage(R.drawable.cs3_can,
                            getString(R.string.welcome_page3_title),
                            getString(R.string.welcome_page3_desc)))
                    .page(new BasicPage(R.drawable.welcome_complete,
                            getString(R.string.welcome_page4_title),
                            getString(R.string.welcome_page4_desc)))
                    .swipeToDismiss(true)
                    .canSkip(false)
                    .build();
        } else {
            // Without mc2Enabled, a fifth page is added after the four shared pages.
            return new WelcomeConfiguration.Builder(this)
                    .defaultBackgroundColor(android.R.color.black)
                    .page(new BasicPage(R.drawable.welcome_titel,
                            getString(R.string.welcome_page1_title),
                            getString(R.string.welcome_page1_desc)))
                    .page(new BasicPage(R.drawable.welcome_prerequ,
                            getString(R.string.welcome_page2_title),
                            getString(R.string.welcome_page2_desc)))
                    .page(new BasicPage(R.drawable.cs3_can,
                            getString(R.string.welcome_page3_title),
                            getString(R.string.welcome_page3_desc)))
                    .page(new BasicPage(R.drawable.welcome_complete,
                            getString(R.string.welcome_page4_title),
                            getString(R.string.welcome_page4_desc)))
                    .page(new FragmentWelcomePage() {
                        // The fifth page's content comes from WelcomeExtraPageFragment rather than
                        // from a drawable and two strings.
                        @Override
                        protected Fragment fragment() { return new WelcomeExtraPageFragment(); }
                    })
                    .swipeToDismiss(true)
                    .canSkip(false)
                    .build();
        }
    }
}
