/*
 * Tests SmartIdBleMainService with TestReaders standing in for the readers. The service is created
 * directly, bound through the application shadow and handed the intents the app started by relay.
 * Readers are advertised into the service's scan callback, connections are counted as GATT objects
 * on each device, and accept completes the newest connection so the written identifier can be
 * checked. The tests cover the found-readers list, encrypted identification, free-hands distance,
 * flag and repeat rules, screen and unlock modes, the manual background stop and NFC being blocked
 * during a scan.
 */
package com.fenrara.orres.android.readeridentificator;

import static com.fenrara.orres.android.readeridentificator.TestReaders.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/** Found readers and automatic identification, readers played by the shadows. */
@RunWith(RobolectricTestRunner.class)
public class SmartIdBleMainServiceTest {
    /**
     * Destroyed after each test; it stays null in the test that never builds the service.
     */
    private ServiceController<SmartIdBleMainService> controller;

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
    }

    /**
     * The mode is stored before the service and the activity start, so both read it. leave pauses
     * the activity as if the user left the app, and relay then delivers every intent started up to
     * that point, including any sent by the pause.
     */
    private SmartIdBleMainService startApp(Application app, ApplicationSettings.OperationModes mode, boolean leave) {
        ApplicationSettings settings = new ApplicationSettings(app);
        settings.setOperationMode(mode);
        settings.apply();
        controller = service(app);
        ActivityController<CardActivity> activity = Robolectric.buildActivity(CardActivity.class).setup();
        idle();
        if (leave) activity.pause();
        relay(app, controller.get());
        return controller.get();
    }

    @Test
    public void foundReadersAreListedForgottenAndATappedReaderGetsTheIdentifier() {
        Application app = phone();
        // The service must exist and be registered for binding before the activity starts, so the
        // activity's bind reaches this instance.
        controller = service(app);
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        idle();
        // Tapping the badge opens the found-readers screen, and relay hands the resulting start
        // intents to the service so scanning begins.
        activity.findViewById(R.id.badge_card_background).performClick();
        idle();
        relay(app, controller.get());

        BluetoothDevice door = reader("00:11:22:33:44:55", "SW18-MF");
        BluetoothDevice gate = reader("00:11:22:33:44:66", "Gate");
        // Both readers are listed, but listing alone connects to nothing.
        advertise(door, FREE_HANDS, 10, 0);
        advertise(gate, USER_CONTROL_ONLY, 10, 0);
        ListView list = activity.findViewById(R.id.list);
        ListAdapter readers = list.getAdapter();
        assertEquals(2, readers.getCount());
        assertRow(list, 0, "SW18-MF (05117493)", "Free hands");
        assertRow(list, 1, "Gate", "Manual control only");
        assertEquals(0, connections(door));

        // The door re-advertises between two three-second waits and the gate does not. After six
        // seconds of silence the gate is dropped, while the door, seen three seconds ago, stays.
        passSeconds(3);
        advertise(door, FREE_HANDS, 10, 0);
        passSeconds(3);
        assertEquals(1, readers.getCount());
        assertRow(list, 0, "SW18-MF (05117493)", "Free hands");

        // Tapping the door row connects to it, and the reader, offering no key, receives the
        // stored identifier as it is.
        list.performItemClick(null, 0, 0);
        ShadowBluetoothGatt gatt = accept(door, null, null);
        assertArrayEquals(new ApplicationSettings(app).getIdetificator(), gatt.getLatestWrittenBytes());

        // A reader found as the user leaves: the searching line is still collapsing.
        passSeconds(7);
        // With the choreographer paused the collapse animation cannot finish, so leaving happens
        // mid-animation; the check is that navigation still lands on the badge screen.
        ShadowChoreographer.setPaused(true);
        advertise(gate, USER_CONTROL_ONLY, 10, 0);
        // Unbinding now skips onServiceDisconnected, so the screen leaves without that callback.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        activity.onSupportNavigateUp();
        passSeconds(1);
        passSeconds(1);
        assertEquals(R.id.BadgeFragment, Navigation.findNavController(activity, R.id.nav_host_fragment_content_card).getCurrentDestination().getId());
    }

    @Test
    public void aPhoneWithoutBluetoothOpensAndLeavesTheFoundReadersScreen() {
        Application app = phone();
        // The phone is denied scanning, has an unbind that throws IllegalArgumentException and,
        // below, has no Bluetooth system service. The screen must show the not-supported toast and
        // still navigate back.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        CardActivity activity = Robolectric.buildActivity(CardActivity.class).setup().get();
        idle();
        // Unwraps to the innermost base context, whose ContextImpl shadow can remove a system
        // service.
        Context base = activity;
        while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
        ((ShadowContextImpl) Shadow.extract(base)).removeSystemService(Context.BLUETOOTH_SERVICE);
        activity.findViewById(R.id.badge_card_background).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.information_not_supported_ble)));
        activity.onSupportNavigateUp();
        idle();
        assertEquals(R.id.BadgeFragment, Navigation.findNavController(activity, R.id.nav_host_fragment_content_card).getCurrentDestination().getId());
    }

    private static void assertRow(ListView list, int position, String name, String mode) {
        // Renders the row directly from the adapter, with no view to reuse, to read its two text
        // fields.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.mf_name)).getText().toString());
        assertEquals(mode, ((TextView) row.findViewById(R.id.mf_description)).getText().toString());
    }

    @Test
    public void aReaderThatUsesEncryptionGetsTheCipheredIdentifierAfterKeyAndRandomNumber() {
        Application app = phone();
        // Manual mode with the activity in front; the explicit-control start intent begins
        // scanning, and setControlDeviceAddr then makes the service connect to the gate.
        SmartIdBleMainService service = startApp(app, ApplicationSettings.OperationModes.MANUAL_CONTROL, false);
        service.onStartCommand(new android.content.Intent(SmartIdBleMainService.ACTION_START_SERVICE_EX_CONTROL), 0, 0);
        BluetoothDevice gate = reader("00:11:22:33:44:77", "Gate");
        advertise(gate, ENCRYPTION, 10, 0);

        service.setControlDeviceAddr(gate.getAddress());
        byte[] key = new byte[32];
        // Key bytes run 0x80, 0x83, 0x86 and so on up to 0x80 + 31 × 3 = 0xDD.
        for (int i = 0; i < 32; i++) key[i] = (byte) (0x80 + i * 3);
        byte[] random = {1, 2, 3, 4, 5, 6, 7, 8};
        // A reader that refuses its key ends the link.
        accept(gate, null, random);
        // A null key makes the key characteristic non-readable, so the read failure is delivered
        // by hand through the GATT callback, after which the link must be closed.
        BluetoothGatt refused = shadowOf(gate).getBluetoothGatts().get(0);
        shadowOf(refused).getGattCallback().onCharacteristicRead(refused, refused.getService(MfBleIdetificationServiceClientCallback.UUID_USER_DATA_SERVICE)
                .getCharacteristic(MfBleIdetificationServiceClientCallback.UUID_RSA_OPEN_KEY_CARACTERISTICS), BluetoothGatt.GATT_READ_NOT_PERMITTED);
        idle();
        assertTrue(shadowOf(refused).isClosed());

        service.setControlDeviceAddr(gate.getAddress());
        // With a readable key and random number, the write is 32 bytes and equals MfIdetificator's
        // cipher of the identifier under that key and random number.
        ShadowBluetoothGatt gatt = accept(gate, key, random);

        byte[] written = gatt.getLatestWrittenBytes();
        assertEquals(32, written.length);
        assertArrayEquals(new MfIdetificator(app).chiperIdentificator(random, key), written);
    }

    @Test
    public void freeHandsIdentifiesOnItsOwnToReadersInRangeOnceWithinTheRepeatDelay() {
        Application app = phone();
        // In free hands with the activity paused, the service runs in the foreground with a
        // notification.
        SmartIdBleMainService service = startApp(app, ApplicationSettings.OperationModes.FREE_HANDS, true);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        BluetoothDevice door = reader("00:11:22:33:44:01", "Door");
        advertise(door, FREE_HANDS, 10, 0);
        assertArrayEquals(new ApplicationSettings(app).getIdetificator(), accept(door, null, null).getLatestWrittenBytes());
        // After the first write and a disconnect, a second advert within the repeat delay makes no
        // new connection, so the count stays 1.
        shadowOf(door).getBluetoothGatts().get(0).disconnect();
        idle();
        advertise(door, FREE_HANDS, 10, 0);
        assertEquals(1, connections(door));

        BluetoothDevice far = reader("00:11:22:33:44:02", "Far");
        BluetoothDevice userOnly = reader("00:11:22:33:44:03", "Desk");
        BluetoothDevice metal = reader("00:11:22:33:44:04", "Turnstile");
        BluetoothDevice wide = reader("00:11:22:33:44:05", "Hall");
        // None of these connect: Far at 100 and Hall at 200 exceed the free-hands limit, Desk is
        // user-control-only, and Turnstile is a metal detector reporting metal byte 0.
        advertise(far, FREE_HANDS, 100, 0);
        advertise(userOnly, FREE_HANDS | USER_CONTROL_ONLY, 10, 0);
        advertise(metal, FREE_HANDS | METAL_DETECTOR, 10, 0);
        advertise(wide, FREE_HANDS, 200, 0);
        assertEquals(0, connections(far) + connections(userOnly) + connections(metal) + connections(wide));
        // The same turnstile reporting metal byte 1 is accepted.
        advertise(metal, FREE_HANDS | METAL_DETECTOR, 10, 1);
        assertEquals(1, connections(metal));

        // After 11 seconds the repeat delay has passed, so the door connects a second time.
        passSeconds(11);
        advertise(door, FREE_HANDS, 10, 0);
        assertEquals(2, connections(door));

        // Without free hands its own maximum distance counts.
        passSeconds(11);
        // Without the free-hands flag Hall's own maximum distance byte, also 200 in advertise, is
        // the limit, so distance 200 passes.
        advertise(wide, 0, 200, 0);
        assertEquals(1, connections(wide));
    }

    @Test
    public void screenAndUserPresentModesIdentifyOnlyWhileTheScreenIsOnOrThePhoneUnlocked() {
        Application app = phone();
        // In screen-control mode an advert with the screen off makes no connection, and the same
        // advert with the screen on does.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(false);
        startApp(app, ApplicationSettings.OperationModes.SCREEN_CONTROL, true);
        BluetoothDevice door = reader("00:11:22:33:44:01", "Door");
        advertise(door, FREE_HANDS, 10, 0);
        assertEquals(0, connections(door));
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIsInteractive(true);
        advertise(door, FREE_HANDS, 10, 0);
        assertEquals(1, connections(door));
        accept(door, null, null);
        // The door's link is dropped before the mode changes, so it does not carry over.
        shadowOf(door).getBluetoothGatts().get(0).disconnect();

        ApplicationSettings settings = new ApplicationSettings(app);
        settings.setOperationMode(ApplicationSettings.OperationModes.USER_PRESENT_CONTROL);
        settings.apply();
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        // The settings intent makes the running service take up the newly stored user-present
        // mode; a locked keyguard then blocks the gate, and unlocking lets it connect.
        controller.get().onStartCommand(new android.content.Intent(SmartIdBleMainService.ACTION_START_SERVICE_CONTROL_FROM_SETTINGS), 0, 0);
        BluetoothDevice gate = reader("00:11:22:33:44:02", "Gate");
        advertise(gate, FREE_HANDS, 10, 0);
        assertEquals(0, connections(gate));
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(false);
        advertise(gate, FREE_HANDS, 10, 0);
        assertEquals(1, connections(gate));
    }

    @Test
    public void manualModeInTheBackgroundStartsNoScanAndStops() {
        Application app = phone();
        SmartIdBleMainService service = startApp(app, ApplicationSettings.OperationModes.MANUAL_CONTROL, true);
        // In manual mode with the app in the background, no scan callback is registered, the
        // static started flag is 0 and the service stops itself.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(0, SmartIdBleMainService.mServiceStarted);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nfcAnswersNothingWhileTheServiceScans() {
        Application app = phone();
        ApplicationSettings settings = new ApplicationSettings(app);
        settings.setInterface(ApplicationSettings.Interface.NFC);
        settings.apply();
        SmartIdBleMainService service = startApp(app, ApplicationSettings.OperationModes.MANUAL_CONTROL, false);
        service.onStartCommand(new android.content.Intent(SmartIdBleMainService.ACTION_START_SERVICE_EX_CONTROL), 0, 0);
        // The NFC applet is built without a host and answers SELECT with the error word while the
        // scan runs, and with OK after the stop intent.
        AppletService applet = Robolectric.buildService(AppletService.class).create().get();
        assertArrayEquals(AppletService.SW_ERROR, applet.processCommandApdu(AppletService.SELECT, null));

        service.onStartCommand(new android.content.Intent(SmartIdBleMainService.ACTION_STOP_SERVICE), 0, 0);
        assertArrayEquals(AppletService.SW_OK, applet.processCommandApdu(AppletService.SELECT, null));
    }
}
