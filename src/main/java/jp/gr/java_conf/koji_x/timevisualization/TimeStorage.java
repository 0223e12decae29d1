/*
 * Persists a TimeList as Gson JSON, one string per key, in a single private SharedPreferences
 * file. The save and load methods open the same file, so a key written by save is read back by
 * load.
 */
package jp.gr.java_conf.koji_x.timevisualization;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class TimeStorage {

    public static void save(Context context, TimeList data, String key) {
        SharedPreferences prefs = context.getSharedPreferences("prefTimeVisual", Context.MODE_PRIVATE);
        // apply writes in the background, so save returns before the data reaches storage.
        prefs.edit().putString(key, new Gson().toJson(data)).apply();
    }

    public static TimeList load(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("prefTimeVisual", Context.MODE_PRIVATE);
        // A missing key gives an empty string, which becomes a fresh empty list instead of being
        // parsed.
        String value = prefs.getString(key, "");
        return value.isEmpty() ? new TimeList() :
                new Gson().fromJson(value, TimeList.class);
    }
}
