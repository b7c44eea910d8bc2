/*
 * Keeps a TabHost and a ViewPager in step. Each added tab gets an empty placeholder view in the
 * TabHost, and the pager builds that tab's fragment from the stored class and arguments. The
 * constructor makes the adapter the listener of both widgets and the pager's adapter, so tabs are
 * added afterwards through addTab. Choosing a tab moves the pager and swiping moves the tab. On
 * non-tablets a tab change also sets the sliding menu's touch mode. The context must be a
 * MainActivity, because onTabChanged casts it.
 */
package ctrl.remotecs3;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

/********************************************************************************************************/
public class TabPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener 
{
	/**
	 * Cast to MainActivity in onTabChanged.
	 */
	private final Context context;
	private final TabHost tabHost;
	private final ViewPager viewPager;
	/**
	 * List index equals tab index and pager position.
	 */
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	/*******************************************************************************************************/
	public TabPagerAdapter(FragmentActivity activity, TabHost tabHost, ViewPager viewPager)
	{
		 //constructor, der die Liste für die Tabs anlegt
		super(activity.getSupportFragmentManager());
		this.context = activity;
		this.tabHost = tabHost;
		this.viewPager = viewPager;
		this.tabHost.setOnTabChangedListener(this);
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}

	/*******************************************************************************************************/
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) 
	{
		//fügt Tab hinzu
		tabSpec.setContent(new DummyTabFactory(context));
		TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
		// Added to the list before the tab host so list and tab indices stay aligned.
		tabs.add(info);
		tabHost.addTab(tabSpec);
		// Makes the pager read getCount again and show the new page.
		notifyDataSetChanged();
	}

	@Override
	/*******************************************************************************************************/
	public int getCount() 
	{
		//gibt Anzahl der Tabs zurück
		return tabs.size();
	}

	/*******************************************************************************************************/
	@Override
	public Fragment getItem(int position) 
	{
		//gibt Fragment zurück, das im position-ten Tab hinterlegt ist
		TabInfo info = tabs.get(position);
		// FragmentPagerAdapter calls this only when it holds no fragment for the position yet. The
		// class needs a public no-argument constructor.
		return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
	}

	/*******************************************************************************************************/
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	/*******************************************************************************************************/
	@Override
	public void onPageSelected(int position) 
	{
		//verarbeitet Swipe
		TabWidget widget = tabHost.getTabWidget();
		int oldFocusability = widget.getDescendantFocusability();
		// Stops the tab widget's children from taking focus while the tab changes, then restores
		// the earlier setting.
		widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		tabHost.setCurrentTab(position);
		widget.setDescendantFocusability(oldFocusability);
	}

	/*******************************************************************************************************/
	@Override
	public void onPageScrollStateChanged(int state) { }

	/*******************************************************************************************************/
	@Override
	public void onTabChanged(String tabId)
	{
		//verarbeitet Wechsel des Tabs
		int position = tabHost.getCurrentTab();
		// The two listeners call each other; the exchange stops because setting a position that is
		// already current fires no further callback.
		viewPager.setCurrentItem(position);
		MainActivity mainActivity = (MainActivity)context;
		
		if (!mainActivity.isTablet)
		{
 			// Only when isTablet is false: the "control1" tab, matched ignoring case, lets the
 			// menu be swiped open from anywhere, and every other tab locks it.
 			if (tabId.compareToIgnoreCase("control1")==0)
				  mainActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			else mainActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	/*******************************************************************************************************/
	static final class TabInfo 
	{
		private final Class<?> fragmentClass;
		private final Bundle args;

		/*******************************************************************************************************/
		//constructor
		TabInfo(String tag, Class<?> clz, Bundle args) 
		{
			fragmentClass = clz;
			this.args = args;
		}
	}

	/*******************************************************************************************************/
	static class DummyTabFactory implements TabHost.TabContentFactory 
	{
		//gibt einen Dummy für die tabs zurück
		private final Context mContext;

		/**
		 * Each tab needs content, and the pager shows the real pages, so every tab gets an empty
		 * view.
		 */
		public DummyTabFactory(Context context) 
		{
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) 
		{
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

}
