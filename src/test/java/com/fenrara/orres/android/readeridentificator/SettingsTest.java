/*
 * Tests CardActivity's settings screen under Robolectric by opening it from the settings menu
 * item, changing a control and checking what a fresh ApplicationSettings reads back. Some choices
 * are stored at once, while others are stored only when the activity is paused. Dialogs are found
 * through the fragment tagged "dialog" and answered by button, and identifier choices are checked
 * through the badge after going back. SettingsFragment.isEnable is static state shared by every
 * test, so it is reset after each one. The older MfIdSettingsActivity and the prominent-disclosure
 * destination, which hands its answer back through the saved state handle, are tested as well.
 */
package com.fenrara.orres.android.readeridentificator;

import static com.fenrara.orres.android.readeridentificator.CardActivityTest.assertBadge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Settings screen, identifier source, older settings screen and prominent disclosure. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Prepared before each test by TestReaders.phone(), with Bluetooth permissions, an enabled
     * adapter and a fixed Android id.
     */
    private Application app;
    /**
     * Set by openSettings; the older-screen test never sets these two fields.
     */
    private ActivityController<CardActivity> controller;
    private CardActivity activity;

    /**
     * Despite its name this only prepares the phone; the settings screen is opened by
     * openSettings, which every test except the older-screen one calls.
     */
    @Before
    public void openSettingsFromTheBadgeMenu() {
        app = TestReaders.phone();
    }

    @After
    public void leave() {
        // isEnable is static, so a test that ends with the screen still resumed would otherwise
        // leave it true for the next test.
        SettingsFragment.isEnable = false;
    }

    /**
     * Each step idles the main looper so posted fragment and navigation work has finished before
     * the next step or assertion touches views.
     */
    private void openSettings() {
        controller = Robolectric.buildActivity(CardActivity.class).setup();
        activity = controller.get();
        TestReaders.idle();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        TestReaders.idle();
    }

    private void back() {
        // Up navigation leaves settings for the badge screen, which shows the identifier that is
        // now stored.
        activity.onSupportNavigateUp();
        TestReaders.idle();
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE.
     */
    private void press(int button) {
        dialog().getButton(button).performClick();
        TestReaders.idle();
    }

    private AlertDialog dialog() {
        // Idles first so a dialog fragment committed by the previous click is attached; with no
        // such fragment the cast result is null and getDialog throws.
        TestReaders.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void switchSeekBarAndUnlockCheckboxAreStoredAndTheBleServiceStopsWhileOpen() {
        openSettings();
        // The flag is raised while the settings screen is showing.
        assertTrue(SettingsFragment.isEnable);
        Intent stop = null;
        // Drains every queued service start and keeps the last one, which must be the stop action;
        // with an empty queue stop stays null and the next line throws.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) stop = intent;
        assertEquals(SmartIdBleMainService.ACTION_STOP_SERVICE, stop.getAction());

        ((SeekBar) activity.findViewById(R.id.seek_sensitivity)).setProgress(33);
        // Moving the seek bar stores nothing yet; the default stays until the pause below writes
        // 33.
        assertEquals(ApplicationSettings.DEFAULT_SENSITIVITY, new ApplicationSettings(app).getSensitivity());
        controller.pause();
        assertFalse(SettingsFragment.isEnable);
        assertEquals(33, new ApplicationSettings(app).getSensitivity());
        controller.resume();

        ((CompoundButton) activity.findViewById(R.id.mfid_settings_switch_blenfc)).setChecked(true);
        // The interface switch is stored immediately, and choosing NFC removes the BLE panel with
        // its seek bar from the view tree.
        assertTrue(new ApplicationSettings(app).interfaceIsNfc());
        assertNull(activity.findViewById(R.id.seek_sensitivity));
        ((CheckBox) activity.findViewById(R.id.settings_nfc_need_unlock)).setChecked(false);
        controller.pause();
        // Like the sensitivity, the cleared unlock box is written only by the pause.
        assertFalse(new ApplicationSettings(app).getNfcNeedUnlock());
    }

    @Test
    public void aRefusedBackgroundModeFallsBackToManual() {
        ApplicationSettings settings = new ApplicationSettings(app);
        settings.setOperationMode(ApplicationSettings.OperationModes.FREE_HANDS);
        settings.apply();
        openSettings();
        RadioGroup modes = activity.findViewById(R.id.settings_mode_ble);
        // Even with FREE_HANDS stored, manual control is checked while the package is not yet
        // exempt from battery optimisation.
        assertEquals(R.id.settings_manual_control, modes.getCheckedRadioButtonId());

        ((RadioButton) activity.findViewById(R.id.settings_screen_control)).performClick();
        // Choosing screen control opens a dialog, and the negative answer keeps manual control on
        // screen and in storage.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(R.id.settings_manual_control, modes.getCheckedRadioButtonId());
        assertEquals(ApplicationSettings.OperationModes.MANUAL_CONTROL, new ApplicationSettings(app).getOperationMode());

        // Once the power manager reports the package as exempt, free hands is taken on the click
        // with no dialog, and its extra panel shows.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ((RadioButton) activity.findViewById(R.id.settings_free_hands)).performClick();
        assertEquals(ApplicationSettings.OperationModes.FREE_HANDS, new ApplicationSettings(app).getOperationMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_hands_free_ext).getVisibility());
    }

    /**
     * item indexes the three-entry source list; the tests use 0 for AndroidID and 1 for IMEI, as
     * their badge checks show.
     */
    private void chooseIdentifier(int item) {
        activity.findViewById(R.id.settings_select_identificator).performClick();
        AlertDialog select = dialog();
        assertEquals(3, select.getListView().getAdapter().getCount());
        shadowOf(select).clickOnItem(item);
        TestReaders.idle();
    }

    @Test
    public void androidIdChosenRegeneratesTheIdentifier() {
        openSettings();
        // Changing the Android id while settings is open makes the badge inactive and grey on
        // return. Choosing AndroidID again rebuilds the identifier, and the id string
        // "0102030405060708" reads back as the eight bytes 1 to 8.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0102030405060708");
        back();
        assertBadge(activity, "inactive", R.drawable.cardgrey, "AndroidID");

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        TestReaders.idle();
        chooseIdentifier(0);
        back();
        assertBadge(activity, "active", R.drawable.cardgreen, "AndroidID");
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, new ApplicationSettings(app).getIdetificator());
    }

    @Test
    public void imeiChosenWithThePhonePermissionBecomesTheActiveIdentifier() {
        // With the phone permission already granted, choosing IMEI needs no dialog and the IMEI
        // becomes the active source.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("356938035694073");
        openSettings();
        chooseIdentifier(1);
        back();
        assertBadge(activity, "active", R.drawable.cardgreen, "IMEI");
        // A negative stored number reads back with its FF sign bytes.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0x80, 0x7b, (byte) 0x9c, 0x76, 0x20, 0, 0},
                new ApplicationSettings(app).getIdetificator());
    }

    @Test
    public void imeiRefusedKeepsTheIdentifier() {
        // phone() grants no phone-state permission, so choosing IMEI opens an explaining dialog,
        // and its positive button requests READ_PHONE_STATE.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("35209900176148");
        openSettings();
        byte[] before = new ApplicationSettings(app).getIdetificator();
        chooseIdentifier(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed back by hand with the request code the shadow recorded. The source
        // then stays AndroidID, and the identifier bytes stay unchanged.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
        back();
        assertBadge(activity, "active", R.drawable.cardgreen, "AndroidID");
        assertArrayEquals(before, new ApplicationSettings(app).getIdetificator());
    }

    @Test
    public void aDialogShowingWhenTheScreenIsRecreatedClosesAndCanBeOpenedAgain() {
        openSettings();
        activity.findViewById(R.id.settings_select_identificator).performClick();
        // Two rounds: the first recreates over the identifier list, the second over the permission
        // dialog that choosing IMEI opened. Each time the dialog fragment is gone after
        // recreation, and a new one can still be shown.
        for (int shown = 0; shown < 2; shown++) {
            TestReaders.idle();
            controller.recreate();
            activity = controller.get();
            TestReaders.idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
            chooseIdentifier(1);
        }
        assertNotNull(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void olderSettingsScreenSwitchesPanelsAndSavesOnTheSaveItem() {
        // Switching to NFC here swaps the panels at once but stores nothing until the save menu
        // item is clicked.
        MfIdSettingsActivity older = Robolectric.buildActivity(MfIdSettingsActivity.class).setup().get();
        assertNotNull(older.findViewById(R.id.seek_sensitivity));

        ((CompoundButton) older.findViewById(R.id.mfid_settings_switch_blenfc)).setChecked(true);
        assertNotNull(older.findViewById(R.id.settings_nfc_need_unlock));
        assertNull(older.findViewById(R.id.seek_sensitivity));
        assertFalse(new ApplicationSettings(app).interfaceIsNfc());

        assertNotNull(older.getActionBar());
        // The menu is inflated into a RoboMenu only to prove the save item exists before it is
        // clicked.
        Menu menu = new RoboMenu(older);
        older.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_settings_save));
        shadowOf(older).clickMenuItem(R.id.menu_settings_save);
        assertTrue(new ApplicationSettings(app).interfaceIsNfc());
    }

    @Test
    public void prominentDisclosureHandsOkAndCancelToTheSettingsScreen() {
        openSettings();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment_content_card);
        // Cancel runs first, then OK. The disclosure hides the action bar, and either button
        // returns to settings, writing false or true under "ProminentDisclosureResult" in the
        // settings entry's saved state.
        for (int button : new int[] {R.id.pg_cancel, R.id.pg_ok}) {
            nav.navigate(R.id.action_SettingsFragment_to_ProminentDisclosureFragment);
            TestReaders.idle();
            assertFalse(activity.getSupportActionBar().isShowing());
            activity.findViewById(button).performClick();
            TestReaders.idle();
            assertEquals(R.id.SettingsFragment, nav.getCurrentDestination().getId());
            assertEquals(button == R.id.pg_ok,
                    nav.getCurrentBackStackEntry().getSavedStateHandle().get("ProminentDisclosureResult"));
            assertTrue(activity.getSupportActionBar().isShowing());
        }
    }
}
