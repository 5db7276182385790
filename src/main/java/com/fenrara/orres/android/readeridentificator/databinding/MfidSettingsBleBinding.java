/*
 * Wraps the mfid_settings_ble layout so callers reach its controls through typed final fields
 * instead of repeated lookups. Either inflate overload creates the view tree and hands it to bind.
 * bind casts the root to LinearLayout, resolves eighteen child views by resource id in a fixed
 * order and passes them with the root to the private constructor. A binding therefore exists only
 * when every required view was found. The first missing id stops the lookup and is reported by
 * name in a NullPointerException. getRoot returns the same LinearLayout that layoutSettingsBle
 * holds.
 */
package com.fenrara.orres.android.readeridentificator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenrara.orres.android.readeridentificator.R;

/**
 * Holds view references only and keeps no listeners or state of its own, so the current seek bar
 * positions and radio selections live in the views themselves.
 */
public final class MfidSettingsBleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutSettingsBle;

  @NonNull
  public final AppCompatSeekBar seekDelayRepeat;

  @NonNull
  public final AppCompatSeekBar seekEfficiency;

  @NonNull
  public final AppCompatSeekBar seekSensitivity;

  @NonNull
  public final AppCompatRadioButton settingsFreeHands;

  @NonNull
  public final LinearLayout settingsHandsFreeExt;

  @NonNull
  public final AppCompatRadioButton settingsManualControl;

  /**
   * Found by its own id, separately from the four radio buttons; bind does not check that those
   * buttons sit inside this group.
   */
  @NonNull
  public final RadioGroup settingsModeBle;

  @NonNull
  public final AppCompatRadioButton settingsScreenControl;

  @NonNull
  public final AppCompatRadioButton settingsUserPresentControl;

  @NonNull
  public final TextView textViewChoiceModeDescription;

  @NonNull
  public final TextView textViewDelayRepeat;

  @NonNull
  public final TextView textViewDelayRepeatDescription;

  @NonNull
  public final TextView textViewDelayRepeatUnit;

  @NonNull
  public final TextView textViewDistanceCloserDescription;

  @NonNull
  public final TextView textViewDistanceDescription;

  @NonNull
  public final TextView textViewDistanceFartherDescription;

  @NonNull
  public final TextView textViewEfficiencyLowPowerDescription;

  @NonNull
  public final TextView textViewEfficiencyMinLatencyDescription;

  /**
   * Private so that instances come only from bind, which has already confirmed that every argument
   * is non-null; it just stores each view.
   */
  private MfidSettingsBleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutSettingsBle, @NonNull AppCompatSeekBar seekDelayRepeat,
      @NonNull AppCompatSeekBar seekEfficiency, @NonNull AppCompatSeekBar seekSensitivity,
      @NonNull AppCompatRadioButton settingsFreeHands,
      @NonNull LinearLayout settingsHandsFreeExt,
      @NonNull AppCompatRadioButton settingsManualControl, @NonNull RadioGroup settingsModeBle,
      @NonNull AppCompatRadioButton settingsScreenControl,
      @NonNull AppCompatRadioButton settingsUserPresentControl,
      @NonNull TextView textViewChoiceModeDescription, @NonNull TextView textViewDelayRepeat,
      @NonNull TextView textViewDelayRepeatDescription,
      @NonNull TextView textViewDelayRepeatUnit,
      @NonNull TextView textViewDistanceCloserDescription,
      @NonNull TextView textViewDistanceDescription,
      @NonNull TextView textViewDistanceFartherDescription,
      @NonNull TextView textViewEfficiencyLowPowerDescription,
      @NonNull TextView textViewEfficiencyMinLatencyDescription) {
    this.rootView = rootView;
    this.layoutSettingsBle = layoutSettingsBle;
    this.seekDelayRepeat = seekDelayRepeat;
    this.seekEfficiency = seekEfficiency;
    this.seekSensitivity = seekSensitivity;
    this.settingsFreeHands = settingsFreeHands;
    this.settingsHandsFreeExt = settingsHandsFreeExt;
    this.settingsManualControl = settingsManualControl;
    this.settingsModeBle = settingsModeBle;
    this.settingsScreenControl = settingsScreenControl;
    this.settingsUserPresentControl = settingsUserPresentControl;
    this.textViewChoiceModeDescription = textViewChoiceModeDescription;
    this.textViewDelayRepeat = textViewDelayRepeat;
    this.textViewDelayRepeatDescription = textViewDelayRepeatDescription;
    this.textViewDelayRepeatUnit = textViewDelayRepeatUnit;
    this.textViewDistanceCloserDescription = textViewDistanceCloserDescription;
    this.textViewDistanceDescription = textViewDistanceDescription;
    this.textViewDistanceFartherDescription = textViewDistanceFartherDescription;
    this.textViewEfficiencyLowPowerDescription = textViewEfficiencyLowPowerDescription;
    this.textViewEfficiencyMinLatencyDescription = textViewEfficiencyMinLatencyDescription;
  }

  /**
   * Satisfies ViewBinding by returning the outermost view of the layout, which a successful bind
   * guarantees is set.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams from a container and stays detached
   * until the caller adds it.
   */
  @NonNull
  public static MfidSettingsBleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, LayoutInflater uses it to build the root's LayoutParams, but attachment
   * is left to the explicit addView so the returned root is always the layout's own top view.
   * parent must be non-null whenever attachToParent is true, because addView is called on it.
   */
  @NonNull
  public static MfidSettingsBleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.mfid_settings_ble, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws only after root has already been added
    // to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose tree matches the layout, including one inflated elsewhere. The root
   * must be a LinearLayout, or the cast throws ClassCastException before any lookup.
   */
  @NonNull
  public static MfidSettingsBleBinding bind(@NonNull View rootView) {
    LinearLayout layoutSettingsBle = (LinearLayout) rootView;

    // Declared outside the labeled block so that, after a break, it still holds the resource id
    // whose lookup returned null.
    int id;
    // Each lookup stores its id first, then breaks out on null. Because the ids are checked in
    // this order, when several views are missing only the first one is named in the error, for
    // example seek_delay_repeat before seek_efficiency.
    missingId: {
      id = R.id.seek_delay_repeat;
      // ViewBindings.findChildViewById searches the children of rootView and returns null when
      // nothing matches, which is what each break tests.
      AppCompatSeekBar seekDelayRepeat = ViewBindings.findChildViewById(rootView, id);
      if (seekDelayRepeat == null) {
        break missingId;
      }

      id = R.id.seek_efficiency;
      AppCompatSeekBar seekEfficiency = ViewBindings.findChildViewById(rootView, id);
      if (seekEfficiency == null) {
        break missingId;
      }

      id = R.id.seek_sensitivity;
      AppCompatSeekBar seekSensitivity = ViewBindings.findChildViewById(rootView, id);
      if (seekSensitivity == null) {
        break missingId;
      }

      id = R.id.settings_free_hands;
      AppCompatRadioButton settingsFreeHands = ViewBindings.findChildViewById(rootView, id);
      if (settingsFreeHands == null) {
        break missingId;
      }

      id = R.id.settings_hands_free_ext;
      LinearLayout settingsHandsFreeExt = ViewBindings.findChildViewById(rootView, id);
      if (settingsHandsFreeExt == null) {
        break missingId;
      }

      id = R.id.settings_manual_control;
      AppCompatRadioButton settingsManualControl = ViewBindings.findChildViewById(rootView, id);
      if (settingsManualControl == null) {
        break missingId;
      }

      id = R.id.settings_mode_ble;
      RadioGroup settingsModeBle = ViewBindings.findChildViewById(rootView, id);
      if (settingsModeBle == null) {
        break missingId;
      }

      id = R.id.settings_screen_control;
      AppCompatRadioButton settingsScreenControl = ViewBindings.findChildViewById(rootView, id);
      if (settingsScreenControl == null) {
        break missingId;
      }

      id = R.id.settings_user_present_control;
      AppCompatRadioButton settingsUserPresentControl = ViewBindings.findChildViewById(rootView, id);
      if (settingsUserPresentControl == null) {
        break missingId;
      }

      id = R.id.textViewChoiceModeDescription;
      TextView textViewChoiceModeDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewChoiceModeDescription == null) {
        break missingId;
      }

      id = R.id.textViewDelayRepeat;
      TextView textViewDelayRepeat = ViewBindings.findChildViewById(rootView, id);
      if (textViewDelayRepeat == null) {
        break missingId;
      }

      id = R.id.textViewDelayRepeatDescription;
      TextView textViewDelayRepeatDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDelayRepeatDescription == null) {
        break missingId;
      }

      id = R.id.textViewDelayRepeatUnit;
      TextView textViewDelayRepeatUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewDelayRepeatUnit == null) {
        break missingId;
      }

      id = R.id.textViewDistanceCloserDescription;
      TextView textViewDistanceCloserDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDistanceCloserDescription == null) {
        break missingId;
      }

      id = R.id.textViewDistanceDescription;
      TextView textViewDistanceDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDistanceDescription == null) {
        break missingId;
      }

      id = R.id.textViewDistanceFartherDescription;
      TextView textViewDistanceFartherDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDistanceFartherDescription == null) {
        break missingId;
      }

      id = R.id.textViewEfficiencyLowPowerDescription;
      TextView textViewEfficiencyLowPowerDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewEfficiencyLowPowerDescription == null) {
        break missingId;
      }

      id = R.id.textViewEfficiencyMinLatencyDescription;
      TextView textViewEfficiencyMinLatencyDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewEfficiencyMinLatencyDescription == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; rootView is passed both as the root and
      // as layoutSettingsBle.
      return new MfidSettingsBleBinding((LinearLayout) rootView, layoutSettingsBle, seekDelayRepeat,
          seekEfficiency, seekSensitivity, settingsFreeHands, settingsHandsFreeExt,
          settingsManualControl, settingsModeBle, settingsScreenControl,
          settingsUserPresentControl, textViewChoiceModeDescription, textViewDelayRepeat,
          textViewDelayRepeatDescription, textViewDelayRepeatUnit, textViewDistanceCloserDescription,
          textViewDistanceDescription, textViewDistanceFartherDescription,
          textViewEfficiencyLowPowerDescription, textViewEfficiencyMinLatencyDescription);
    }
    // getResourceName turns the numeric id into a package:type/name string. If settings_mode_ble
    // were the first missing view, for example, the message would end in id/settings_mode_ble.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, means callers never receive a partially bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
