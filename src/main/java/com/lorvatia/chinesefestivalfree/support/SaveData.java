package com.lorvatia.chinesefestivalfree.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All app settings, reminders and notes live in one SharedPreferences file. The constructor only
 * keeps the context: it also runs in field initializers, before an Activity or Service has its
 * base context, so the preferences are opened on each call instead.
 */
public class SaveData {
    /**
     * Changing this name starts an empty file: all stored settings, reminders and notes would be
     * lost.
     */
    private static final String PREF_NAME = "ChineseFestivalFree";
    private final Context context;

    public SaveData(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        // Needs the context attached by the time of the call, not at construction.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when the key is missing. */
    public String getPref(String key) {
        return getPref(key, "");
    }

    public String getPref(String key, String def) {
        // Every value here is written by savePref as a String. A non-String value under the key
        // would make getString throw.
        return prefs().getString(key, def);
    }

    // commit() rather than apply(), so a read right after a save sees the new value on disk too.
    public void savePref(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public void removePref(String key) {
        prefs().edit().remove(key).commit();
    }

    public String[] getAllKeys() {
        // Every key in the file, in no set order. Callers filter by prefix, as with "reminder-".
        return prefs().getAll().keySet().toArray(new String[0]);
    }
}
