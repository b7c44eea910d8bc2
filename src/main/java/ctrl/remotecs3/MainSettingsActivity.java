/*
 * Builds the settings screen from an XML resource, then removes or enables preferences according
 * to the static MainActivity flags isTablet and mc2Enabled. Choices that the caller must act on
 * are reported through one shared result Intent carrying string extras with the value "true".
 * onPostCreate adds a toolbar at the top of the screen whose navigation button closes the
 * activity.
 */
package ctrl.remotecs3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import mjw.remotecs3.settings.ReorderActivity;

public class MainSettingsActivity extends PreferenceActivity {

	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.remotecs3_settings);
		// One Intent shared by every listener, so all extras set during this visit travel back
		// together.
		final Intent resultIntent = new Intent();

		// Unlike the other preferences, this one is used without a null check, so the resource
		// must define "clear_cache".
		Preference clearCache = findPreference("clear_cache");
		clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				resultIntent.putExtra("clearcache","true");
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				return true;
			}
		});

		Preference reorderControls = findPreference("reorder_controls");
		if (reorderControls != null) {
			reorderControls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Unlike clear cache, this keeps the settings screen open underneath
					// ReorderActivity and only marks the result.
					startActivity(new Intent(MainSettingsActivity.this, ReorderActivity.class));
					resultIntent.putExtra("reorder_controls", "true");
					setResult(Activity.RESULT_OK, resultIntent);
					return true;
				}
			});
		}

		// On tablets the hide_status_bar option is removed from the "general" group.
		if (MainActivity.isTablet) {
			Preference hideStatusBar = findPreference("hide_status_bar");
			if (hideStatusBar!=null) {
				PreferenceGroup general = (PreferenceGroup) findPreference("general");
				general.removePreference(hideStatusBar);
			}


		}

		// When mc2Enabled is set, two general options are removed and the throttle, speed gauge
		// and four function key preferences are enabled.
		if (MainActivity.mc2Enabled) {
			Preference stopOnShake = findPreference("stop_on_shake");
			if (stopOnShake!=null) {
				PreferenceGroup general = (PreferenceGroup) findPreference("general");
				general.removePreference(stopOnShake);
			}
			Preference useScreenMode = findPreference("use_screen_mode");
			if (useScreenMode!=null) {
				PreferenceGroup general = (PreferenceGroup) findPreference("general");
				general.removePreference(useScreenMode);
			}
			Preference throttle = findPreference("mc2_update_throttle");
			if (throttle!=null) {
				throttle.setEnabled(true);
			}
			Preference speedgauge = findPreference("mc2_speedgauge_visibility");
			if (speedgauge!=null) {
				speedgauge.setEnabled(true);
			}
			Preference functionKey1 = findPreference("function_key1");
			if (functionKey1!=null) {
				functionKey1.setEnabled(true);
			}
			Preference functionKey2 = findPreference("function_key2");
			if (functionKey2!=null) {
				functionKey2.setEnabled(true);
			}
			Preference functionKey3 = findPreference("function_key3");
			if (functionKey3!=null) {
				functionKey3.setEnabled(true);
			}
			Preference functionKey4 = findPreference("function_key4");
			if (functionKey4!=null) {
				functionKey4.setEnabled(true);
			}
		}

		// Sets a RESULT_OK result up front, so the caller gets RESULT_OK even when the user leaves
		// without choosing anything.
		setResult(Activity.RESULT_OK, resultIntent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Climbs three parents from the preference list to reach the LinearLayout root. The cast
		// depends on the view hierarchy of PreferenceActivity.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		// Index 0 places the toolbar above the preference list.
		root.addView(bar, 0); // insert at top
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
