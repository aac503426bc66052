package com.example.android.hess_sounds_unit_v2r5mx;

import static com.example.android.hess_sounds_unit_v2r5mx.HessTestSupport.*;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not a test: surefire's default includes skip this class, and the README runs
 * it by name. Robolectric stands in for the device: Bluetooth is on, as a device's would be, the
 * launcher's intent starts the main screen, and the main looper runs for six seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMainScreen {

    @Test
    public void launch() throws Exception {
        bluetooth(true);
        hess_unit_main_activity main = launchMain().get();
        advance(6000);

        System.out.println("Title: " + ((TextView) main.findViewById(R.id.toolbar_title)).getText());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        System.out.println("Settings file " + SETTINGS + ": " + readSettings());
    }
}
