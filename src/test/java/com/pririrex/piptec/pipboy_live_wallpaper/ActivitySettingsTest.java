/*
 * Tests of the wallpaper settings screen's language list. Choosing an entry shows the screen's
 * strings in that language. The first entry goes back to the device locale.
 */
package com.pririrex.piptec.pipboy_live_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.pririrex.dashboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a freshly set-up
     * activity.
     */
    private final ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();

    /**
     * Clicks an entry and drains the main looper so that the language change takes effect. It then
     * looks the list up again, so the checks see the list as it stands after the change.
     */
    private ListView choose(int position) {
        ((ListView) controller.get().findViewById(R.id.nw__pipboy_live_wallpaper__list_languages)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(R.id.nw__pipboy_live_wallpaper__list_languages);
    }

    @Test
    public void choosingLanguageShowsScreenInIt() {
        assertNotNull(controller.get().getSupportActionBar());
        assertEquals(0, ((ListView) controller.get().findViewById(R.id.nw__pipboy_live_wallpaper__list_languages)).getCheckedItemPosition());

        // Position 2 switches the screen to German: the list's first entry and the screen's
        // strings are now in German.
        final ListView list = choose(2);
        assertEquals(2, list.getCheckedItemPosition());
        assertEquals("Systemstandard", list.getItemAtPosition(0));
        assertEquals("Sprache", controller.get().getString(R.string.nw__pipboy_live_wallpaper__text__language));
    }

    @Test
    public void systemDefaultKeepsDeviceLocale() {
        // Switching to German first shows that choosing position 0 really returns the labels to
        // the device language.
        choose(2);
        final ListView list = choose(0);
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals("System default", list.getItemAtPosition(0));
    }
}
