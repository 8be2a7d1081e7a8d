/*
 * Inflates an invite code item card and returns references to its copy icon, status chip, label
 * text and code text. Both inflate methods end in bind, which checks the four children by id in
 * order and builds the binding only if none is null; otherwise it throws a NullPointerException
 * naming the first missing id.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.rentevel.client.R;

public final class ItemInviteCodeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Held as an ImageView, not a button; the lookup for it only requires that class.
   */
  @NonNull
  public final ImageView btnCopy;

  @NonNull
  public final Chip chipStatus;

  @NonNull
  public final TextView textCodeLabel;

  @NonNull
  public final TextView textInviteCode;

  /**
   * Private: instances come only from bind, after every lookup succeeded.
   */
  private ItemInviteCodeBinding(@NonNull MaterialCardView rootView, @NonNull ImageView btnCopy,
      @NonNull Chip chipStatus, @NonNull TextView textCodeLabel, @NonNull TextView textInviteCode) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.chipStatus = chipStatus;
    this.textCodeLabel = textCodeLabel;
    this.textInviteCode = textInviteCode;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInviteCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent and no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInviteCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is false so inflate returns the card itself, which bind casts; attaching is left
    // to addView.
    View root = inflater.inflate(R.layout.item_invite_code, parent, false);
    // parent must be non-null here or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInviteCodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // If chipStatus is missing, for example, the break leaves id at chipStatus and the two text
    // views are never searched.
    missingId: {
      id = R.id.btnCopy;
      ImageView btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.chipStatus;
      Chip chipStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipStatus == null) {
        break missingId;
      }

      id = R.id.textCodeLabel;
      TextView textCodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (textCodeLabel == null) {
        break missingId;
      }

      id = R.id.textInviteCode;
      TextView textInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (textInviteCode == null) {
        break missingId;
      }

      // The cast runs after all four lookups; a root of another class throws ClassCastException.
      return new ItemInviteCodeBinding((MaterialCardView) rootView, btnCopy, chipStatus,
          textCodeLabel, textInviteCode);
    }
    // Reached only through a break from the block above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
