/*
 * Answers NFC reader commands through host card emulation, so the phone acts as an access card
 * that reports an identifier. Settings are loaded in onCreate, reloaded on some broadcasts, and
 * re-read before every command. processCommandApdu returns SW_ERROR unless NFC mode is active,
 * SettingsFragment.isEnable is false, SmartIdBleMainService.mServiceStarted is zero and the unlock
 * rule passes. A reader must SELECT first, may then write a random number and a key, and reads the
 * identifier in plain or enciphered form. onDeactivated clears that session state.
 */
package com.fenrara.orres.android.readeridentificator;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class implements the emulation of the applet of the access card with the functionality
 * of transmitting the identifier.
 *
 */

public class AppletService extends HostApduService {

	// Comands applets
	static final byte[] SW_OK = new byte[] {(byte)0x90, (byte)0x00};
	/**
	 * ISO 7816 status words: 90 00 means success, and 6A 82 is the reply to every refused or
	 * unrecognised command.
	 */
	static final byte[] SW_ERROR = new byte[] {(byte)0x6A, (byte)0x82};

	/**
	 * Compared byte for byte as a whole SELECT-by-name command: CLA 00, INS A4, P1 04, Lc 09, nine
	 * name bytes, then Le 00. Any other length or byte is not treated as a select.
	 */
	static final byte[] SELECT = new byte[] {(byte)0x00, (byte)0xA4, (byte)0x04, (byte)0x00, (byte)0x09, (byte)0x65, (byte)0x6c, (byte)0x73, (byte)0x79, (byte)0x73, (byte)0x2e, (byte)0x6e, (byte)0x66, (byte)0x63, (byte)0x00};
	/**
	 * Must match all five bytes exactly, so a record request with any other P1, P2 or Le gets
	 * SW_ERROR.
	 */
	static final byte[] GETRECORD_IDENTIFICATOR = new byte[] {(byte)0x00, (byte)0xB2, (byte)0x00, (byte)0x0C, (byte)0x00};
	/**
	 * Seven-byte header of the write that carries an 8-byte random number; its last two bytes, 04
	 * 08, are the tag and length that precede the data.
	 */
	static final byte[] WRITE_RANDOMNUMBER = new byte[] {(byte)0x00, (byte)0xd2, (byte)0x01, (byte)0x0C, (byte)0x0A, (byte)0x04, (byte)0x08};
	/**
	 * Same layout for a 32-byte key: tag 04, then length 20 hex, which is 32.
	 */
	static final byte[] WRITE_RSAOPENKEY = new byte[] {(byte)0x00, (byte)0xd2, (byte)0x02, (byte)0x0C, (byte)0x22, (byte)0x04, (byte)0x20};

	static final byte[] SIMPLE_IDENTIFICATOR_TLV = new byte[] {(byte)0x04, (byte)0x08};
	static final byte[] CHIPER_IDENTIFICATOR_TLV = new byte[] {(byte)0x04, (byte)0x20};
	/**
	 * Reply sizes: 2 tag bytes + 8 identifier bytes + 2 status bytes = 12, and 2 + 32 + 2 = 36 for
	 * the enciphered form. The identifier calls must return exactly 8 or 32 bytes: a longer array
	 * overflows the ByteBuffer, and a shorter one leaves the status word short of the end.
	 */
	static final int RECORD_SIMPLE_IDENTIFICATOR_LENGTH = 12;
	static final int RECORD_CHIPER_IDENTIFICATOR_LENGTH = 36;
	/**
	 * Full command lengths: 7 header bytes + 8 data bytes + 1 trailing byte = 16, and 7 + 32 + 1 =
	 * 40.
	 */
	static final int WRITE_RANDOMNUMBER_LENGTH = 16;
	static final int WRITE_RSAOPENKEY_LENGTH = 40;

	static int NEED_UNLOCK_NOTIFICATION_ID = 1000;
	static String CHANEL_ID = "ElsysSmartIdNfcChanel";
	NotificationManagerCompat mNotificationManager;
	/**
	 * Time in ms that the unlock notification stays up before endNotif cancels it.
	 */
	static long DURATION_NOTIF = 3000;

	ApplicationSettings mSettings;
	MfIdetificator mIdentificator;

	/**
	 * Per-session state, set by SELECT and the write commands and reset in onDeactivated.
	 */
	boolean isSelect = false;
	byte[] mRandomNumber = null;
	byte[] mRsaOpenKey = null;
	/**
	 * Cached settings flags, overwritten on each readSettings call.
	 */
	boolean isEnable = true;
	boolean needUnlock = false;

	private final long[] DEFAULT_VIBRATE = new long[]{500, 500, 500};

	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();

		// Main-looper handler that runs the delayed notification removal.
		mHandler = new Handler(getMainLooper());
		createNotifications();

		mSettings = new ApplicationSettings(getApplicationContext());

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.orres.android.readeridentificator.TrackingActivity.ACTION_END_SETTINGS");
		filter.addAction("com.orres.android.readeridentificator.TrackingActivity.ACTION_START_SETTINGS");
		filter.addAction("com.orres.android.readeridentificator.TrackingActivity.ACTION_APPLICATION_IN_BACKGROUND");

		// On Android 13 and later the export flag is passed explicitly; RECEIVER_EXPORTED lets
		// broadcasts sent from outside this app reach the receiver.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(mActionReceiver, filter, Context.RECEIVER_EXPORTED);
		}else {
			registerReceiver(mActionReceiver, filter);
		}

		readSettings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver registered in onCreate so it is not left registered after the
		// service is destroyed.
		unregisterReceiver(mActionReceiver);
	}

	private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// START_SETTINGS only clears isEnable. END_SETTINGS and APPLICATION_IN_BACKGROUND
			// recompute it from the stored settings.
			if ("com.orres.android.readeridentificator.TrackingActivity.ACTION_START_SETTINGS".equals(action)) {
				isEnable = false;
			} else if ("com.orres.android.readeridentificator.TrackingActivity.ACTION_APPLICATION_IN_BACKGROUND".equals(action) ||
					"com.orres.android.readeridentificator.TrackingActivity.ACTION_END_SETTINGS".equals(action)) {
				readSettings();
			}

		}
	};

	private void createNotifications(){
		mNotificationManager = NotificationManagerCompat.from(getBaseContext());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			String description = getString(R.string.notif_chanel_nfc_description);
			String name = getString(R.string.notif_chanel_nfc_name);
			// Recreating a channel with the same id does not add a second channel, so running this
			// on every onCreate is harmless.
			NotificationChannel channel = new NotificationChannel(CHANEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
			channel.setDescription(description);
			channel.enableLights(true);
			channel.enableVibration(true);

			notificationManager.createNotificationChannel(channel);
		}
	}

	private void endNeedUnlockNotification(){
		mNotificationManager.cancel(NEED_UNLOCK_NOTIFICATION_ID);
	}

	Runnable endNotif = new Runnable() {
		@Override
		public void run() {
			endNeedUnlockNotification();
		}
	};

	private void startNeedUnlockNotification(){
		// Ongoing, so the user cannot swipe it away; it is removed only by the delayed endNotif.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), CHANEL_ID)
				.setSmallIcon(R.mipmap.sw_id_launcher)
				.setContentTitle(getResources().getString(R.string.notif_title))
				.setContentText(getResources().getString(R.string.notif_need_unlock))
				.setVibrate(DEFAULT_VIBRATE)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setOngoing(true)
				.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

		mNotificationManager.notify(NEED_UNLOCK_NOTIFICATION_ID, builder.build());
		mHandler.postDelayed(endNotif, DURATION_NOTIF);
	}

	boolean readSettings(){
		// Rebuilt on each call; processCommandApdu uses this instance for the identifier calls
		// that follow.
		mIdentificator = new MfIdetificator(this);

		// True only when the interface is NFC, auto-identification is on and identifierIsActive()
		// is true.
		isEnable = mSettings.interfaceIsNfc() && mIdentificator.identifierIsActive();
		needUnlock = mSettings.getNfcNeedUnlock();

		return isEnable;
	}

	/**
	 * Returns false only when unlock is required and the keyguard is locked, and in that case
	 * posts the unlock notification. For example, needUnlock true on a locked screen gives false
	 * plus a notification; needUnlock false gives true without querying the keyguard.
	 */
	boolean ActiveAllowed(){
		boolean ret = true;

		if (needUnlock) {
			KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			if(myKM.isKeyguardLocked()) ret = false;
		}

		if (!ret) startNeedUnlockNotification();

		return ret;
	}

	@Override
	public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
		byte[] ret = SW_ERROR;

		// Settings are re-read before each command, so a changed setting applies from the very
		// next APDU.
		if(!readSettings()) return ret;

		// If the settings Activity is started then do not respond
		if (SettingsFragment.isEnable) return ret;
		if (SmartIdBleMainService.mServiceStarted != 0) return ret;
		if (!ActiveAllowed()) return ret;

		// SELECT is accepted at any point, even again mid-session; a written random number or key
		// is kept.
		if (Arrays.equals(SELECT, commandApdu)) {
			ret = SW_OK;
			isSelect = true;
		} else {
			// Any command before a successful SELECT falls through to SW_ERROR.
			if (isSelect) {
				if (Arrays.equals(GETRECORD_IDENTIFICATOR, commandApdu)) {
					// Reply form depends on what was written: with no random number the plain
					// 8-byte identifier (even if a key was written), with a random number only the
					// one-argument cipher, and with both the two-argument cipher.
					if (mRandomNumber == null) {

						ret = ByteBuffer
								.allocate(RECORD_SIMPLE_IDENTIFICATOR_LENGTH)
								.put(SIMPLE_IDENTIFICATOR_TLV)
								.put(mIdentificator.simpleIdentificator())
								.put(SW_OK)
								.array();

					} else if (mRsaOpenKey == null) {

						ret = ByteBuffer
								.allocate(RECORD_CHIPER_IDENTIFICATOR_LENGTH)
								.put(CHIPER_IDENTIFICATOR_TLV)
								.put(mIdentificator.chiperIdentificator(mRandomNumber))
								.put(SW_OK)
								.array();

					} else {

						ret = ByteBuffer
								.allocate(RECORD_CHIPER_IDENTIFICATOR_LENGTH)
								.put(CHIPER_IDENTIFICATOR_TLV)
								.put(mIdentificator.chiperIdentificator(mRandomNumber, mRsaOpenKey))
								.put(SW_OK)
								.array();
					}

				} else {
					// Both the exact total length and the 7-byte header must match; otherwise ret
					// stays SW_ERROR.
					if (commandApdu.length == WRITE_RANDOMNUMBER_LENGTH &&
							Arrays.equals(WRITE_RANDOMNUMBER,
									Arrays.copyOfRange(commandApdu, 0, WRITE_RANDOMNUMBER.length))){

						// Copies indexes 7 to 14 of the 16-byte command, which are the 8 data
						// bytes, and drops the trailing byte.
						mRandomNumber = Arrays.copyOfRange(commandApdu, WRITE_RANDOMNUMBER.length, WRITE_RANDOMNUMBER_LENGTH - 1);
						ret = SW_OK;
					} else if (commandApdu.length == WRITE_RSAOPENKEY_LENGTH &&
							Arrays.equals(WRITE_RSAOPENKEY,
									Arrays.copyOfRange(commandApdu, 0, WRITE_RSAOPENKEY.length))){

						// Copies indexes 7 to 38 of the 40-byte command, which are the 32 key
						// bytes, and drops the trailing byte.
						mRsaOpenKey = Arrays.copyOfRange(commandApdu, WRITE_RSAOPENKEY.length, WRITE_RSAOPENKEY_LENGTH - 1);
						ret = SW_OK;
					}

				}
			}
		}

		return ret;
	}

	@Override
	public void onDeactivated(int reason) {
		// The next reader must SELECT again and, until it writes a random number, gets the plain
		// identifier.
		isSelect = false;
		mRandomNumber = null;
		mRsaOpenKey = null;
	}
}
