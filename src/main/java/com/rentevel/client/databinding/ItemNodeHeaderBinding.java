/*
 * Inflates a node list header row and returns its LinearLayout root together with its single
 * header text view; bind throws a NullPointerException naming the id if that text view is missing.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rentevel.client.R;

public final class ItemNodeHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView headerText;

  /**
   * Private; bind constructs it only after the lookup succeeds.
   */
  private ItemNodeHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView headerText) {
    this.rootView = rootView;
    this.headerText = headerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNodeHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNodeHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps inflate returning the header itself, which bind needs; attaching is done with
    // addView.
    View root = inflater.inflate(R.layout.item_node_header, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNodeHeaderBinding bind(@NonNull View rootView) {
    // With a single lookup there is no labeled block; a null result throws directly with the id's
    // resource name.
    int id = R.id.headerText;
    TextView headerText = ViewBindings.findChildViewById(rootView, id);
    if (headerText == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(id)));
    }
    // The root must be a LinearLayout or this cast throws ClassCastException.
    return new ItemNodeHeaderBinding((LinearLayout) rootView, headerText);
  }
}
