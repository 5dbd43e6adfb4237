/*
 * Robolectric tests of the entry screens: the manifest's launcher resolves to FirstActivity, its
 * play and settings buttons start the game and settings screens, and values changed on the
 * settings screen are read by the next game built, which shows in the labels it draws.
 */
package com.valsavan.connect.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstActivityTest {

	@Test
	public void launcherOpensTheStartScreenWhosePlayAndSettingsOpenTheirScreens() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(FirstActivity.class.getName(), context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
		// setup runs create, start and resume, so the layout and its buttons exist before they are
		// clicked.
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();

		// Each click records one started intent; getNextStartedActivity takes it off that record,
		// so the two checks read the play intent and then the settings intent.
		first.findViewById(R.id.play).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		first.findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsChosenOnTheSettingsScreenReachTheNextGame() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The five keys the game reads; a null lookup means the pref XML no longer declares that
		// key.
		for (String key : new String[] { "speedList", "guideColorList", "labelPref", "startNumberPref", "difNumberPref" }) {
			assertNotNull(key, settings.findPreference(key));
		}

		((EditTextPreference) settings.findPreference("startNumberPref")).setText("5");
		assertEquals("\u0665", new Frame(MainActivityTest.view(MainActivityTest.game())).labels.get(0));

		ListPreference labels = (ListPreference) settings.findPreference("labelPref");
		labels.setValue(labels.getEntryValues()[1].toString());
		Frame frame = new Frame(MainActivityTest.view(MainActivityTest.game()));
		assertEquals("\u0623", frame.labels.get(0));
		assertEquals("\u0628", frame.labels.get(1));
	}
}
