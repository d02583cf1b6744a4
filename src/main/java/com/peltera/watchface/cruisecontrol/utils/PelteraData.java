package com.peltera.watchface.cruisecontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's data store: the SharedPreferences file of the given name. The key selects and
 * encrypts nothing, so every caller that names the same file shares one store.
 */
public class PelteraData {

    private final SharedPreferences preferences;

    public PelteraData(Context context, String name, String key) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
