/*
 * Wraps the private "settings" SharedPreferences with typed getters that apply defaults, and
 * setters for the interface, operation mode, trigger distance, delays, identifier and NFC options.
 * Getters read only persisted values, while each setter just stages a change in one shared editor.
 * Nothing is written until apply() or firstLaunchComplate() runs, and either one then commits all
 * staged changes together. Enums are stored by constant name and the identifier as a decimal
 * string. Switch-based helpers map UI view ids and seek-bar positions to the stored values.
 */
package com.fenrara.orres.android.readeridentificator;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ApplicationSettings {
	/**
	 * Created once in the constructor, so puts from successive setter calls accumulate in this
	 * editor until apply().
	 */
	SharedPreferences mPreference;
	SharedPreferences.Editor mEditor;

	// Encapsulating settings
	public enum Interface {BLE, NFC}
	/**
	 * Stored by constant name; the valueOf calls in the getters throw IllegalArgumentException if
	 * a stored name matches no constant.
	 */
	public enum OperationModes {FREE_HANDS, MANUAL_CONTROL, SCREEN_CONTROL, USER_PRESENT_CONTROL, BADGE_CONTROL}
	public enum IdentifierType {AndroidID, IMEI, SIM1ID}

	static final String APPLICATION_ID = "APPLICATION_ID";
	/**
	 * Written by firstLaunchComplate and compared in isFirstLaunch.
	 */
	private final String CurrentApplicationID = "1.02";

	static final String INTERFACE   = "INTERFACE";
	static final String AUTOIDENTIFICATION = "AUTOIDENTIFICATION";
	static final String OPERATION_MODE = "OPERATION_MODE";
	static final String TRIGGERDISTANCE   = "TRIGGERDISTANCE";
	static final String ENERGYCONSUMPTION = "ENERGYCONSUMPTION";
	static final String SENSIVITY = "SENSIVITY";
	static final String DELAYREPEAT = "DELAYREPEAT";
	static final String IDENTIFICATOR = "IDENTIFICATOR";
	static final String NFCNEEDUNLOCK = "NFCNEEDUNLOCK";
	static final String NFCALLOWEDBLE = "NFCALLOWEDBLE";
	static final String IDENTIFIER_TYPE = "IDENTIFIER_TYPE";

	/**
	 * Stored identifiers are read and written as exactly 8 bytes, padded or cut to this size.
	 */
	private final int IDENTIFICATOR_SIZE = 8;

	// Default values
	public static final int DEFAULT_ENERGYCONSUPTION     	= 2;
	public static final int DEFAULT_SENSITIVITY			    = 20;
	public static final int DEFAULT_REPEATDELAY				= 10;	// 10 sec.
	public static final int DEFAULT_BADGE_REPEATDELAY_MS	= 3000;	// ms

	// Trigger
	public static final int TRIGGER_DISTANCE_0_PROGRESS	= 0;
	/**
	 * Seek-bar positions 0 to 3 map to the stored distances 40, 200, 500 and 1500.
	 */
	public static final int TRIGGER_DISTANCE_0 			= 40;
	public static final int TRIGGER_DISTANCE_1_PROGRESS	= 1;
	public static final int TRIGGER_DISTANCE_1				= 200;
	public static final int TRIGGER_DISTANCE_2_PROGRESS	= 2;
	public static final int TRIGGER_DISTANCE_2				= 500;
	public static final int TRIGGER_DISTANCE_3_PROGRESS	= 3;
	public static final int TRIGGER_DISTANCE_3				= 1500;

	// Constructor
	public ApplicationSettings(Context context) {
		// Instances opened with the same file name share the same preferences, so each new
		// ApplicationSettings sees the others' applied changes.
		mPreference = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		mEditor = mPreference.edit();
	}

	// Getters
	public boolean getAutoIdentification(){
		return mPreference.getBoolean(AUTOIDENTIFICATION, true);
	}

	public Interface getInterface(){
		// Defaults to BLE when nothing is stored.
		return Interface.valueOf(mPreference.getString(INTERFACE, Interface.BLE.toString()));
	}

	public boolean interfaceIsNfc(){
		// Both interface checks return false when auto-identification is off; otherwise exactly
		// one of them is true.
		return (getInterface() != Interface.BLE && getAutoIdentification());
	}
	public boolean interfaceIsBle(){
		return (getInterface() == Interface.BLE && getAutoIdentification());
	}

	public OperationModes getOperationMode(){
		return OperationModes.valueOf(mPreference.getString(OPERATION_MODE, OperationModes.MANUAL_CONTROL.toString()));
	}

	public int getCheckIdOperationMode(){
		// Starts as the manual-control id, so BADGE_CONTROL, which has no case, also yields that
		// id.
		int check = R.id.settings_manual_control;
		OperationModes mode = getOperationMode();

		switch (mode){
			case FREE_HANDS:
				check = R.id.settings_free_hands;
				break;
			case MANUAL_CONTROL:
				check = R.id.settings_manual_control;
				break;
			case SCREEN_CONTROL:
				check = R.id.settings_screen_control;
				break;
			case USER_PRESENT_CONTROL:
				check = R.id.settings_user_present_control;
				break;
		}
		return check;
	}

	public int getTriggerDistanceProgress(){
		int progres = TRIGGER_DISTANCE_0_PROGRESS;
		int distance = getTriggerDistance();

		// A stored distance outside the four constants gives position 0; for example, 500 gives 2.
		switch (distance){
			case TRIGGER_DISTANCE_0:
				progres = TRIGGER_DISTANCE_0_PROGRESS;
				break;
			case TRIGGER_DISTANCE_1:
				progres = TRIGGER_DISTANCE_1_PROGRESS;
				break;
			case TRIGGER_DISTANCE_2:
				progres = TRIGGER_DISTANCE_2_PROGRESS;
				break;
			case TRIGGER_DISTANCE_3:
				progres = TRIGGER_DISTANCE_3_PROGRESS;
				break;
		}

		return progres;
	}

	/**
	 * Static, so it works without preferences; a position outside 0 to 3 gets the distance-0 text.
	 */
	public static int getTriggerDistanceProgressTextResource(int progres){
		int res = R.string.trigger_distance_0_text;
		switch (progres){
			case TRIGGER_DISTANCE_0_PROGRESS:
				res = R.string.trigger_distance_0_text;
				break;
			case TRIGGER_DISTANCE_1_PROGRESS:
				res = R.string.trigger_distance_1_text;
				break;
			case TRIGGER_DISTANCE_2_PROGRESS:
				res = R.string.trigger_distance_2_text;
				break;
			case TRIGGER_DISTANCE_3_PROGRESS:
				res = R.string.trigger_distance_3_text;
				break;
		}
		return res;
	}

	public int getTriggerDistance(){
		return mPreference.getInt(TRIGGERDISTANCE, TRIGGER_DISTANCE_0);
	}

	public int getEnergyConsumption(){
		return mPreference.getInt(ENERGYCONSUMPTION, DEFAULT_ENERGYCONSUPTION);
	}

	public int getSensitivity(){
		return mPreference.getInt(SENSIVITY, DEFAULT_SENSITIVITY);
	}

	public int getDelayRepeat(){
		return mPreference.getInt(DELAYREPEAT, DEFAULT_REPEATDELAY);
	}

	public int getDelayRepeatMillis(){
		// Converts seconds to milliseconds: the default 10 gives 10000.
		return getDelayRepeat() * 1000;
	}

	public byte[] getIdetificator(){
		// Parsed as base 10; a stored string that is not a decimal integer throws
		// NumberFormatException.
		BigInteger id = new BigInteger(mPreference.getString(IDENTIFICATOR, "8070605040302010"), 10);
		// toByteArray gives the shortest two's-complement form, which can be fewer than 8 bytes.
		byte[] ret = id.toByteArray();

		// Left-pads with the sign: zeros, or FF bytes for a negative id. For example, an id of 258
		// gives bytes 01 02, which become 00 00 00 00 00 00 01 02; bytes 80 7b become ff ff ff ff ff ff 80 7b.
		if(ret.length < IDENTIFICATOR_SIZE){
			byte[] pad = new byte[IDENTIFICATOR_SIZE - ret.length];
			Arrays.fill(pad, (byte) (id.signum() < 0 ? 0xFF : 0));
			ret = ByteBuffer.allocate(IDENTIFICATOR_SIZE)
					.put(pad)
					.put(ret)
					.array();
		}

		return ret;
	}

	public boolean getNfcNeedUnlock(){
		return mPreference.getBoolean(NFCNEEDUNLOCK, true);
	}

	public boolean getNfcAllowedBle(){
		return mPreference.getBoolean(NFCALLOWEDBLE, true);
	}

	public boolean isFirstLaunch(){
		// True whenever the stored value differs from CurrentApplicationID, including when none
		// has been stored.
		return  !CurrentApplicationID.equals(mPreference.getString(APPLICATION_ID, ""));
	}

	public IdentifierType getIdentifierType(){
		return IdentifierType.valueOf(mPreference.getString(IDENTIFIER_TYPE, IdentifierType.AndroidID.toString()));
	}

	// Setter
	public void firstLaunchComplate(){
		// apply() here also persists anything the other setters have staged.
		mEditor.putString(APPLICATION_ID, CurrentApplicationID);
		apply();
	}

	public void setIdentifierType(IdentifierType identifierType){
		// This and the setters below only stage the value; apply() must be called to persist it.
		mEditor.putString(IDENTIFIER_TYPE, identifierType.toString());
	}

	public void setAutoIdetification(boolean autoIdetification){
		mEditor.putBoolean(AUTOIDENTIFICATION, autoIdetification);
	}

	public void setInterface(Interface inter){
		mEditor.putString(INTERFACE, inter.toString());
	}

	public void setNfcInterface(boolean check){
		// Passing false selects BLE; setBleInterface(false) likewise selects NFC.
		mEditor.putString(INTERFACE, check ? Interface.NFC.toString() : Interface.BLE.toString());
	}

	public void setBleInterface(boolean check){
		mEditor.putString(INTERFACE, check ? Interface.BLE.toString() : Interface.NFC.toString());
	}

	public void setOperationMode(OperationModes operationMode){
		mEditor.putString(OPERATION_MODE, operationMode.toString());
	}

	public void setCheckIdOfOperationMode(int id){
		OperationModes mode = OperationModes.MANUAL_CONTROL;

		// An unrecognised view id stores MANUAL_CONTROL.
		switch (id){
			case R.id.settings_free_hands:
				mode = OperationModes.FREE_HANDS;
				break;
			case R.id.settings_manual_control:
				mode = OperationModes.MANUAL_CONTROL;
				break;
			case R.id.settings_screen_control:
				mode = OperationModes.SCREEN_CONTROL;
				break;
			case R.id.settings_user_present_control:
				mode = OperationModes.USER_PRESENT_CONTROL;
				break;
		}

		mEditor.putString(OPERATION_MODE, mode.toString());
	}

	public void setTriggerDistanceProgress(int distanceProgress){
		int value = TRIGGER_DISTANCE_0;

		// A position outside 0 to 3 stores TRIGGER_DISTANCE_0.
		switch (distanceProgress){
			case TRIGGER_DISTANCE_0_PROGRESS:
				value = TRIGGER_DISTANCE_0;
				break;
			case TRIGGER_DISTANCE_1_PROGRESS:
				value = TRIGGER_DISTANCE_1;
				break;
			case TRIGGER_DISTANCE_2_PROGRESS:
				value = TRIGGER_DISTANCE_2;
				break;
			case TRIGGER_DISTANCE_3_PROGRESS:
				value = TRIGGER_DISTANCE_3;
				break;
		}

		mEditor.putInt(TRIGGERDISTANCE, value);
	}

	public void setEnergyConsumption(int energyConsumption){
		mEditor.putInt(ENERGYCONSUMPTION, energyConsumption);
	}

	public void setSensitivity(int sensitivity){
		mEditor.putInt(SENSIVITY, sensitivity);
	}

	public void setDelayRepeat(int delayRepeat){
		mEditor.putInt(DELAYREPEAT, delayRepeat);
	}

	public void setIdetificator(byte[] identificator){
		// A null argument stages nothing.
		if(identificator == null) return;

		byte[] buffer = identificator;

		// A longer array keeps its first 8 bytes. A shorter one is left-padded with zeros, so {01,
		// 02} becomes 00 00 00 00 00 00 01 02.
		if(identificator.length > IDENTIFICATOR_SIZE) {
			buffer = Arrays.copyOfRange(identificator, 0,  IDENTIFICATOR_SIZE);
		} else if(identificator.length < IDENTIFICATOR_SIZE) {
			buffer = ByteBuffer.allocate(IDENTIFICATOR_SIZE)
					.put(new byte[IDENTIFICATOR_SIZE - identificator.length])
					.put(identificator)
					.array();
		}

		// Read as signed big-endian, so a leading byte of 80 or more gives a negative number. For
		// example, FF FF FF FF FF FF FF FE becomes -2 and is stored as "-2"; getIdetificator pads
		// that back with FF bytes to the same 8 bytes.
		BigInteger id = new BigInteger(buffer);

		mEditor.putString(IDENTIFICATOR, id.toString(10));
	}

	public void setNfcNeedUnlock(boolean nfcNeedUnlock){
		mEditor.putBoolean(NFCNEEDUNLOCK, nfcNeedUnlock);
	}

	public void setNfcAllowedBle(boolean allowed){
		mEditor.putBoolean(NFCALLOWEDBLE, allowed);
	}

	// Application
	public void apply(){
		// Updates the in-memory preferences at once and writes to disk asynchronously.
		mEditor.apply();
	}

}
