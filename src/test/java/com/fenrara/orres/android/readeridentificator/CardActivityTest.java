/*
 * Tests CardActivity under Robolectric. The first launch turns ANDROID_ID into the stored
 * identifier and shows the active green badge, and a later launch keeps that identifier. A second
 * test drives the NFC and Bluetooth checks through missing NFC hardware, a refused permission and
 * a declined enable request, collecting the booleans their callbacks report.
 */
package com.fenrara.orres.android.readeridentificator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app starts on the badge, a new install gets its identifier, Bluetooth and NFC are checked. */
@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    @Test
    public void firstLaunchShowsActiveAndroidIdBadgeAndSecondKeepsIdentifier() {
        Application app = RuntimeEnvironment.getApplication();
        // Each two hex digits of this string become one identifier byte, which the assertion below
        // checks as 0x1a through 0x81.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7081");

        byte[] first;
        try (ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class).setup()) {
            // Running the main looper lets work the activity posted during setup finish before the
            // badge is read.
            shadowOf(Looper.getMainLooper()).idle();
            CardActivity activity = controller.get();
            assertBadge(activity, "active", R.drawable.cardgreen, "AndroidID");
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertNotNull(toolbar.getMenu().findItem(R.id.menu_settings));
            first = new ApplicationSettings(app).getIdetificator();
            assertArrayEquals(new byte[] {0x1a, 0x2b, 0x3c, 0x4d, 0x5e, 0x6f, 0x70, (byte) 0x81}, first);
        }

        // A new controller builds a fresh activity on the same stored settings, so an identifier
        // made anew here would fail the comparison with first.
        try (ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertBadge(controller.get(), "active", R.drawable.cardgreen, "AndroidID");
            assertArrayEquals(first, new ApplicationSettings(app).getIdetificator());
        }
    }

    @Test
    public void refusedBluetoothPermissionOrSwitchAndAPhoneWithoutNfcReportFalse() {
        Application app = TestReaders.phone();
        // With no NFC hardware, checkEnableNfc reports false. The interface is set to NFC before
        // the launch.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ApplicationSettings settings = new ApplicationSettings(app);
        settings.setInterface(ApplicationSettings.Interface.NFC);
        settings.apply();
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Boolean> results = new ArrayList<>();

        activity.checkEnableNfc(results::add);
        activity.startBluetooth(results::add);
        // startBluetooth asked for permissions instead of answering at once. The answer below
        // denies the first requested permission and grants the second, so this check reports
        // false.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // With the permission now granted but the adapter off, startBluetooth starts an activity
        // to enable it. Cancelling that activity makes the check report false.
        shadowOf(TestReaders.adapter()).setEnabled(false);
        activity.startBluetooth(results::add);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Three false answers, one per check: missing NFC, the refused permission and the
        // cancelled enable request.
        assertEquals(Arrays.asList(false, false, false), results);
    }

    /**
     * Checks the status text, the drawable resource the card background was created from, and the
     * identifier type text.
     */
    static void assertBadge(CardActivity activity, String state, int card, String type) {
        TextView active = activity.findViewById(R.id.badge_text_identifier_active);
        assertEquals(state, active.getText().toString());
        assertEquals(card, shadowOf(activity.findViewById(R.id.badge_card_background).getBackground()).getCreatedFromResId());
        assertEquals(type, ((TextView) activity.findViewById(R.id.badge_text_identifier)).getText().toString());
    }
}
