/*
 * Builds a typed holder for the account screen layout. inflate produces the view tree, and bind
 * collects twelve child views: eight MaterialTextViews for the email, expiry, plan and traffic
 * labels and values, two MaterialButtons, a ProgressBar and a MaterialCardView. Each is kept in a
 * final public field. Both inflate overloads end in bind, and bind can be used alone on an
 * existing tree. Callers read the fields to fill in values and wire up the buttons, then place
 * getRoot() on screen.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.rentevel.client.R;

public final class FragmentAccountBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView emailLabel;

  @NonNull
  public final MaterialTextView emailText;

  @NonNull
  public final MaterialTextView expiryLabel;

  @NonNull
  public final MaterialTextView expiryText;

  @NonNull
  public final MaterialButton exportLogButton;

  @NonNull
  public final MaterialTextView planLabel;

  @NonNull
  public final MaterialTextView planText;

  @NonNull
  public final MaterialButton renewButton;

  @NonNull
  public final MaterialTextView trafficLabel;

  @NonNull
  public final ProgressBar trafficProgressBar;

  @NonNull
  public final MaterialTextView trafficText;

  @NonNull
  public final MaterialCardView userInfoCard;

  /**
   * Private and reached only from bind after all twelve lookups succeed, so no field is ever null.
   */
  private FragmentAccountBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView emailLabel, @NonNull MaterialTextView emailText,
      @NonNull MaterialTextView expiryLabel, @NonNull MaterialTextView expiryText,
      @NonNull MaterialButton exportLogButton, @NonNull MaterialTextView planLabel,
      @NonNull MaterialTextView planText, @NonNull MaterialButton renewButton,
      @NonNull MaterialTextView trafficLabel, @NonNull ProgressBar trafficProgressBar,
      @NonNull MaterialTextView trafficText, @NonNull MaterialCardView userInfoCard) {
    this.rootView = rootView;
    this.emailLabel = emailLabel;
    this.emailText = emailText;
    this.expiryLabel = expiryLabel;
    this.expiryText = expiryText;
    this.exportLogButton = exportLogButton;
    this.planLabel = planLabel;
    this.planText = planText;
    this.renewButton = renewButton;
    this.trafficLabel = trafficLabel;
    this.trafficProgressBar = trafficProgressBar;
    this.trafficText = trafficText;
    this.userInfoCard = userInfoCard;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so root is the layout's own root view; the parent, if
    // given, only shapes its layout parameters until the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id first, then looks the view up below the root; a null result jumps past
    // the return to the exception code with id still naming that view.
    missingId: {
      id = R.id.emailLabel;
      // findChildViewById returns a type inferred from this variable, so a view with this id but
      // an unrelated class throws ClassCastException at the assignment instead of producing null.
      MaterialTextView emailLabel = ViewBindings.findChildViewById(rootView, id);
      if (emailLabel == null) {
        break missingId;
      }

      id = R.id.emailText;
      MaterialTextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      id = R.id.expiryLabel;
      MaterialTextView expiryLabel = ViewBindings.findChildViewById(rootView, id);
      if (expiryLabel == null) {
        break missingId;
      }

      id = R.id.expiryText;
      MaterialTextView expiryText = ViewBindings.findChildViewById(rootView, id);
      if (expiryText == null) {
        break missingId;
      }

      id = R.id.exportLogButton;
      MaterialButton exportLogButton = ViewBindings.findChildViewById(rootView, id);
      if (exportLogButton == null) {
        break missingId;
      }

      id = R.id.planLabel;
      MaterialTextView planLabel = ViewBindings.findChildViewById(rootView, id);
      if (planLabel == null) {
        break missingId;
      }

      id = R.id.planText;
      MaterialTextView planText = ViewBindings.findChildViewById(rootView, id);
      if (planText == null) {
        break missingId;
      }

      id = R.id.renewButton;
      MaterialButton renewButton = ViewBindings.findChildViewById(rootView, id);
      if (renewButton == null) {
        break missingId;
      }

      id = R.id.trafficLabel;
      MaterialTextView trafficLabel = ViewBindings.findChildViewById(rootView, id);
      if (trafficLabel == null) {
        break missingId;
      }

      id = R.id.trafficProgressBar;
      // If this lookup fails, id stays at trafficProgressBar, so the exception names it even
      // though the nine views before it were found; those earlier results are discarded.
      ProgressBar trafficProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (trafficProgressBar == null) {
        break missingId;
      }

      id = R.id.trafficText;
      MaterialTextView trafficText = ViewBindings.findChildViewById(rootView, id);
      if (trafficText == null) {
        break missingId;
      }

      id = R.id.userInfoCard;
      MaterialCardView userInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (userInfoCard == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new FragmentAccountBinding((ConstraintLayout) rootView, emailLabel, emailText,
          expiryLabel, expiryText, exportLogButton, planLabel, planText, renewButton, trafficLabel,
          trafficProgressBar, trafficText, userInfoCard);
    }
    // getResourceName turns the integer id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
