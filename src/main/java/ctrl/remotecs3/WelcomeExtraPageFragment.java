/*
 * Welcome‑screen page that inflates its own layout and moves its inner container with a parallax
 * effect while the page scrolls. The page-selected and scroll-state callbacks do nothing.
 */
package ctrl.remotecs3;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.stephentuso.welcome.WelcomePage;
import com.stephentuso.welcome.WelcomeUtils;

public class WelcomeExtraPageFragment extends Fragment implements WelcomePage.OnChangeListener
{
	private ViewGroup pageContainer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.welcome_fragment_pro, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		// Stored so the scroll callback can move this container.
		pageContainer = (ViewGroup) view.findViewById(R.id.layout);
	}

	@Override
	public void onWelcomeScreenPageSelected(int pageIndex, int selectedPageIndex) { }

	@Override
	public void onWelcomeScreenPageScrollStateChanged(int pageIndex, int state) { }

	@Override
	public void onWelcomeScreenPageScrolled(int pageIndex, float offset, int offsetPixels)
	{
		// Scroll callbacks that arrive before onViewCreated find null and do nothing.
		if (pageContainer != null)
			WelcomeUtils.applyParallaxEffect(pageContainer, true, offsetPixels, 0.3f, 0.2f);
	}
}
