/*
 * Tests the NFC card emulation by feeding APDUs straight to processCommandApdu, as the NFC stack
 * would. Each test starts from a launched CardActivity on a phone with NFC present and switched
 * on. One test walks a read session from SELECT, through plain and ciphered reads, to
 * deactivation. The others show which settings and phone states make SELECT answer SW_ERROR.
 */
package com.fenrara.orres.android.readeridentificator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

/** A reader talks to the emulated card as the NFC stack hands its APDUs over. */
@RunWith(RobolectricTestRunner.class)
public class AppletServiceTest {
    static final byte[] GET_RECORD = AppletService.GETRECORD_IDENTIFICATOR;
    private Application app;
    private byte[] identifier;

    @Before
    public void firstLaunchWithNfc() {
        app = TestReaders.phone();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Robolectric.buildActivity(CardActivity.class).setup();
        TestReaders.idle();
        // The identifier is read after the activity's launch, so the expected records use whatever
        // identifier that launch left in the settings.
        identifier = new ApplicationSettings(app).getIdetificator();
    }

    @After
    public void closeSettingsScreen() {
        // The flag is static, so a test that sets it would otherwise leave it set for the tests
        // after it.
        SettingsFragment.isEnable = false;
    }

    /**
     * Builds the header, then dataLength data bytes, then one trailing zero byte. Data byte i is
     * first + 7i cut to a byte: 8 bytes from 0x11 are 0x11, 0x18, 0x1F, 0x26, 0x2D, 0x34, 0x3B,
     * 0x42, and 32 bytes from 0x85 wrap to end at 0x5E.
     */
    private static byte[] write(byte[] header, int dataLength, int first) {
        byte[] apdu = new byte[header.length + dataLength + 1];
        System.arraycopy(header, 0, apdu, 0, header.length);
        for (int i = 0; i < dataLength; i++) apdu[header.length + i] = (byte) (first + i * 7);
        return apdu;
    }

    private static byte[] record(byte[] tlv, byte[] value) {
        // The two extra bytes leave room for SW_OK after the tag and value, taken here as a
        // two-byte status word.
        return ByteBuffer.allocate(tlv.length + value.length + 2).put(tlv).put(value).put(AppletService.SW_OK).array();
    }

    @Test
    public void aReaderReadsTheIdentifierPlainThenCipheredByItsRandomNumberAndKey() {
        AppletService card = Robolectric.buildService(AppletService.class).create().get();
        MfIdetificator mf = new MfIdetificator(app);

        // Before any random number or key is written, a read returns the identifier under the
        // plain tag.
        assertArrayEquals(AppletService.SW_OK, card.processCommandApdu(AppletService.SELECT, null));
        assertArrayEquals(record(AppletService.SIMPLE_IDENTIFICATOR_TLV, identifier), card.processCommandApdu(GET_RECORD, null));

        byte[] random = write(AppletService.WRITE_RANDOMNUMBER, 8, 0x11);
        assertArrayEquals(AppletService.SW_OK, card.processCommandApdu(random, null));
        // The data is taken from index 7, after a seven-byte header, so this is exactly the
        // eight-byte number the card was sent.
        byte[] number = Arrays.copyOfRange(random, 7, 15);
        assertArrayEquals(record(AppletService.CHIPER_IDENTIFICATOR_TLV, mf.chiperIdentificator(number)),
                card.processCommandApdu(GET_RECORD, null));

        byte[] key = write(AppletService.WRITE_RSAOPENKEY, 32, 0x85);
        assertArrayEquals(AppletService.SW_OK, card.processCommandApdu(key, null));
        // With both a random number and a key written, the read is ciphered with both. 36 is the
        // whole answer, including the two status bytes.
        byte[] answer = card.processCommandApdu(GET_RECORD, null);
        assertEquals(36, answer.length);
        assertArrayEquals(record(AppletService.CHIPER_IDENTIFICATOR_TLV,
                mf.chiperIdentificator(number, Arrays.copyOfRange(key, 7, 39))), answer);

        // After a link loss, the card refuses the same read that worked a moment before.
        card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        assertArrayEquals(AppletService.SW_ERROR, card.processCommandApdu(GET_RECORD, null));
    }

    @Test
    public void refusesWithBleChosenAutoIdentificationOffOrTheSettingsScreenOpen() {
        AppletService card = Robolectric.buildService(AppletService.class).create().get();
        ApplicationSettings settings = new ApplicationSettings(app);
        settings.setInterface(ApplicationSettings.Interface.BLE);
        settings.apply();
        // With BLE chosen as the interface, the card refuses even SELECT.
        assertArrayEquals(AppletService.SW_ERROR, card.processCommandApdu(AppletService.SELECT, null));

        settings.setInterface(ApplicationSettings.Interface.NFC);
        settings.setAutoIdetification(false);
        settings.apply();
        assertArrayEquals(AppletService.SW_ERROR, card.processCommandApdu(AppletService.SELECT, null));

        settings.setAutoIdetification(true);
        settings.apply();
        // The open-settings flag alone is enough to refuse. Clearing it, with NFC and auto
        // identification on, lets SELECT through.
        SettingsFragment.isEnable = true;
        assertArrayEquals(AppletService.SW_ERROR, card.processCommandApdu(AppletService.SELECT, null));
        SettingsFragment.isEnable = false;
        assertArrayEquals(AppletService.SW_OK, card.processCommandApdu(AppletService.SELECT, null));
        // Nine data bytes instead of eight make the random-number write fail, even after a
        // successful SELECT.
        assertArrayEquals(AppletService.SW_ERROR, card.processCommandApdu(write(AppletService.WRITE_RANDOMNUMBER, 9, 1), null));
    }

    @Test
    public void aLockedPhoneRefusesAndShowsTheUnlockNotificationForThreeSeconds() {
        AppletService card = Robolectric.buildService(AppletService.class).create().get();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // A locked keyguard refuses SELECT and posts one notification.
        assertArrayEquals(AppletService.SW_ERROR, card.processCommandApdu(AppletService.SELECT, null));
        assertEquals(1, shadowOf(notifications).size());
        // Running the main looper three seconds ahead lets the delayed removal run, so the
        // notification is gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, shadowOf(notifications).size());

        ApplicationSettings settings = new ApplicationSettings(app);
        settings.setNfcNeedUnlock(false);
        settings.apply();
        // With unlock no longer required, the same still-locked phone answers SELECT with SW_OK.
        assertArrayEquals(AppletService.SW_OK, card.processCommandApdu(AppletService.SELECT, null));
    }
}
