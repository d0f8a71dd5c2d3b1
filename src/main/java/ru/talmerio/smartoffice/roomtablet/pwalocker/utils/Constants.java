/*
 * Shared constants: the preferences file and key for the last-received time, the query parameter
 * and JSON keys of the locker payload, and settings for the lock connector.
 */
package ru.talmerio.smartoffice.roomtablet.pwalocker.utils;

import java.util.concurrent.TimeUnit;

public class Constants {
    public static final String PREFERENCE_NAME = "eyJhDSDSaGciOiJIUzI1NiIsInR_0";
    public static final String PREFERENCE_KEY_LAST_RECEIVED_LOCKER_TIME = "eyJhDSDSaGciOiJIUzI1NiIsInR_1";
    public static final String DEFAULT_ENCODING_TYPE = "UTF-8";
    public static final String QUERY_DATA = "data";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_BLUETOOTH_NAME = "bluetoothName";
    public static final String JSON_KEY_BLUETOOTH_PIN = "bluetoothPin";
    public static final String JSON_KEY_BLUETOOTH_USER_LOGIN = "bluetoothUserLogin";
    public static final String JSON_KEY_BLUETOOTH_USER_PASSWORD = "bluetoothUserPassword";
    public static final int KERONG_MIN_RSSI_LEVEL = -100;
    public static final long KERONG_CANCEL_SEARCHING_INTERVAL_MILLISECONDS = 10000;
    /**
     * TimeUnit gives 5 × 60 × 1000 = 300000 ms. MainActivity discards the locker payload once this
     * much time has passed since it was received.
     */
    public static final long MAX_RECEIVE_LOCKER_DELAY_MILLISECONDS = TimeUnit.MINUTES.toMillis(5);
}
