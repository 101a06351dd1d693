/*
 * Reads and writes int and boolean settings in one private preferences file, shared by every
 * instance in the app. Getters return the given default when the key is absent.
 */
package com.briravio.callnote.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class CustomSharedPreference {

    private static final String PREFS_NAME = "CallNotePreferences";
    private SharedPreferences sharedPreferences;

    public CustomSharedPreference(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getIntFromPreference(String key, int defaultValue) {
        // Throws ClassCastException if the key holds a different type, such as a boolean.
        return sharedPreferences.getInt(key, defaultValue);
    }

    public boolean getBooleanFromPreference(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void storeIntegerPreference(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the value, but a crash before the write may lose it.
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void storeBooleanPreference(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
