package mjw.remotecs3.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ctrl.remotecs3.MainActivity;

/**
 * Orders the control tabs: a tap moves a tab up by one place. The order is saved at once in
 * "controls_order", which MainActivity follows when it builds its tabs.
 */
public class ReorderActivity extends Activity {

	List<String> order;
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order = new ArrayList<String>(Arrays.asList(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("controls_order", MainActivity.DEFAULT_ORDER).split(",")));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, order);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) return;
				order.add(position - 1, order.remove(position));
				adapter.notifyDataSetChanged();
				PreferenceManager.getDefaultSharedPreferences(ReorderActivity.this).edit()
						.putString("controls_order", TextUtils.join(",", order)).commit();
			}
		});
		setContentView(list);
	}
}
