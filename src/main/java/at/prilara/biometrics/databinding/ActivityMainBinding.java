/*
 * Binds the activity_main layout to typed fields for 31 child views under a NestedScrollView root:
 * eleven buttons, four dividers, one spinner, twelve switches and three text views. The inflate
 * overloads build the view tree and pass its root to bind. bind looks up each child by id in a
 * fixed order and either returns a binding holding all of them or throws NullPointerException
 * naming the first id it could not find. A binding never changes once built and holds no other
 * state.
 */
package at.prilara.biometrics.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.biometrics.R;

@SuppressWarnings("deprecation")
public final class ActivityMainBinding implements ViewBinding {
  /**
   * bind casts the given root to NestedScrollView, so the layout's top element must be one.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Fields are listed alphabetically by id. Each is found during bind and is never null once a
   * binding exists.
   */
  @NonNull
  public final Button btAttestation;

  @NonNull
  public final Button btClearLogs;

  @NonNull
  public final Button btCreateKey;

  @NonNull
  public final Button btExportAttestation;

  @NonNull
  public final Button btExportLogs;

  @NonNull
  public final Button btKeyInfo;

  @NonNull
  public final Button btProtectedConfirmation;

  @NonNull
  public final Button btSignBiometric;

  @NonNull
  public final Button btSignBiometricAndroidX;

  @NonNull
  public final Button btSignDeviceCredential;

  @NonNull
  public final Button btSignFingerprint;

  /**
   * These dividers are typed as plain View, so any view class with these ids satisfies bind, yet
   * each must still be present.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  /**
   * The only Spinner; its items and selection are not set by the binding.
   */
  @NonNull
  public final Spinner spAuthTimeout;

  /**
   * Twelve SwitchCompat fields follow in alphabetical order, each required like the buttons.
   */
  @NonNull
  public final SwitchCompat swAttestation;

  @NonNull
  public final SwitchCompat swDialogConfirmation;

  @NonNull
  public final SwitchCompat swDialogCredentialDevice;

  @NonNull
  public final SwitchCompat swDialogCredentialStrong;

  @NonNull
  public final SwitchCompat swDialogCredentialWeak;

  @NonNull
  public final SwitchCompat swDialogCrypto;

  @NonNull
  public final SwitchCompat swKeyAuthBiometricStrong;

  @NonNull
  public final SwitchCompat swKeyAuthDevice;

  @NonNull
  public final SwitchCompat swStrongBox;

  @NonNull
  public final SwitchCompat swUserAuthentication;

  @NonNull
  public final SwitchCompat swUserConfirmation;

  @NonNull
  public final SwitchCompat swUserPresence;

  /**
   * Three TextViews close the list.
   */
  @NonNull
  public final TextView tvAuthTimeout;

  @NonNull
  public final TextView tvExplanation;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so a binding comes only from inflate or bind, which pass the root and 31 children.
   * Arguments must stay in the same order as the call in bind: many neighbouring parameters share
   * a type, so swapping two of them would still compile and would bind the wrong views.
   */
  private ActivityMainBinding(@NonNull NestedScrollView rootView, @NonNull Button btAttestation,
      @NonNull Button btClearLogs, @NonNull Button btCreateKey,
      @NonNull Button btExportAttestation, @NonNull Button btExportLogs,
      @NonNull Button btKeyInfo, @NonNull Button btProtectedConfirmation,
      @NonNull Button btSignBiometric, @NonNull Button btSignBiometricAndroidX,
      @NonNull Button btSignDeviceCredential, @NonNull Button btSignFingerprint,
      @NonNull View divider1, @NonNull View divider2, @NonNull View divider3,
      @NonNull View divider4, @NonNull Spinner spAuthTimeout,
      @NonNull SwitchCompat swAttestation, @NonNull SwitchCompat swDialogConfirmation,
      @NonNull SwitchCompat swDialogCredentialDevice,
      @NonNull SwitchCompat swDialogCredentialStrong,
      @NonNull SwitchCompat swDialogCredentialWeak, @NonNull SwitchCompat swDialogCrypto,
      @NonNull SwitchCompat swKeyAuthBiometricStrong, @NonNull SwitchCompat swKeyAuthDevice,
      @NonNull SwitchCompat swStrongBox, @NonNull SwitchCompat swUserAuthentication,
      @NonNull SwitchCompat swUserConfirmation, @NonNull SwitchCompat swUserPresence,
      @NonNull TextView tvAuthTimeout, @NonNull TextView tvExplanation, @NonNull TextView tvStatus) {
    // Plain assignments; all lookups and checks have already happened in bind.
    this.rootView = rootView;
    this.btAttestation = btAttestation;
    this.btClearLogs = btClearLogs;
    this.btCreateKey = btCreateKey;
    this.btExportAttestation = btExportAttestation;
    this.btExportLogs = btExportLogs;
    this.btKeyInfo = btKeyInfo;
    this.btProtectedConfirmation = btProtectedConfirmation;
    this.btSignBiometric = btSignBiometric;
    this.btSignBiometricAndroidX = btSignBiometricAndroidX;
    this.btSignDeviceCredential = btSignDeviceCredential;
    this.btSignFingerprint = btSignFingerprint;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.spAuthTimeout = spAuthTimeout;
    this.swAttestation = swAttestation;
    this.swDialogConfirmation = swDialogConfirmation;
    this.swDialogCredentialDevice = swDialogCredentialDevice;
    this.swDialogCredentialStrong = swDialogCredentialStrong;
    this.swDialogCredentialWeak = swDialogCredentialWeak;
    this.swDialogCrypto = swDialogCrypto;
    this.swKeyAuthBiometricStrong = swKeyAuthBiometricStrong;
    this.swKeyAuthDevice = swKeyAuthDevice;
    this.swStrongBox = swStrongBox;
    this.swUserAuthentication = swUserAuthentication;
    this.swUserConfirmation = swUserConfirmation;
    this.swUserPresence = swUserPresence;
    this.tvAuthTimeout = tvAuthTimeout;
    this.tvExplanation = tvExplanation;
    this.tvStatus = tvStatus;
  }

  /**
   * Returns the NestedScrollView type instead of View, which the covariant override allows.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Builds a tree attached to nothing, for the caller to set as content or add elsewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to the inflater as false and handled by addView afterwards, so the
    // inflater returns the layout's own root even when attaching. A non-null parent still supplies
    // layout params during inflation, and parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after any attachment, so a missing id throws with the view already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every lookup shares this labeled block. The first absent id breaks out with id still holding
    // its value, and the lookups after it are skipped.
    missingId: {
      id = R.id.btAttestation;
      // The generic result is cast on assignment, so a view with the right id but the wrong class
      // fails here with ClassCastException instead of the missing-view error.
      Button btAttestation = ViewBindings.findChildViewById(rootView, id);
      if (btAttestation == null) {
        break missingId;
      }

      // Lookups follow the field order, so with several ids missing the error names the earliest:
      // for example, btClearLogs is reported before tvStatus.
      id = R.id.btClearLogs;
      Button btClearLogs = ViewBindings.findChildViewById(rootView, id);
      if (btClearLogs == null) {
        break missingId;
      }

      id = R.id.btCreateKey;
      Button btCreateKey = ViewBindings.findChildViewById(rootView, id);
      if (btCreateKey == null) {
        break missingId;
      }

      id = R.id.btExportAttestation;
      Button btExportAttestation = ViewBindings.findChildViewById(rootView, id);
      if (btExportAttestation == null) {
        break missingId;
      }

      id = R.id.btExportLogs;
      Button btExportLogs = ViewBindings.findChildViewById(rootView, id);
      if (btExportLogs == null) {
        break missingId;
      }

      id = R.id.btKeyInfo;
      Button btKeyInfo = ViewBindings.findChildViewById(rootView, id);
      if (btKeyInfo == null) {
        break missingId;
      }

      id = R.id.btProtectedConfirmation;
      Button btProtectedConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (btProtectedConfirmation == null) {
        break missingId;
      }

      id = R.id.btSignBiometric;
      Button btSignBiometric = ViewBindings.findChildViewById(rootView, id);
      if (btSignBiometric == null) {
        break missingId;
      }

      // Each id needs its own lookup even when names overlap, as with btSignBiometric and
      // btSignBiometricAndroidX.
      id = R.id.btSignBiometricAndroidX;
      Button btSignBiometricAndroidX = ViewBindings.findChildViewById(rootView, id);
      if (btSignBiometricAndroidX == null) {
        break missingId;
      }

      id = R.id.btSignDeviceCredential;
      Button btSignDeviceCredential = ViewBindings.findChildViewById(rootView, id);
      if (btSignDeviceCredential == null) {
        break missingId;
      }

      id = R.id.btSignFingerprint;
      Button btSignFingerprint = ViewBindings.findChildViewById(rootView, id);
      if (btSignFingerprint == null) {
        break missingId;
      }

      // Dividers are checked like the widgets, so a layout without divider4 fails to bind although
      // the field is only a View.
      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.divider4;
      View divider4 = ViewBindings.findChildViewById(rootView, id);
      if (divider4 == null) {
        break missingId;
      }

      // A view with this id that is not a Spinner throws on assignment even though it was found.
      id = R.id.spAuthTimeout;
      Spinner spAuthTimeout = ViewBindings.findChildViewById(rootView, id);
      if (spAuthTimeout == null) {
        break missingId;
      }

      // The twelve switch lookups start here and all use the same pattern.
      id = R.id.swAttestation;
      SwitchCompat swAttestation = ViewBindings.findChildViewById(rootView, id);
      if (swAttestation == null) {
        break missingId;
      }

      id = R.id.swDialogConfirmation;
      SwitchCompat swDialogConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (swDialogConfirmation == null) {
        break missingId;
      }

      id = R.id.swDialogCredentialDevice;
      SwitchCompat swDialogCredentialDevice = ViewBindings.findChildViewById(rootView, id);
      if (swDialogCredentialDevice == null) {
        break missingId;
      }

      id = R.id.swDialogCredentialStrong;
      SwitchCompat swDialogCredentialStrong = ViewBindings.findChildViewById(rootView, id);
      if (swDialogCredentialStrong == null) {
        break missingId;
      }

      id = R.id.swDialogCredentialWeak;
      SwitchCompat swDialogCredentialWeak = ViewBindings.findChildViewById(rootView, id);
      if (swDialogCredentialWeak == null) {
        break missingId;
      }

      id = R.id.swDialogCrypto;
      SwitchCompat swDialogCrypto = ViewBindings.findChildViewById(rootView, id);
      if (swDialogCrypto == null) {
        break missingId;
      }

      id = R.id.swKeyAuthBiometricStrong;
      SwitchCompat swKeyAuthBiometricStrong = ViewBindings.findChildViewById(rootView, id);
      if (swKeyAuthBiometricStrong == null) {
        break missingId;
      }

      id = R.id.swKeyAuthDevice;
      SwitchCompat swKeyAuthDevice = ViewBindings.findChildViewById(rootView, id);
      if (swKeyAuthDevice == null) {
        break missingId;
      }

      id = R.id.swStrongBox;
      SwitchCompat swStrongBox = ViewBindings.findChildViewById(rootView, id);
      if (swStrongBox == null) {
        break missingId;
      }

      id = R.id.swUserAuthentication;
      SwitchCompat swUserAuthentication = ViewBindings.findChildViewById(rootView, id);
      if (swUserAuthentication == null) {
        break missingId;
      }

      id = R.id.swUserConfirmation;
      SwitchCompat swUserConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (swUserConfirmation == null) {
        break missingId;
      }

      id = R.id.swUserPresence;
      SwitchCompat swUserPresence = ViewBindings.findChildViewById(rootView, id);
      if (swUserPresence == null) {
        break missingId;
      }

      id = R.id.tvAuthTimeout;
      TextView tvAuthTimeout = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthTimeout == null) {
        break missingId;
      }

      id = R.id.tvExplanation;
      TextView tvExplanation = ViewBindings.findChildViewById(rootView, id);
      if (tvExplanation == null) {
        break missingId;
      }

      // This is the last required lookup, so reaching the return means all 31 children were found.
      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has succeeded, so a root of another type throws
      // ClassCastException even when every child is present.
      return new ActivityMainBinding((NestedScrollView) rootView, btAttestation, btClearLogs,
          btCreateKey, btExportAttestation, btExportLogs, btKeyInfo, btProtectedConfirmation,
          btSignBiometric, btSignBiometricAndroidX, btSignDeviceCredential, btSignFingerprint,
          divider1, divider2, divider3, divider4, spAuthTimeout, swAttestation,
          swDialogConfirmation, swDialogCredentialDevice, swDialogCredentialStrong,
          swDialogCredentialWeak, swDialogCrypto, swKeyAuthBiometricStrong, swKeyAuthDevice,
          swStrongBox, swUserAuthentication, swUserConfirmation, swUserPresence, tvAuthTimeout,
          tvExplanation, tvStatus);
    }
    // The int id left by the break is turned into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
