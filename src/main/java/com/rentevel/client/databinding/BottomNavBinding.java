/*
 * Wraps a layout whose root is itself a BottomNavigationView, so bind looks up no children: it
 * casts the root and stores that same object as both rootView and bottomNavigation. inflate always
 * ends in bind and attaches to the parent only when asked.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rentevel.client.R;

public final class BottomNavBinding implements ViewBinding {
  @NonNull
  private final BottomNavigationView rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  private BottomNavBinding(@NonNull BottomNavigationView rootView,
      @NonNull BottomNavigationView bottomNavigation) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
  }

  @Override
  @NonNull
  public BottomNavigationView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottom_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomNavBinding bind(@NonNull View rootView) {
    // Checked by hand despite the annotation, so a null root fails here with the message
    // "rootView" rather than later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is any other view type.
    BottomNavigationView bottomNavigation = (BottomNavigationView) rootView;

    return new BottomNavBinding((BottomNavigationView) rootView, bottomNavigation);
  }
}
