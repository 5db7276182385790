/*
 * Derives an eight-byte device identifier from the ANDROID_ID, the IMEI or the first SIM's serial
 * number and keeps it, with its source type, in ApplicationSettings. The constructor loads the
 * stored identifier and type. The generate methods each pick a source, read it and persist both on
 * success. identifierIsActive rereads the stored source and compares it, so it turns false when
 * the device value changes. chiperIdentificator and simpleIdentificator use whatever mIdetificator
 * currently holds, and wrap it into a 32-byte block raised to 65537 modulo a key.
 */
package com.fenrara.orres.android.readeridentificator;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MfIdetificator {

	private static final String TAG = "SmartIdMainActivity";

	/**
	 * Byte length of the identifiers built here; chiperIdentificator pads the identifier up to 20
	 * bytes, so this must stay at most 20.
	 */
	private final int IDENTIFICATOR_SIZE = 8;

	ApplicationSettings mSettings;
	private byte[] mIdetificator = new byte[IDENTIFICATOR_SIZE];
	private ApplicationSettings.IdentifierType mType = ApplicationSettings.IdentifierType.AndroidID;
	private Context mContext;

	/**
	 * Loads the stored identifier and type, so state survives restarts; comparisons and ciphering
	 * use them until a generate method replaces them.
	 */
	public MfIdetificator(Context context) {
		mContext = context;
		mSettings = new ApplicationSettings(context);
		mIdetificator = mSettings.getIdetificator();
		mType = mSettings.getIdentifierType();
	}

	/**
	 * Returns a new array in reverse order; it converts between the little-endian byte order used
	 * in the blocks and BigInteger's big-endian order.
	 */
	private byte[] swapBytes(byte[] bytearray) {
		byte[] inverted = new byte[bytearray.length];
		for (int i = 0; i < bytearray.length; i++) {
			inverted[i] = bytearray[bytearray.length - i - 1];
		}
		return inverted;
	}

	/**
	 * Reflected CRC-16, polynomial 0x8005, starting at zero: each byte is bit-reversed before
	 * entering the top of the register, the 16-bit result is bit-reversed at the end, and its two
	 * bytes come back low byte first. Empty input gives two zero bytes.
	 */
	private byte[] calc_crc16(byte[] bytearray) {
		short crc = 0x0000;

		for (int i = 0; i < bytearray.length; i++) {
			byte _byte = bytearray[i];
			// Разворачиваем
			byte mirror = 0x00;
			for (int j = 0; j < 8; j++) {
				int val = ((_byte >> j) & 0x01) << (7 - j);
				mirror |= val;
			}
			_byte = mirror;

			// The compound assignment narrows to short, so the high bits that sign extension sets
			// for a negative byte drop out.
			crc ^= (_byte << 8);

			for (int j = 0; j < 8; j++) {
				// One shift per input bit; when the top bit falls out, the polynomial is XORed in.
				crc = (short) ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : (crc << 1));
			}
		}
		// Разворачиваем то что получилось
		short mirror_crc = 0x0000;
		for (int i = 0; i < 16; i++) {
			int bit = ((crc >> i) & 0x01) << (15 - i);
			mirror_crc |= bit;
		}
		// Сразу возращаем массив
		return new byte[] { (byte) (mirror_crc & 0xff), (byte) ((mirror_crc >> 8) & 0xff) };
	}

	/**
	 * True only when a stored identifier exists and equals a fresh reading of the stored source;
	 * an unreadable IMEI or SIM reads as null and never matches, and any other type gives false.
	 */
	public boolean identifierIsActive() {
		if (mType == ApplicationSettings.IdentifierType.AndroidID) {
			return (mIdetificator != null) ? Arrays.equals(mIdetificator, getAndroid()) : false;
		} else if (mType == ApplicationSettings.IdentifierType.IMEI) {
			return (mIdetificator != null) ? Arrays.equals(mIdetificator, getImei()) : false;
		} else if (mType == ApplicationSettings.IdentifierType.SIM1ID) {
			return (mIdetificator != null) ? Arrays.equals(mIdetificator, getSim1()) : false;
		}
		return false;
	}

	/**
	 * The ANDROID_ID path has no failure branch: type and value are stored and applied right away.
	 */
	public void generateIdentificatorAndroid() {
		mType = ApplicationSettings.IdentifierType.AndroidID;
		mSettings.setIdentifierType(mType);
		mIdetificator = getAndroid();
		mSettings.setIdetificator(mIdetificator);
		mSettings.apply();
	}

	private byte[] getAndroid() {
		// Concatenating with "" turns a null from getString into "null"; the value is then parsed
		// as hexadecimal.
		String android_id = "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		BigInteger bi = new BigInteger(android_id, 16);
		// toByteArray is big-endian and minimal. copyOfRange pads a shorter array to eight bytes
		// with trailing zeros, and the array may start with a zero sign byte when the top bit is
		// set. Unlike the SIM and IMEI keys, this one is not reversed.
		return Arrays.copyOfRange(bi.toByteArray(), 0, IDENTIFICATOR_SIZE);
	}

	/**
	 * The type change goes to mSettings before the read, but apply runs only on success; on
	 * failure the stored identifier is reloaded and false is returned.
	 */
	public boolean generateIdentificatorSim1() {
		mType = ApplicationSettings.IdentifierType.SIM1ID;
		mSettings.setIdentifierType(mType);
		mIdetificator = getSim1();
		if (mIdetificator != null) {
			mSettings.setIdetificator(mIdetificator);
			mSettings.apply();
			return true;
		}
		// The stored identifier stays when the SIM can't be read
		mIdetificator = mSettings.getIdetificator();
		return false;
	}

	private byte[] getSim1() {
		// Bytes not filled from the serial stay zero.
		byte[] key = new byte[IDENTIFICATOR_SIZE];
		String sim = "";
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
			// A denied permission arrives as SecurityException and gives null; a null serial
			// becomes "null" and is rejected below.
			sim = "" + telephonyManager.getSimSerialNumber();
		} catch (SecurityException e) {
			Log.e(TAG, e.toString());
			return null;
		}
		// Rejects unreadable values and serials too short to leave any digits once the first two
		// are dropped.
		if (sim.equals("null") || sim.equals("") || sim.length() <= 2) return null;

		// Первые две цифры серийного номера SIM отбрасываются
		sim = sim.substring(2, sim.length() < 18 ? sim.length() : 18);

		// At most 16 digits remain (positions 2 to 17), which fit in eight bytes. The value is
		// stored little-endian: digits "300" give toByteArray 01 2C, and the key becomes 2C 01
		// followed by six zeros.
		BigInteger bi = new BigInteger(sim, 10);
		byte[] buff = bi.toByteArray();
		for (int i = 0; i < buff.length; i++) {
			key[i] = buff[buff.length - 1 - i];
		}
		return key;
	}

	/**
	 * Same pattern as the SIM path: the type is handed over first, and the value is persisted only
	 * when the IMEI can be read.
	 */
	public boolean generateIdentificatorImei() {
		mType = ApplicationSettings.IdentifierType.IMEI;
		mSettings.setIdentifierType(mType);
		mIdetificator = getImei();
		if (mIdetificator != null) {
			mSettings.setIdetificator(mIdetificator);
			mSettings.apply();
			return true;
		}
		// The stored identifier stays when the IMEI can't be read
		mIdetificator = mSettings.getIdetificator();
		return false;
	}

	private byte[] getImei() {
		byte[] key = new byte[IDENTIFICATOR_SIZE];
		String imei = "";
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
			// Android O and later read the IMEI through getImei, older versions through
			// getDeviceId.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				imei = "" + telephonyManager.getImei();
			else
				imei = "" + telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			Log.e(TAG, e.toString());
			return null;
		}
		if (imei.equals("null") || imei.equals("")) return null;

		// Keeps the first 14 digits, so a 15-digit IMEI loses its last one; the value fits in six
		// bytes and is reversed into the key like the SIM serial.
		imei = imei.substring(0, imei.length() < 14 ? imei.length() : 14);

		BigInteger bi = new BigInteger(imei, 10);
		byte[] buff = bi.toByteArray();
		for (int i = 0; i < buff.length; i++) {
			key[i] = buff[buff.length - 1 - i];
		}
		return key;
	}

	/**
	 * Picks one source by priority without touching settings: the SIM serial if usable, else the
	 * IMEI (read with getDeviceId on every version), else a four-byte hash of the ANDROID_ID. The
	 * result replaces mIdetificator and is returned; the stored type and value stay unchanged.
	 */
	public byte[] generateIdentificator(Context context) {
		String android_id = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String imei = "";
		String sim = "";

		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			imei = "" + telephonyManager.getDeviceId();
			sim = "" + telephonyManager.getSimSerialNumber();
		} catch (SecurityException e) {
			// With a denied permission both phone values stay empty, and the ANDROID_ID branch is
			// taken.
			Log.e(TAG, e.toString());
		}

		// Источник: серийный номер SIM, затем IMEI, иначе хэш ANDROID_ID
		byte[] b = new byte[0];
		String identification = "";
		if (!sim.equals("null") && !sim.equals("") && sim.length() > 2) {
			identification = sim;
		} else if (!imei.equals("null") && !imei.equals("")) {
			identification = imei;
		} else {
			// Example: a hashCode of 0x12345678 gives b = 12 34 56 78, which is reversed below
			// into 78 56 34 12 followed by four zero bytes.
			b = ByteBuffer.allocate(4).putInt(android_id.hashCode()).array();
		}

		if (!identification.equals("null") && !identification.equals("")) {
			// Reference comparison tells which string was assigned above, because identification
			// holds that same object, so the matching SIM or IMEI trimming rule applies.
			if (identification == sim) {
				// Первые две цифры серийного номера SIM отбрасываются
				identification = identification.substring(2, identification.length() < 18 ? identification.length() : 18);
			} else if (identification == imei) {
				identification = identification.substring(0, identification.length() < 14 ? identification.length() : 14);
			}
			// Decimal parse, then the same little-endian packing as getSim1 and getImei.
			BigInteger bi = new BigInteger(identification, 10);
			b = bi.toByteArray();
		}

		mIdetificator = new byte[IDENTIFICATOR_SIZE];
		for (int i = 0; i < b.length; i++) {
			mIdetificator[i] = b[b.length - 1 - i];
		}
		return mIdetificator;
	}

	/**
	 * Default 32-byte modulus for the one-argument chiperIdentificator, read little-endian like
	 * any key that is passed in.
	 */
	private byte[] defaultRsaOpenKey = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20 };

	public byte[] chiperIdentificator(byte[] b) {
		return chiperIdentificator(b, defaultRsaOpenKey);
	}
	
	/**
	 * Builds a little-endian block: the identifier padded to 20 bytes, then b, then a CRC-16 over
	 * everything so far, then two zero bytes. The block is raised to 65537 modulo the key, also
	 * read little-endian. The identifier must be non-null and at most 20 bytes. With an eight-byte
	 * b the block is 32 bytes.
	 */
	public byte[] chiperIdentificator(byte[] b, byte[] rsaOpenKey) {

		int E = 65537;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BigInteger N = null;
		BigInteger r;
		try {
			bos.write(rsaOpenKey);
			// After reversal the appended zero becomes the top byte, so BigInteger reads the key
			// as a positive number.
			bos.write(new byte[] { 0x00 });
		} catch (IOException e1) {
		}
		N = new BigInteger(swapBytes(bos.toByteArray()));
		bos.reset();

		try {
			bos.write(mIdetificator);
			bos.write(new byte[20 - mIdetificator.length]);
			bos.write(b);
			bos.write(calc_crc16(bos.toByteArray()));
			// After reversal these zeros are the most significant bytes, which keeps r positive.
			bos.write(new byte[2]);
			r = new BigInteger(swapBytes(bos.toByteArray()));
		} catch (IOException e) {
			r = new BigInteger(new byte[32]);
		}
		BigInteger p = r.modPow(new BigInteger("" + E), N);
		// Back to little-endian. copyOfRange to 32 bytes pads a shorter result with zeros and cuts
		// off a 33rd sign byte, which ends up last after the reversal.
		byte[] x = swapBytes(p.toByteArray());
		return Arrays.copyOfRange(x, 0, 32);
	}

	/**
	 * Returns a copy, so callers can't change the held identifier through it.
	 */
	public byte[] simpleIdentificator() {
		return Arrays.copyOfRange(mIdetificator, 0, mIdetificator.length);
	}

}
