/*
 * Lets the user edit the identifier's interface and its per-interface options, writing each change
 * straight into one ApplicationSettings instance. A switch at the top chooses between BLE
 * (unchecked) and NFC (checked). When it changes, or the activity resumes, the holder below is
 * emptied and refilled with that interface's panel. Panel controls take their start values from
 * the settings and push every change back. Changes are persisted through apply() when the save
 * menu item is picked and whenever the activity pauses.
 */
package com.fenrara.orres.android.readeridentificator;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/*
 * Активити показывающее все возможные настройки идентификатора приложения
 */

public class MfIdSettingsActivity extends Activity {

	/**
	 * Container that is emptied and refilled with the BLE or NFC panel; prepareView assigns it, so
	 * it is null until then.
	 */
	LinearLayout layoutHolder = null;
	/**
	 * Checked means NFC and unchecked means BLE, which is how getCurrentInterface reads it.
	 */
	Switch interfaceSwitch = null;

	ApplicationSettings mSettings;

	void setBleSettings() {

		layoutHolder.removeAllViews();

		// inflate with a root attaches the layout and returns the root itself, so l is
		// layoutHolder and the lookups below search the freshly added panel; removeAllViews above
		// stops the previous panel from staying alongside it.
		LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.mfid_settings_ble, layoutHolder);
		final RadioGroup ch = l.findViewById(R.id.settings_mode_ble);

		SeekBar sensitivity = l.findViewById(R.id.seek_sensitivity);
		SeekBar efficiency = l.findViewById(R.id.seek_efficiency);
		SeekBar delayRepeat = l.findViewById(R.id.seek_delay_repeat);

		ch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stores the view id of the checked radio button; the same id is checked back when
				// the panel is rebuilt, so those ids must stay the same between layout versions.
				mSettings.setCheckIdOfOperationMode(checkedId);

			}

		});

		efficiency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mSettings.setEnergyConsumption(progress);
			}
		});

		sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mSettings.setSensitivity(progress);
			}
		});

		delayRepeat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Looks the label up on the whole activity, which finds it because the panel is
			// attached inside layoutHolder.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				((TextView) findViewById(R.id.textViewDelayRepeat)).setText("" + progress);
				mSettings.setDelayRepeat(progress);
			}
		});

		// Listeners are attached before the stored values are applied, so each setProgress and
		// check that changes a control fires its listener and writes the same value back; for the
		// delay bar this is also what fills its text label.
		sensitivity.setProgress(mSettings.getSensitivity());
		delayRepeat.setProgress(mSettings.getDelayRepeat());
		efficiency.setProgress(mSettings.getEnergyConsumption());
		ch.check(mSettings.getCheckIdOperationMode());

	}

	/**
	 * Same attach-then-set order as the BLE panel: setChecked fires the listener only when it
	 * changes the box, and then writes the stored value straight back.
	 */
	void setNfcSettings() {

		layoutHolder.removeAllViews();

		LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.mfid_settings_nfc, layoutHolder);
		CheckBox checkBoxNfcNeedUnlock = l.findViewById(R.id.settings_nfc_need_unlock);
		checkBoxNfcNeedUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSettings.setNfcNeedUnlock(isChecked);
			}
		});
		checkBoxNfcNeedUnlock.setChecked(mSettings.getNfcNeedUnlock());
	}

	/**
	 * Must run after mSettings exists, because the switch listener and the setChecked call below
	 * both use it.
	 */
	private void prepareView() {
		setContentView(R.layout.mfid_settings_top);
		interfaceSwitch = findViewById(R.id.mfid_settings_switch_blenfc);
		layoutHolder = findViewById(R.id.mfid_settings_layout_holder);
		interfaceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves the choice before rebuilding, so the stored interface and the panel shown
				// stay in step.
				mSettings.setNfcInterface(isChecked);
				if (getCurrentInterface() == ApplicationSettings.Interface.BLE){
					setBleSettings();
				}else if(getCurrentInterface() == ApplicationSettings.Interface.NFC){
					setNfcSettings();
				}
			}
		});

		// setChecked fires the listener only on a change; when BLE is stored the switch stays
		// unchecked, no panel is built here, and onResume builds it.
		interfaceSwitch.setChecked(mSettings.interfaceIsNfc());
	}

	private ApplicationSettings.Interface getCurrentInterface() {
		return !interfaceSwitch.isChecked() ? ApplicationSettings.Interface.BLE : ApplicationSettings.Interface.NFC;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before anything else because prepareView, through the switch listener, reads and
		// writes it.
		mSettings = new ApplicationSettings(getApplicationContext());
		super.onCreate(savedInstanceState);
		prepareView();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the save item persists, but every item returns true and so counts as handled.
		if (item.getItemId() == R.id.menu_settings_save) {
			mSettings.apply();
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the panel on every resume so the controls show the current stored values; this
		// also builds the first BLE panel that prepareView leaves empty.
		if (getCurrentInterface() == ApplicationSettings.Interface.BLE){
			setBleSettings();
		}else if(getCurrentInterface() == ApplicationSettings.Interface.NFC){
			setNfcSettings();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Persists pending edits whenever the screen leaves the foreground, even without pressing
		// save.
		mSettings.apply();
	}

	/**
	 * Fragment that shows the BLE panel layout, inflated without a parent so the fragment's
	 * container attaches it.
	 */
	public static class ContentSettings extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.mfid_settings_ble, null);
		}
	}

}
