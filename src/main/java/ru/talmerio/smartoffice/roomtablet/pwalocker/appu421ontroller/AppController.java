package ru.talmerio.smartoffice.roomtablet.pwalocker.appu421ontroller;

import android.app.Application;

/**
 * The app's Application, named in the manifest; Preference reaches the app's Context through it.
 */
public class AppController extends Application {
    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
