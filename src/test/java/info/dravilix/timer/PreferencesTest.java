/*
 * Checks the settings screen under Robolectric. It is opened for a result from the main screen's
 * menu with the API extra. Some settings are enabled only when the settings they depend on are on,
 * and the wallpaper setting is disabled when the extra is false. When the screen closes, the main
 * screen rereads the settings. tap() clicks a setting's list row as a user would, toggling
 * checkboxes and firing the same change handling.
 */
package info.dravilix.timer;

import static info.dravilix.timer.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The settings screen, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Keys are string resources, so the id is turned into its string before the lookup.
	 */
	private static Preference find(PreferenceActivity screen, int key) {
		return screen.findPreference(screen.getString(key));
	}

	/** A tap on the setting's row in the list. */
	private static void tap(PreferenceActivity screen, int key) {
		// Finds the setting's position in the root adapter and clicks that row. A setting not
		// listed on the top-level screen fails the test.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == find(screen, key)) {
				screen.getListView().performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row for " + screen.getString(key));
	}

	@Test
	public void menuOpensSettingsAndInstructionsFollowThem() {
		TimerActivity main = Robolectric.buildActivity(TimerActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.settings));
		IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Preferences.class.getName(), asked.intent.getComponent().getClassName());
		// The main screen sets the API extra to true, and with it the wallpaper setting is
		// enabled.
		assertTrue(asked.intent.getBooleanExtra(Preferences.API, false));

		Preferences settings = Robolectric.buildActivity(Preferences.class, asked.intent).setup().get();
		idle(0);
		assertTrue(find(settings, R.string.WALLPAPER).isEnabled());
		// The instructions are on by default, so one tap turns them off. Once the result arrives,
		// the main screen hides them.
		tap(settings, R.string.INSTRUCT);
		settings.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, main.findViewById(R.id.instruct).getVisibility());
	}

	@Test
	public void settingsEnableTheirDependents() {
		// With the API extra false, the wallpaper setting is disabled and its summary says what it
		// requires.
		Intent noApi = new Intent().putExtra(Preferences.API, false);
		Preferences settings = Robolectric.buildActivity(Preferences.class, noApi).setup().get();
		idle(0);
		Preference wallpaper = find(settings, R.string.WALLPAPER);
		assertFalse(wallpaper.isEnabled());
		assertEquals(settings.getString(R.string.requiresstr), wallpaper.getSummary().toString());

		assertTrue(find(settings, R.string.RINGTONE).isEnabled());
		// Turning off sound disables the ringtone choice, and turning off light disables the
		// colour choice.
		tap(settings, R.string.SOUND);
		assertFalse(find(settings, R.string.RINGTONE).isEnabled());

		assertTrue(find(settings, R.string.LIGHTCOLOR).isEnabled());
		tap(settings, R.string.LIGHT);
		assertFalse(find(settings, R.string.LIGHTCOLOR).isEnabled());

		// The repeat screen stays disabled until repeat is on. Turning off the popup disables
		// repeat and the repeat screen. Turning the popup back on enables the repeat screen again
		// because repeat is still checked.
		Preference repeatScreen = find(settings, R.string.REPEATSCREEN);
		assertTrue(find(settings, R.string.REPEAT).isEnabled());
		assertFalse(repeatScreen.isEnabled());
		tap(settings, R.string.REPEAT);
		assertTrue(repeatScreen.isEnabled());
		tap(settings, R.string.POPUP);
		assertFalse(find(settings, R.string.REPEAT).isEnabled());
		assertFalse(repeatScreen.isEnabled());
		tap(settings, R.string.POPUP);
		assertTrue(repeatScreen.isEnabled());
	}
}
