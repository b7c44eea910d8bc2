/*
 * Stand-in for the welcome-screen library: shows the configured pages in a ViewPager with skip
 * and done buttons, tells OnChangeListener pages about paging, and finishes with RESULT_OK when done.
 */
package com.stephentuso.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public abstract class WelcomeActivity extends AppCompatActivity {
    protected abstract WelcomeConfiguration configuration();

    private WelcomeConfiguration config;
    private ViewPager pager;
    private final Fragment[] fragments = new Fragment[32];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = configuration();
        final int pageCount = config.pages.size() + (config.swipeToDismiss ? 1 : 0);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundResource(config.backgroundColor);
        pager = new ViewPager(this);
        pager.setId(0x7f0f0001);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                fragments[position] = position < config.pages.size() ? config.pages.get(position).fragment() : new Fragment();
                return fragments[position];
            }

            @Override
            public int getCount() {
                return pageCount;
            }
        });
        final Button skip = new Button(this);
        skip.setText("Skip");
        skip.setVisibility(config.canSkip ? View.VISIBLE : View.GONE);
        final Button done = new Button(this);
        done.setText(config.pages.size() > 1 ? "Next" : "Done");
        View.OnClickListener finish = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == done && pager.getCurrentItem() < config.pages.size() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
        skip.setOnClickListener(finish);
        done.setOnClickListener(finish);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                for (int i = 0; i < config.pages.size(); i++) {
                    if (fragments[i] instanceof WelcomePage.OnChangeListener) {
                        ((WelcomePage.OnChangeListener) fragments[i]).onWelcomeScreenPageScrolled(i, offset, (i - position) * pager.getWidth() - offsetPixels);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (position == config.pages.size()) {
                    setResult(RESULT_OK);
                    finish();
                }
                boolean last = position >= config.pages.size() - 1;
                done.setText(last ? "Done" : "Next");
                skip.setVisibility(config.canSkip && !last ? View.VISIBLE : View.GONE);
                for (int i = 0; i < config.pages.size(); i++) {
                    if (fragments[i] instanceof WelcomePage.OnChangeListener) ((WelcomePage.OnChangeListener) fragments[i]).onWelcomeScreenPageSelected(i, position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (int i = 0; i < config.pages.size(); i++) {
                    if (fragments[i] instanceof WelcomePage.OnChangeListener) ((WelcomePage.OnChangeListener) fragments[i]).onWelcomeScreenPageScrollStateChanged(i, state);
                }
            }
        });
        root.addView(pager);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(skip);
        buttons.addView(done);
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
    }
}
