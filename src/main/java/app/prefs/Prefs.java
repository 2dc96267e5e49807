/*
 * Gives access to the private "app_prefs" SharedPreferences file through one shared instance. Each
 * call looks the file up again from the context it is given.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public final class Prefs {
    public static final Prefs instance = new Prefs();

    private Prefs() {}

    public final SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }
}
