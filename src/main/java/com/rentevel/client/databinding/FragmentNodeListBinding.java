/*
 * Inflates the node list layout and returns typed references to its root and five child views: an
 * action container, a recycler, a swipe refresh layout and two buttons. Both inflate overloads end
 * in bind, which finds each child by id in order and calls the private constructor only when all
 * were found; otherwise it throws a NullPointerException naming the first missing id.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rentevel.client.R;

public final class FragmentNodeListBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, which getRoot returns and which bind casts the root view to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout nodeActionContainer;

  @NonNull
  public final RecyclerView nodeRecyclerView;

  @NonNull
  public final MaterialButton refreshNodeButton;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialButton testAllButton;

  /**
   * Private so only bind, after its null checks, can create an instance.
   */
  private FragmentNodeListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout nodeActionContainer, @NonNull RecyclerView nodeRecyclerView,
      @NonNull MaterialButton refreshNodeButton, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialButton testAllButton) {
    this.rootView = rootView;
    this.nodeActionContainer = nodeActionContainer;
    this.nodeRecyclerView = nodeRecyclerView;
    this.refreshNodeButton = refreshNodeButton;
    this.swipeRefresh = swipeRefresh;
    this.testAllButton = testAllButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent and no attachment: the root carries no container layout params until it is added
   * elsewhere.
   */
  @NonNull
  public static FragmentNodeListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNodeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachment false even when the caller wants it attached, so parent only
    // supplies layout params, inflate returns the new root, and addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_node_list, parent, false);
    // A null parent with attachToParent true fails here with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNodeListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // The order of lookups decides which id is reported: if both swipeRefresh and testAllButton
    // are absent, only swipeRefresh is named, because the break happens on the first null.
    missingId: {
      id = R.id.nodeActionContainer;
      LinearLayout nodeActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (nodeActionContainer == null) {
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

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.testAllButton;
      MaterialButton testAllButton = ViewBindings.findChildViewById(rootView, id);
      if (testAllButton == null) {
        break missingId;
      }

      // Reached only when all five lookups returned views; the root must be a ConstraintLayout or
      // this cast throws.
      return new FragmentNodeListBinding((ConstraintLayout) rootView, nodeActionContainer,
          nodeRecyclerView, refreshNodeButton, swipeRefresh, testAllButton);
    }
    // id still holds the failed lookup when control breaks out of the block above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
