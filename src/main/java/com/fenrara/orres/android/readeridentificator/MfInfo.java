/*
 * Describes one BLE reader seen in a scan. checkScanResult screens results by the five-byte
 * manufacturer data under MANUFACTURING_ID, the constructor decodes the reader's name, address,
 * RSSI, estimated distance and flags from it, and refresh merges a newer scan of the same reader
 * into an existing object. Readers are matched by address, and for a 17-character address only its
 * last eight characters count. Display helpers turn the distance into a coarse label and color,
 * and the address into a serial number. Parcelable support carries all fields except the
 * sensitivity.
 */
package com.fenrara.orres.android.readeridentificator;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/*
 * Анализирует Scanrecord на предмет соответствия результата сканирования
 * Конвертирует результат сканирования в наши данные
 * Содержит паратеры считывателя
 */

public class MfInfo implements Parcelable {

	/**
	 * Key of the manufacturer data block that every byte getter reads.
	 */
	public static int MANUFACTURING_ID = 0x4AE5;

	public static final String READER_SW18_MF_DEFAULT_NAME = "SW18-MF";

	public static final String READER_USB_MULTI_DEFAULT_NAME = "USB-Multi";
	public static final String READER_SW78_MULTI_DEFAULT_NAME = "SW78-Multi";

	public static final String DISTANCE_20M = "< 20м";
	public static final String DISTANCE_5M = "< 5м";
	public static final String DISTANCE_2M = "< 2м";
	public static final String DISTANCE_30CM = "< 30см";

	public static final Parcelable.Creator<MfInfo> CREATOR = new Parcelable.Creator<MfInfo>() {
		public MfInfo createFromParcel(Parcel in) {
			return new MfInfo(in);
		}

		public MfInfo[] newArray(int size) {
			return new MfInfo[size];
		}
	};

	/**
	 * Used by getDistance(ScanResult) and kept after unparceling, since mSensitivity is not
	 * written to the parcel.
	 */
	public static final int DEFAULT_SENSITIVITY = 25;
	private int mSensitivity = DEFAULT_SENSITIVITY;
	/**
	 * Threshold that isValidRange uses in free-hands mode; only the scan constructor and the
	 * parcel set it.
	 */
	private int mTriggerDistance = 0;

	/**
	 * Largest step refresh lets distance move per update.
	 */
	public static final int MAX_DISTANCE_DIFF = 50;

	public String name = "Uncknown";
	public String addres = "Uncknown";
	public int rssi = -100;
	public int distance = 60;
	public int bleDistanceCoefficient = 0;
	public int bleMaxDistance = 0;
	public boolean bleFreeHands = true;
	public boolean bleUserControlOnly = false;
	public boolean bleUseEncryption = false;
	public boolean bleUseMetalDetector = false;
	public boolean metalDetect = false;

	/**
	 * Expects a result that passed checkScanResult: the parsers index bytes 1 to 4 of the
	 * manufacturer data and need that block present.
	 */
	public MfInfo(ScanResult sres, int sensitivity, int trigerDistance) {
		mSensitivity = sensitivity;
		try {
			// If reading the name throws SecurityException, a fixed name is used instead.
			name = sres.getDevice().getName();
		} catch(SecurityException e) {
			name = "Elsys-SW";
		}
		addres = sres.getDevice().getAddress();
		rssi = sres.getRssi();
		// Uses the sensitivity passed in, not DEFAULT_SENSITIVITY.
		distance = getDistance(sres, mSensitivity);
		bleDistanceCoefficient = getBleDistanceCoefficient(sres.getScanRecord());
		bleMaxDistance = getBleMaxDistance(sres.getScanRecord());
		bleFreeHands = getBleFreeHands(sres.getScanRecord());
		bleUserControlOnly = getBleUserControlOnly(sres.getScanRecord());
		bleUseEncryption = getBleUseEncryption(sres.getScanRecord());
		bleUseMetalDetector = getBleUseMetalDetector(sres.getScanRecord());
		metalDetect = getMetalDetect(sres.getScanRecord());

		mTriggerDistance = trigerDistance;
	}

	public MfInfo(Parcel in) {
		// Reads the three arrays in the order writeToParcel writes them, and the indices in each
		// array must match that method.
		String[] data1 = in.createStringArray();
		int[] data2 = in.createIntArray();
		boolean[] data3 = in.createBooleanArray();

		name = data1[0];
		addres = data1[1];

		rssi = data2[0];
		distance = data2[1];
		bleDistanceCoefficient = data2[2];
		bleMaxDistance = data2[3];
		mTriggerDistance = data2[4];

		bleFreeHands = data3[0];
		bleUserControlOnly = data3[1];
		bleUseEncryption = data3[2];
		bleUseMetalDetector = data3[3];
		metalDetect = data3[4];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		String[] sArr = { name, addres };
		// The field order here fixes the indices the Parcel constructor reads.
		int[] iArr = { rssi, distance, bleDistanceCoefficient, bleMaxDistance, mTriggerDistance };
		boolean[] bArr = { bleFreeHands, bleUserControlOnly, bleUseEncryption, bleUseMetalDetector, metalDetect };

		parcel.writeStringArray(sArr);
		parcel.writeIntArray(iArr);
		parcel.writeBooleanArray(bArr);
	}

	/**
	 * Accepts only a non-null result whose scan record has manufacturer data under
	 * MANUFACTURING_ID of exactly five bytes, the length the byte getters rely on.
	 */
	public static boolean checkScanResult(ScanResult sr) {
		if (sr == null || sr.getScanRecord() == null
			|| sr.getScanRecord().getManufacturerSpecificData(MANUFACTURING_ID) == null
			|| sr.getScanRecord().getManufacturerSpecificData(MANUFACTURING_ID).length != 5) return false;
		else return true;
	}

	/**
	 * Merges only when newReaderInfo is the same reader by equals, otherwise leaves this
	 * unchanged; either way it returns this. mTriggerDistance and mSensitivity are never taken
	 * from the new scan.
	 */
	public MfInfo refresh(MfInfo newReaderInfo) {

		if (newReaderInfo.equals(this)) {
			addres = newReaderInfo.addres;
			name = newReaderInfo.name;
			rssi = newReaderInfo.rssi;

			// Distance moves at most MAX_DISTANCE_DIFF per refresh: from 60, a new reading of 200
			// gives 110, while a new 90 is taken as is.
			if (Math.abs(newReaderInfo.distance - distance) > MAX_DISTANCE_DIFF)
				distance += (newReaderInfo.distance > distance) ? MAX_DISTANCE_DIFF : -MAX_DISTANCE_DIFF;
			else
				distance = newReaderInfo.distance;

			bleDistanceCoefficient = newReaderInfo.bleDistanceCoefficient;
			bleMaxDistance = newReaderInfo.bleMaxDistance;
			bleFreeHands = newReaderInfo.bleFreeHands;
			bleUserControlOnly = newReaderInfo.bleUserControlOnly;
			bleUseEncryption = newReaderInfo.bleUseEncryption;
			bleUseMetalDetector = newReaderInfo.bleUseMetalDetector;
			metalDetect = newReaderInfo.metalDetect;
		}
		return this;
	}

	public static int getDistance(int rssi, int coefficient, int sensitivity) {
		// coefficient/100 divided by 10^((rssi + sensitivity)/20), truncated by the cast. Example:
		// rssi -65, sensitivity 25 and coefficient 100 give 1.0 / 10^-2 = 100, which
		// getVisibleDistanse shows as "< 2м".
		return (int) (coefficient / 100.0 / Math.pow(10, (rssi + sensitivity) / 20.0));
	}

	public static int getDistance(ScanResult sres, int sensitivity) {
		return getDistance(sres.getRssi(), getBleDistanceCoefficient(sres.getScanRecord()), sensitivity);
	}

	public static int getDistance(ScanResult sres) {
		return getDistance(sres.getRssi(), getBleDistanceCoefficient(sres.getScanRecord()), DEFAULT_SENSITIVITY);
	}

	public static int getBleDistanceCoefficient(ScanRecord record) {
		// Byte 3, read unsigned as 0 to 255.
		return record.getManufacturerSpecificData(MANUFACTURING_ID)[3] & 0xFF;
	}

	public static int getBleMaxDistance(ScanRecord record) {
		// Byte 2 times ten plus nine: a byte of 5 gives 59, and the range is 9 to 2559.
		return ((record.getManufacturerSpecificData(MANUFACTURING_ID)[2] & 0xFF) * 10) + 9;
	}

	public static boolean getBleFreeHands(ScanRecord record) {
		// Byte 1 holds the mode flags: bit 0 free hands, bit 1 user control only, bit 2
		// encryption, bit 3 metal detector.
		return ((record.getManufacturerSpecificData(MANUFACTURING_ID)[1] & 0x01) != 0);
	}

	public static boolean getBleUserControlOnly(ScanRecord record) {
		return (record.getManufacturerSpecificData(MANUFACTURING_ID)[1] & 0x02) != 0;
	}

	public static boolean getBleUseEncryption(ScanRecord record) {
		return (record.getManufacturerSpecificData(MANUFACTURING_ID)[1] & 0x04) != 0;
	}

	public static boolean getBleUseMetalDetector(ScanRecord record) {
		return (record.getManufacturerSpecificData(MANUFACTURING_ID)[1] & 0x08) != 0;
	}

	public static boolean getMetalDetect(ScanRecord record) {
		// Byte 4, bit 0.
		return (record.getManufacturerSpecificData(MANUFACTURING_ID)[4] & 0x01) != 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		MfInfo mfInfo = (MfInfo) obj;
		// Two 17-character addresses (six colon-separated octets) are equal when their last three
		// octets match, i.e. the text from index 9; any other length compares the whole string.
		if (addres.length() == 17 &&  mfInfo.addres.length() == 17) {
			return addres.substring(9).equals(mfInfo.addres.substring(9));
		} else
			return addres.equals(mfInfo.addres);
	}

	@Override
	public int hashCode() {
		// Only what equals compares: the last eight characters of a full address, else all of it.
		return Objects.hash(addres.length() == 17 ? addres.substring(9) : addres);
	}

	public String getVisibleDistanse() {
		return getVisibleDistanse(distance);
	}

	public int getVisibleDistanseColor() {
		// Black for free-hands readers; otherwise green inside the allowed range and red beyond
		// it.
		return (this.bleFreeHands) ? Color.BLACK : (isValidRange()) ? Color.GREEN : Color.RED;
	}

	public boolean isValidRange() {

		// Free-hands readers are compared against the app's trigger distance and others against
		// the reader's advertised maximum, both with a strict less-than.
		return (this.bleFreeHands) ? this.mTriggerDistance>this.distance : this.bleMaxDistance>this.distance;
	}

	public boolean isMetalDetect() {
		return metalDetect;
	}

	public int getBleModeDescriptionId() {
		// The first matching flag wins: user control only, then metal detector, then free hands,
		// else distance limitation.
		return bleUserControlOnly ? R.string.device_description_manual_controll
				: bleUseMetalDetector ? R.string.device_description_near_identification
					: bleFreeHands ? R.string.device_description_free_control
						: R.string.device_description_distance_limitation;
	}

	public static String getSerialNumber(String macAddress) {
		// Colons are removed and the address parsed as hex; the fourth octet becomes three decimal
		// digits and the last two octets five. Example: 00:11:22:33:44:55 gives 051 and 17493, so
		// "05117493".
		long mac = Long.parseLong(macAddress.replace(":", ""), 16);
		return String.format("%03d%05d", (mac & 0x00FF0000L) >> 16, (mac & 0x0000FFFFL));
	}

	public String getSerialNumber() {
		return getSerialNumber(addres);
	}

	public static String getVisibleDistanse(int distance) {
		// Upper bounds are 30, 200 and 500; anything from 500 up gets the 20 m label.
		return (distance < 30) ? DISTANCE_30CM
			: (distance < 200) ? DISTANCE_2M
				: (distance < 500) ? DISTANCE_5M
					: DISTANCE_20M;
	}
}
