/*
 * Robolectric tests for Protected Confirmation. Buttons start the confirmation, and the
 * StandInApplication's ProtectedConfirmationStandIn answers it with confirm, cancel or abort. The
 * first test checks the confirmed CBOR data and verifies the signature with the keystore's
 * certificate.
 */
package at.prilara.biometrics;

import static at.prilara.biometrics.TestApp.click;
import static at.prilara.biometrics.TestApp.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.prilara.biometrics.stubs.ProtectedConfirmationStandIn;
import at.prilara.biometrics.stubs.StandInApplication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Protected Confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedConfirmationTest {

    private final MainActivity activity = TestApp.launch();
    private final ProtectedConfirmationStandIn screen =
            ((StandInApplication) RuntimeEnvironment.getApplication()).protectedConfirmation;

    @Test
    public void confirmedDataIsShownAndSignedByTheKey() throws Exception {
        click(activity, R.id.swUserConfirmation, R.id.btCreateKey, R.id.btProtectedConfirmation);
        screen.confirm();
        String[] lines = status(activity).split("\n");
        assertEquals("Protected Confirmation data:", lines[0]);
        assertEquals("signed:", lines[3]);
        byte[] data = Hex.decode(lines[1]);
        // The data is a CBOR map whose prompt is the fixed text and whose extra holds 36
        // characters of hex digits and dashes.
        JsonNode message = new CBORMapper().readTree(data);
        assertEquals("Please confirm this transaction", message.get("prompt").asText());
        assertTrue(new String(message.get("extra").binaryValue()).matches("[0-9a-f-]{36}"));

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null, null);
        Certificate certificate = keyStore.getCertificate("alias");
        // The signature must verify against the leaf certificate of "alias" over exactly the shown
        // bytes.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(certificate);
        signature.update(data);
        assertTrue(signature.verify(Hex.decode(lines[4])));
    }

    @Test
    public void dismissAbortAndMissingKeyAreReported() throws Exception {
        // With no key, confirming still shows the data, but the sign step fails.
        click(activity, R.id.btProtectedConfirmation);
        screen.confirm();
        assertTrue(status(activity).startsWith("Protected Confirmation data:\n"));
        assertTrue(status(activity).contains("ProtectedConfirmation: Sign failed: "));

        click(activity, R.id.btProtectedConfirmation);
        // Cancel is reported as "dismissed" and abort as "canceled".
        screen.cancel();
        assertEquals("Protected Confirmation dismissed\n", status(activity));

        click(activity, R.id.btProtectedConfirmation);
        screen.abort();
        assertEquals("Protected Confirmation canceled\n", status(activity));
    }
}
