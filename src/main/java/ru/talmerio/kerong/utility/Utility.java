/*
 * Static helpers shared by the lock code, holding no state of their own. Some format MAC
 * addresses, phone numbers and bytes as hex; others persist a string-to-UUID map as JSON in
 * private SharedPreferences. The frame helpers decode lock replies: isCommandSuccess judges a
 * reply, and getLockState sorts it by command and result byte. Full status frames go to
 * checkLockState to fill a KerongLockState, while getCommandName and getCommandResultMessage turn
 * codes into readable error text.
 */
package ru.talmerio.kerong.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ru.talmerio.kerong.enums.ControlType;
import ru.talmerio.kerong.enums.HookState;
import ru.talmerio.kerong.enums.LockState;

public class Utility {

    /**
     * Null or empty gives an empty string. The input is upper-cased with the root locale, and
     * exactly twelve characters become six pairs joined by five colons, since no colon follows the
     * pair at index 10. Any other length comes back upper-cased but otherwise unchanged.
     */
    public static String normalizeMacAddress(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            return "";
        }
        final String inputAddress = macAddress.toUpperCase(Locale.ROOT);
        if (inputAddress.length() == 12) {
            StringBuilder outputAddress = new StringBuilder();
            for (int i = 0; i < 12; i += 2) {
                outputAddress.append(String.format("%s%s", inputAddress.substring(i, i + 2), i < inputAddress.length() - 2 ? ":" : ""));
            }
            return outputAddress.toString();
        }
        return inputAddress;
    }

    /**
     * Like normalizeMacAddress but keeps the letter case. Twelve characters gain colons, and
     * seventeen are returned as given without checking their characters. Every other length, as
     * well as null or empty, gives an empty string.
     */
    public static String checkMacAddress(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            return "";
        }
        if (macAddress.length() == 12) {
            StringBuilder outputAddress = new StringBuilder();
            for (int i = 0; i < 12; i += 2) {
                outputAddress.append(String.format("%s%s", macAddress.substring(i, i + 2), i < macAddress.length() - 2 ? ":" : ""));
            }
            return outputAddress.toString();
        } else if (macAddress.length() == 17) {
            return macAddress;
        }
        return "";
    }

    /**
     * Each byte becomes two lowercase hex digits, with the delimiter placed between bytes but not
     * after the last, so {(byte)0xF5, 0x0F} with ":" gives "f5:0f". A null array gives an empty
     * string, and a null delimiter means none.
     */
    public static String byteArrayToHexString(byte[] byteArray, String delimiter) {
        String hexString = "";
        if (byteArray != null) {
            if (delimiter == null) {
                delimiter = "";
            }
            for (int i = 0; i < byteArray.length; i++) {
                hexString += byteToHexString(byteArray[i]);
                if (i != byteArray.length - 1) {
                    hexString += delimiter;
                }
            }
        }
        return hexString;
    }

    /**
     * Formatter treats a negative byte as unsigned for %x, so (byte)0xF5 prints as "f5" rather
     * than a sign-extended value.
     */
    public static String byteToHexString(byte b) {
        return String.format("%02x", b);
    }

    /**
     * Reads two characters per byte, high digit first, so "f50f" gives {(byte)0xF5, 0x0F}. An
     * odd-length string throws when the last pair is read.
     */
    public static byte[] hexStringToByteArray(String s) {
        final int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * ByteBuffer writes big-endian by default, so the result is the most significant 64 bits
     * followed by the least significant 64 bits, 16 bytes in all.
     */
    public static byte[] getUUIDAsByteArray(final UUID uuid) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return byteBuffer.array();
    }

    /**
     * Encodes as US-ASCII, where characters outside ASCII become '?' bytes. Null input gives null,
     * not an empty array.
     */
    public static byte[] convertStringToByteArray(String stringToConvert)
    {
        if (stringToConvert != null) {
            return stringToConvert.getBytes(StandardCharsets.US_ASCII);
        }
        return null;
    }

    /**
     * Returns a fresh empty HashMap when nothing is stored. Otherwise Gson rebuilds the map from
     * the JSON written by saveUUIDHashMap, with the TypeToken supplying the generic types that are
     * erased at runtime.
     */
    public static Map<String, UUID> getSavedUUIDHashMap(final Context context) {
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String jsonString = sharedPreferences.getString(Constants.PREFERENCE_UUID_HASH_MAP, "");
        if (!TextUtils.isEmpty(jsonString)) {
            Type type = new TypeToken<HashMap<String, UUID>>(){}.getType();
            return gson.fromJson(jsonString, type);
        }
        return new HashMap<>();
    }

    /**
     * Replaces the whole stored map with the JSON of the given one. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public static void saveUUIDHashMap(final Context context, final Map<String, UUID> map) {
        Gson gson = new Gson();
        String hashMapString = gson.toJson(map);
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Constants.PREFERENCE_UUID_HASH_MAP, hashMapString);
        editor.apply();
    }

    /**
     * Adds the bytes as unsigned values and keeps only the low eight bits, since += on a byte
     * narrows the sum. For example, {(byte)0xF5, 0x0F} gives 245 + 15 = 260, stored as 4. Null or
     * empty input gives 0.
     */
    public static byte getSumOfByteArray(byte[] data) {
        byte result = 0;
        if (data != null && data.length > 0) {
            for (byte element : data) {
                result += (0xFF & element);
            }
        }
        return result;
    }

    /**
     * XORs every byte with the same key, so applying it twice with that key restores the input.
     * Null or empty input gives null rather than an empty array.
     */
    public static byte[] xorWithKey(final byte[] a, final byte key) {
        if (a == null || a.length == 0) {
            return null;
        }
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++)
        {
            out[i] = (byte) (a[i] ^ key);
        }
        return out;
    }

    /**
     * Needs at least three bytes. A frame with 0x80 at index 1 counts as success whatever its
     * result byte; any other frame succeeds only when index 2 holds 0x10. The head byte is not
     * checked here.
     */
    public static boolean isCommandSuccess(final byte[] notificationData) {
        if (notificationData != null && notificationData.length > 2) {
            if (notificationData[1] == Constants.UPLOADING_BYTE_2_LOCK_STATUS) {
                return true;
            }
            return (notificationData[2] == Constants.RESPONSE_BYTE_3_CORRECT_OPERATION);
        }
        return false;
    }

    /**
     * Left-pads with '0' up to twelve characters, so "12345" gains seven zeros. Longer numbers are
     * unchanged, and null or empty is returned as given.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }
        if (phoneNumber != null) {
            for(int i = phoneNumber.length(); i < 12; ++i) {
                phoneNumber = String.format(Locale.getDefault(), "0%s", phoneNumber);
            }
        }
        return phoneNumber;
    }

    /**
     * Needs at least sixteen bytes with a status command code at index 1; otherwise it returns
     * null and leaves the passed object untouched. When the frame qualifies, it fills and returns
     * that same object.
     */
    public static KerongLockState checkLockState(final byte[] notificationData, KerongLockState lockState) {
        if (notificationData != null && notificationData.length >= 16
                && (notificationData[1] == Constants.COMMAND_BYTE_2_GET_LOCK_STATUS
                || notificationData[1] == Constants.UPLOADING_BYTE_2_LOCK_STATUS)) {
            try {
                // A zero byte means locked and anything else unlocked, for both the bolt at index
                // 6 and the hook at index 7.
                lockState.setLockState(notificationData[6] == 0 ?
                        LockState.STATE_LOCKED : LockState.STATE_UNLOCKED);
                lockState.setHookState(notificationData[7] == 0 ?
                        HookState.STATE_LOCKED : HookState.STATE_UNLOCKED);
                // Index 8 is the high byte and stays signed, while index 9 is masked to unsigned.
                // So 0x0C, 0x1C gives 3100, and a high byte of 0x80 or more makes the value
                // negative.
                lockState.setBatteryVoltageLevel((notificationData[8] << 8) | (0xFF & notificationData[9]));
                lockState.setUnlockingMode(notificationData[14] == Constants.UNLOCKING_MODE_AUTOMATIC ? ControlType.AUTOMATIC : ControlType.MANUAL);
                lockState.setLockingMode(notificationData[15] == Constants.LOCKING_MODE_AUTOMATIC ? ControlType.AUTOMATIC : ControlType.MANUAL);
            } catch (Exception ignore) {

            }
            return lockState;
        }
        return null;
    }

    /**
     * Returns null for a frame shorter than 3 bytes, a frame without the head byte, or a
     * successful reply to a command other than open/close or status. A null lockState is replaced
     * by a new object.
     */
    public static KerongLockState getLockState(final byte[] notificationData,
                                               KerongLockState lockState) {
        if (notificationData == null || notificationData.length < 3
                || notificationData[0] != Constants.BYTE_1_DATA_HEAD) {
            return null;
        }
        if (lockState == null) {
            lockState = new KerongLockState();
        }
        // On a success result, only the open/close and status replies produce a state; any other
        // successful command returns null.
        if (notificationData[2] == Constants.RESPONSE_BYTE_3_CORRECT_OPERATION) {
            if (notificationData[1] == Constants.COMMAND_BYTE_2_OPEN_CLOSE_LOCK) {
                lockState.setOpenMessage(String.format(Locale.getDefault(), "%s success",
                        getCommandName(notificationData[1])));
            } else if (notificationData[1] == Constants.COMMAND_BYTE_2_GET_LOCK_STATUS) {
                // checkLockState gives null here when the frame is shorter than sixteen bytes.
                lockState = checkLockState(notificationData, lockState);
            } else {
                return null;
            }
        } else {
            // A 0x80 status report is parsed whatever its result byte. Any other failed reply
            // becomes an error message, such as "OPEN_CLOSE_LOCK WRONG_PASSWORD" for a frame
            // starting F5 61 19.
            if (notificationData[1] == Constants.UPLOADING_BYTE_2_LOCK_STATUS) {
                lockState = checkLockState(notificationData, lockState);
            } else {
                lockState.setErrorMessage(String.format(Locale.getDefault(), "%s %s",
                        getCommandName(notificationData[1]),
                        getCommandResultMessage(notificationData[2])));
            }
        }
        return lockState;
    }

    /**
     * Unlisted codes, including the 0x80 status report, give "Undefined command" followed by two
     * lowercase hex digits, such as "80".
     */
    private static String getCommandName(final byte bCommand) {
        switch (bCommand) {
            case Constants.MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION:
                return "MAIN_COMMAND_PIN_CODE_VERIFICATION";
            case Constants.MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE:
                return "MAIN_COMMAND_GET_RANDOM_CODE";
            case Constants.MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION:
                return "MAIN_COMMAND_AUTHORITY_AUTHENTICATION";
            case Constants.COMMAND_BYTE_2_GET_LOCK_STATUS:
                return "GET_LOCK_STATUS";
            case Constants.COMMAND_BYTE_2_TIME_SETTINGS:
                return "TIME_SETTINGS";
            case Constants.COMMAND_BYTE_2_TIME_READING:
                return "TIME_READING";
            case Constants.COMMAND_BYTE_2_LOCKING_MODE_SETTING_AND_CHECKING:
                return "LOCKING_MODE_SETTING_AND_CHECKING";
            case Constants.COMMAND_BYTE_2_SYSTEM_INITIALIZATION:
                return "SYSTEM_INITIALIZATION";
            case Constants.COMMAND_BYTE_2_SET_AND_CHECK_LOCK_ID:
                return "SET_AND_CHECK_LOCK_ID";
            case Constants.COMMAND_BYTE_2_GET_BLUETOOTH_MODULE_MAC_ADDRESS:
                return "GET_BLUETOOTH_MODULE_MAC_ADDRESS";
            case Constants.COMMAND_BYTE_2_USER_CODE_APPLICATION:
                return "USER_CODE_APPLICATION";
            case Constants.COMMAND_BYTE_2_MANAGER_CODE_CHECKING_AND_CHANGING:
                return "MANAGER_CODE_CHECKING_AND_CHANGING";
            case Constants.COMMAND_BYTE_2_USER_CODE_CHECKING_AND_CHANGING:
                return "USER_CODE_CHECKING_AND_CHANGING";
            case Constants.COMMAND_BYTE_2_DELETE_USER_INFORMATION:
                return "DELETE_USER_INFORMATION";
            case Constants.COMMAND_BYTE_2_UPLOAD_USER_INFORMATION:
                return "UPLOAD_USER_INFORMATION";
            case Constants.COMMAND_BYTE_2_UNLOCKING_MODE_SETTING_AND_CHECKING:
                return "UNLOCKING_MODE_SETTING_AND_CHECKING";
            case Constants.COMMAND_BYTE_2_GET_CURRENT_VERSION_NO:
                return "GET_CURRENT_VERSION_NO";
            case Constants.COMMAND_BYTE_2_SYSTEM_EXIT:
                return "SYSTEM_EXIT";
            case Constants.COMMAND_BYTE_2_CHECK_USER_CODE_AMOUNT:
                return "CHECK_USER_CODE_AMOUNT";
            case Constants.COMMAND_BYTE_2_GET_LOG_INFORMATION:
                return "GET_LOG_INFORMATION";
            case Constants.COMMAND_BYTE_2_LOAD_LOG:
                return "LOAD_LOG";
            case Constants.COMMAND_BYTE_2_CLEAR_LOG:
                return "CLEAR_LOG";
            case Constants.COMMAND_BYTE_2_ALARM_SETTING_AND_CHECKING:
                return "ALARM_SETTING_AND_CHECKING";
            case Constants.COMMAND_BYTE_2_BUZZER_SETTING_AND_CHECKING:
                return "BUZZER_SETTING_AND_CHECKING";
            case Constants.COMMAND_BYTE_2_OPEN_CLOSE_LOCK:
                return "OPEN_CLOSE_LOCK";
            default:
                return String.format(Locale.getDefault(), "Undefined command %s",
                        byteToHexString(bCommand));
        }
    }

    /**
     * Unlisted result codes give "Undefined result" followed by the code in two lowercase hex
     * digits.
     */
    private static String getCommandResultMessage(final byte bResult) {
        switch (bResult) {
            case Constants.RESPONSE_BYTE_3_CORRECT_OPERATION:
                return "CORRECT_OPERATION";
            case Constants.RESPONSE_BYTE_3_WRONG_OPERATION:
                return "WRONG_OPERATION";
            case Constants.RESPONSE_BYTE_3_TIMEOUT:
                return "TIMEOUT";
            case Constants.RESPONSE_BYTE_3_UNKNOWN_COMMAND:
                return "UNKNOWN_COMMAND";
            case Constants.RESPONSE_BYTE_3_FAIL_CHECKSUM:
                return "FAIL_CHECKSUM";
            case Constants.RESPONSE_BYTE_3_UNAUTHENTICATED_AUTHORITY:
                return "UNAUTHENTICATED_AUTHORITY";
            case Constants.RESPONSE_BYTE_3_UNAUTHORIZED_OR_FAILED_ACCOUNT:
                return "UNAUTHORIZED_OR_FAILED_ACCOUNT";
            case Constants.RESPONSE_BYTE_3_WRONG_PASSWORD:
                return "WRONG_PASSWORD";
            case Constants.RESPONSE_BYTE_3_INVALID_OTP:
                return "INVALID_OTP";
            case Constants.RESPONSE_BYTE_3_MANAGER_CODE_AND_USER_CODE_CANNOT_BE_THE_SAME:
                return "MANAGER_CODE_AND_USER_CODE_CANNOT_BE_THE_SAME";
            case Constants.RESPONSE_BYTE_3_INVALID_APPLICATION_OF_PASSWORD_TIME:
                return "INVALID_APPLICATION_OF_PASSWORD_TIME";
            case Constants.RESPONSE_BYTE_3_FAIL_USER_INFORMATION_SAVING:
                return "FAIL_USER_INFORMATION_SAVING";
            case Constants.RESPONSE_BYTE_3_IT_IS_NOT_THE_TIME_TO_START_USER_CODE:
                return "IT_IS_NOT_THE_TIME_TO_START_USER_CODE";
            case Constants.RESPONSE_BYTE_3_UPPER_LIMIT_OF_USER_APPLICATION_QUANTITY:
                return "UPPER_LIMIT_OF_USER_APPLICATION_QUANTITY";
            case Constants.RESPONSE_BYTE_3_NO_USER_INFORMATION_IN_LOCK_SYSTEM:
                return "NO_USER_INFORMATION_IN_LOCK_SYSTEM";
            case Constants.RESPONSE_BYTE_3_NEW_PASSWORD_FORMAT_ERROR:
                return "NEW_PASSWORD_FORMAT_ERROR";
            case Constants.RESPONSE_BYTE_3_INFORMATION_IN_LOADING:
                return "INFORMATION_IN_LOADING";
            case Constants.RESPONSE_BYTE_3_NO_LOG_IN_SYSTEM:
                return "NO_LOG_IN_SYSTEM";
            case Constants.RESPONSE_BYTE_3_PAIRING_PASSWORD_IS_NOT_VERIFIED:
                return "PAIRING_PASSWORD_IS_NOT_VERIFIED";
            case Constants.RESPONSE_BYTE_3_FAILED_PAIRING_PASSWORD_VERIFICATION:
                return "FAILED_PAIRING_PASSWORD_VERIFICATION";
            default:
                return String.format(Locale.getDefault(), "Undefined result %s",
                        byteToHexString(bResult));
        }
    }
}
