/*
 * End-to-end Robolectric test: choosing the settings menu item on MainActivity starts
 * SettingsActivity, and its preference screen holds both delay keys. A value set through the
 * lock-delay preference then shows on the main screen once that screen resumes.
 */
package com.selveno.batterysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void menuOpensSettingsWhoseDelaysShowOnTheMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        Intent intent;
        // Implicit intents, such as the admin request, which carries only an action, are skipped
        // until the intent that names a class is found.
        do {
            intent = shadowOf(main.get()).getNextStartedActivity();
        } while (intent.getComponent() == null);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(fragment.findPreference("delay_airplane_mode"));
        EditTextPreference lock = fragment.findPreference("delay_lock_screen");
        // setText persists "9" under the preference key in the default SharedPreferences.
        // MainActivity reads that file on resume, so the main screen shows 9s.
        lock.setText("9");

        main.resume();
        assertEquals("9s", ((TextView) main.get().findViewById(R.id.tvDelayLockScreen)).getText().toString());
    }
}
