package at.prilara.biometrics;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog which uses fingerprint APIs to authenticate the user, and dismisses itself
 * if fingerprint authentication is not available.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;

    private String mTitle;

    /**
     * Do not create a new Fragment when the Activity is re-created such as orientation changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its fields across configuration changes, because the crypto
        // object and callback are set only by newInstance and are not saved in the bundle. A dialog
        // that the system restores after killing the process has neither, and closes itself.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requireDialog().setTitle(mTitle);

        View v = inflater.inflate(R.layout.dialog_fingerprint, container, false);

        v.<Button>findViewById(R.id.cancel_button)
                .setOnClickListener(_v -> dismiss());

        mFingerprintUiHelper = new FingerprintUiHelper(
                requireActivity().getSystemService(FingerprintManager.class),
                v.<ImageView>findViewById(R.id.fingerprint_icon),
                v.<TextView>findViewById(R.id.fingerprint_status),
                mCallback);

        // With no callback, no hardware or no enrolled finger the dialog closes at once; it is
        // removed before it resumes, so it never listens and the callback never fires.
        if (mCallback == null || mFingerprintUiHelper.isNoFingerprintAuthAvailable()) dismiss();

        return v;
    }

    private FingerprintUiHelper.Callback mCallback;

    public static FingerprintAuthenticationDialogFragment newInstance(String title,
                                                                      FingerprintManager.CryptoObject cryptoObject,
                                                                      FingerprintUiHelper.Callback callback) {

        FingerprintAuthenticationDialogFragment frag = new FingerprintAuthenticationDialogFragment();
        frag.mTitle = title;
        frag.mCryptoObject = cryptoObject;
        // Wraps the caller's callback so the dialog is dismissed before the success result is
        // passed on; errors are forwarded without dismissing.
        frag.mCallback = new FingerprintUiHelper.Callback() {
            @Override
            public void onAuthenticated(FingerprintManager.AuthenticationResult result) {
                frag.dismiss();
                callback.onAuthenticated(result);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        };

        return frag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening starts on every resume and stops on every pause, so the sensor is released
        // while the dialog is hidden.
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintUiHelper.stopListening();
    }
}
