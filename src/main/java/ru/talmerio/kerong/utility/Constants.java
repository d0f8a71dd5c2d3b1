/*
 * Holds the fixed values shared by the sessions and Utility: preference keys, timing intervals,
 * the BLE service and characteristic UUIDs, and the byte codes of the lock's frames. The session
 * and parsing code expect the head byte at index 0 of a frame and a command code at index 1. In
 * replies they read a result code at index 2.
 */
package ru.talmerio.kerong.utility;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Constants {

    /**
     * Name of the private SharedPreferences file, and the key under which Utility stores the JSON
     * map of strings to UUIDs. Both are package-private, so only this package reads them.
     */
    static final String PREFERENCE_NAME = "ru.talmerio.kerong";
    static final String PREFERENCE_UUID_HASH_MAP = "preference_uuid_hash_map";

    /**
     * Eight seconds expressed in milliseconds, which is 8000.
     */
    public static final long MINIMUM_LOCK_INACTIVITY_INTERVAL_MILLISECONDS = TimeUnit.SECONDS.toMillis(8);
    public static final long CHECK_CONNECTION_TIMER_INTERVAL_MILLISECONDS = 1000;

    /**
     * The lock's GATT service, and the characteristics named for writing commands and receiving
     * notifications.
     */
    public static final UUID BLE_LOCK_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_LOCK_CHARACTERISTIC_WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_LOCK_CHARACTERISTIC_NOTIFICATION_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Codes read from index 1 of a frame; the sessions switch on them to tell which step a reply
     * answers.
     */
    public static final byte MAIN_COMMAND_BYTE_2_PIN_CODE_VERIFICATION = 0x0F;
    public static final byte MAIN_COMMAND_BYTE_2_GET_RANDOM_CODE = 0x20;
    public static final byte MAIN_COMMAND_BYTE_2_AUTHORITY_AUTHENTICATION = 0x21;

    /**
     * 0x80 is out of byte range, so the cast stores it as -128, which compares equal to the signed
     * byte read from a frame. isCommandSuccess treats a frame with this code as a success whatever
     * its result byte.
     */
    public static final byte UPLOADING_BYTE_2_LOCK_STATUS = (byte) 0x80;
    public static final byte COMMAND_BYTE_2_GET_LOCK_STATUS = 0x60;
    public static final byte COMMAND_BYTE_2_OPEN_CLOSE_LOCK = 0x61;
    public static final byte COMMAND_BYTE_2_MANAGER_CODE_CHECKING_AND_CHANGING = 0x69;
    public static final byte COMMAND_BYTE_2_LOCKING_MODE_SETTING_AND_CHECKING = 0x64;
    public static final byte COMMAND_BYTE_2_ALARM_SETTING_AND_CHECKING = 0x74;
    public static final byte COMMAND_BYTE_2_BUZZER_SETTING_AND_CHECKING = 0x75;
    public static final byte COMMAND_BYTE_2_UNLOCKING_MODE_SETTING_AND_CHECKING = 0x6D;

    public static final byte COMMAND_BYTE_2_TIME_READING = 0x63;
    public static final byte COMMAND_BYTE_2_TIME_SETTINGS = 0x62;
    public static final byte COMMAND_BYTE_2_SYSTEM_INITIALIZATION = 0x65;
    public static final byte COMMAND_BYTE_2_SET_AND_CHECK_LOCK_ID = 0x66;
    public static final byte COMMAND_BYTE_2_CLEAR_LOG = 0x73;
    public static final byte COMMAND_BYTE_2_GET_CURRENT_VERSION_NO = 0x6E;

    public static final byte COMMAND_BYTE_2_DELETE_USER_INFORMATION = 0x6B;
    public static final byte COMMAND_BYTE_2_UPLOAD_USER_INFORMATION = 0x6C;
    public static final byte COMMAND_BYTE_2_USER_CODE_APPLICATION = 0x68;
    public static final byte COMMAND_BYTE_2_USER_CODE_CHECKING_AND_CHANGING = 0x6A;
    public static final byte COMMAND_BYTE_2_CHECK_USER_CODE_AMOUNT = 0x70;

    public static final byte COMMAND_BYTE_2_GET_LOG_INFORMATION = 0x71;
    public static final byte COMMAND_BYTE_2_LOAD_LOG = 0x72;
    public static final byte COMMAND_BYTE_2_SYSTEM_EXIT = 0x6F;
    public static final byte COMMAND_BYTE_2_GET_BLUETOOTH_MODULE_MAC_ADDRESS = 0x67;

    /**
     * The cast is needed because 0xF5 (245) exceeds 127; it is stored as -11 and matches index 0
     * of a received frame.
     */
    public static final byte BYTE_1_DATA_HEAD = (byte) 0xF5;
    public static final byte BYTE_5_DATA_FOOTER = 0x5F;
    public static final byte BYTE_6_DEFAULT_COMMAND_SUM = 0x00;
    public static final byte BYTE_7_LOCK_UNLOCK_COMMAND = 0x34;
    /**
     * Zero, which the sessions send as the random code when a random-code reply has an unexpected
     * length.
     */
    public static final byte BYTE_3_DEFAULT_RESPONSE = 0x00;

    /**
     * Result codes found at index 2 of a reply. Only 0x10 counts as success in isCommandSuccess,
     * and Utility turns the others into names for error messages.
     */
    public static final byte RESPONSE_BYTE_3_CORRECT_OPERATION = 0x10;
    public static final byte RESPONSE_BYTE_3_WRONG_OPERATION = 0x11;
    public static final byte RESPONSE_BYTE_3_TIMEOUT = 0x12;
    public static final byte RESPONSE_BYTE_3_UNKNOWN_COMMAND = 0x13;
    public static final byte RESPONSE_BYTE_3_FAIL_CHECKSUM = 0x16;
    public static final byte RESPONSE_BYTE_3_UNAUTHENTICATED_AUTHORITY = 0x17;
    public static final byte RESPONSE_BYTE_3_UNAUTHORIZED_OR_FAILED_ACCOUNT = 0x18;
    public static final byte RESPONSE_BYTE_3_WRONG_PASSWORD = 0x19;
    public static final byte RESPONSE_BYTE_3_INVALID_OTP = 0x1A; //Error OTP
    public static final byte RESPONSE_BYTE_3_MANAGER_CODE_AND_USER_CODE_CANNOT_BE_THE_SAME = 0x1B;
    public static final byte RESPONSE_BYTE_3_INVALID_APPLICATION_OF_PASSWORD_TIME = 0x1C;
    public static final byte RESPONSE_BYTE_3_FAIL_USER_INFORMATION_SAVING = 0x1D;
    public static final byte RESPONSE_BYTE_3_IT_IS_NOT_THE_TIME_TO_START_USER_CODE = 0x1E;
    public static final byte RESPONSE_BYTE_3_UPPER_LIMIT_OF_USER_APPLICATION_QUANTITY = 0x1F;
    public static final byte RESPONSE_BYTE_3_NO_USER_INFORMATION_IN_LOCK_SYSTEM = 0x22;
    public static final byte RESPONSE_BYTE_3_NEW_PASSWORD_FORMAT_ERROR = 0x23;
    public static final byte RESPONSE_BYTE_3_INFORMATION_IN_LOADING = 0x24;
    public static final byte RESPONSE_BYTE_3_NO_LOG_IN_SYSTEM = 0x25;
    public static final byte RESPONSE_BYTE_3_PAIRING_PASSWORD_IS_NOT_VERIFIED = 0x26;
    public static final byte RESPONSE_BYTE_3_FAILED_PAIRING_PASSWORD_VERIFICATION = 0x27;

    /**
     * checkLockState maps a mode byte equal to the automatic value to AUTOMATIC, and any other
     * value, not only 0x01, to MANUAL.
     */
    public static final byte UNLOCKING_MODE_AUTOMATIC = 0x00;
    public static final byte UNLOCKING_MODE_MANUAL = 0x01;

    public static final byte LOCKING_MODE_AUTOMATIC = 0x00;
    public static final byte LOCKING_MODE_MANUAL = 0x01;

    public static final byte AUTHENTICATION_DATA_TYPE_ADMIN = 0x01;
    public static final byte AUTHENTICATION_DATA_TYPE_USER = 0x02;
    public static final byte AUTHENTICATION_DATA_TYPE_EMERGENCY = 0x04;
}
