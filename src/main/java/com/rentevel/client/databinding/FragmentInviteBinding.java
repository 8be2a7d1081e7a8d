/*
 * Builds a typed holder for the invite screen layout. bind finds nine child views under a
 * ConstraintLayout root: two MaterialButtons, two LinearLayouts, a ProgressBar, a RecyclerView, a
 * SwipeRefreshLayout and two TextViews. inflate creates the tree and always ends in bind, which
 * stores each view in a final public field or throws naming the first one it cannot find. Callers
 * set up the list, refresh and buttons through these fields and put getRoot() on screen.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.rentevel.client.R;

public final class FragmentInviteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnGenerate;

  @NonNull
  public final LinearLayout layoutGenerate;

  @NonNull
  public final LinearLayout layoutInviteCode;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerInviteCodes;

  /**
   * Found by id as a child view; getRoot returns the ConstraintLayout, not this refresh layout.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView textHistoryTitle;

  @NonNull
  public final TextView textInviteCode;

  /**
   * Private and called only from bind after all nine lookups succeed, so no field is null.
   */
  private FragmentInviteBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnCopy,
      @NonNull MaterialButton btnGenerate, @NonNull LinearLayout layoutGenerate,
      @NonNull LinearLayout layoutInviteCode, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerInviteCodes, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView textHistoryTitle, @NonNull TextView textInviteCode) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnGenerate = btnGenerate;
    this.layoutGenerate = layoutGenerate;
    this.layoutInviteCode = layoutInviteCode;
    this.progressBar = progressBar;
    this.recyclerInviteCodes = recyclerInviteCodes;
    this.swipeRefresh = swipeRefresh;
    this.textHistoryTitle = textHistoryTitle;
    this.textInviteCode = textInviteCode;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInviteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout's own root; it is added to parent only when
    // attachToParent is true, and a null parent then throws at addView.
    View root = inflater.inflate(R.layout.fragment_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInviteBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. The first null exits the block with id still holding that view's
    // id, so the exception names only the first missing view.
    missingId: {
      id = R.id.btnCopy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnGenerate;
      MaterialButton btnGenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerate == null) {
        break missingId;
      }

      id = R.id.layoutGenerate;
      LinearLayout layoutGenerate = ViewBindings.findChildViewById(rootView, id);
      if (layoutGenerate == null) {
        break missingId;
      }

      id = R.id.layoutInviteCode;
      LinearLayout layoutInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutInviteCode == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerInviteCodes;
      // The search covers the whole subtree below the root, so this RecyclerView is found however
      // deeply it is nested; a view with this id but another class throws ClassCastException at
      // the assignment.
      RecyclerView recyclerInviteCodes = ViewBindings.findChildViewById(rootView, id);
      if (recyclerInviteCodes == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.textHistoryTitle;
      TextView textHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryTitle == null) {
        break missingId;
      }

      id = R.id.textInviteCode;
      TextView textInviteCode = ViewBindings.findChildViewById(rootView, id);
      if (textInviteCode == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentInviteBinding((ConstraintLayout) rootView, btnCopy, btnGenerate,
          layoutGenerate, layoutInviteCode, progressBar, recyclerInviteCodes, swipeRefresh,
          textHistoryTitle, textInviteCode);
    }
    // The resource name, in package:type/entry form, is added to the fixed message so the log
    // shows which id was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
