package com.example.android.hess_sounds_unit_v2r5mx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and reads what it leaves behind. */
final class HessTestSupport {

    static final String SETTINGS = "hesssoundssettings.txt";

    private HessTestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The launcher's intent for this package, resolved from the manifest. */
    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        android.content.pm.ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(context(), info.activityInfo.name);
    }

    static ActivityController<hess_unit_main_activity> launchMain() {
        return Robolectric.buildActivity(hess_unit_main_activity.class, launcherIntent()).setup();
    }

    /** Starts the activity that the given activity asked for, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> followStartedActivity(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String readSettings() throws IOException {
        try (DataInputStream in = new DataInputStream(context().openFileInput(SETTINGS))) {
            return in.readUTF();
        }
    }

    static void writeSettings(String text) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context().openFileOutput(SETTINGS, Context.MODE_PRIVATE))) {
            out.writeUTF(text);
        }
    }

    static String tag(String settings, String name) {
        int start = settings.indexOf("<" + name + ">");
        int end = settings.indexOf("</" + name + ">");
        return start < 0 || end < 0 ? null : settings.substring(start + name.length() + 2, end);
    }
}
