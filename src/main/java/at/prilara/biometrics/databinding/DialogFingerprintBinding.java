/*
 * Binds the views of the fingerprint dialog layout to typed fields, so callers reach them without
 * repeated lookups. Callers either inflate the layout through one of the inflate methods or pass
 * an already inflated root to bind. Both routes end in bind, which looks up each required child by
 * ID in a fixed order and builds the holder only when every one is found. The first missing view
 * stops the search and raises a NullPointerException naming that view's resource. The root must be
 * a LinearLayout, since bind casts it.
 */
package at.prilara.biometrics.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.biometrics.R;

public final class DialogFingerprintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final RelativeLayout fingerprintContainer;

  @NonNull
  public final TextView fingerprintDescription;

  @NonNull
  public final ImageView fingerprintIcon;

  @NonNull
  public final TextView fingerprintStatus;

  @NonNull
  public final Space spacer;

  /**
   * The constructor is private, so bind is the only way to create instances, and every field is
   * non-null once a binding exists.
   */
  private DialogFingerprintBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonPanel, @NonNull Button cancelButton,
      @NonNull RelativeLayout fingerprintContainer, @NonNull TextView fingerprintDescription,
      @NonNull ImageView fingerprintIcon, @NonNull TextView fingerprintStatus,
      @NonNull Space spacer) {
    this.rootView = rootView;
    this.buttonPanel = buttonPanel;
    this.cancelButton = cancelButton;
    this.fingerprintContainer = fingerprintContainer;
    this.fingerprintDescription = fingerprintDescription;
    this.fingerprintIcon = fingerprintIcon;
    this.fingerprintStatus = fingerprintStatus;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFingerprintBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against any container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFingerprintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned View as the layout root rather than the parent, which bind
    // needs to search its children; attaching happens separately below.
    View root = inflater.inflate(R.layout.dialog_fingerprint, parent, false);
    if (attachToParent) {
      // The parent must be non-null whenever attachToParent is true, or this call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFingerprintBinding bind(@NonNull View rootView) {
    // Holds the last ID tried, so after a break it identifies the view that was not found.
    int id;
    // Any break out of this labeled block skips the constructor and falls through to the error
    // below.
    missingId: {
      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.fingerprint_container;
      RelativeLayout fingerprintContainer = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintContainer == null) {
        break missingId;
      }

      id = R.id.fingerprint_description;
      TextView fingerprintDescription = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintDescription == null) {
        break missingId;
      }

      id = R.id.fingerprint_icon;
      ImageView fingerprintIcon = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintIcon == null) {
        break missingId;
      }

      id = R.id.fingerprint_status;
      TextView fingerprintStatus = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintStatus == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root element is not a LinearLayout.
      return new DialogFingerprintBinding((LinearLayout) rootView, buttonPanel, cancelButton,
          fingerprintContainer, fingerprintDescription, fingerprintIcon, fingerprintStatus, spacer);
    }
    // Resolves the numeric ID to its resource name so the exception message identifies the missing
    // view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
