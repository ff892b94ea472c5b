/* Stand-in for Tencent's MMKV key-value store, backed by the platform's SharedPreferences (the
 * served library's native code does not load on the JVM). */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import com.v2ray.ang.AngApplication;

import java.util.Set;

public record MMKV(SharedPreferences preferences) {

    /** The store of this id; every mode maps to one private SharedPreferences file. */
    public static MMKV mmkvWithID(String id, int mode) {
        return new MMKV(AngApplication.app.getSharedPreferences(id, Context.MODE_PRIVATE));
    }

    public boolean encode(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean encode(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, Set<String> value) {
        return preferences.edit().putStringSet(key, value).commit();
    }

    public String decodeString(String key) {
        return preferences.getString(key, null);
    }
}
