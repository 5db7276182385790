/*
 * Binds the mfid_settings_nfc layout. An inflate overload creates the tree, and bind casts the
 * root to LinearLayout and looks up the single required CheckBox by id. If the CheckBox is absent,
 * bind throws a NullPointerException naming settings_nfc_need_unlock. Otherwise the private
 * constructor stores the root twice, as rootView and as layoutSettingsBle.
 */
package com.fenrara.orres.android.readeridentificator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrara.orres.android.readeridentificator.R;

public final class MfidSettingsNfcBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutSettingsBle;

  @NonNull
  public final CheckBox settingsNfcNeedUnlock;

  private MfidSettingsNfcBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutSettingsBle, @NonNull CheckBox settingsNfcNeedUnlock) {
    this.rootView = rootView;
    this.layoutSettingsBle = layoutSettingsBle;
    this.settingsNfcNeedUnlock = settingsNfcNeedUnlock;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MfidSettingsNfcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only to shape LayoutParams. Attaching happens through addView, which needs
   * a non-null parent when attachToParent is true.
   */
  @NonNull
  public static MfidSettingsNfcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mfid_settings_nfc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MfidSettingsNfcBinding bind(@NonNull View rootView) {
    LinearLayout layoutSettingsBle = (LinearLayout) rootView;

    int id;
    missingId: {
      id = R.id.settings_nfc_need_unlock;
      CheckBox settingsNfcNeedUnlock = ViewBindings.findChildViewById(rootView, id);
      if (settingsNfcNeedUnlock == null) {
        break missingId;
      }

      return new MfidSettingsNfcBinding((LinearLayout) rootView, layoutSettingsBle,
          settingsNfcNeedUnlock);
    }
    // id can only hold settings_nfc_need_unlock here, the single id looked up, so the message
    // always names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
