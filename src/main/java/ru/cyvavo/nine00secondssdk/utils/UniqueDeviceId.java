/*
 * Keeps one device id in a static field. init reads it from the app's private "nine00seconds"
 * preferences or, when none is stored, makes a random UUID and saves it with commit, which writes
 * before returning. getDeviceId returns null until init has run.
 */
package ru.cyvavo.nine00secondssdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on the first init and kept in the app's preferences, so it stays the same
 * across restarts of the app.
 */
public class UniqueDeviceId {
    private static final String PREFERENCES = "nine00seconds";
    private static final String KEY = "deviceId";
    private static String deviceId;

    public static void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        deviceId = preferences.getString(KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY, deviceId).commit();
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
