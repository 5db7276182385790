/*
 * Settings screen for automatic identification. A checkbox shows or hides the options, and a
 * switch picks NFC or BLE. layoutHolder is emptied and refilled with the matching layout each time
 * the interface changes. Every value goes through an ApplicationSettings instance. Operation mode
 * changes call apply() at once, while seek bar and checkbox edits wait for the apply() in onPause.
 * The background operation modes only stick if CardActivity confirms background BLE
 * identification, and otherwise fall back to manual control. While the screen is resumed, the
 * tracking service is sent a stop action and isEnable is true.
 */
package com.fenrara.orres.android.readeridentificator;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.fenrara.orres.android.readeridentificator.databinding.FragmentSettingsBinding;

public class SettingsFragment extends Fragment {
    /**
     * Broadcast on every onResume so other components learn that settings are open.
     */
    public static final String ACTION_START_SETTINGS = "com.orres.android.readeridentificator.TrackingActivity.ACTION_START_SETTINGS";

    private FragmentSettingsBinding binding;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        return binding.getRoot();

    }


    /**
     * Created in onViewCreated before prepareView, and every listener below reads it, so none of
     * them may run earlier.
     */
    ApplicationSettings mSettings;

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        // Must come before prepareView, which reads the stored values right away.
        mSettings = new ApplicationSettings(getContext());
        super.onViewCreated(view, savedInstanceState);
        prepareView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Both are assigned from the binding in prepareView, and the interface-layout methods rely on
     * them being set.
     */
    LinearLayout layoutHolder = null;
    SwitchCompat interfaceSwitch = null;


    /**
     * Static platform fragment that inflates the BLE layout with a null parent, so no container
     * layout params are applied.
     */
    public static class ContentSettings extends android.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.mfid_settings_ble,null);
        }
    }

    /**
     * inflate with a non-null root attaches the layout and returns the root itself, so content is
     * layoutHolder. All the lookups below therefore search the freshly attached BLE views.
     */
    void setBleSettings() {
        layoutHolder.removeAllViews();
        LinearLayout content = (LinearLayout) getLayoutInflater().inflate(R.layout.mfid_settings_ble,layoutHolder);
        RadioGroup radioOperationMode = content.findViewById(R.id.settings_mode_ble);
        SeekBar seekBarSensitivity = content.findViewById(R.id.seek_sensitivity);
        SeekBar seekBarEnergyConsumption = content.findViewById(R.id.seek_efficiency);
        SeekBar seekBarDelayRepeat = content.findViewById(R.id.seek_delay_repeat);

        // Progress values are restored before the listeners are attached, so restoring does not
        // write back into the settings.
        seekBarSensitivity.setProgress(mSettings.getSensitivity());
        seekBarDelayRepeat.setProgress(mSettings.getDelayRepeat());
        seekBarEnergyConsumption.setProgress(mSettings.getEnergyConsumption());

        setVisibilityHandsFreeExt(
                mSettings.getOperationMode() == ApplicationSettings.OperationModes.FREE_HANDS
        );
        // The radio group is checked before its listener exists, so restoring the mode triggers no
        // permission request.
        radioOperationMode.check(mSettings.getCheckIdOperationMode());

        // проверка завершения фоновой идентификации
        if(
                mSettings.getCheckIdOperationMode() == R.id.settings_free_hands ||
                mSettings.getCheckIdOperationMode() == R.id.settings_screen_control ||
                mSettings.getCheckIdOperationMode() == R.id.settings_user_present_control
        ){
            // For the three background modes, the stored mode is kept only if CardActivity still
            // reports background BLE identification. Otherwise it drops to manual. This is not
            // applied here; onPause saves it.
            boolean check = ((CardActivity) getActivity()).checkBackgroundBleIdentification();
            if(check){
                mSettings.setCheckIdOfOperationMode(mSettings.getCheckIdOperationMode());
                setVisibilityHandsFreeExt(mSettings.getCheckIdOperationMode() == R.id.settings_free_hands);
            } else {
                mSettings.setCheckIdOfOperationMode(R.id.settings_manual_control);
                radioOperationMode.check(R.id.settings_manual_control);
                setVisibilityHandsFreeExt(false);
            }
        } else {
            // Non-background modes never show the hands-free block.
            mSettings.setCheckIdOfOperationMode(mSettings.getCheckIdOperationMode());

            setVisibilityHandsFreeExt(false);
        }

        // The three background modes go through CardActivity's request with this fragment and the
        // chosen id. On refusal the mode is saved as manual, and the check() call fires this
        // listener again with the manual id. That call takes the default branch, which saves and
        // applies manual a second time and hides the block.
        radioOperationMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup checkedGroup, int checkedId) {
                switch(checkedId){
                    case R.id.settings_free_hands:
                    case R.id.settings_screen_control:
                    case R.id.settings_user_present_control:
                        ((CardActivity) getActivity()).requestBackgroundBleIdentification(result -> {
                            if(!result){
                                mSettings.setCheckIdOfOperationMode(R.id.settings_manual_control);
                                mSettings.apply();
                                radioOperationMode.check(R.id.settings_manual_control);
                                setVisibilityHandsFreeExt(false);
                            } else {
                                mSettings.setCheckIdOfOperationMode(
                                        checkedId
                                );
                                mSettings.apply();

                                // отобразить или убрать блок настроек Свободные руки
                                setVisibilityHandsFreeExt(
                                        checkedId == R.id.settings_free_hands
                                );
                            }
                        },SettingsFragment.this,checkedId);
                        break;
                    default:
                        // Modes that need no permission are saved and applied immediately.
                        mSettings.setCheckIdOfOperationMode(
                                checkedId
                        );
                        mSettings.apply();

                        // отобразить или убрать блок настроек Свободные руки
                        setVisibilityHandsFreeExt(
                                checkedId == R.id.settings_free_hands
                        );
                }
            }
        });

        // The seek bar setters run on every progress change without apply(). Persisting them is
        // left to onPause.
        seekBarEnergyConsumption.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mSettings.setEnergyConsumption(
                        i
                );
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mSettings.setSensitivity(
                        i
                );
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBarDelayRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ((TextView)content.findViewById(R.id.textViewDelayRepeat)).setText(String.valueOf(i));

                // The label next to the delay seek bar mirrors the raw progress before it is
                // stored.
                mSettings.setDelayRepeat(
                        i
                );
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Swaps in the NFC layout the same way as the BLE one. The listener is attached before
     * setChecked, so restoring a value that differs from the layout's default fires it and writes
     * the same value back.
     */
    void setNfcSettings() {
        layoutHolder.removeAllViews();
        LinearLayout content = (LinearLayout) getLayoutInflater().inflate(R.layout.mfid_settings_nfc,layoutHolder);
        CheckBox nfcNeedUnlock = content.findViewById(R.id.settings_nfc_need_unlock);
        nfcNeedUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.setNfcNeedUnlock(isChecked);
            }
        });
        nfcNeedUnlock.setChecked(mSettings.getNfcNeedUnlock());
    }


    /**
     * The switch and holder must be assigned before setVisibilityAutoIdentificationSettings, which
     * uses both. The checkbox and switch are set before their listeners are attached, so this
     * first pass causes no callbacks.
     */
    private void prepareView(){
        // находим необходимые элементы
        interfaceSwitch = binding.mfidSettingsSwitchBlenfc;
        layoutHolder = binding.mfidSettingsLayoutHolder;

        // настраиваем
        binding.settingsAutoIdedentification.setChecked(mSettings.getAutoIdentification());
        setVisibilityAutoIdentificationSettings(mSettings.getAutoIdentification());

        // переключатель интерфейса Nfc / Ble
        interfaceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means NFC. Settings are applied before the holder is rebuilt, so
                // setInterfaceSettings reads the new interface. The radio start or NFC check that
                // follows passes empty callbacks.
                mSettings.setNfcInterface(isChecked);
                mSettings.apply();
                setInterfaceSettings();
                if(mSettings.interfaceIsBle()){
                    ((CardActivity)getActivity()).startBluetooth(result -> {
                    });
                } else if(mSettings.interfaceIsNfc()){
                    ((CardActivity)getActivity()).checkEnableNfc(result -> {
                    });
                }
            }
        });

        // выбор источника идентификатора
        binding.settingsSelectIdentificator.setOnClickListener(v -> selectIdentifier());

        // включение/отключение автоматической идентификации ключей
        binding.settingsAutoIdedentification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.setAutoIdetification(isChecked);
                setVisibilityAutoIdentificationSettings(isChecked);
            }
        });
    }

    /**
     * Offers the identifier types. Android ID is generated at once; IMEI and SIM need the phone
     * state permission first, and a refusal keeps the identifier.
     */
    private void selectIdentifier(){
        CardActivity activity = (CardActivity) getActivity();
        ApplicationSettings.IdentifierType[] types = ApplicationSettings.IdentifierType.values();
        String[] items = new String[types.length];
        // Items follow enum declaration order, so the dialog's which index maps straight back to
        // types[which].
        for (int i = 0; i < types.length; i++) items[i] = types[i].toString();

        activity.onCreateSelectDialog(getResources().getString(R.string.identifier), null, items, (dialog, which) -> {
            MfIdetificator mfIdetificator = new MfIdetificator(activity);
            if (types[which] == ApplicationSettings.IdentifierType.AndroidID) {
                mfIdetificator.generateIdentificatorAndroid();
            } else {
                activity.requestPhonePermissionForIdentifier(granted -> {
                    if (granted && types[which] == ApplicationSettings.IdentifierType.IMEI) {
                        mfIdetificator.generateIdentificatorImei();
                    } else if (granted) {
                        mfIdetificator.generateIdentificatorSim1();
                    }
                });
            }
        });
    }

    /**
     * Every value other than BLE maps to NFC, so setInterfaceSettings always fills the holder with
     * one of the two layouts.
     */
    private ApplicationSettings.Interface getCurrentInterface(){
        if (mSettings.getInterface() == ApplicationSettings.Interface.BLE){
            return ApplicationSettings.Interface.BLE;
        } else {
            return ApplicationSettings.Interface.NFC;
        }
    }

    /**
     * Отображение интерфейсных настроек автоматической идентификации
     */
    private void setVisibilityAutoIdentificationSettings(boolean isChecked){
        if(isChecked){
            binding.settingsSelectIdentificator.setVisibility(View.VISIBLE);
            layoutHolder.setVisibility(View.VISIBLE);
            setInterfaceSettings();
            // Reached from the checkbox listener after the switch listener exists. If the stored
            // interface differs from the switch state, this fires the switch listener, which
            // applies the settings, rebuilds the holder and starts Bluetooth or checks NFC.
            interfaceSwitch.setChecked(mSettings.getInterface() == ApplicationSettings.Interface.NFC);
        } else {
            binding.settingsSelectIdentificator.setVisibility(View.GONE);
            layoutHolder.setVisibility(View.GONE);
        }
    }

    private void setInterfaceSettings(){
        if (getCurrentInterface() == ApplicationSettings.Interface.BLE){
            setBleSettings();
        } else if (getCurrentInterface() == ApplicationSettings.Interface.NFC){
            setNfcSettings();
        }
    }

    /**
     * Looks the block up inside layoutHolder, so the BLE layout must currently be inflated there.
     */
    private void setVisibilityHandsFreeExt(boolean visibility){
        if (visibility) {
            layoutHolder.findViewById(R.id.settings_hands_free_ext).setVisibility(View.VISIBLE);
        } else {
            layoutHolder.findViewById(R.id.settings_hands_free_ext).setVisibility(View.GONE);
        }
    }

    /**
     * Static, so other components can see whether this screen is between onResume and onPause.
     */
    public static boolean isEnable;

    /**
     * остановить сервис и сообщить о том, что идет настройка
     */
    @Override
    public void onResume() {
        super.onResume();
        isEnable = true;
        // The service is stopped by delivering a stop action through startService instead of
        // stopService.
        Intent serviceTrackingIntent = new Intent(getContext(),SmartIdBleMainService.class);
        serviceTrackingIntent.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_STOP_SERVICE");
        getContext().startService(serviceTrackingIntent);
        getContext().sendBroadcast(new Intent(ACTION_START_SETTINGS));
    }

    @Override
    public void onPause() {
        super.onPause();
        isEnable = false;
        // Persists the seek bar and NFC checkbox values, which their listeners store without
        // applying.
        mSettings.apply();
    }
}
