package at.prilara.biometrics;

import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity for a test, as the launcher does. */
final class TestApp {

    private TestApp() {
    }

    static MainActivity launch() {
        // FileProvider caches its roots statically, while every test gets a new data directory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the views in turn: a switch is toggled, a button runs its job. */
    static void click(MainActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    static String status(MainActivity activity) {
        return activity.<TextView>findViewById(R.id.tvStatus).getText().toString();
    }
}
