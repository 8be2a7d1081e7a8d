/*
 * Builds a typed holder for the subscription-expired screen. inflate turns the layout resource
 * into a view tree and hands its root to bind. bind looks up five child views by id and stores
 * them in final public fields. The one-argument inflate delegates to the three-argument one, so
 * both paths end in bind, which can also be called on a tree inflated elsewhere.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rentevel.client.R;

public final class ActivitySubscriptionExpiredBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final TextView expiredDesc;

  @NonNull
  public final ImageView expiredIcon;

  @NonNull
  public final TextView expiredTitle;

  @NonNull
  public final MaterialButton renewButton;

  /**
   * Private, so bind is the only way to get an instance, and every field is known to be non-null
   * once it returns.
   */
  private ActivitySubscriptionExpiredBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull TextView expiredDesc,
      @NonNull ImageView expiredIcon, @NonNull TextView expiredTitle,
      @NonNull MaterialButton renewButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.expiredDesc = expiredDesc;
    this.expiredIcon = expiredIcon;
    this.expiredTitle = expiredTitle;
    this.renewButton = renewButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionExpiredBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionExpiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root, while a non-null parent
    // still supplies layout parameters; attaching is done by hand below, and a true flag with a
    // null parent fails with NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_subscription_expired, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionExpiredBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup jump straight to the error code. Because id is
    // set before every lookup, it names the first view not found: if backButton is found but
    // expiredDesc is absent, the message names expiredDesc.
    missingId: {
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.expiredDesc;
      TextView expiredDesc = ViewBindings.findChildViewById(rootView, id);
      if (expiredDesc == null) {
        break missingId;
      }

      id = R.id.expiredIcon;
      ImageView expiredIcon = ViewBindings.findChildViewById(rootView, id);
      if (expiredIcon == null) {
        break missingId;
      }

      id = R.id.expiredTitle;
      TextView expiredTitle = ViewBindings.findChildViewById(rootView, id);
      if (expiredTitle == null) {
        break missingId;
      }

      id = R.id.renewButton;
      MaterialButton renewButton = ViewBindings.findChildViewById(rootView, id);
      if (renewButton == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed; the cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new ActivitySubscriptionExpiredBinding((ConstraintLayout) rootView, backButton,
          expiredDesc, expiredIcon, expiredTitle, renewButton);
    }
    // getResourceName gives the full name in package:type/entry form, which is appended to the
    // fixed message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
