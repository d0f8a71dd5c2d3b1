/*
 * Stores and reads the time the last locker payload was received, as epoch milliseconds in one
 * private preferences file reached through the application singleton.
 */
package ru.talmerio.smartoffice.roomtablet.pwalocker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import ru.talmerio.smartoffice.roomtablet.pwalocker.appu421ontroller.AppController;

public class Preference {
    public static void updateLastReceivedLockerTime() {
        final SharedPreferences sharedPreferences = AppController
                .getInstance()
                .getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        preferenceEditor.putLong(Constants.PREFERENCE_KEY_LAST_RECEIVED_LOCKER_TIME, new Date().getTime());
        preferenceEditor.apply();
    }

    public static long getLastReceivedLockerTime() {
        final SharedPreferences sharedPreferences = AppController
                .getInstance()
                .getApplicationContext()
                .getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when nothing has been stored yet. The elapsed time measured in MainActivity is
        // then the full current epoch value, so the payload counts as expired.
        return sharedPreferences.getLong(Constants.PREFERENCE_KEY_LAST_RECEIVED_LOCKER_TIME, 0);
    }
}
