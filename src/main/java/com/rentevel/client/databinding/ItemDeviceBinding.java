/*
 * Inflates a device list item, a MaterialCardView, and returns references to its three text views
 * and its revoke button. The inflate overloads feed bind, which looks up the four children in a
 * fixed order and builds the binding only when all exist; the first missing id is named in a
 * thrown NullPointerException.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.rentevel.client.R;

public final class ItemDeviceBinding implements ViewBinding {
  /**
   * getRoot exposes this card typed as MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView deviceLastActiveText;

  @NonNull
  public final TextView deviceNameText;

  @NonNull
  public final TextView deviceUuidText;

  @NonNull
  public final MaterialButton revokeButton;

  /**
   * Private so that only a fully checked result of bind is constructed.
   */
  private ItemDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView deviceLastActiveText, @NonNull TextView deviceNameText,
      @NonNull TextView deviceUuidText, @NonNull MaterialButton revokeButton) {
    this.rootView = rootView;
    this.deviceLastActiveText = deviceLastActiveText;
    this.deviceNameText = deviceNameText;
    this.deviceUuidText = deviceUuidText;
    this.revokeButton = revokeButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the card has no layout params from a list container yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the card itself rather than parent, which bind needs
    // as its root.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // On any null the break skips the return and id names the missing view; for example,
    // deviceUuidText when the name and last-active texts were found but it was not.
    missingId: {
      id = R.id.deviceLastActiveText;
      TextView deviceLastActiveText = ViewBindings.findChildViewById(rootView, id);
      if (deviceLastActiveText == null) {
        break missingId;
      }

      id = R.id.deviceNameText;
      TextView deviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameText == null) {
        break missingId;
      }

      id = R.id.deviceUuidText;
      TextView deviceUuidText = ViewBindings.findChildViewById(rootView, id);
      if (deviceUuidText == null) {
        break missingId;
      }

      id = R.id.revokeButton;
      MaterialButton revokeButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeButton == null) {
        break missingId;
      }

      // The root must be a MaterialCardView, or this cast throws once the lookups have passed.
      return new ItemDeviceBinding((MaterialCardView) rootView, deviceLastActiveText, deviceNameText,
          deviceUuidText, revokeButton);
    }
    // id holds the last lookup tried, which is the one that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
