/*
 * Stores and reads string values by key in the app's default shared preferences, through the
 * context passed to the constructor. Although the class extends Activity, only that context is
 * used.
 */
package ua.in.starcity.losttreasure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyCacheMemory extends Activity {

    Context context;

    public MyCacheMemory(Context context) {
        this.context = context;
    }
    /**
     * apply saves in the background, but a following read in the same process already sees the new
     * value.
     */
    public void write(String name, String value) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(name, value);
        ed.apply();
    }

    /**
     * Returns defaultvalue when the key was never written.
     */
    public String read(String name, String defaultvalue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(name, defaultvalue);
    }
}
