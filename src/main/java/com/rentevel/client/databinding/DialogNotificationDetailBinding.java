/*
 * Builds a typed holder for the notification detail dialog layout, whose root is a
 * MaterialCardView. inflate creates the view tree and passes it to bind, which finds the close
 * button and the content, date and title text views by id and keeps them in final fields. The
 * one-argument inflate has no parent, so the root gets no layout parameters from one.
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

public final class DialogNotificationDetailBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton dialogCloseButton;

  @NonNull
  public final TextView dialogContent;

  @NonNull
  public final TextView dialogDate;

  @NonNull
  public final TextView dialogTitle;

  private DialogNotificationDetailBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton dialogCloseButton, @NonNull TextView dialogContent,
      @NonNull TextView dialogDate, @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.dialogCloseButton = dialogCloseButton;
    this.dialogContent = dialogContent;
    this.dialogDate = dialogDate;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNotificationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNotificationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the tree itself; addView runs only when attachToParent is true,
    // so a caller that passes a parent just for layout parameters gets an unattached view back.
    View root = inflater.inflate(R.layout.dialog_notification_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNotificationDetailBinding bind(@NonNull View rootView) {
    int id;
    // Views are checked in a fixed order: close button, content, date, title. The first null
    // breaks out with id still set to that view, so a call reports only one missing view even if
    // several are absent.
    missingId: {
      id = R.id.dialogCloseButton;
      MaterialButton dialogCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogCloseButton == null) {
        break missingId;
      }

      id = R.id.dialogContent;
      TextView dialogContent = ViewBindings.findChildViewById(rootView, id);
      if (dialogContent == null) {
        break missingId;
      }

      id = R.id.dialogDate;
      TextView dialogDate = ViewBindings.findChildViewById(rootView, id);
      if (dialogDate == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a MaterialCardView.
      return new DialogNotificationDetailBinding((MaterialCardView) rootView, dialogCloseButton,
          dialogContent, dialogDate, dialogTitle);
    }
    // The resource name of the failing id, not the raw integer, goes into the exception message,
    // so the log shows which view was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
