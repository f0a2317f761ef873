/*
 * Shows the app's settings screen from the setting XML resource and fills in two summaries: the
 * installed version name and the label of the chosen rotate speed, which is refreshed on every
 * change. The screen accepts only a fragment named after this class.
 */
package com.solvino.mp3p;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class ConfigActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		// version
		try {
			// The version is read from the package manager for this app's own package; if the
			// lookup fails, the summary is left as the resource defines it.
			Preference pref = findPreference("APP_VER");
			String packageName = getPackageName();
			String version = getPackageManager().getPackageInfo(packageName, 0).versionName;
			pref.setSummary(version);
		} catch (PackageManager.NameNotFoundException e) {
			// version summary stays empty
		}

		// rotate setting
		ListPreference rotate = (ListPreference) findPreference("ROTATE_SPEED");
		// Shows the human-readable entry label rather than the stored value.
		rotate.setSummary(rotate.getEntry());
		rotate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				ListPreference list = (ListPreference) preference;
				// The listener runs before the new value is saved, so it is set here first;
				// otherwise getEntry would still return the old label.
				list.setValue(newValue.toString());
				preference.setSummary(list.getEntry());
				return true;
			}
		});

	}

	@Override
	protected boolean isValidFragment(String fragName) {
		// Only the fragment class name equal to this activity's own class name is accepted; any
		// other name returns false.
		if (ConfigActivity.class.getName().equals(fragName))
			return true;
		else
			return false;
	}
}
