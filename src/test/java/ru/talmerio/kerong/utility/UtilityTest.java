/*
 * Checks the static helpers of Utility: reading answer frames into KerongLockState and judging
 * success, plus MAC formatting, hex, sums, XOR, UUID bytes and phone numbers. It also covers
 * keeping a name-to-UUID map in SharedPreferences. frame builds byte arrays from int literals so
 * that values above 0x7F can be written plainly.
 */
package ru.talmerio.kerong.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talmerio.kerong.enums.ControlType;
import ru.talmerio.kerong.enums.HookState;
import ru.talmerio.kerong.enums.LockState;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Each int is narrowed to a byte, so 0xF5 becomes the signed byte -11.
     */
    private static byte[] frame(int... bytes) {
        final byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    @Test
    public void statusFramesFillTheLockState() {
        // One sixteen-byte status frame fills every field checked below: lock, hook, battery
        // voltage and both control modes.
        final KerongLockState state = Utility.getLockState(
                frame(0xF5, 0x60, 0x10, 10, 0x5F, 0, 1, 0, 0x0C, 0xE4, 0, 0, 0, 0, 1, 0), null);
        assertEquals(LockState.STATE_UNLOCKED, state.getLockState());
        assertEquals(HookState.STATE_LOCKED, state.getHookState());
        assertEquals(3300, state.getBatteryVoltageLevel());
        assertEquals(ControlType.MANUAL, state.getUnlockingMode());
        assertEquals(ControlType.AUTOMATIC, state.getLockingMode());

        final KerongLockState upload = Utility.getLockState(
                frame(0xF5, 0x80, 0x00, 10, 0x5F, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1), null);
        assertEquals(LockState.STATE_LOCKED, upload.getLockState());
        assertEquals(HookState.STATE_UNLOCKED, upload.getHookState());
        assertEquals(ControlType.MANUAL, upload.getLockingMode());

        // The same status frame cut to seven bytes gives null rather than a partial state.
        assertNull(Utility.getLockState(frame(0xF5, 0x60, 0x10, 1, 0x5F, 0, 1), null));
        // checkLockState returns null for this frame even when given an existing state.
        assertNull(Utility.checkLockState(frame(0xF5, 0x61, 0x10, 10, 0x5F, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                new KerongLockState()));
    }

    @Test
    public void otherFramesGiveAnOpenMessageAnErrorOrNothing() {
        final KerongLockState earlier = new KerongLockState();
        // The state passed in is returned and filled, not replaced.
        assertEquals(earlier, Utility.getLockState(frame(0xF5, 0x61, 0x10, 0, 0x5F, 0), earlier));
        assertEquals("OPEN_CLOSE_LOCK success", earlier.getOpenMessage());
        assertEquals("MAIN_COMMAND_AUTHORITY_AUTHENTICATION WRONG_PASSWORD",
                Utility.getLockState(frame(0xF5, 0x21, 0x19, 0, 0x5F, 0), null).getErrorMessage());
        // Unknown codes are named in the error text as two hex digits each.
        assertEquals("Undefined command 99 Undefined result 55",
                Utility.getLockState(frame(0xF5, 0x99, 0x55, 0, 0x5F, 0), null).getErrorMessage());
        // This frame yields null even with an existing state.
        assertNull(Utility.getLockState(frame(0xF5, 0x0F, 0x10, 0, 0x5F, 0), earlier));
        // A first byte other than 0xF5 gives null, as does the empty array below.
        assertNull(Utility.getLockState(frame(0x00, 0x61, 0x10, 0, 0x5F, 0), null));
        assertNull(Utility.getLockState(new byte[0], null));
    }

    @Test
    public void aCommandSucceedsWithTheSuccessCodeOrAsAStatusUpload() {
        // Success is judged on the third byte; 0x80 followed by 0x00 also counts, while a two-byte
        // frame or null fails.
        assertTrue(Utility.isCommandSuccess(frame(0xF5, 0x21, 0x10)));
        assertFalse(Utility.isCommandSuccess(frame(0xF5, 0x21, 0x11)));
        assertTrue(Utility.isCommandSuccess(frame(0xF5, 0x80, 0x00)));
        assertFalse(Utility.isCommandSuccess(frame(0xF5, 0x21)));
        assertFalse(Utility.isCommandSuccess(null));
    }

    @Test
    public void macAddressesAreNormalizedOrChecked() {
        assertEquals("A1:B2:C3:D4:E5:F6", Utility.normalizeMacAddress("a1b2c3d4e5f6"));
        assertEquals("A1:B2:C3:D4:E5:F6", Utility.normalizeMacAddress("a1:b2:c3:d4:e5:f6"));
        // A value that is not a MAC is only upper-cased, and null gives an empty string.
        assertEquals("ABC", Utility.normalizeMacAddress("abc"));
        assertEquals("", Utility.normalizeMacAddress(null));
        // checkMacAddress keeps the case and adds colons, but returns an empty string for only six
        // hex digits.
        assertEquals("a1:b2:c3:d4:e5:f6", Utility.checkMacAddress("a1b2c3d4e5f6"));
        assertEquals("a1:b2:c3:d4:e5:f6", Utility.checkMacAddress("a1:b2:c3:d4:e5:f6"));
        assertEquals("", Utility.checkMacAddress("a1b2c3"));
    }

    @Test
    public void hexAndByteHelpers() {
        assertEquals("0f:f5", Utility.byteArrayToHexString(frame(0x0F, 0xF5), ":"));
        assertEquals("0ff5", Utility.byteArrayToHexString(frame(0x0F, 0xF5), null));
        assertEquals("", Utility.byteArrayToHexString(null, ":"));
        assertArrayEquals(frame(0x07, 0x90, 0x01), Utility.hexStringToByteArray("079001"));
        // 0xF0 + 0x20 is 0x110 and the result is 0x10, so only the low eight bits of the sum are
        // kept.
        assertEquals(0x10, Utility.getSumOfByteArray(frame(0xF0, 0x20)));
        assertEquals(0, Utility.getSumOfByteArray(null));
        // XOR with the same key twice restores the input; once gives 0x5A ^ 0x3C = 0x66 and 0xA5 ^
        // 0x3C = 0x99.
        assertArrayEquals(frame(0x5A, 0xA5), Utility.xorWithKey(Utility.xorWithKey(frame(0x5A, 0xA5), (byte) 0x3C), (byte) 0x3C));
        assertArrayEquals(frame(0x66, 0x99), Utility.xorWithKey(frame(0x5A, 0xA5), (byte) 0x3C));
        // An empty array gives null, not an empty array.
        assertNull(Utility.xorWithKey(new byte[0], (byte) 1));
        // A character the conversion cannot encode becomes 0x3F, the byte for '?'.
        assertArrayEquals(frame(0x41, 0x3F), Utility.convertStringToByteArray("A\u00e9"));
        // The high 64 bits come first and each half is big-endian, so UUID(1, 2) puts 1 in byte 7
        // and 2 in byte 15.
        assertArrayEquals(frame(0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 2), Utility.getUUIDAsByteArray(new UUID(1, 2)));
    }

    @Test
    public void phoneNumbersArePaddedToTwelveDigits() {
        assertEquals("000000012345", Utility.normalizePhoneNumber("12345"));
        // A thirteen-digit number is left as it is; the shorter one above is padded with leading
        // zeros.
        assertEquals("1234567890123", Utility.normalizePhoneNumber("1234567890123"));
        assertNull(Utility.normalizePhoneNumber(null));
    }

    @Test
    public void theUuidMapIsKeptInSharedPreferences() {
        final Context context = RuntimeEnvironment.getApplication();
        // A fresh application has no saved map, and an empty map comes back rather than null.
        assertTrue(Utility.getSavedUUIDHashMap(context).isEmpty());
        final Map<String, UUID> map = new HashMap<>();
        map.put("LOCK-1", Constants.BLE_LOCK_SERVICE_UUID);
        Utility.saveUUIDHashMap(context, map);
        assertEquals(map, Utility.getSavedUUIDHashMap(context));
    }
}
