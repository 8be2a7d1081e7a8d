/*
 * Inflates the bottom sheet form of the node list and returns typed references to its root and
 * five child views, one of them a plain View used as a drag handle. The two inflate overloads lead
 * into bind, which looks each child up by id in a fixed order and builds the binding only if every
 * one is present; the first absent id is reported in a thrown NullPointerException.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rentevel.client.R;

public final class FragmentNodeListBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionButtonContainer;

  /**
   * Typed only as View, so bind accepts a view of any class under this id.
   */
  @NonNull
  public final View dragHandle;

  @NonNull
  public final RecyclerView nodeRecyclerView;

  @NonNull
  public final MaterialButton refreshNodeButton;

  @NonNull
  public final MaterialButton testAllButton;

  /**
   * Private: only bind constructs it, so no field can hold null.
   */
  private FragmentNodeListBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionButtonContainer, @NonNull View dragHandle,
      @NonNull RecyclerView nodeRecyclerView, @NonNull MaterialButton refreshNodeButton,
      @NonNull MaterialButton testAllButton) {
    this.rootView = rootView;
    this.actionButtonContainer = actionButtonContainer;
    this.dragHandle = dragHandle;
    this.nodeRecyclerView = nodeRecyclerView;
    this.refreshNodeButton = refreshNodeButton;
    this.testAllButton = testAllButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment, leaving the root detached.
   */
  @NonNull
  public static FragmentNodeListBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNodeListBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater from attaching and returning parent; parent, when given,
    // is used only to build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_node_list_bottom_sheet, parent, false);
    // parent must be non-null on this path or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNodeListBottomSheetBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each null result breaks to the throw with id left at that lookup; for example, a layout
    // lacking dragHandle reports dragHandle even if nodeRecyclerView is also missing.
    missingId: {
      id = R.id.actionButtonContainer;
      LinearLayout actionButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonContainer == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      View dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.nodeRecyclerView;
      RecyclerView nodeRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (nodeRecyclerView == null) {
        break missingId;
      }

      id = R.id.refreshNodeButton;
      MaterialButton refreshNodeButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshNodeButton == null) {
        break missingId;
      }

      id = R.id.testAllButton;
      MaterialButton testAllButton = ViewBindings.findChildViewById(rootView, id);
      if (testAllButton == null) {
        break missingId;
      }

      // The root is cast only after all five lookups pass; a root of another type throws
      // ClassCastException here.
      return new FragmentNodeListBottomSheetBinding((ConstraintLayout) rootView,
          actionButtonContainer, dragHandle, nodeRecyclerView, refreshNodeButton, testAllButton);
    }
    // Converts the failed id into its resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
