/*
 * Runs one identification exchange with a reader over GATT, where each callback issues the next
 * request so the steps run strictly in sequence. After connecting it either discovers services at
 * once or, with encryption on, first asks for a larger MTU. It then writes MfIdetificator's plain
 * identifier to the user-id characteristic, or reads the RSA key and random-number characteristics
 * in turn and writes the identifier ciphered from both. A disconnect closes the gatt and runs the
 * handler given to the constructor, and a failed service discovery also runs that handler.
 * setUseEncrypte must be called before the connection comes up, since it picks the path.
 */
package com.fenrara.orres.android.readeridentificator;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.UUID;

/**
 * Class, that implemming bluetooth io callback
 * Using for Identification BT interface
 */
class MfBleIdetificationServiceClientCallback extends BluetoothGattCallback {
    /**
     * Placeholder only; the constructor replaces it with the caller's handler.
     */
    private Runnable mDisconnectClientHandler = new Runnable(){
        @Override
        public void run() {}
    };
    
    private MfIdetificator mIdetificator;
    public static final UUID UUID_USER_DATA_SERVICE = UUID.fromString("0000181c-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_USER_ID_CARACTERISTICS = UUID.fromString("00002a9a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_RSA_OPEN_KEY_CARACTERISTICS = UUID.fromString("0000fe41-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_RANDOM_NUMBER_CARACTERISTICS = UUID.fromString("0000fe42-0000-1000-8000-00805f9b34fb");
    /**
     * Requested only on the encrypted path. onMtuChanged carries on whatever size or status comes
     * back.
     */
    public static final int MTU_SIZE = 156;
    private boolean mUseEncryption = false;

    /**
     * Create new callback class instance
     * 
     * @param idetificator Identificator for identification process
     */
    public MfBleIdetificationServiceClientCallback(MfIdetificator idetificator, Runnable disconnectClientHandler)
    {
        mIdetificator = idetificator;
        mDisconnectClientHandler = disconnectClientHandler;
    }

    /**
     * Builds an update intent for the action; it is not sent
     *
     * @param action
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
    }


    /**
     * Returns this so the call can be chained wherever a BluetoothGattCallback is expected.
     */
    public BluetoothGattCallback setUseEncrypte(boolean useEncrypt) {
        mUseEncryption = useEncrypt;
        return this;
    }

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     *
     * Thats callbacks create method chain ;
     *
     * client                           device
     * --- connect ------------->>>
     * <<<---------------  onConnectionStateChange, connected
     * --- discoverServices ---->>>
     * <<<---------------  onServicesDiscovered
     * --- write char ---------->>>
     * <<<--------------- onCharacteristicWrite
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if(newState == BluetoothProfile.STATE_CONNECTED)
        {
            if(mUseEncryption) {
                // Service discovery waits for onMtuChanged, because Android's GATT client handles
                // one request at a time.
                gatt.requestMtu(MTU_SIZE);
            }
            else
                gatt.discoverServices();
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // Closing releases the gatt client; the handler then tells the owner the session is
            // over.
            gatt.close();
            mDisconnectClientHandler.run();
        }
        //Every time you connect it runs through here.

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        gatt.discoverServices();
    }

    /**
     * Service identification will be here
     * @param gatt
     * @param status
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if(mUseEncryption) {
                // The key is read first. Its value stays cached in the characteristic object and
                // is picked up once the random number has also been read.
                BluetoothGattCharacteristic rsaKeyCharacteristic =
                        gatt.getService(UUID_USER_DATA_SERVICE).getCharacteristic(UUID_RSA_OPEN_KEY_CARACTERISTICS);

                gatt.readCharacteristic(rsaKeyCharacteristic);
            }
            else
            {
                sendIdentificator(gatt);

            }
        }
        else {
            gatt.disconnect();
            // On a failed discovery the link is dropped and the owner is told at once.
            mDisconnectClientHandler.run();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read stops the chain. Nothing is written, and the disconnect ends the session
        // through onConnectionStateChange.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect();
        } else {
            if (characteristic.getUuid().equals(UUID_RSA_OPEN_KEY_CARACTERISTICS)) {
                BluetoothGattCharacteristic randomNumberCharacteristic =
                        gatt.getService(UUID_USER_DATA_SERVICE).
                        getCharacteristic(UUID_RANDOM_NUMBER_CARACTERISTICS);

                gatt.readCharacteristic(randomNumberCharacteristic);

            }
            else if (characteristic.getUuid().equals(UUID_RANDOM_NUMBER_CARACTERISTICS)) {
                // Both values come from the characteristics cached by the two reads: the random
                // number is passed first, then the key.
                sendIdentificator(gatt,
                        gatt.getService(UUID_USER_DATA_SERVICE).
                                getCharacteristic(UUID_RANDOM_NUMBER_CARACTERISTICS).
                                getValue(),
                        gatt.getService(UUID_USER_DATA_SERVICE).
                                getCharacteristic(UUID_RSA_OPEN_KEY_CARACTERISTICS).
                                getValue()
                );
            }
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    /**
     * Transformer from MSB to LSB
     *
     * @param byteArray in MSB sequnse
     * @return in LSB sequnse
     */
    private byte[] swapBytes(final byte[] byteArray) {
        // For example, {0x12, 0x34, 0x56} becomes {0x56, 0x34, 0x12}, and an empty array gives an
        // empty one.
        final byte[] reversed = new byte[byteArray.length];
        for (int i = 0; i < byteArray.length; i++) {
            reversed[i] = byteArray[byteArray.length - 1 - i];
        }
        return reversed;
    }

    /**
     * CRC16 backward format calculation
     */
    private byte[] calc_crc16(byte[] byteArray)
    {
        // Reflected CRC-16 with polynomial 0x8005 and a zero start. Each input byte is
        // bit-reversed and fed in most significant bit first, and the final 16-bit value is
        // bit-reversed back.
        short w_crc = 0x0000;
        short temp = 0x0000;
        short g_crc16_poly = (short) 0x8005;

        for (int i = 0; i < byteArray.length; i++)
        {
            short reversedByte = 0;
            for (int bit = 0; bit < 8; bit++ )
            {
                // Bit-reverses the byte, so 0x01 becomes 0x80. Masking with 1 keeps the sign
                // extension of negative bytes out.
                reversedByte |= ((byteArray[i] >> bit) & 0x0001) << (7 - bit);
            }
            w_crc ^= reversedByte << 8;

            for (int b = 0; b < 8; b++)
            {
                // The short is widened with its sign, but bit 15 is tested directly, so negative
                // values still take the polynomial branch. The cast drops the bits shifted past
                // 16.
                if ((w_crc & 0x8000) != 0)
                    temp = (short)((w_crc << 1) ^ g_crc16_poly);
                else
                    temp = (short) (w_crc << 1);
                w_crc = temp;
            }
        }

        temp = 0;
        for (int b = 0; b < 16; b++) {
            temp |= ((w_crc>>b) & 0x0001)<<(15-b);
        }

        // Returned low byte first; an empty input yields {0x00, 0x00}.
        return new byte[]{(byte) (temp & 0xFF), (byte) ((temp >> 8) & 0xFF)};
    }

    public BluetoothGattCharacteristic getUserIdCharacteristic(BluetoothGatt gatt) {
       return gatt.getService(UUID_USER_DATA_SERVICE).
                               getCharacteristic(UUID_USER_ID_CARACTERISTICS);
    }

    private final void sendIdentificator(BluetoothGatt gatt, byte[] randomNumber, byte[] rsaOpenKey) {
        // chiperIdentificator gets the reader's random number and RSA key, and its result is
        // written as the whole user-id value.
        byte[] sendData = mIdetificator.chiperIdentificator(randomNumber, rsaOpenKey);

        BluetoothGattCharacteristic userIdCharacteristic = getUserIdCharacteristic(gatt);

        userIdCharacteristic.setValue(sendData);

        // The outcome arrives in onCharacteristicWrite, which takes no further step here.
        gatt.writeCharacteristic(userIdCharacteristic);
    }

    private final void sendIdentificator(BluetoothGatt gatt) {
        // The plain path makes no MTU change and no reads before this write.
        byte[] sendData = mIdetificator.simpleIdentificator();

        BluetoothGattCharacteristic userIdCharacteristic = getUserIdCharacteristic(gatt);

        userIdCharacteristic.setValue(sendData);

        gatt.writeCharacteristic(userIdCharacteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

    }
}
