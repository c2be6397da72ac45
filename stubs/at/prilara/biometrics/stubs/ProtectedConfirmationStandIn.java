package at.prilara.biometrics.stubs;

import android.os.RemoteException;
import android.security.apc.IConfirmationCallback;
import android.security.apc.IProtectedConfirmation;
import android.security.apc.ResponseCode;

import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone's Protected Confirmation screen: the binder service
 * "android.security.apc" that Robolectric lacks, registered by StandInApplication. It keeps the
 * latest prompt (callback, prompt text, extra data) and lets its caller, in the user's place,
 * confirm, cancel or abort it. A confirmation hands back the data as a phone forms it: the CBOR
 * map of "prompt" to the prompt text and "extra" to the extra data.
 */
public class ProtectedConfirmationStandIn extends IProtectedConfirmation.Stub {

    private IConfirmationCallback callback;
    private String promptText;
    private byte[] extraData;

    @Override
    public void presentPrompt(IConfirmationCallback listener, String promptText, byte[] extraData,
                              String locale, int uiOptions) {
        this.callback = listener;
        this.promptText = promptText;
        this.extraData = extraData;
    }

    @Override
    public void cancelPrompt(IConfirmationCallback listener) {
        callback = null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public void confirm() throws IOException, RemoteException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try (CBORGenerator cbor = new CBORFactory().createGenerator(message)) {
            cbor.writeStartObject(null, 2);
            cbor.writeStringField("prompt", promptText);
            cbor.writeBinaryField("extra", extraData);
            cbor.writeEndObject();
        }
        answer(ResponseCode.OK, message.toByteArray());
    }

    /** The user dismisses the prompt. */
    public void cancel() throws RemoteException {
        answer(ResponseCode.CANCELLED, null);
    }

    /** The prompt is taken down without the user, e.g. by an incoming call. */
    public void abort() throws RemoteException {
        answer(ResponseCode.ABORTED, null);
    }

    private void answer(int responseCode, byte[] data) throws RemoteException {
        IConfirmationCallback listener = callback;
        callback = null;
        listener.onCompleted(responseCode, data);
    }
}
