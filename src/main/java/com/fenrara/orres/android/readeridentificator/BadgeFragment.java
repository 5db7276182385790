/*
 * Shows the badge card as the home screen and, on each resume, starts the channel chosen in
 * ApplicationSettings. In NFC mode it asks CardActivity to check NFC; in BLE mode it starts
 * Bluetooth and then SmartIdBleMainService with a badge-control action. It also requests
 * notification permission, sets the card background and active text from
 * MfIdetificator.identifierIsActive, and shows the identifier type. Tapping the card opens the
 * found-devices screen, the menu opens settings, and Back finishes the activity.
 */
package com.fenrara.orres.android.readeridentificator;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.fenrara.orres.android.readeridentificator.databinding.FragmentBadgeBinding;

public class BadgeFragment extends Fragment {

	/**
	 * Valid only between onCreateView and onDestroyView.
	 */
	private FragmentBadgeBinding binding;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {

		binding = FragmentBadgeBinding.inflate(inflater, container, false);

		setHasOptionsMenu(true);

		// Registered with this fragment as lifecycle owner, so it is removed with the fragment.
		// While it is active, Back closes the activity instead of popping the navigation stack.
		OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				requireActivity().finish();
			}
		};

		requireActivity().getOnBackPressedDispatcher()
				.addCallback(this, onBackPressedCallback);

		return binding.getRoot();

	}

	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Tapping the card opens the found-devices screen.
		binding.badgeCardBackground.setOnClickListener(v ->
				NavHostFragment.findNavController(BadgeFragment.this)
						.navigate(R.id.action_BadgeFragment_to_FoundDevicesFragment));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view references once the view is gone; binding must not be used after this
		// point.
		binding = null;
	}

	@Override
	public void onResume() {
		// The casts here and below assume the host activity is CardActivity and throw
		// ClassCastException otherwise.
		super.onResume();

		((CardActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Start service
		if(new ApplicationSettings(getContext()).interfaceIsNfc()){
			((CardActivity)getActivity()).checkEnableNfc((success) -> {});
		} else if(new ApplicationSettings(getContext()).interfaceIsBle()){
			((CardActivity)getActivity()).startBluetooth(success -> {
				// The service is started only when Bluetooth reports success; the action string
				// selects the badge-control start.
				if (success){
					Intent intent = new Intent(getContext(), SmartIdBleMainService.class);
					intent.setAction("com.orres.android.readeridentificator.SmartIdBleMainService.ACTION_START_SERVICE_BADGE_CONTROL");
					getContext().startService(intent);
				}
			});
		}

		((CardActivity)getActivity()).requestPermissionForPostNotif((success) -> {});

		// Recomputed on every resume, so a change made on another screen shows when the user
		// returns.
		MfIdetificator mf = new MfIdetificator(getContext());
		if(mf.identifierIsActive()){
			binding.badgeTextIdentifierActive.setText(getResources().getString(R.string.badge_active));
			binding.badgeTextIdentifierActive.setTextColor(0xFF70D354);
			binding.badgeCardBackground.setBackground(getResources().getDrawable(R.drawable.cardgreen, null));
		} else {
			binding.badgeTextIdentifierActive.setText(getResources().getString(R.string.badge_inactive));
			binding.badgeTextIdentifierActive.setTextColor(0xFFFF0000);
			binding.badgeCardBackground.setBackground(getResources().getDrawable(R.drawable.cardgrey, null));
		}

		// Shows the stored enum constant name, AndroidID by default.
		ApplicationSettings settings = new ApplicationSettings(getContext());
		binding.badgeTextIdentifier.setText(settings.getIdentifierType().toString());
	}

	@Override
	public void onPause() {
		// Restores the Up button that onResume hid.
		super.onPause();

		((CardActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_settings) {
			NavHostFragment.findNavController(BadgeFragment.this)
					.navigate(R.id.action_BadgeFragment_to_SettingsFragment);
		}
		// Returns true for every item, so the fragment consumes even items it does not handle.
		return true;
	}

	/**
	 * Requires both the NFC system service and a default adapter.
	 */
	private boolean checkSupportNfc(){
		return getContext().getSystemService(Context.NFC_SERVICE) != null
				&& ((NfcManager)getContext().getSystemService(Context.NFC_SERVICE)).getDefaultAdapter() != null;
	}

	/**
	 * If NFC is supported but off, opens the system NFC settings and shows a hint toast; if it is
	 * unsupported, only shows a toast.
	 */
	private void checkEnableNfc(){
		if(checkSupportNfc()){
			if(!((NfcManager)getContext().getSystemService(Context.NFC_SERVICE)).getDefaultAdapter().isEnabled()) {
				startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				Toast.makeText(getContext(), R.string.information_need_enable_nfc, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getContext(), R.string.information_not_supported_nfc, Toast.LENGTH_SHORT).show();
		}
	}

}
