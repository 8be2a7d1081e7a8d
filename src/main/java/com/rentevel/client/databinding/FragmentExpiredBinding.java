/*
 * Builds a typed holder for the expired-subscription fragment layout, a ConstraintLayout root with
 * a back button, a renew button and message and title text views. inflate creates the tree and
 * always finishes in bind, which finds the four views by id, stores them in final fields, or
 * throws naming the first one it cannot find.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.rentevel.client.R;

public final class FragmentExpiredBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialTextView messageText;

  @NonNull
  public final MaterialButton renewButton;

  @NonNull
  public final MaterialTextView titleText;

  /**
   * Only bind calls this, after every lookup has returned a view.
   */
  private FragmentExpiredBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialTextView messageText,
      @NonNull MaterialButton renewButton, @NonNull MaterialTextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.messageText = messageText;
    this.renewButton = renewButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExpiredBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExpiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps root as the layout's own root; it is added to parent only when
    // attachToParent is true, and a null parent in that case throws at addView.
    View root = inflater.inflate(R.layout.fragment_expired, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExpiredBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is backButton, messageText, renewButton, titleText. If only titleText is
    // absent, the three views already found are dropped and the exception names titleText.
    missingId: {
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.messageText;
      MaterialTextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.renewButton;
      MaterialButton renewButton = ViewBindings.findChildViewById(rootView, id);
      if (renewButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentExpiredBinding((ConstraintLayout) rootView, backButton, messageText,
          renewButton, titleText);
    }
    // The failing id is turned into its resource name so the message says which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
