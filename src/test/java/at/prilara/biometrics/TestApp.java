package at.prilara.biometrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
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

    /** The status holds "Signature succeeded: " and a base64 DER ECDSA signature. */
    static void assertSigned(MainActivity activity) {
        String status = status(activity);
        assertTrue(status, status.startsWith("Signature succeeded: "));
        ASN1Sequence der = ASN1Sequence.getInstance(Base64.decode(status.substring(21).trim(), Base64.DEFAULT));
        assertEquals(2, der.size());
        assertTrue(der.getObjectAt(0) instanceof ASN1Integer && der.getObjectAt(1) instanceof ASN1Integer);
    }
}
