/*
 * Drives a test screen for Android Keystore signing keys and the different ways a user can unlock
 * them. Each button handler reads switches from the view binding and then does one of several
 * things: creates an EC key under the fixed alias "alias", reads back its KeyInfo, exports its
 * certificate chain, or signs random data after a biometric prompt, a fingerprint dialog, a
 * screen-lock confirmation or a Protected Confirmation prompt. Every result and error goes through
 * showText or appendText, which update the status view and also append to a per-launch log file
 * under files/backup. Screen-lock flows come back through onActivityResult, where the request code
 * decides the follow-up step.
 */
package at.prilara.biometrics;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.ConfirmationCallback;
import android.security.ConfirmationPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.FileProvider;

import at.prilara.biometrics.databinding.ActivityMainBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request codes for startActivityForResult: onActivityResult uses RC_SIGNATURE to retry the
     * signature after the screen lock, and RC_AUTHENTICATION only to report the outcome.
     */
    private static final int RC_SIGNATURE = 4;
    private static final int RC_AUTHENTICATION = 5;

    /**
     * Set in onCreate and read by every helper, so no helper may run before onCreate has inflated
     * the layout.
     */
    private ActivityMainBinding binding;
    /**
     * Tag under which the fingerprint dialog fragment is shown in the support fragment manager.
     */
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    /**
     * Chosen once in onCreate; writeToLogFile appends to this same file on every showText and
     * appendText call.
     */
    private File logFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        // Main-looper handler whose post method serves as the Executor for both biometric prompts,
        // so their callbacks run on the UI thread and may touch the binding directly.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Must be assigned before the first showText below, because showText writes to this file.
        logFile = createLogFileIfNotExists();

        // Lets the status view scroll, since stack traces appended by the error paths easily
        // exceed its height.
        binding.tvStatus.setMovementMethod(new ScrollingMovementMethod());
        // Goes through showText, so the application id and version also become the first entry in
        // the new log file.
        showText(String.format("This is %s, version %s", BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME));

        binding.btCreateKey.setOnClickListener(v -> {
            try {
                // Collects one line per applied option, and they are shown only after
                // generateKeyPair succeeds; on failure the catch replaces the view with just the
                // error.
                Collection<String> textToShow = new ArrayList<>();
                // create the key
                KeyGenParameterSpec.Builder keyGenSpec = new KeyGenParameterSpec.Builder("alias",
                        KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setKeySize(256);

                // The spinner is read at click time; its adapter holds the integers -1, 0 and 5,
                // and the chosen value is passed unchanged to whichever setter the API level
                // allows.
                if (binding.swUserAuthentication.isChecked()) {
                    int timeout = Integer.parseInt(binding.spAuthTimeout.getSelectedItem().toString());

                    keyGenSpec.setUserAuthenticationRequired(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        textToShow.add("UserAuthenticationParameters: Timeout: " + timeout);
                        // Bitmask of KeyProperties.AUTH_* flags: with both switches on it is
                        // AUTH_BIOMETRIC_STRONG | AUTH_DEVICE_CREDENTIAL, and with both off it
                        // stays 0 and is passed as 0.
                        int auth = 0;
                        if (binding.swKeyAuthBiometricStrong.isChecked()) {
                            auth |= KeyProperties.AUTH_BIOMETRIC_STRONG;
                            textToShow.add("UserAuthenticationParameters: BiometricStrong");
                        }
                        if (binding.swKeyAuthDevice.isChecked()) {
                            auth |= KeyProperties.AUTH_DEVICE_CREDENTIAL;
                            textToShow.add("UserAuthenticationParameters: DeviceCredential");
                        }
                        keyGenSpec.setUserAuthenticationParameters(timeout, auth);


                    } else {
                        // Below API 30 only a duration can be set, so the two authenticator
                        // switches have no effect on this path.
                        textToShow.add("UserAuthenticationValidityDurationSeconds: " + timeout);
                        keyGenSpec.setUserAuthenticationValidityDurationSeconds(timeout);

                    }
                }

                // Each optional feature below is gated by API level; on an older device the option
                // is skipped with a note, and key creation still goes ahead without it.
                if (binding.swStrongBox.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        keyGenSpec.setIsStrongBoxBacked(true);
                        textToShow.add("StrongBox: true");
                    } else {
                        textToShow.add("StrongBox can be set in API28 (P)");
                    }
                }

                if (binding.swUserPresence.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        keyGenSpec.setUserPresenceRequired(true);
                        textToShow.add("TrustedUserPresenceRequired: true");
                    } else {
                        textToShow.add("TrustedUserPresenceRequired can be set in API28 (P)");
                    }
                }

                if (binding.swUserConfirmation.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        keyGenSpec.setUserConfirmationRequired(true);
                        textToShow.add("UserConfirmationRequired: true");
                    } else {
                        textToShow.add("UserConfirmationRequired can be set in API28 (P)");
                    }
                }

                if (binding.swAttestation.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // A fresh random UUID is used as the challenge for each key, so the
                        // attestation certificate for a new key carries a value not shared with
                        // earlier keys.
                        keyGenSpec.setAttestationChallenge(UUID.randomUUID().toString().getBytes());
                        textToShow.add("KeyAttestation: true");
                    } else {
                        textToShow.add("KeyAttestation can be set in API24 (N)");
                    }
                }

                // Generates the EC pair inside AndroidKeyStore under "alias"; every other handler
                // loads this same alias, so they all need a key created here first.
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                keyPairGenerator.initialize(keyGenSpec.build());
                keyPairGenerator.generateKeyPair();
                textToShow.add("Key created");
                showText(TextUtils.join(",\n", textToShow));
            } catch (Exception e) {
                // showText must come first because it replaces the status view; the two calls
                // after it only append a keystore code name and the stack trace. Every handler
                // below uses the same three steps.
                showText("Error on create key: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        binding.btSignBiometric.setOnClickListener(v -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // With the crypto switch on, the Signature is initialized before the prompt
                    // and wrapped in a CryptoObject, so the actual signing happens in the success
                    // callback. Errors from loading the key or from initSign land in the catch.
                    if (binding.swDialogCrypto.isChecked()) {
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null, null);
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                        Signature signature = Signature.getInstance("SHA256withECDSA");
                        signature.initSign(privateKey);
                        showBiometricPromptAPI28(handler, signature);
                    } else {
                        showBiometricPromptAPI28(handler, null);
                    }
                } else {
                    showText("Biometric Prompt supported on API28 (Android 9/P)");
                }
            } catch (Exception e) {
                showText("Error on sign: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        // Unlike the platform prompt button, this path has no API check and chooses its options
        // inside showBiometricPromptAndroidX by API level.
        binding.btSignBiometricAndroidX.setOnClickListener(v -> {
            try {
                if (binding.swDialogCrypto.isChecked()) {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null, null);
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    showBiometricPromptAndroidX(handler, signature);
                } else {
                    showBiometricPromptAndroidX(handler, null);
                }
            } catch (Exception e) {
                showText("Error on sign: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        // Same key loading as above, but the Signature goes to the fingerprint dialog fragment
        // instead of a biometric prompt.
        binding.btSignFingerprint.setOnClickListener(v -> {
            try {
                if (binding.swDialogCrypto.isChecked()) {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null, null);
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initSign(privateKey);
                    showFingerprintManager(signature);
                } else {
                    showFingerprintManager(null);
                }
            } catch (Exception e) {
                showText("Error on sign: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        // The crypto path tries to sign right away and asks for the screen lock only if the key
        // reports missing authentication; the plain path just asks for the screen lock and reports
        // the result.
        binding.btSignDeviceCredential.setOnClickListener(v -> {
            try {
                if (binding.swDialogCrypto.isChecked()) {
                    signWithCallback(false);
                } else {
                    callDeviceCredentialIntent(RC_AUTHENTICATION);
                }
            } catch (Exception e) {
                showText("Error on sign: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        // These three integers are the timeouts offered to the create-key handler.
        binding.spAuthTimeout.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, new Integer[]{-1, 0, 5}));

        // Reads the key's properties through KeyFactory.getKeySpec with the AndroidKeyStore
        // provider; getters newer than the running API are replaced by notes from the helper
        // methods below.
        binding.btKeyInfo.setOnClickListener(v -> {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null, null);
                // If no key exists under "alias", getKey returns null, the getAlgorithm call
                // throws, and the catch shows the error.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                KeyFactory factory = KeyFactory.getInstance(privateKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
                showText(
                        "UserAuthenticationRequired: " + keyInfo.isUserAuthenticationRequired()
                                + ",\nAuthEnforcedBySecureHardware: " + keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware()
                                + ",\nAuthTimeout: " + keyInfo.getUserAuthenticationValidityDurationSeconds()
                                + ",\nInsideSecureHardware: " + keyInfo.isInsideSecureHardware()
                                + ",\nInvalidatedByBiometricEnrollment: " + getInvalidatedByBiometricEnrollment(keyInfo)
                                + ",\nUserAuthenticationValidWhileOnBody: " + getUserAuthenticationValidWhileOnBody(keyInfo)
                                + ",\nUserAuthenticationType: " + getUserAuthenticationType(keyInfo)
                                + ",\nUserConfirmationRequired: " + getUserConfirmationRequired(keyInfo)
                                + ",\nTrustedUserPresenceRequired: " + getTrustedUserPresenceRequired(keyInfo)
                );
            } catch (Exception e) {
                showText("Error on info: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        binding.btAttestation.setOnClickListener(v -> {
            startActivity(new Intent(this, AttestationActivity.class));
        });

        binding.btExportAttestation.setOnClickListener(v -> {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null, null);

                // When the key was created with an attestation challenge, this chain holds the
                // attestation certificates; they are written in the order returned.
                Certificate[] certs = keyStore.getCertificateChain("alias");

                File directory = new File(getFilesDir(), "backup");
                if (!directory.exists()) {
                    directory.mkdir();
                }

                // The stream is opened without append, so each export overwrites the previous
                // attestation.pem.
                File pemFilePath = new File(getFilesDir(), "backup/attestation.pem");
                try (PemWriter pemWriter = new PemWriter(new OutputStreamWriter(new FileOutputStream(pemFilePath)))) {
                    for (Certificate cert : certs) {
                        // Each certificate becomes its own PEM block of type CERTIFICATE, built
                        // from its DER encoding.
                        pemWriter.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
                    }
                }

                // The authority must match a FileProvider declared for the app, and the file must
                // lie under a path it shares; otherwise getUriForFile throws and the catch reports
                // it.
                Uri uri = FileProvider.getUriForFile(this, "at.prilara.biometrics.fileprovider", pemFilePath);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Attaches the text from AttestationActivity.getAttestationString alongside the
                // PEM file.
                intent.putExtra(Intent.EXTRA_TEXT, AttestationActivity.getAttestationString());
                // Lets the receiving app read the content URI without any file permission of its
                // own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(intent, "Save attestation chain"));
            } catch (Exception e) {
                showText("Error on export: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        binding.btClearLogs.setOnClickListener(v -> {
            try {
                File backupDirectory = new File(getFilesDir(), "backup");
                if (!backupDirectory.exists()) {
                    showText("Log files cleared");
                    return;
                }

                // Only names starting with "log" match, so attestation.pem in the same directory
                // is kept.
                File[] logfiles = backupDirectory.listFiles((dir, name) -> name.startsWith("log"));
                if (logfiles != null) {
                    for (File file : logfiles) {
                        file.delete();
                    }
                } else {
                    showText("No log files to export");
                }
                showText("Log files cleared");
            } catch (Exception e) {
                showText("Error on log export: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        binding.btExportLogs.setOnClickListener(v -> {
            try {
                File backupDirectory = new File(getFilesDir(), "backup");
                if (!backupDirectory.exists()) {
                    backupDirectory.mkdir();
                }

                ArrayList<Uri> files = new ArrayList<>();

                // Same "log" prefix filter as the clear button, so the attestation file is not
                // exported with the logs.
                File[] logfiles = backupDirectory.listFiles((dir, name) -> name.startsWith("log"));
                if (logfiles != null) {
                    for (File file : logfiles) {
                        files.add(FileProvider.getUriForFile(this, "at.prilara.biometrics.fileprovider", file));
                    }

                    // Sends every matching log file in one intent as a list of content URIs, each
                    // made readable by the read-permission flag below.
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("text/plain");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    intent.putExtra(Intent.EXTRA_TEXT, "Exported log files");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(intent, "Export log files"));
                } else {
                    showText("No log files to export");
                }

            } catch (Exception e) {
                showText("Error on log export: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });

        binding.btProtectedConfirmation.setOnClickListener(v -> {
            // Protected Confirmation needs both API 28 and device support; each failed check ends
            // the click with a message.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                showText("Protected Confirmation requires API28 (P)");
                return;
            }

            if (!ConfirmationPrompt.isSupported(getApplicationContext())) {
                showText("Protected Confirmation is not supported on this device");
                return;
            }

            // The prompt calls back through the executor passed to presentPrompt, which is
            // Runnable::run, so callbacks run on whatever thread delivers them; each one therefore
            // moves to the UI thread before touching the status view.
            ConfirmationCallback confirmationCallback = new ConfirmationCallback(){
                @Override
                public void onConfirmed(@Nullable byte[] dataThatWasConfirmed) {
                    runOnUiThread(() -> {
                        // The confirmed bytes are the message the platform built from the prompt
                        // text and extra data; they are shown in hex and then signed exactly as
                        // received.
                        String s = Hex.toHexString(dataThatWasConfirmed);
                        Log.d(TAG, "ProtectedConfirmation: " + s);
                        showText("Protected Confirmation data:\n" + s);
                        try {
                            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                            keyStore.load(null, null);
                            PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
                            Signature signature = Signature.getInstance("SHA256withECDSA");
                            signature.initSign(privateKey);
                            signature.update(dataThatWasConfirmed);
                            byte[] signed = signature.sign();
                            Log.d(TAG, "ProtectedConfirmation: signed: " + Hex.toHexString(signed));
                            appendText("\nsigned:\n" + Hex.toHexString(signed));
                        } catch (Exception e) {
                            // appendText is used here so the confirmed hex stays visible above the
                            // failure.
                            appendText("ProtectedConfirmation: Sign failed: " + e.getMessage());
                            maybeAppendKeyStoreCode(e);
                            appendStacktrace(e);
                        }
                    });
                }

                @Override
                public void onDismissed() {
                    runOnUiThread(() -> showText("Protected Confirmation dismissed"));
                }

                @Override
                public void onCanceled() {
                    runOnUiThread(() -> showText("Protected Confirmation canceled"));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    runOnUiThread(() -> showText("Protected Confirmation error: " + e.getMessage()));
                }
            };


            // The extra data is a fresh random UUID per prompt, so every confirmed message
            // differs.
            ConfirmationPrompt confirmationPrompt =
                    new ConfirmationPrompt.Builder(getApplicationContext())
                            .setExtraData(UUID.randomUUID().toString().getBytes())
                            .setPromptText("Please confirm this transaction")
                            .build();

            try {
                // presentPrompt can throw, for example when another confirmation is already
                // showing or the feature is unavailable; the catch reports that in the usual way.
                confirmationPrompt.presentPrompt(Runnable::run,confirmationCallback);
            } catch (Exception e) {
                showText("Protected Confirmation error: " + e.getMessage());
                maybeAppendKeyStoreCode(e);
                appendStacktrace(e);
            }
        });
    }

    /**
     * Each of the four helpers returns the KeyInfo value when the running API has its getter, and
     * otherwise a note naming the API level that added it. The Object return type lets either one
     * be concatenated into the info text.
     */
    private Object getInvalidatedByBiometricEnrollment(KeyInfo keyInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return keyInfo.isInvalidatedByBiometricEnrollment();
        }
        return "API24 (N)";
    }

    private Object getTrustedUserPresenceRequired(KeyInfo keyInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return keyInfo.isTrustedUserPresenceRequired();
        }
        return "API28 (P)";
    }

    private Object getUserConfirmationRequired(KeyInfo keyInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return keyInfo.isUserConfirmationRequired();
        }
        return "API28 (P)";
    }

    private Object getUserAuthenticationValidWhileOnBody(KeyInfo keyInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return keyInfo.isUserAuthenticationValidWhileOnBody();
        }
        return "API24 (N)";
    }

    /**
     * The type is a bitmask of KeyProperties.AUTH_* flags, compared here for equality with each
     * single flag and with both.
     */
    private String getUserAuthenticationType(KeyInfo keyInfo) {
        // A type of AUTH_BIOMETRIC_STRONG alone prints "Strong biometrics"; a type of 0, as from a
        // key created with both authenticator switches off, prints "NONE".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int type = keyInfo.getUserAuthenticationType();
            return ((type == KeyProperties.AUTH_BIOMETRIC_STRONG) ? "Strong biometrics"
                    : (type == KeyProperties.AUTH_DEVICE_CREDENTIAL) ? "Device Credential"
                    : (type == (KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL))
                    ? "Strong biometrics, Device Credential"
                    : "NONE");
        } else {
            return "API30 (R)";
        }
    }

    /**
     * OR-combines the three dialog switches into a BiometricManager.Authenticators mask. With
     * device and strong checked the result is DEVICE_CREDENTIAL | BIOMETRIC_STRONG; with none
     * checked it is 0. Both the AndroidX and the platform builder receive this mask.
     */
    private int buildAllowedAuthenticators() {
        int result = 0;
        if (binding.swDialogCredentialDevice.isChecked()) {
            result |= BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        if (binding.swDialogCredentialWeak.isChecked()) {
            result |= BiometricManager.Authenticators.BIOMETRIC_WEAK;
        }
        if (binding.swDialogCredentialStrong.isChecked()) {
            result |= BiometricManager.Authenticators.BIOMETRIC_STRONG;
        }
        return result;
    }

    /**
     * Mirrors buildAllowedAuthenticators switch by switch for the prompt description; with weak
     * and strong checked it gives "Allowed authenticators: Weak Biometrics, Strong Biometrics".
     */
    private String buildAllowedAuthenticatorsString() {
        Collection<String> result = new ArrayList<>();
        if (binding.swDialogCredentialDevice.isChecked()) {
            result.add("Device");
        }
        if (binding.swDialogCredentialWeak.isChecked()) {
            result.add("Weak Biometrics");
        }
        if (binding.swDialogCredentialStrong.isChecked()) {
            result.add("Strong Biometrics");
        }
        if (result.isEmpty()) {
            result.add("None specified");
        }
        return "Allowed authenticators: " + TextUtils.join(", ", result);
    }

    /**
     * Shows the fingerprint dialog fragment, with a CryptoObject around the Signature when one is
     * given and null otherwise; the callback signs only when the result carries a CryptoObject.
     */
    private void showFingerprintManager(Signature signature) {
        FingerprintUiHelper.Callback callback = new FingerprintUiHelper.Callback() {
            @Override
            public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
                try {
                    if (result.getCryptoObject() == null) {
                        showText("Authentication succeeded");
                    } else {
                        // Signs the bytes of a new random UUID and shows the signature in Base64
                        // without line breaks.
                        Signature sig = result.getCryptoObject().getSignature();
                        sig.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
                        byte[] sign = sig.sign();
                        showText("Signature succeeded: " + Base64.encodeToString(sign, Base64.NO_WRAP));
                    }
                } catch (Exception e) {
                    showText("Error on sign: " + e.getMessage());
                    maybeAppendKeyStoreCode(e);
                    appendStacktrace(e);
                }
            }

            @Override
            public void onError() {
                showText("Fingerprint error");
            }

        };
        if (signature != null) {
            FingerprintAuthenticationDialogFragment.newInstance("Fingerprint Dialog", new FingerprintManager.CryptoObject(signature), callback)
                    .show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            FingerprintAuthenticationDialogFragment.newInstance("Fingerprint Dialog", null, callback)
                    .show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Builds an AndroidX prompt from the dialog switches, lists the chosen settings in its
     * description, and authenticates with or without a CryptoObject depending on whether a
     * Signature was passed.
     */
    private void showBiometricPromptAndroidX(Handler handler, Signature signature) {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        Collection<String> textToShow = new ArrayList<>();
        boolean checked = binding.swDialogConfirmation.isChecked();
        textToShow.add("setConfirmationRequired=" + checked);
        builder.setConfirmationRequired(checked);

        // The AndroidX builder rejects a negative button when device credential is allowed and
        // requires one otherwise, so each branch sets exactly one of the two. From API 30 the full
        // authenticator mask is used; below that only the device switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!binding.swDialogCredentialDevice.isChecked()) {
                // we only set the negative button if we don't want to use the device credential
                builder.setNegativeButtonText("Cancel");
            }
            builder.setAllowedAuthenticators(buildAllowedAuthenticators());
            textToShow.add(buildAllowedAuthenticatorsString());
        } else if (binding.swDialogCredentialDevice.isChecked()) {
            textToShow.add("setDeviceCredentialAllowed=true");
            builder.setDeviceCredentialAllowed(true);
        } else {
            // we only set the negative button if we don't want to use the device credential
            builder.setNegativeButtonText("Cancel");
        }

        builder.setTitle("BiometricPrompt with AndroidX")
                .setDescription(TextUtils.join(", ", textToShow));

        if (signature != null) {
            builder.setSubtitle("Executing a signature operation");
        } else {
            builder.setSubtitle("Executing authentication");
        }

        BiometricPrompt.PromptInfo info = builder.build();

        // handler::post is the Executor, so all three callbacks are posted to the main looper.
        BiometricPrompt prompt = new BiometricPrompt(MainActivity.this, handler::post,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        showText("Authentication Error: " + errorCode + ", " + errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        try {
                            if (result.getCryptoObject() == null) {
                                showText("Authentication succeeded");
                            } else {
                                // requireNonNull turns a CryptoObject without a Signature into a
                                // NullPointerException, which is caught below and shown as a sign
                                // error.
                                Signature sig = Objects.requireNonNull(result.getCryptoObject().getSignature());
                                sig.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
                                byte[] sign = result.getCryptoObject().getSignature().sign();
                                showText("Signature succeeded: " + Base64.encodeToString(sign, Base64.NO_WRAP));
                            }
                        } catch (Exception e) {
                            showText("Error on sign: " + e.getMessage());
                            maybeAppendKeyStoreCode(e);
                            appendStacktrace(e);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        showText("Authentication failed");
                    }
                });

        // Passing the CryptoObject ties the authentication to this Signature, which the success
        // callback then uses to sign.
        if (signature != null) {
            prompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
        } else {
            prompt.authenticate(info);
        }
    }

    /**
     * Same flow as the AndroidX prompt but with the platform BiometricPrompt, split into three
     * tiers: API 30 and up, API 29, and API 28.
     */
    private void showBiometricPromptAPI28(Handler handler, Signature signature) {
        android.hardware.biometrics.BiometricPrompt.Builder builder = new android.hardware.biometrics.BiometricPrompt.Builder(getApplicationContext());

        Collection<String> textToShow = new ArrayList<>();

        // setConfirmationRequired exists only from API 29; on API 28 the description just notes
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean checked = binding.swDialogConfirmation.isChecked();
            textToShow.add("setConfirmationRequired=" + checked);
            builder.setConfirmationRequired(checked);
        } else {
            textToShow.add("setConfirmationRequired requires API29 (Q)");
        }

        // From API 30 the authenticator mask applies, on API 29 only the device switch maps to
        // setDeviceCredentialAllowed, and on API 28 neither is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!binding.swDialogCredentialDevice.isChecked()) {
                // A tap on Cancel is reported through the same main-looper executor, and showText
                // then replaces the status view.
                builder.setNegativeButton("Cancel", handler::post,
                        (dialog, which) -> showText("Authentication canceled"));
            }
            builder.setAllowedAuthenticators(buildAllowedAuthenticators());
            textToShow.add(buildAllowedAuthenticatorsString());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (binding.swDialogCredentialDevice.isChecked()) {
                textToShow.add("setDeviceCredentialAllowed=true");
                builder.setDeviceCredentialAllowed(true);
            } else {
                builder.setNegativeButton("Cancel", handler::post,
                        (dialog, which) -> showText("Authentication canceled"));
            }
        } else {
            // On API 28 device credential cannot be enabled, so this branch only notes it in the
            // description and sets no negative button.
            if (binding.swDialogCredentialDevice.isChecked()) {
                textToShow.add("setDeviceCredentialAllowed requires API29 (Q)");
            } else {
                builder.setNegativeButton("Cancel", handler::post,
                        (dialog, which) -> showText("Authentication canceled"));
            }
        }

        builder.setTitle("BiometricPrompt with API28")
                .setDescription(TextUtils.join(", ", textToShow));

        if (signature != null) {
            builder.setSubtitle("Executing a signature operation");
        } else {
            builder.setSubtitle("Executing authentication");
        }

        android.hardware.biometrics.BiometricPrompt prompt = builder.build();

        android.hardware.biometrics.BiometricPrompt.AuthenticationCallback callback = new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                showText("Authentication Error: " + errorCode + ", " + errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                try {
                    if (result.getCryptoObject() == null) {
                        showText("Authentication succeeded");
                    } else {
                        Signature sig = result.getCryptoObject().getSignature();
                        sig.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
                        byte[] sign = sig.sign();
                        showText("Signature succeeded: " + Base64.encodeToString(sign, Base64.NO_WRAP));
                    }
                } catch (Exception e) {
                    showText("Error on sign: " + e.getMessage());
                    maybeAppendKeyStoreCode(e);
                    appendStacktrace(e);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                showText("Authentication failed");
            }
        };
        if (signature != null) {
            // A new CancellationSignal is created for each call and not kept, so only the user or
            // the system can end the prompt.
            prompt.authenticate(new android.hardware.biometrics.BiometricPrompt.CryptoObject(signature), new CancellationSignal(), handler::post, callback);
        } else {
            prompt.authenticate(new CancellationSignal(), handler::post, callback);
        }
    }

    /**
     * Treats the whole exception message as an integer keystore error code: a message of "-71"
     * appends " (NO_USER_CONFIRMATION)", while any non-numeric message throws
     * NumberFormatException and adds nothing. It then repeats for each cause down the chain, so a
     * code wrapped inside another exception is still found.
     */
    private void maybeAppendKeyStoreCode(Throwable e) {
        try {
            if (e.getMessage() != null) {
                int messageCode = Integer.parseInt(e.getMessage());
                String text = getTextForKeyStoreCode(messageCode);
                if (text != null) {
                    appendText(String.format(" (%s)", text));
                }
            }
        } catch (NumberFormatException ignored) {
        }

        if (e.getCause() != null) {
            maybeAppendKeyStoreCode(e.getCause());
        }
    }

    /**
     * printStackTrace also writes the cause chain, so the appended text covers every wrapped
     * exception.
     */
    private void appendStacktrace(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        appendText(stringWriter.toString());
    }

    /**
     * Maps only the two listed codes; every other number yields null, and the caller then appends
     * nothing.
     */
    private String getTextForKeyStoreCode(int messageCode) {
        switch (messageCode) {
            case -71: // KeyMint.ErrorCode.NO_USER_CONFIRMATION
                return "NO_USER_CONFIRMATION";
            case -69: // KeyMint.ErrorCode.PROOF_OF_PRESENCE_REQUIRED
                return "PROOF_OF_PRESENCE_REQUIRED";
            default:
                return null;
        }
    }

    /**
     * Signs the bytes of a random UUID with the key under "alias" without any prompt. This works
     * only when the key needs no authentication or an earlier one is still valid. retry is false
     * on the first try and true after the screen lock; exceptions other than
     * UserNotAuthenticatedException propagate to the caller.
     */
    private void signWithCallback(boolean retry) throws Exception {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("alias", null);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(UUID.randomUUID().toString().getBytes(Charset.defaultCharset()));
            byte[] sign = signature.sign();
            showText("Signature succeeded: " + Base64.encodeToString(sign, Base64.NO_WRAP));
        } catch (UserNotAuthenticatedException e) {
            showText("User authentication required: " + e.getMessage());
            maybeAppendKeyStoreCode(e);
            appendStacktrace(e);
            // The retry happens in onActivityResult under RC_SIGNATURE. If authentication is still
            // missing at that point, the error stays shown and the screen lock is not asked again.
            if (!retry) callDeviceCredentialIntent(RC_SIGNATURE);
        }
    }

    /**
     * Asks KeyguardManager for its screen-lock confirmation intent and starts it for a result
     * under requestCode, with a description that differs between the two flows. Without a
     * KeyguardManager it throws AssertionError, which is an Error and so passes through the
     * callers' catch (Exception) blocks.
     */
    private void callDeviceCredentialIntent(int requestCode) {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            String description = "Please confirm your screen lock to allow the crypto operation";
            if (requestCode == RC_AUTHENTICATION) {
                description = "Please confirm your screen lock";
            }
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("Biometrics", description);
            startActivityForResult(intent, requestCode);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Replaces the status text and writes it to the log framed by newlines, so each new message
     * starts a fresh block in the file.
     */
    private void showText(String text) {
        binding.tvStatus.setText(text + "\n");
        writeToLogFile("\n" + text + "\n");
    }

    /**
     * Used after showText for code names and stack traces; the view gets the text unchanged, while
     * the log gets a leading newline so each piece starts on its own line.
     */
    private void appendText(String text) {
        binding.tvStatus.append(text);
        writeToLogFile("\n" + text);
    }

    /**
     * RC_SIGNATURE with RESULT_OK retries signing once with retry set to true. A non-OK result for
     * either request returns early without calling super, while other request codes go straight to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGNATURE) {
            if (resultCode == RESULT_OK) {
                try {
                    signWithCallback(true);
                } catch (Exception e) {
                    showText("Error on sign: " + e.getMessage());
                    maybeAppendKeyStoreCode(e);
                    appendStacktrace(e);
                }
            } else {
                showText("User canceled signature: " + resultCode);
                return;
            }
        } else if (requestCode == RC_AUTHENTICATION) {
            if (resultCode == RESULT_OK) {
                showText("Authentication succeeded");
            } else {
                showText("User canceled authentication: " + resultCode);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the file in append mode on every write and closes it via try-with-resources, so
     * nothing stays open between calls. On failure it writes to the view directly rather than
     * through appendText, which would call this method again.
     */
    private void writeToLogFile(String text) {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(logFile, true))) {
            writer.append(text);
        } catch (Exception e) {
            binding.tvStatus.append("Error on log file: " + e.getMessage());
            binding.tvStatus.append(Log.getStackTraceString(e));
        }
    }

    /**
     * Only makes sure files/backup exists and returns a path named "log-" plus the current time in
     * milliseconds plus ".txt"; the file itself appears on the first write. The "log" prefix is
     * what the export and clear filters match.
     */
    private File createLogFileIfNotExists() {
        File directory = new File(getFilesDir(), "backup");
        if (!directory.exists()) {
            directory.mkdir();
        }
        return new File(directory, "log-" + System.currentTimeMillis() + ".txt");
    }
}
