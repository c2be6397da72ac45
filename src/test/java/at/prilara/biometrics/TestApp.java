package at.prilara.biometrics;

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
}
