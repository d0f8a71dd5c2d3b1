/*
 * Static helpers for reading JSON fields with fallbacks, converting strings to and from Base64 as
 * UTF-8, and mapping lock messages to string resources. MainActivity decodes its launch payload
 * with decodeStringToStringBase64, reads the locker fields with getStringFromJSONObject, and uses
 * getLockNotificationMessage to pick the snackbar text.
 */
package ru.talmerio.smartoffice.roomtablet.pwalocker.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import ru.talmerio.kerong.enums.LockMessages;
import ru.talmerio.smartoffice.roomtablet.pwalocker.R;

public class Utility {
    /**
     * JSONObject.getString converts non-string values to text and throws when the key is missing.
     * Catching Throwable turns any failure, including a null jsonObject, into defValue.
     */
    public static String getStringFromJSONObject(final JSONObject jsonObject,
                                                 final String fieldName,
                                                 final String defValue) {
        try {
            return jsonObject.getString(fieldName);
        } catch (Throwable exception) {
            return defValue;
        }
    }

    public static String getStringFromJSONObject(final JSONObject jsonObject, final String fieldName) {
        return getStringFromJSONObject(jsonObject, fieldName, null);
    }

    public static Integer getIntegerFromJSONObject(final JSONObject jsonObject,
                                                   final String fieldName,
                                                   final Integer defValue) {
        try {
            return jsonObject.getInt(fieldName);
        } catch (Throwable exception) {
            return defValue;
        }
    }

    public static Integer getIntegerFromJSONObject(final JSONObject jsonObject, final String fieldName) {
        return getIntegerFromJSONObject(jsonObject, fieldName, null);
    }

    public static int getIntFromJSONObject(final JSONObject jsonObject,
                                           final String fieldName,
                                           final int defValue) {
        return getIntegerFromJSONObject(jsonObject, fieldName, defValue);
    }

    public static int getIntFromJSONObject(final JSONObject jsonObject, final String fieldName) {
        // -5000 is returned when the key is missing or its value cannot be read as an int.
        return getIntegerFromJSONObject(jsonObject, fieldName, -5000);
    }

    /**
     * NO_WRAP keeps the output on one line with no trailing newline. Null or empty input returns
     * an empty string.
     */
    public static String encodeStringToStringBase64(final String sysStringData) {
        if (!TextUtils.isEmpty(sysStringData)) {
            try {
                final byte[] dataByteArray = sysStringData.getBytes(Constants.DEFAULT_ENCODING_TYPE);
                return Base64.encodeToString(dataByteArray, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Null or empty input returns an empty string. Malformed Base64 makes Base64.decode throw
     * IllegalArgumentException, which is not caught here and reaches the caller;
     * MainActivity.initVariable catches it.
     */
    public static String decodeStringToStringBase64(final String sysEncodedStringData) {
        if (!TextUtils.isEmpty(sysEncodedStringData)) {
            try {
                final byte[] dataByteArray = sysEncodedStringData.getBytes(Constants.DEFAULT_ENCODING_TYPE);
                final byte[] decodeByteArray = Base64.decode(dataByteArray, Base64.NO_WRAP);
                if (decodeByteArray != null) {
                    return new String(decodeByteArray);
                }
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
            }
        }
        return "";
    }

    // Returns -5000 when the message has no notification text
    public static int getLockNotificationMessage(final LockMessages lockMessage) {
        if (lockMessage == null) {
            return -5000;
        }
        // Only these four messages have text; every other value falls to the sentinel.
        switch (lockMessage) {
            case LOCK_NOT_FOUND:
                return R.string.locker_not_found;
            case LOCK_IS_TO_FAR:
                return R.string.locker_is_to_far;
            case LOCK_SCAN_ERROR:
                return R.string.bluetooth_scan_error;
            case LOCK_COMMUNICATION_ERROR:
                return R.string.communication_error;
            default:
                return -5000;
        }
    }
}
