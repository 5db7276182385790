/*
 * Static helpers that stand in for the phone and for the readers through Robolectric's shadows.
 * phone prepares the application, service creates the service and registers its binder, and relay
 * hands it the intents the app started. reader and advertise then feed scan results into the
 * callback the service registered, connections counts the GATT objects a device has, and accept
 * completes the newest one. Helpers that post work idle the main looper, so that work runs before
 * the caller's assertions.
 */
package com.fenrara.orres.android.readeridentificator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.List;

/** Plays the phone and the readers through Robolectric's shadows. */
final class TestReaders {
    /**
     * Each flag is one bit, so flags combine with |; for example FREE_HANDS | METAL_DETECTOR is
     * 0x09, in one byte of the advert.
     */
    static final int FREE_HANDS = 0x01, USER_CONTROL_ONLY = 0x02, ENCRYPTION = 0x04, METAL_DETECTOR = 0x08;

    /**
     * Grants scanning, connecting and notifications but not READ_PHONE_STATE, which the IMEI tests
     * grant or refuse themselves.
     */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7081");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(adapter()).setEnabled(true);
        return app;
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** The service as the host creates it; binding the app to it hands out its binder. */
    static ServiceController<SmartIdBleMainService> service(Application app) {
        // The service is only created, not started; registering its binder for its component makes
        // the app's bindService reach this very instance.
        ServiceController<SmartIdBleMainService> controller = Robolectric.buildService(SmartIdBleMainService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartIdBleMainService.class), controller.get().onBind(null));
        return controller;
    }

    /** Hands the service what the app started, as the host does. */
    static void relay(Application app, SmartIdBleMainService service) {
        // Delivers queued starts in order with flags 0 and start id 0; the service must already
        // exist.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 0);
        }
        idle();
    }

    static void idle() {
        // Runs only tasks that are due now; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void passSeconds(int seconds) {
        // Moves the main looper's clock forward, so delayed tasks such as timeouts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static ScanCallback scan() {
        // Takes the first registered scan callback; with no scan running the iterator's next
        // throws NoSuchElementException.
        return shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    static BluetoothDevice reader(String address, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        // The name is set on the shadow so list rows and checks can show it.
        shadowOf(device).setName(name);
        return device;
    }

    /** Distance is the coefficient at rssi -60 and the default sensitivity; the maximum distance byte is the same. */
    static void advertise(BluetoothDevice reader, int flags, int coefficient, int metal) {
        // The record holds a flags structure and a manufacturer-specific structure of type 0xFF
        // whose payload ends with the flags, the coefficient for both distance bytes and the metal
        // byte.
        byte[] record = {2, 1, 6, 8, (byte) 0xFF, (byte) 0xE5, 0x4A, 0, (byte) flags, (byte) coefficient, (byte) coefficient, (byte) metal};
        // Each result has RSSI -60 and the current time.
        scan().onScanResult(1, new ScanResult(reader, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()));
        idle();
    }

    static int connections(BluetoothDevice reader) {
        // The count is every GATT created on the device, closed ones included, so it counts
        // connection attempts.
        return shadowOf(reader).getBluetoothGatts().size();
    }

    /** The reader accepts the phone's last connection; key and random number only for encryption; a missing key is unreadable. */
    static ShadowBluetoothGatt accept(BluetoothDevice reader, byte[] rsaKey, byte[] random) {
        // A write-only identifier characteristic is always offered; the key and random number
        // characteristics are added only when random is given.
        BluetoothGattService service = new BluetoothGattService(
                MfBleIdetificationServiceClientCallback.UUID_USER_DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(MfBleIdetificationServiceClientCallback.UUID_USER_ID_CARACTERISTICS,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        if (random != null) {
            service.addCharacteristic(readable(MfBleIdetificationServiceClientCallback.UUID_RSA_OPEN_KEY_CARACTERISTICS, rsaKey));
            service.addCharacteristic(readable(MfBleIdetificationServiceClientCallback.UUID_RANDOM_NUMBER_CARACTERISTICS, random));
        }
        List<BluetoothGatt> gatts = shadowOf(reader).getBluetoothGatts();
        // The newest GATT is the last connection, so accept must follow a connection, or get(-1)
        // throws.
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        gatt.addDiscoverableService(service);
        // Reporting the connection lets the service discover the service added above and go on to
        // read or write.
        gatt.notifyConnection(reader.getAddress());
        return gatt;
    }

    private static BluetoothGattCharacteristic readable(java.util.UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                value == null ? 0 : BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }
}
