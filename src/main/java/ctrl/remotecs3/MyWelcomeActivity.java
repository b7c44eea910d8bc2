package ctrl.remotecs3;

import android.support.v4.app.Fragment;

import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.b;
import com.stephentuso.welcome.e;
import com.stephentuso.welcome.r;

/**
 * Welcome screens built on the WelcomeActivity base class, with content that depends on mc2 mode.
 */
public class MyWelcomeActivity extends WelcomeActivity {
    @Override
    protected r g() {
        // Both branches pass the same four entries (welcome_page1 to 4) and the same settings.
        // Only the non-mc2 branch adds a fifth entry backed by WelcomeExtraPageFragment.
        if (MainActivity.mc2Enabled) {
            return new r.c(this)
                    .t(android.R.color.black)
                    .v(new b(R.drawable.welcome_titel,
                            getString(R.string.welcome_page1_title),
                            getString(R.string.welcome_page1_desc)))
                    .v(new b(R.drawable.welcome_prerequ,
                            getString(R.string.welcome_page2_title),
                            getString(R.string.welcome_page2_desc)))
                    .v(new b(R.drawable.cs3_can,
                            getString(R.string.welcome_page3_title),
                            getString(R.string.welcome_page3_desc)))
                    .v(new b(R.drawable.welcome_complete,
                            getString(R.string.welcome_page4_title),
                            getString(R.string.welcome_page4_desc)))
                    .w(true)
                    .s(false)
                    .r();
        } else {
            return new r.c(this)
                    .t(android.R.color.black)
                    .v(new b(R.drawable.welcome_titel,
                            getString(R.string.welcome_page1_title),
                            getString(R.string.welcome_page1_desc)))
                    .v(new b(R.drawable.welcome_prerequ,
                            getString(R.string.welcome_page2_title),
                            getString(R.string.welcome_page2_desc)))
                    .v(new b(R.drawable.cs3_can,
                            getString(R.string.welcome_page3_title),
                            getString(R.string.welcome_page3_desc)))
                    .v(new b(R.drawable.welcome_complete,
                            getString(R.string.welcome_page4_title),
                            getString(R.string.welcome_page4_desc)))
                    .v(new e() {
                        // Returns a new fragment instance on each call.
                        @Override
                        protected Fragment d() { return new WelcomeExtraPageFragment(); }
                    })
                    .w(true)
                    .s(false)
                    .r();
        }
    }
}
