package at.prilara.biometrics.stubs;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's biometric system prompt: a shadow of the platform BiometricPrompt,
 * registered through robolectric.properties (shadows=) in place of Robolectric's own, whose
 * success result carries no CryptoObject. It keeps the latest authenticate call: the callback,
 * its executor, the CryptoObject (or none) and the negative button. Its caller, in the user's
 * place, makes it succeed with that CryptoObject, fail once, end with an error or press the
 * negative button. The AndroidX prompt uses the platform prompt on this SDK, so it serves both.
 */
@Implements(BiometricPrompt.class)
public class BiometricPromptStandIn {

    private static BiometricPrompt.CryptoObject cryptoObject;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;
    private static Object negativeButton;

    @RealObject
    private BiometricPrompt prompt;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        BiometricPromptStandIn.cryptoObject = crypto;
        BiometricPromptStandIn.executor = executor;
        BiometricPromptStandIn.callback = callback;
        negativeButton = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
    }

    /** The user is recognised; the result carries the CryptoObject of the call. */
    public static void succeed() {
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                cryptoObject, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> callback.onAuthenticationSucceeded(result));
    }

    /** One try that is not recognised; the prompt stays. */
    public static void failOnce() {
        executor.execute(callback::onAuthenticationFailed);
    }

    public static void error(int code, String text) {
        executor.execute(() -> callback.onAuthenticationError(code, text));
    }

    public static boolean hasNegativeButton() {
        return negativeButton != null;
    }

    public static void pressNegativeButton() {
        Executor buttonExecutor = ReflectionHelpers.getField(negativeButton, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(negativeButton, "listener");
        buttonExecutor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }

    @Resetter
    public static void reset() {
        cryptoObject = null;
        executor = null;
        callback = null;
        negativeButton = null;
    }
}
