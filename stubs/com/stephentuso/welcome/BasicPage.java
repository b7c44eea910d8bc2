/*
 * Stand-in for the welcome-screen library: a basic page with a picture, a title and a text.
 */
package com.stephentuso.welcome;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BasicPage extends WelcomePage {
    private final int drawable;
    private final String title;
    private final String text;

    public BasicPage(int drawable, String title, String text) {
        this.drawable = drawable;
        this.title = title;
        this.text = text;
    }

    @Override
    protected Fragment fragment() {
        Fragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("drawable", drawable);
        args.putString("title", title);
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout page = new LinearLayout(getActivity());
            page.setOrientation(LinearLayout.VERTICAL);
            page.setGravity(Gravity.CENTER);
            ImageView image = new ImageView(getActivity());
            image.setImageResource(getArguments().getInt("drawable"));
            page.addView(image);
            for (String key : new String[] {"title", "text"}) {
                TextView textView = new TextView(getActivity());
                textView.setText(getArguments().getString(key));
                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(key.equals("title") ? 24 : 16);
                textView.setPadding(32, 16, 32, 0);
                page.addView(textView);
            }
            return page;
        }
    }
}
