/*
 * Opens the screens reached from the main menu (settings, about and set markers) and checks what
 * they show, save and hand back. Each test starts from a resumed main screen. openSettings selects
 * the menu item and then starts the activity the main screen asked for, as the system would. A
 * test that wants the main screen to pick up saved settings must pause and stop it, then later
 * restart and resume it, since the new values are expected to apply on resume.
 */
package com.example.android.hess_sounds_unit_v2r5mx;

import static com.example.android.hess_sounds_unit_v2r5mx.HessTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private ActivityController<hess_unit_main_activity> mainController;
    private hess_unit_main_activity main;

    @Before
    public void launch() {
        bluetooth(true);
        mainController = launchMain();
        main = mainController.get();
    }

    private hess_unit_settings_activity openSettings() {
        selectMenuItem(main, R.id.action_settings);
        return followStartedActivity(main, hess_unit_settings_activity.class).get();
    }

    @Test
    public void settingsShowSaveAndApplyOnResume() throws Exception {
        hess_unit_settings_activity settings = openSettings();
        // The main screen is paused and stopped as the system does when settings covers it, so the
        // later restart runs its resume path.
        mainController.pause().stop();
        assertEquals("0000", field(settings, R.id.deviceaddr));
        assertEquals("No", ((Spinner) settings.findViewById(R.id.suppressbgsound)).getSelectedItem());

        ((EditText) settings.findViewById(R.id.deviceaddr)).setText("00A1");
        ((Spinner) settings.findViewById(R.id.suppressbgsound)).setSelection(0);
        // Selection 0 of the background sound spinner is saved as "Yes", and marker fields not on
        // this screen keep their values.
        clickButton(settings, "Update");
        assertEquals("Settings updated", ShadowToast.getTextOfLatestToast());
        String saved = readSettings();
        assertEquals("00A1", tag(saved, "deviceaddr"));
        assertEquals("Yes", tag(saved, "suppressbgsound"));
        assertEquals("No", tag(saved, "marker1set"));

        navigateUp(settings);
        assertTrue(settings.isFinishing());
        mainController.restart().start().resume();
        // After resume the scan is set up again, so five seconds must pass before advertise finds
        // a callback. A packet to 0000 is then ignored and one to 00A1 is taken, and the
        // suppressed background sound never plays.
        advance(5000);
        advertise(packet(1, 60, 1));
        assertEquals(0, (int) ReflectionHelpers.getField(main, "mSound1Type"));
        advertise(withAddress(packet(1, 60, 1), 0x00A1));
        assertEquals(1, (int) ReflectionHelpers.getField(main, "mSound1Type"));
        assertFalse(shadowOf((SoundPool) ReflectionHelpers.getField(main, "mBGSounds")).wasResourcePlayed(R.raw.listenerbackground));
    }

    @Test
    public void settingsFixAddressesAndIdsThatAreNotValid() throws Exception {
        hess_unit_settings_activity settings = openSettings();
        // Each row is the typed address and typed vendor id, then the expected saved address and
        // id. Addresses of three or five characters fall back to 0000, while four hex digits are
        // kept. An empty, non-numeric or negative id becomes 0, while "007" is kept as typed.
        String[][] cases = {{"123", "", "0000", "0"}, {"12345", "abc", "0000", "0"}, {"BEEF", "-5", "BEEF", "0"}, {"0001", "007", "0001", "007"}};
        for (String[] c : cases) {
            ((EditText) settings.findViewById(R.id.deviceaddr)).setText(c[0]);
            ((EditText) settings.findViewById(R.id.vendorid)).setText(c[1]);
            clickButton(settings, "Update");
            assertEquals(c[2], tag(readSettings(), "deviceaddr"));
            // The corrected values are also written back into the fields on screen.
            assertEquals(c[2], field(settings, R.id.deviceaddr));
            assertEquals(c[3], tag(readSettings(), "extravendorid"));
            assertEquals(c[3], field(settings, R.id.vendorid));
        }
    }

    @Test
    public void settingsWithoutAFileKeepTheDefaultMarkers() throws Exception {
        // Without a settings file, saving still writes the default marker values.
        context().deleteFile(SETTINGS);
        clickButton(openSettings(), "Update");
        String saved = readSettings();
        assertEquals("No", tag(saved, "marker1set"));
        assertEquals("0", tag(saved, "marker3clear"));
    }

    @Test
    public void aboutOpensFromTheMenuAndUpCloses() {
        selectMenuItem(main, R.id.action_about);
        hess_unit_about_activity about = followStartedActivity(main, hess_unit_about_activity.class).get();
        ArrayList<View> shown = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(shown, about.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
        // The about text appears exactly once on the about page.
        assertEquals(1, shown.size());
        navigateUp(about);
        assertTrue(about.isFinishing());
    }

    @Test
    public void setMarkersNeedsTheCable() {
        selectMenuItem(main, R.id.action_setmarkers);
        assertEquals("The USB Smart Cable must be active to set markers", ShadowToast.getTextOfLatestToast());
        // Without an active cable, the menu item only shows a toast and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static String field(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
