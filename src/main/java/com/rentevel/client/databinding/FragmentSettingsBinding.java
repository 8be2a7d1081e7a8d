/*
 * Inflates the settings layout, whose root is a NestedScrollView, and returns typed references to
 * two switches, a radio group with two radio buttons, and a spinner. Inflation always goes through
 * bind, which resolves the six children by id in order and either builds the binding with all of
 * them or throws a NullPointerException naming the first id it could not find. Callers read the
 * public final fields directly.
 */
package com.rentevel.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.rentevel.client.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * getRoot returns this as a NestedScrollView, matching the cast bind applies to the inflated
   * root.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final SwitchMaterial autoStartSwitch;

  @NonNull
  public final RadioGroup connectionModeGroup;

  /**
   * globalMode and smartMode are looked up from the root separately from connectionModeGroup; bind
   * does not check that they sit inside that group.
   */
  @NonNull
  public final RadioButton globalMode;

  @NonNull
  public final Spinner logLevelSpinner;

  @NonNull
  public final SwitchMaterial showNotificationSwitch;

  @NonNull
  public final RadioButton smartMode;

  /**
   * Private; bind is the only caller, after checking all six views.
   */
  private FragmentSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull SwitchMaterial autoStartSwitch, @NonNull RadioGroup connectionModeGroup,
      @NonNull RadioButton globalMode, @NonNull Spinner logLevelSpinner,
      @NonNull SwitchMaterial showNotificationSwitch, @NonNull RadioButton smartMode) {
    this.rootView = rootView;
    this.autoStartSwitch = autoStartSwitch;
    this.connectionModeGroup = connectionModeGroup;
    this.globalMode = globalMode;
    this.logLevelSpinner = logLevelSpinner;
    this.showNotificationSwitch = showNotificationSwitch;
    this.smartMode = smartMode;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent to supply layout params.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so inflate returns the inflated root itself for bind, and
    // attaching happens through addView below.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // With attachToParent true, parent must not be null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A missing view breaks out here with id set to it; for example, if logLevelSpinner is absent
    // the message names logLevelSpinner and the two later lookups are skipped.
    missingId: {
      id = R.id.autoStartSwitch;
      SwitchMaterial autoStartSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoStartSwitch == null) {
        break missingId;
      }

      id = R.id.connectionModeGroup;
      RadioGroup connectionModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (connectionModeGroup == null) {
        break missingId;
      }

      id = R.id.globalMode;
      RadioButton globalMode = ViewBindings.findChildViewById(rootView, id);
      if (globalMode == null) {
        break missingId;
      }

      id = R.id.logLevelSpinner;
      Spinner logLevelSpinner = ViewBindings.findChildViewById(rootView, id);
      if (logLevelSpinner == null) {
        break missingId;
      }

      id = R.id.showNotificationSwitch;
      SwitchMaterial showNotificationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showNotificationSwitch == null) {
        break missingId;
      }

      id = R.id.smartMode;
      RadioButton smartMode = ViewBindings.findChildViewById(rootView, id);
      if (smartMode == null) {
        break missingId;
      }

      // The cast follows all six lookups; a root that is not a NestedScrollView throws
      // ClassCastException.
      return new FragmentSettingsBinding((NestedScrollView) rootView, autoStartSwitch,
          connectionModeGroup, globalMode, logLevelSpinner, showNotificationSwitch, smartMode);
    }
    // Reached only through a break, so id is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
