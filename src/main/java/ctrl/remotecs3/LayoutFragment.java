package ctrl.remotecs3;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The layout pages of gleisbild.cs2, one LayoutView each; one page shows at a time.
 */
public class LayoutFragment extends RemoteFragment {

	ArrayList<LayoutView> pages = new ArrayList<LayoutView>();
	ArrayList<List<TrackItem>> pageItems = new ArrayList<List<TrackItem>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout rootView = new FrameLayout(getActivity());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pages.clear();
		pageItems.clear();
		for (Map.Entry<String, List<TrackItem>> page : MainActivity.layoutPages.entrySet()) {
			// a new view starts at the offsets and scale its page had last
			MainActivity.layoutOffsetX = prefs.getFloat("lastUsedmPosX" + page.getKey(), 0);
			MainActivity.layoutOffsetY = prefs.getFloat("lastUsedmPosY" + page.getKey(), 0);
			MainActivity.defaultScale = prefs.getFloat("lastUsedScaleFactor" + page.getKey(), 0.75f);
			LayoutView view = new LayoutView(getActivity());
			view.settingsPrefix = page.getKey();
			for (TrackItem item : page.getValue()) {
				if (item.getType().compareTo("text") == 0) {
					view.labels.add(item);
				} else if (item.getId() > 0 || item.isMemory() || item.isMomentary() || item.isFunction()) {
					String name = page.getKey() + "/" + item.getColumn() + "/" + item.getRow();
					view.markers.add(item);
					view.positionNames.put(new PointF((item.getColumn() + 0.5f) * view.cellSize, (item.getRow() + 0.5f) * view.cellSize), name);
					MainActivity.markerItems.put(name, item);
				}
			}
			view.setVisibility(pages.isEmpty() ? View.VISIBLE : View.GONE);
			pages.add(view);
			pageItems.add(page.getValue());
			rootView.addView(view);
		}
		refresh();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) ((MainActivity) getActivity()).functionPanel = this;
	}

	/** Draws every element again as a square whose colour tells its type and state. */
	@Override
	public void refresh() {
		for (int i = 0; i < pages.size(); i++) {
			LayoutView view = pages.get(i);
			view.drawables.clear();
			for (TrackItem item : pageItems.get(i)) {
				if (item.getType().compareTo("text") == 0) continue;
				ColorDrawable square = new ColorDrawable(colorOf(item));
				square.setBounds(item.getColumn() * view.cellSize + 1, item.getRow() * view.cellSize + 1,
						(item.getColumn() + 1) * view.cellSize - 1, (item.getRow() + 1) * view.cellSize - 1);
				view.drawables.add(square);
			}
			view.invalidate();
		}
	}

	static int colorOf(TrackItem item) {
		if (item.isFunction()) return 0xFF1565C0;
		if (item.isMomentary()) return 0xFFEF6C00;
		if (item.isMemory()) {
			Memory memory = MainActivity.fahrstrasseById.get(String.valueOf(item.getId()));
			int state = memory != null ? memory.getState() : 0;
			if (state == 1) {
				return 0xFF2E7D32;
			} else if (state == 2) {
				return 0xFFFBC02D;
			} else {
				return 0xFFEEEEEE;
			}
		}
		if (item.getType().startsWith("s88")) return item.getState() > 0 ? 0xFFFBC02D : 0xFF9E9E9E;
		MagnetArticle article = MainActivity.magnetArticleById.get(String.valueOf(item.getId()));
		if (article == null) {
			return 0xFF616161;
		} else if (article.getState() == 1) {
			return 0xFF2E7D32;
		} else if (article.getState() == 0) {
			return 0xFFD32F2F;
		} else {
			return 0xFF6A1B9A;
		}
	}

	/** Shows the layout page at index pageId; an arrow marker links to it. */
	@Override
	public void handleCommand(int pageId) {
		if (pageId < 0 || pageId >= pages.size()) return;
		for (int i = 0; i < pages.size(); i++) pages.get(i).setVisibility(i == pageId ? View.VISIBLE : View.GONE);
	}
}
