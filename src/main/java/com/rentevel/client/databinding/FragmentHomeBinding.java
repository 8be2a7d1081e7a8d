/*
 * Builds a typed holder for the home screen layout. bind finds ten child views under a
 * ConstraintLayout root: two MaterialCardViews, a FrameLayout, an ImageView, two plain Views,
 * three TextViews and a MaterialTextView. inflate creates the view tree and always passes its root
 * to bind. The two fields typed as View accept any view class with their ids, while the others
 * must match their declared class or a subclass of it. Callers reach the views only through the
 * public final fields and getRoot().
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.rentevel.client.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView connectButton;

  @NonNull
  public final FrameLayout connectContainer;

  @NonNull
  public final ImageView connectIcon;

  /**
   * Typed as plain View, so any class of view with this id satisfies bind.
   */
  @NonNull
  public final View connectInnerRing;

  /**
   * Also plain View; only presence, not class, is checked for it.
   */
  @NonNull
  public final View connectOuterRing;

  @NonNull
  public final TextView connectText;

  @NonNull
  public final TextView labelCurrentNode;

  @NonNull
  public final MaterialCardView nodeCard;

  @NonNull
  public final TextView nodeText;

  @NonNull
  public final MaterialTextView statusText;

  /**
   * Private, so bind is the only way in, and every field is non-null once it returns.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView connectButton, @NonNull FrameLayout connectContainer,
      @NonNull ImageView connectIcon, @NonNull View connectInnerRing,
      @NonNull View connectOuterRing, @NonNull TextView connectText,
      @NonNull TextView labelCurrentNode, @NonNull MaterialCardView nodeCard,
      @NonNull TextView nodeText, @NonNull MaterialTextView statusText) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.connectContainer = connectContainer;
    this.connectIcon = connectIcon;
    this.connectInnerRing = connectInnerRing;
    this.connectOuterRing = connectOuterRing;
    this.connectText = connectText;
    this.labelCurrentNode = labelCurrentNode;
    this.nodeCard = nodeCard;
    this.nodeText = nodeText;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps root as the layout's own root, while a non-null parent still gives it
    // layout parameters; attachment happens just below only on request.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so when a lookup returns null the break leaves id naming
    // that view. If nodeCard is absent, the seven views found before it are discarded and the
    // message names nodeCard.
    missingId: {
      id = R.id.connectButton;
      // Typed as MaterialCardView, so a view with this id of any other class throws
      // ClassCastException at the assignment rather than returning null.
      MaterialCardView connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connectContainer;
      FrameLayout connectContainer = ViewBindings.findChildViewById(rootView, id);
      if (connectContainer == null) {
        break missingId;
      }

      id = R.id.connectIcon;
      ImageView connectIcon = ViewBindings.findChildViewById(rootView, id);
      if (connectIcon == null) {
        break missingId;
      }

      id = R.id.connectInnerRing;
      // As a plain View this lookup can fail only when no view has the id, never because of its
      // class.
      View connectInnerRing = ViewBindings.findChildViewById(rootView, id);
      if (connectInnerRing == null) {
        break missingId;
      }

      id = R.id.connectOuterRing;
      View connectOuterRing = ViewBindings.findChildViewById(rootView, id);
      if (connectOuterRing == null) {
        break missingId;
      }

      id = R.id.connectText;
      TextView connectText = ViewBindings.findChildViewById(rootView, id);
      if (connectText == null) {
        break missingId;
      }

      id = R.id.labelCurrentNode;
      TextView labelCurrentNode = ViewBindings.findChildViewById(rootView, id);
      if (labelCurrentNode == null) {
        break missingId;
      }

      id = R.id.nodeCard;
      MaterialCardView nodeCard = ViewBindings.findChildViewById(rootView, id);
      if (nodeCard == null) {
        break missingId;
      }

      id = R.id.nodeText;
      TextView nodeText = ViewBindings.findChildViewById(rootView, id);
      if (nodeText == null) {
        break missingId;
      }

      id = R.id.statusText;
      MaterialTextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws ClassCastException.
      return new FragmentHomeBinding((ConstraintLayout) rootView, connectButton, connectContainer,
          connectIcon, connectInnerRing, connectOuterRing, connectText, labelCurrentNode, nodeCard,
          nodeText, statusText);
    }
    // The integer id is turned into its package:type/entry resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
