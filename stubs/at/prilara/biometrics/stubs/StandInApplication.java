package at.prilara.biometrics.stubs;

import android.app.Application;
import android.security.apc.IProtectedConfirmation;

import java.security.GeneralSecurityException;
import java.security.Security;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in setup of the host: the Application that robolectric.properties names instead of the
 * manifest's. It installs the stand-ins for what a phone has and Robolectric lacks, fresh for
 * every start.
 */
public class StandInApplication extends Application {

    public final ProtectedConfirmationStandIn protectedConfirmation = new ProtectedConfirmationStandIn();

    @Override
    public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        try {
            Security.insertProviderAt(new AndroidKeyStoreStandIn(), 1);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        ShadowServiceManager.addBinderService("android.security.apc", IProtectedConfirmation.class,
                protectedConfirmation);
    }
}
