/*
 * Robolectric tests for the attestation screen and the PEM export of the attestation chain, driven
 * through MainActivity's switches and buttons. createAttestedKey sets the switches and creates the
 * key in that order. attestationScreen catches the intent that the button starts, builds
 * AttestationActivity from it, and polls until its worker thread has filled the text view.
 */
package at.prilara.biometrics;

import static at.prilara.biometrics.TestApp.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The attestation screen and the export of the attestation chain. */
@RunWith(RobolectricTestRunner.class)
public class AttestationTest {

    /**
     * Each test gets a fresh activity from TestApp.launch, so no key or file carries over from
     * another test.
     */
    private final MainActivity activity = TestApp.launch();

    private void createAttestedKey() {
        // Position 2 of the timeout spinner is 5 seconds, as LogsTest shows, which later appears
        // as "authTimeout: 5".
        activity.<Spinner>findViewById(R.id.spAuthTimeout).setSelection(2);
        // The switches are toggled before btCreateKey, so the key is created with them set.
        click(activity, R.id.swUserAuthentication, R.id.swKeyAuthBiometricStrong, R.id.swAttestation,
                R.id.btCreateKey);
    }

    /** Starts the screen that btAttestation asks for and waits for its worker thread. */
    private String attestationScreen() throws InterruptedException {
        click(activity, R.id.btAttestation);
        // getNextStartedActivity takes the intent that the shadow recorded for the click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttestationActivity.class.getName(), intent.getComponent().getClassName());
        TextView text = Robolectric.buildActivity(AttestationActivity.class, intent).setup().get()
                .findViewById(R.id.tvAttestation);
        // Polls up to 500 times at 10 ms, about five seconds; idle runs the tasks posted to the
        // main looper, which is how the worker's result reaches the view. If nothing arrives in
        // time, the empty text is returned and the assertions fail.
        for (int i = 0; i < 500 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    @Test
    public void attestationScreenShowsTheKeyDescription() throws Exception {
        createAttestedKey();
        String text = attestationScreen();
        // The challenge is printed as UTF-8 text and must be 36 characters of hex digits and
        // dashes.
        assertTrue(text, text.matches("(?s).*Attestation challenge: [0-9a-f-]{36}\n.*"));
        assertTrue(text, text.contains("Attestation security level: Software\n"));
        assertTrue(text, text.contains("keySize: 256\ndigest: [4]\n"));
        // 2 is the biometric-strong value of the user authentication type.
        assertTrue(text, text.contains("userAuthType: 2\nauthTimeout: 5\n"));
    }

    @Test
    public void attestationScreenShowsErrorsWithoutExtensionOrKey() throws Exception {
        // Without any key the screen shows an error.
        assertTrue(attestationScreen().startsWith("Error on attestation: "));
        // A key created without the attestation switch has only a self-signed certificate, so the
        // constructor's missing-extension message is shown verbatim.
        click(activity, R.id.btCreateKey);
        assertEquals("Error on attestation: The certificate has no key attestation extension "
                + "(1.3.6.1.4.1.11129.2.1.17)", attestationScreen());
    }

    @Test
    public void exportAttestationWritesTheChainAsPemAndSharesIt() throws Exception {
        createAttestedKey();
        click(activity, R.id.btExportAttestation);
        File pem = new File(activity.getFilesDir(), "backup/attestation.pem");
        List<Certificate> chain;
        try (InputStream in = new FileInputStream(pem)) {
            chain = new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null, null);
        // The PEM must hold the keystore's chain in the same order, and the leaf must verify
        // against the root's public key.
        assertEquals(List.of(keyStore.getCertificateChain("alias")), chain);
        chain.get(0).verify(chain.get(1).getPublicKey());

        // The chooser wraps an ACTION_SEND that grants read access to the content URI and carries
        // the attestation text as EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Save attestation chain", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://at.prilara.biometrics.fileprovider/backup/attestation.pem", uri.toString());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Attestation security level: Software\n"));
    }
}
