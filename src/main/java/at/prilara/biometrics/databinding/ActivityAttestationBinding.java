/*
 * Binds the activity_attestation layout to typed fields. inflate builds the view tree and then
 * calls bind, which looks up the one required TextView child and keeps the root cast to
 * LinearLayout. If the child is absent, bind throws NullPointerException naming its id.
 */
package at.prilara.biometrics.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.prilara.biometrics.R;

@SuppressWarnings("deprecation")
public final class ActivityAttestationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAttestation;

  private ActivityAttestationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvAttestation) {
    this.rootView = rootView;
    this.tvAttestation = tvAttestation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAttestationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAttestationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand, so bind always receives the layout's own
    // root; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_attestation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAttestationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A missing child breaks out of this labeled block, which leaves id set to the resource that
    // was not found for the error below.
    missingId: {
      id = R.id.tvAttestation;
      TextView tvAttestation = ViewBindings.findChildViewById(rootView, id);
      if (tvAttestation == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, or it throws ClassCastException.
      return new ActivityAttestationBinding((LinearLayout) rootView, tvAttestation);
    }
    // The message uses the resource name instead of the raw int id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
