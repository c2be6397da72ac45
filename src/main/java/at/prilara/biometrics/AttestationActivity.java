/*
 * Reads the certificate chain stored under the alias "alias" in the Android Keystore on a
 * background thread. It wraps the first certificate in a Bouncy Castle holder and shows the text
 * built from it in a scrollable, selectable view.
 */
package at.prilara.biometrics;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;

public class AttestationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attestation);
        // Keystore access runs off the main thread, and any exception is shown as an error message
        // instead of ending the activity.
        new Thread(() -> {
            try {
                showText(getAttestationString());
            } catch (Exception e) {
                showText("Error on attestation: " + e.getMessage());
            }
        }).start();
    }

    public static String getAttestationString() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null, null);
        // Index 0 is the leaf of the chain, not the root.
        X509Certificate attestationCert = (X509Certificate) keyStore.getCertificateChain("alias")[0];
        X509CertificateHolder cert = new X509CertificateHolder(attestationCert.getEncoded());
        return new AttestationCertificate(cert).toString();
    }

    private void showText(String text) {
        // Views may only be changed on the UI thread, so the update is posted there from the
        // worker.
        runOnUiThread(() -> {
            TextView tv = findViewById(R.id.tvAttestation);
            tv.setMovementMethod(new ScrollingMovementMethod());
            tv.setTextIsSelectable(true);
            tv.setText(text);
        });
    }
}
