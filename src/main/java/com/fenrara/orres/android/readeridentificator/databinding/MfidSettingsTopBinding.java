/*
 * Binds the mfid_settings_top layout, whose root is a ConstraintLayout, to typed fields for a
 * holder LinearLayout, a Switch and three TextViews. inflate builds the tree and passes it to
 * bind. bind looks up the five children by id in declaration order and constructs the binding only
 * if all are found. The first absent id is reported by resource name in a NullPointerException. No
 * field aliases the root, so getRoot is the only way to reach the ConstraintLayout.
 */
package com.fenrara.orres.android.readeridentificator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrara.orres.android.readeridentificator.R;

public final class MfidSettingsTopBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout mfidSettingsLayoutHolder;

  @NonNull
  public final Switch mfidSettingsSwitchBlenfc;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView11;

  @NonNull
  public final TextView textView3;

  /**
   * Called only from bind after all five lookups succeeded, so each stored field is non-null.
   */
  private MfidSettingsTopBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout mfidSettingsLayoutHolder,
      @NonNull Switch mfidSettingsSwitchBlenfc, @NonNull TextView textView10,
      @NonNull TextView textView11, @NonNull TextView textView3) {
    this.rootView = rootView;
    this.mfidSettingsLayoutHolder = mfidSettingsLayoutHolder;
    this.mfidSettingsSwitchBlenfc = mfidSettingsSwitchBlenfc;
    this.textView10 = textView10;
    this.textView11 = textView11;
    this.textView3 = textView3;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MfidSettingsTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MfidSettingsTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater give the root matching LayoutParams. Attachment is done
    // separately below, so attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.mfid_settings_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is not cast until the constructor call. A root that is not a ConstraintLayout
   * therefore throws ClassCastException only after all five ids have been found.
   */
  @NonNull
  public static MfidSettingsTopBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order; the first null breaks out with id still set to that view's
    // resource id.
    missingId: {
      id = R.id.mfid_settings_layout_holder;
      LinearLayout mfidSettingsLayoutHolder = ViewBindings.findChildViewById(rootView, id);
      if (mfidSettingsLayoutHolder == null) {
        break missingId;
      }

      id = R.id.mfid_settings_switch_blenfc;
      Switch mfidSettingsSwitchBlenfc = ViewBindings.findChildViewById(rootView, id);
      if (mfidSettingsSwitchBlenfc == null) {
        break missingId;
      }

      id = R.id.textView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.textView11;
      TextView textView11 = ViewBindings.findChildViewById(rootView, id);
      if (textView11 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      return new MfidSettingsTopBinding((ConstraintLayout) rootView, mfidSettingsLayoutHolder,
          mfidSettingsSwitchBlenfc, textView10, textView11, textView3);
    }
    // getResourceName turns the saved id into a package:type/name string. If that lookup was the
    // first to fail, for example, it ends in id/textView10.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
