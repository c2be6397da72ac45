package at.prilara.biometrics;

import static at.prilara.biometrics.TestApp.click;
import static at.prilara.biometrics.TestApp.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Create key, key info and the device credential, on the stand-in keystore. */
@RunWith(RobolectricTestRunner.class)
public class KeyTest {

    /**
     * A fresh activity per test.
     */
    private final MainActivity activity = TestApp.launch();

    @Test
    public void createKeyShowsEachSettingThenKeyCreated() {
        // Spinner position 2 is a 5 second timeout, shown as "Timeout: 5".
        activity.<Spinner>findViewById(R.id.spAuthTimeout).setSelection(2);
        click(activity, R.id.swUserAuthentication, R.id.swKeyAuthBiometricStrong, R.id.swKeyAuthDevice,
                R.id.swUserConfirmation, R.id.swAttestation, R.id.btCreateKey);
        // Each chosen setting produces one status line, and "Key created" comes last.
        assertEquals("UserAuthenticationParameters: Timeout: 5,\n"
                + "UserAuthenticationParameters: BiometricStrong,\n"
                + "UserAuthenticationParameters: DeviceCredential,\n"
                + "UserConfirmationRequired: true,\n"
                + "KeyAttestation: true,\n"
                + "Key created\n", status(activity));
    }

    @Test
    public void createKeyInStrongBoxShowsErrorWithStackTrace() {
        click(activity, R.id.swStrongBox, R.id.btCreateKey);
        assertTrue(status(activity).startsWith("Error on create key: This device has no StrongBox"));
        assertTrue(status(activity).contains("android.security.keystore.StrongBoxUnavailableException"));
    }

    @Test
    public void keyInfoShowsTheKeysSettingsAndFailsWithoutKey() {
        // With no key yet, key info fails.
        click(activity, R.id.btKeyInfo);
        assertTrue(status(activity).startsWith("Error on info: "));

        activity.<Spinner>findViewById(R.id.spAuthTimeout).setSelection(2);
        click(activity, R.id.swUserAuthentication, R.id.swKeyAuthBiometricStrong,
                R.id.swUserConfirmation, R.id.btCreateKey, R.id.btKeyInfo);
        String info = status(activity);
        assertTrue(info, info.startsWith("UserAuthenticationRequired: true,\n"));
        assertTrue(info, info.contains("AuthTimeout: 5,\nInsideSecureHardware: false,\n"));
        assertTrue(info, info.contains("UserAuthenticationType: Strong biometrics,\n"
                + "UserConfirmationRequired: true,\nTrustedUserPresenceRequired: false"));
    }

    @Test
    public void deviceCredentialSignsWithCryptoAndAsksForTheScreenLockWithout() {
        // With crypto on and the device not marked secure, the signature completes and no screen
        // lock intent is involved.
        click(activity, R.id.btCreateKey, R.id.swDialogCrypto, R.id.btSignDeviceCredential);
        TestApp.assertSigned(activity);

        // Once the device is secure, signing without crypto starts the confirm-credential activity
        // for a result.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.swDialogCrypto, R.id.btSignDeviceCredential);
        Intent lock = shadow.getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, lock.getAction());
        // receiveResult delivers the result as if the user had unlocked the screen.
        shadow.receiveResult(lock, Activity.RESULT_OK, null);
        assertEquals("Authentication succeeded\n", status(activity));

        click(activity, R.id.btSignDeviceCredential);
        // RESULT_CANCELED is 0, which is the number shown in the status.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("User canceled authentication: 0\n", status(activity));
    }
}
