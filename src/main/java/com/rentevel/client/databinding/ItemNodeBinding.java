/*
 * Inflates a node list row card and returns references to its latency text, node text and a plain
 * View status dot. The inflate overloads lead into bind, which looks up the three children by id
 * and constructs the binding only when all are found, or throws a NullPointerException naming the
 * first missing one.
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

import com.google.android.material.card.MaterialCardView;
import com.rentevel.client.R;

public final class ItemNodeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView latencyText;

  @NonNull
  public final TextView nodeText;

  /**
   * Held as a plain View, so a view of any class with this id passes the lookup.
   */
  @NonNull
  public final View statusDot;

  /**
   * Private; only bind constructs it after checking each view.
   */
  private ItemNodeBinding(@NonNull MaterialCardView rootView, @NonNull TextView latencyText,
      @NonNull TextView nodeText, @NonNull View statusDot) {
    this.rootView = rootView;
    this.latencyText = latencyText;
    this.nodeText = nodeText;
    this.statusDot = statusDot;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never passed to the inflater, so the returned view is the card, not parent.
    View root = inflater.inflate(R.layout.item_node, parent, false);
    // A true flag with a null parent throws here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Lookups run latencyText, nodeText, statusDot; a break at any of them leaves id naming that
    // view, and later ones are not searched.
    missingId: {
      id = R.id.latencyText;
      TextView latencyText = ViewBindings.findChildViewById(rootView, id);
      if (latencyText == null) {
        break missingId;
      }

      id = R.id.nodeText;
      TextView nodeText = ViewBindings.findChildViewById(rootView, id);
      if (nodeText == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      // The root must be a MaterialCardView for this cast to succeed.
      return new ItemNodeBinding((MaterialCardView) rootView, latencyText, nodeText, statusDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
