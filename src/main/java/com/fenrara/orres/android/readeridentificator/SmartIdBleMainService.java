package com.fenrara.orres.android.readeridentificator;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bluetooth LE part of the identification: scans for readers, reports them to the app and
 * identifies to them, on a tap in the list or on its own by the operation mode.
 */
public class SmartIdBleMainService extends Service {

	static final String ACTION_PREFIX = "com.orres.android.readeridentificator.SmartIdBleMainService.";
	public static final String ACTION_START_SERVICE_EX_CONTROL = ACTION_PREFIX + "ACTION_START_SERVICE_EX_CONTROL";
	public static final String ACTION_START_SERVICE_BADGE_CONTROL = ACTION_PREFIX + "ACTION_START_SERVICE_BADGE_CONTROL";
	public static final String ACTION_START_SERVICE_CONTROL_FROM_SETTINGS = ACTION_PREFIX + "ACTION_START_SERVICE_CONTROL_FROM_SETTINGS";
	public static final String ACTION_RESTART_SERVICE = ACTION_PREFIX + "ACTION_RESTART_SERVICE";
	public static final String ACTION_STOP_SERVICE = ACTION_PREFIX + "ACTION_STOP_SERVICE";

	public static final String ACTION_FIND_NEW_DEV = "com.orres.android.readeridentificator.ACTION_FIND_NEW_DEV";
	public static final String ACTION_LOSE_DEVISE = "com.orres.android.readeridentificator.ACTION_LOSE_DEVISE";
	public static final String ACTION_END_SEND_IDENTIFICATOR = "com.orres.android.readeridentificator.ACTION_END_SEND_IDENTIFICATOR";
	public static final String EXTRA_DATA_OBJECT_SCAN_RESULT = "com.orres.android.le.EXTRA_DATA_OBJECT_SCAN_RESULT";

	/**
	 * A reader not heard for this long is forgotten; the check runs every LOSE_CHECK_MS.
	 */
	static final long LOSE_TIMEOUT_MS = 5000;
	static final long LOSE_CHECK_MS = 1000;
	/**
	 * The identification callback leaves the link open after its write; the reader ends it, or
	 * the service does after this long, also for a reader that never answers.
	 */
	static final long CONNECTION_TIMEOUT_MS = 10000;

	static final int NOTIFICATION_ID = 1001;
	static final String CHANEL_ID = "ElsysSmartIdBleChanel";

	/**
	 * 0 while no scan runs, 1 while the service scans. AppletService refuses NFC while it is not 0.
	 */
	public static int mServiceStarted = 0;

	public class LocalBinder extends Binder {
		SmartIdBleMainService getService() {
			return SmartIdBleMainService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private ApplicationSettings mSettings;
	private Handler mHandler;
	private BluetoothLeScanner mScanner;
	/**
	 * MANUAL_CONTROL identifies only on setControlDeviceAddr; null when no scan was asked for.
	 */
	private ApplicationSettings.OperationModes mMode = null;
	private BluetoothGatt mGatt = null;

	private final List<MfInfo> mReaders = new ArrayList<>();
	private final HashMap<String, BluetoothDevice> mDevices = new HashMap<>();
	private final HashMap<String, Long> mLastSeen = new HashMap<>();
	private final HashMap<String, Long> mLastIdentification = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = new ApplicationSettings(this);
		mHandler = new Handler(getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();

		if (ACTION_START_SERVICE_EX_CONTROL.equals(action)) {
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
			startScan(ApplicationSettings.OperationModes.MANUAL_CONTROL);
		} else if (ACTION_START_SERVICE_BADGE_CONTROL.equals(action)) {
			// The app is in the foreground again
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
			startScan(ApplicationSettings.OperationModes.BADGE_CONTROL);
		} else if (ACTION_START_SERVICE_CONTROL_FROM_SETTINGS.equals(action)) {
			ApplicationSettings.OperationModes mode = mSettings.getOperationMode();
			if (mode == ApplicationSettings.OperationModes.MANUAL_CONTROL) {
				// Manual control has nothing to do in the background
				stopService();
			} else {
				// Android stops a background service that is not in the foreground
				startForeground(NOTIFICATION_ID, buildNotification());
				startScan(mode);
			}
		} else if (ACTION_RESTART_SERVICE.equals(action)) {
			// startScan stops the scan and forgets the readers first
			if (mMode != null) startScan(mMode);
		} else if (ACTION_STOP_SERVICE.equals(action)) {
			stopService();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopScan();
		mHandler.removeCallbacksAndMessages(null);
		if (mGatt != null) mGatt.close();
		super.onDestroy();
	}

	/**
	 * The user tapped this reader in the list: identify to it.
	 */
	public void setControlDeviceAddr(String address) {
		for (MfInfo reader : mReaders) {
			if (reader.addres.equals(address)) identify(reader);
		}
	}

	private void stopService() {
		stopScan();
		mMode = null;
		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	/**
	 * Replaces any running scan. Starts only with the scan permissions and the adapter on.
	 */
	private void startScan(ApplicationSettings.OperationModes mode) {
		stopScan();
		mMode = mode;

		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (!CardActivity.checkBluetoothScanPermission(this) || adapter == null || !adapter.isEnabled()) return;

		mScanner = adapter.getBluetoothLeScanner();
		if (mScanner == null) return;

		// Energy use 0, 1, 2 are the scan modes low power, balanced and low latency. A filter
		// keeps the scan going with the screen off.
		ScanSettings scanSettings = new ScanSettings.Builder()
				.setScanMode(mSettings.getEnergyConsumption())
				.build();
		ScanFilter filter = new ScanFilter.Builder()
				.setManufacturerData(MfInfo.MANUFACTURING_ID, new byte[0])
				.build();
		mScanner.startScan(Collections.singletonList(filter), scanSettings, mScanCallback);
		mServiceStarted = 1;
		mHandler.postDelayed(mLoseCheck, LOSE_CHECK_MS);
	}

	/**
	 * Stops the scan and forgets the readers.
	 */
	private void stopScan() {
		if (mScanner != null) {
			mScanner.stopScan(mScanCallback);
			mScanner = null;
		}
		mServiceStarted = 0;
		mHandler.removeCallbacks(mLoseCheck);
		mReaders.clear();
		mDevices.clear();
		mLastSeen.clear();
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onReaderFound(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) onReaderFound(result);
		}
	};

	private void onReaderFound(ScanResult result) {
		if (!MfInfo.checkScanResult(result)) return;

		MfInfo reader = new MfInfo(result, mSettings.getSensitivity(), mSettings.getTriggerDistance());
		int known = mReaders.indexOf(reader);
		if (known >= 0) {
			reader = mReaders.get(known).refresh(reader);
		} else {
			mReaders.add(reader);
		}
		mDevices.put(reader.addres, result.getDevice());
		mLastSeen.put(reader.addres, SystemClock.elapsedRealtime());
		broadcastReader(ACTION_FIND_NEW_DEV, reader);

		if (identifiesOnItsOwn(reader)) identify(reader);
	}

	/**
	 * By the operation mode, the reader's own flags and the repeat delay.
	 */
	private boolean identifiesOnItsOwn(MfInfo reader) {
		if (mMode == null || mMode == ApplicationSettings.OperationModes.MANUAL_CONTROL) return false;
		if (mMode == ApplicationSettings.OperationModes.SCREEN_CONTROL
				&& !((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive()) return false;
		if (mMode == ApplicationSettings.OperationModes.USER_PRESENT_CONTROL
				&& ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) return false;
		if (reader.bleUserControlOnly || !reader.isValidRange()) return false;
		if (reader.bleUseMetalDetector && !reader.isMetalDetect()) return false;

		long delay = mMode == ApplicationSettings.OperationModes.BADGE_CONTROL
				? ApplicationSettings.DEFAULT_BADGE_REPEATDELAY_MS : mSettings.getDelayRepeatMillis();
		Long last = mLastIdentification.get(reader.addres);
		return last == null || SystemClock.elapsedRealtime() - last >= delay;
	}

	/**
	 * One connection at a time; the callback does the GATT exchange.
	 */
	private void identify(MfInfo reader) {
		BluetoothDevice device = mDevices.get(reader.addres);
		if (mGatt != null || device == null) return;

		mLastIdentification.put(reader.addres, SystemClock.elapsedRealtime());
		mGatt = device.connectGatt(this, false,
				new MfBleIdetificationServiceClientCallback(new MfIdetificator(this), () -> mHandler.post(mEndIdentification))
						.setUseEncrypte(reader.bleUseEncryption));
		mHandler.postDelayed(mConnectionTimeout, CONNECTION_TIMEOUT_MS);
	}

	private final Runnable mEndIdentification = () -> {
		if (mGatt == null) return;
		mHandler.removeCallbacks(this.mConnectionTimeout);
		mGatt = null;
		sendBroadcast(new Intent(ACTION_END_SEND_IDENTIFICATOR).setPackage(getPackageName()));
	};

	/**
	 * A closed client gets no more callbacks, so the service frees itself.
	 */
	private final Runnable mConnectionTimeout = () -> {
		mGatt.disconnect();
		mGatt.close();
		this.mEndIdentification.run();
	};

	private final Runnable mLoseCheck = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.elapsedRealtime();
			for (Iterator<MfInfo> it = mReaders.iterator(); it.hasNext(); ) {
				MfInfo reader = it.next();
				Long seen = mLastSeen.get(reader.addres);
				if (seen == null || now - seen > LOSE_TIMEOUT_MS) {
					it.remove();
					mLastSeen.remove(reader.addres);
					broadcastReader(ACTION_LOSE_DEVISE, reader);
				}
			}
			mHandler.postDelayed(this, LOSE_CHECK_MS);
		}
	};

	private void broadcastReader(String action, MfInfo reader) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_DATA_OBJECT_SCAN_RESULT, reader);
		sendBroadcast(intent);
	}

	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANEL_ID,
					getString(R.string.notif_chanel_ble_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(this, CHANEL_ID)
				.setSmallIcon(R.mipmap.sw_id_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.notif_ble_running))
				.setOngoing(true)
				.build();
	}
}
