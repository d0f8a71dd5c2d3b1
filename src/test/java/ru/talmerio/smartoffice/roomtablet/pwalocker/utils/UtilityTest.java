/*
 * Checks the app's Utility helpers: JSON getters and their fallbacks, Base64 of UTF-8 text, and
 * the string resource chosen for each LockMessages value.
 */
package ru.talmerio.smartoffice.roomtablet.pwalocker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.smartoffice.roomtablet.pwalocker.R;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void jsonGettersFallBackToTheirDefaults() throws Exception {
        final JSONObject json = new JSONObject("{\"name\":\"A-17\",\"number\":17}");
        assertEquals("A-17", Utility.getStringFromJSONObject(json, "name"));
        // A missing key gives null; a null object gives the default passed in.
        assertNull(Utility.getStringFromJSONObject(json, "pin"));
        assertEquals("", Utility.getStringFromJSONObject(null, "name", ""));
        assertEquals(Integer.valueOf(17), Utility.getIntegerFromJSONObject(json, "number"));
        // A value of the wrong type also gives null.
        assertNull(Utility.getIntegerFromJSONObject(json, "name"));
        assertEquals(5, Utility.getIntFromJSONObject(json, "other", 5));
        // Without a default, a missing int reads as -5000, the same value
        // getLockNotificationMessage returns for null.
        assertEquals(-5000, Utility.getIntFromJSONObject(json, "other"));
    }

    @Test
    public void base64RoundTripsUtf8() {
        final String encoded = Utility.encodeStringToStringBase64("{\"name\":\"Шкаф 7\"}");
        // Cyrillic text survives the round trip, so the bytes are UTF-8.
        assertEquals("eyJuYW1lIjoi0KjQutCw0YQgNyJ9", encoded);
        assertEquals("{\"name\":\"Шкаф 7\"}", Utility.decodeStringToStringBase64(encoded));
        assertEquals("", Utility.encodeStringToStringBase64(""));
        // null decodes to an empty string, as empty input encodes to one.
        assertEquals("", Utility.decodeStringToStringBase64(null));
    }

    @Test
    public void eachLockMessageHasItsNotification() {
        assertEquals(R.string.locker_not_found, Utility.getLockNotificationMessage(LockMessages.LOCK_NOT_FOUND));
        assertEquals(R.string.locker_is_to_far, Utility.getLockNotificationMessage(LockMessages.LOCK_IS_TO_FAR));
        assertEquals(R.string.bluetooth_scan_error, Utility.getLockNotificationMessage(LockMessages.LOCK_SCAN_ERROR));
        assertEquals(R.string.communication_error, Utility.getLockNotificationMessage(LockMessages.LOCK_COMMUNICATION_ERROR));
        assertEquals(-5000, Utility.getLockNotificationMessage(null));
    }
}
