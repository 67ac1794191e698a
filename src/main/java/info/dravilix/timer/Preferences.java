/*
 * Shows the preference screen and keeps each dependent option enabled only while its controlling
 * checkbox is on. The ring tone follows sound, the light colour follows light, and repeat follows
 * popup. The repeat submenu needs repeat to be both enabled and checked. The wallpaper option is
 * disabled unless the launching intent sets the api extra to true.
 */
package info.dravilix.timer;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class Preferences extends PreferenceActivity {
    public static final String API = "api";
    private boolean validAPI;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		validAPI = getIntent().getBooleanExtra(API, false);
		
		final Preference ring = findPreference(getString(R.string.RINGTONE));
		final CheckBoxPreference sound = (CheckBoxPreference)findPreference(getString(R.string.SOUND));
		
		final Preference lightColor = findPreference(getString(R.string.LIGHTCOLOR));
		final CheckBoxPreference light = (CheckBoxPreference)findPreference(getString(R.string.LIGHT));
		
		final PreferenceScreen repeatMenu = (PreferenceScreen)findPreference(getString(R.string.REPEATSCREEN));
		final CheckBoxPreference popup = (CheckBoxPreference)findPreference(getString(R.string.POPUP));
		final CheckBoxPreference repeat = (CheckBoxPreference)findPreference(getString(R.string.REPEAT));
		CheckBoxPreference wallpaper = (CheckBoxPreference)findPreference(getString(R.string.WALLPAPER));
		if (!validAPI) {
			wallpaper.setEnabled(validAPI);
			wallpaper.setSummary(getString(R.string.requiresstr));
		}
		
		lightColor.setEnabled(light.isChecked());
		light.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// For a CheckBoxPreference the new value is a Boolean. Returning true lets the
				// change be saved.
				lightColor.setEnabled((Boolean)newValue);
				return true;
			}
		});
		
		ring.setEnabled(sound.isChecked());
		sound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ring.setEnabled((Boolean)newValue);
				return true;
			}
		});
		
		// Sets the initial state with the same rule as the popup listener below, so the screen
		// opens consistent with the stored values.
		repeat.setEnabled(popup.isChecked());
		
		if (repeat.isEnabled()) {
			repeatMenu.setEnabled(repeat.isChecked());
		} else {
			repeatMenu.setEnabled(false);
		}
		
		popup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				repeat.setEnabled((Boolean)newValue);
				if (repeat.isEnabled()) {
					// isChecked still returns repeat's stored value here, since only its enabled
					// state changed.
					repeatMenu.setEnabled(repeat.isChecked());
				} else {
					repeatMenu.setEnabled(false);
				}
				return true;
			}
		});
		
		repeat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// This runs before the value is saved, so newValue holds the new state, not
				// isChecked.
				repeatMenu.setEnabled((Boolean)newValue);
				return true;
			}
		});
		
		// Reports RESULT_OK to the caller once the screen is created.
		setResult(RESULT_OK);
	}
}
