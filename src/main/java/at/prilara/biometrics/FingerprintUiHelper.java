/*
 * Drives the fingerprint icon and status text during one FingerprintManager authentication and
 * passes the outcome to a Callback. startListening begins a scan with a fresh CancellationSignal,
 * and stopListening cancels it. The helper itself receives the system's authentication events.
 * Errors, help hints and failed matches show a warning for 600 ms before a shared runnable
 * restores the idle hint. A success shows its own state and reports after 600 ms.
 */
package at.prilara.biometrics;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Small helper class to manage text/icon around fingerprint authentication UI.
 */
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    private static final long ERROR_TIMEOUT_MILLIS = 600;
    private static final long SUCCESS_DELAY_MILLIS = 600;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;

    private final Callback mCallback;

    /**
     * Restores the idle look, and showError reschedules it so that only the latest message's timer
     * runs.
     */
    private final Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.hint_color, null));
            mErrorTextView.setText("Touch sensor");
            mIcon.setImageResource(R.drawable.ic_fingerprint);
        }
    };

    public interface Callback {

        void onAuthenticated(FingerprintManager.AuthenticationResult result);

        void onError();
    }

    private CancellationSignal mCancellationSignal;

    /**
     * Set before our own cancel, so the error the system then reports is neither shown nor passed
     * on.
     */
    private boolean mSelfCancelled;

    FingerprintUiHelper(FingerprintManager fingerprintManager,
                        ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    public boolean isNoFingerprintAuthAvailable() {
        return mFingerprintManager == null ||
                !mFingerprintManager.isHardwareDetected() ||
                !mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // With no manager, no hardware or no enrolled finger, nothing starts and the previous
        // signal is left as it was.
        if (isNoFingerprintAuthAvailable()) return;

        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */,
                        this, null);
        mIcon.setImageResource(R.drawable.ic_fingerprint);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            // Clearing the signal makes a second stopListening do nothing.
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!mSelfCancelled) {
            showError(errString);
            // The callback runs 600 ms later so that the error text is seen first.
            mIcon.postDelayed(mCallback::onError, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError("Not recognized");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Drops a pending reset so that the idle hint does not overwrite the success message.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.success_color, null));
        mErrorTextView.setText("Fingerprint recognized");
        mIcon.postDelayed(
                () -> mCallback.onAuthenticated(result),
                SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color, null));
        // Removing the earlier post restarts the timer: for two errors 400 ms apart, the warning
        // stays until 600 ms after the second.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }
}
