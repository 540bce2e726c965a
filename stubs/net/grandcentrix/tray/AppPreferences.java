// Stand-in for Tray (net.grandcentrix.tray, not served by any registry): app preferences that persist,
// kept as strings in one SharedPreferences file, so a value put as one type can be read as another.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.ItemNotFoundException;

public class AppPreferences {
    private final SharedPreferences store;

    public AppPreferences(Context context) {
        store = context.getApplicationContext().getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public int getInt(String key) throws ItemNotFoundException {
        String value = store.getString(key, null);
        if (value == null) throw new ItemNotFoundException(key);
        // Non-numeric text throws NumberFormatException here, where Tray throws its
        // WrongTypeException.
        return Integer.parseInt(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }
}
