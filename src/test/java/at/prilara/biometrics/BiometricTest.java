/*
 * Robolectric tests for signing and authenticating through the platform BiometricPrompt, the
 * AndroidX BiometricPrompt and the fingerprint dialog. The prompt helper clicks a button, runs the
 * main looper, lets a BiometricPromptStandIn method answer as the user would, runs the looper
 * again and returns the status text. The fingerprint tests drive Robolectric's
 * ShadowFingerprintManager instead and inspect the dialog fragment tagged "myFragment". The last
 * test saves and restores the activity to check that a restored dialog closes itself.
 */
package at.prilara.biometrics;

import static at.prilara.biometrics.TestApp.click;
import static at.prilara.biometrics.TestApp.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.prilara.biometrics.stubs.BiometricPromptStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The platform BiometricPrompt, the AndroidX BiometricPrompt and the fingerprint dialog. */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    /**
     * Launched fresh for each test, so status and keys start empty.
     */
    private final MainActivity activity = TestApp.launch();

    /**
     * Prompt callbacks and dialog updates are posted to the main looper, so nothing appears until
     * it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With a key created and swDialogCrypto toggled, a successful prompt ends in a signature that
     * TestApp.assertSigned checks.
     */
    private void assertPromptSigns(int button) {
        click(activity, R.id.btCreateKey, R.id.swDialogCrypto);
        prompt(button, BiometricPromptStandIn::succeed);
        TestApp.assertSigned(activity);
    }

    /** The fingerprint shadow with hardware detected and a finger enrolled. */
    private static ShadowFingerprintManager enrolledSensor(MainActivity activity) {
        // The prompt path shows no dialog unless both hardware and an enrolled finger are set, as
        // the last part of the next-to-last test shows.
        ShadowFingerprintManager sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        return sensor;
    }

    /** Clicks the button, then lets the stand-in prompt answer as the user does. */
    private String prompt(int button, Runnable user) {
        click(activity, button);
        idle();
        user.run();
        idle();
        return status(activity);
    }

    @Test
    public void platformPromptSignsWithTheKey() {
        assertPromptSigns(R.id.btSignBiometric);
    }

    @Test
    public void platformPromptReportsEachAnswer() {
        // Each answer replaces the status, so each assertion sees only the line for that answer.
        // Without a key or crypto, success reads "Authentication succeeded".
        assertEquals("Authentication succeeded\n", prompt(R.id.btSignBiometric, BiometricPromptStandIn::succeed));
        assertEquals("Authentication failed\n", prompt(R.id.btSignBiometric, BiometricPromptStandIn::failOnce));
        // On the platform prompt the negative button reports "canceled", while the AndroidX prompt
        // reports it as error 13, "Cancel", further down.
        assertEquals("Authentication canceled\n",
                prompt(R.id.btSignBiometric, BiometricPromptStandIn::pressNegativeButton));
        assertEquals("Authentication Error: 7, Too many attempts\n",
                prompt(R.id.btSignBiometric, () -> BiometricPromptStandIn.error(7, "Too many attempts")));
    }

    @Test
    public void androidXPromptSignsWithTheKey() {
        assertPromptSigns(R.id.btSignBiometricAndroidX);
    }

    @Test
    public void androidXPromptReportsEachAnswer() {
        assertEquals("Authentication failed\n", prompt(R.id.btSignBiometricAndroidX, BiometricPromptStandIn::failOnce));
        assertEquals("Authentication Error: 13, Cancel\n",
                prompt(R.id.btSignBiometricAndroidX, BiometricPromptStandIn::pressNegativeButton));
        assertEquals("Authentication Error: 7, Too many attempts\n", prompt(R.id.btSignBiometricAndroidX,
                () -> BiometricPromptStandIn.error(7, "Too many attempts")));

        // With swDialogCredentialDevice on, the AndroidX prompt has no negative button, which the
        // user callback asserts.
        click(activity, R.id.swDialogCredentialDevice);
        assertEquals("Authentication succeeded\n", prompt(R.id.btSignBiometricAndroidX, () -> {
            assertFalse(BiometricPromptStandIn.hasNegativeButton());
            BiometricPromptStandIn.succeed();
        }));

        // This test created no key, so turning on swDialogCrypto makes the sign fail before any
        // prompt answer.
        click(activity, R.id.swDialogCrypto, R.id.btSignBiometricAndroidX);
        assertTrue(status(activity).startsWith("Error on sign: "));
    }

    @Test
    public void fingerprintDialogSignsOnARecognisedTouch() {
        ShadowFingerprintManager sensor = enrolledSensor(activity);
        // The sensor is enrolled before the click, so the dialog opens.
        click(activity, R.id.btCreateKey, R.id.swDialogCrypto, R.id.btSignFingerprint);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("myFragment");
        assertEquals("Fingerprint Dialog", shadowOf(dialog.requireDialog()).getTitle());
        TextView text = dialog.requireView().findViewById(R.id.fingerprint_status);
        ImageView icon = dialog.requireView().findViewById(R.id.fingerprint_icon);

        // A failed touch keeps the dialog open, showing "Not recognized" in the warning color with
        // the error icon.
        sensor.authenticationFails();
        idle();
        assertEquals("Not recognized", text.getText().toString());
        assertEquals(activity.getColor(R.color.warning_color), text.getCurrentTextColor());
        assertEquals(R.drawable.ic_fingerprint_error, shadowOf(icon.getDrawable()).getCreatedFromResId());

        sensor.authenticationSucceeds();
        idle();
        assertEquals("Fingerprint recognized", text.getText().toString());
        assertEquals(activity.getColor(R.color.success_color), text.getCurrentTextColor());
        // After a recognised touch, the dialog only closes once the clock moves on; 600 ms is
        // enough for it to be gone and the signature written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("myFragment"));
        TestApp.assertSigned(activity);
    }

    @Test
    public void fingerprintDialogAuthenticatesClosesOnCancelAndWithoutFinger() {
        ShadowFingerprintManager sensor = enrolledSensor(activity);
        // Without a key or crypto, a recognised touch only reports success.
        click(activity, R.id.btSignFingerprint);
        idle();
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Authentication succeeded\n", status(activity));

        click(activity, R.id.btSignFingerprint);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("myFragment");
        // The cancel button removes the dialog fragment.
        dialog.requireView().findViewById(R.id.cancel_button).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("myFragment"));

        // Without an enrolled finger, no dialog is shown.
        sensor.setHasEnrolledFingerprints(false);
        click(activity, R.id.btSignFingerprint);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("myFragment"));
    }

    @Test
    public void fingerprintDialogRestoredAfterTheProcessWasKilledClosesItself() {
        // Mimics process death: the first activity's state is saved after the dialog opens, then
        // restored into a new activity.
        ActivityController<MainActivity> killed = Robolectric.buildActivity(MainActivity.class).setup();
        enrolledSensor(killed.get());
        click(killed.get(), R.id.btSignFingerprint);
        idle();
        Bundle saved = new Bundle();
        killed.pause().stop().saveInstanceState(saved);
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class);
        // The new sensor is enrolled before setup(saved), so the restored activity sees enrolled
        // hardware.
        ShadowFingerprintManager sensor = enrolledSensor(restored.get());
        restored.setup(saved);
        idle();
        assertNull(restored.get().getSupportFragmentManager().findFragmentByTag("myFragment"));
        // The shadow throws IllegalStateException when no authentication is pending, which proves
        // that the restored dialog did not start listening.
        assertThrows("nothing listens", IllegalStateException.class, sensor::authenticationSucceeds);
    }
}
