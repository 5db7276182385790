/*
 * Holds typed references to the settings layout: the scrolling root, a holder layout, two switches
 * and an identifier text. inflate creates the layout and passes its root to bind, and bind also
 * serves a view inflated elsewhere. bind checks the four views in a fixed order and builds the
 * binding only when all are found, so every public field is non-null. Otherwise it throws, naming
 * the first missing id.
 */
package com.fenrara.orres.android.readeridentificator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrara.orres.android.readeridentificator.R;

/**
 * Binding for R.layout.fragment_settings. The root must be a ScrollView.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout mfidSettingsLayoutHolder;

  @NonNull
  public final SwitchCompat mfidSettingsSwitchBlenfc;

  @NonNull
  public final SwitchCompat settingsAutoIdedentification;

  @NonNull
  public final TextView settingsSelectIdentificator;

  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout mfidSettingsLayoutHolder, @NonNull SwitchCompat mfidSettingsSwitchBlenfc, @NonNull SwitchCompat settingsAutoIdedentification, @NonNull TextView settingsSelectIdentificator) {
    this.rootView = rootView;
    this.mfidSettingsLayoutHolder = mfidSettingsLayoutHolder;
    this.mfidSettingsSwitchBlenfc = mfidSettingsSwitchBlenfc;
    this.settingsAutoIdedentification = settingsAutoIdedentification;
    this.settingsSelectIdentificator = settingsSelectIdentificator;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false lets a non-null parent supply layout params without attaching. Attaching
    // happens below only on request, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search, and the block is left by break on the first null, so the
    // id after the block always belongs to a view that was not found. For example, with only
    // settings_select_identificator absent, the first three lookups succeed and that one is named.
    missingId: {
      id = R.id.mfid_settings_layout_holder;
      LinearLayout mfidSettingsLayoutHolder = ViewBindings.findChildViewById(rootView, id);
      if (mfidSettingsLayoutHolder == null) {
        break missingId;
      }

      id = R.id.mfid_settings_switch_blenfc;
      SwitchCompat mfidSettingsSwitchBlenfc = ViewBindings.findChildViewById(rootView, id);
      if (mfidSettingsSwitchBlenfc == null) {
        break missingId;
      }

      id = R.id.settings_auto_idedentification;
      SwitchCompat settingsAutoIdedentification = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutoIdedentification == null) {
        break missingId;
      }

      id = R.id.settings_select_identificator;
      TextView settingsSelectIdentificator = ViewBindings.findChildViewById(rootView, id);
      if (settingsSelectIdentificator == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ScrollView, before the
      // binding is returned.
      return new FragmentSettingsBinding((ScrollView) rootView, mfidSettingsLayoutHolder, mfidSettingsSwitchBlenfc, settingsAutoIdedentification, settingsSelectIdentificator);
    }
    // getResourceName expands the numeric id to its package:type/entry form, so the exception text
    // shows which entry the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
