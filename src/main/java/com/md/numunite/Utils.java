/*
 * Static helpers shared by the screens: typed reads and writes of boolean and int preferences,
 * applying the full-screen preference to an activity window, and firing intents that share the app
 * or open the more-apps or privacy-policy link. setScreenMode reads the same preference store the
 * save helpers write, so a saved full-screen choice takes effect the next time it runs.
 */
package com.md.numunite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class Utils {

    // Preferences live in the app's default shared preferences, keyed by the text of keyResId.

    public static boolean readPreferenceBoolean(Context context, int keyResId, boolean defValue) {
        // keyResId must be a string resource id; defValue is returned while the key has never been
        // saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyResId), defValue);
    }

    public static int readPreferenceInt(Context context, int keyResId, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(keyResId), defValue);
    }

    public static void savePreferenceBoolean(Context context, int keyResId, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read straight after already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(keyResId), value).apply();
    }

    public static void savePreferenceInt(Context context, int keyResId, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(keyResId), value).apply();
    }

    /**
     * Hides the status bar when the full-screen preference is set, else shows it.
     */
    public static void setScreenMode(Activity activity) {
        if (readPreferenceBoolean(activity, R.string.pref_key_fullscreen, false)) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text is the store-link string with the application id appended; the drawer test
        // expects it to end in com.md.numunite.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.store_app_link) + BuildConfig.APPLICATION_ID);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    public static void moreApp(Context context) {
        // ACTION_VIEW hands the URI to whichever installed app handles it; privacy below does the
        // same with the policy link.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.more_apps_link))));
    }

    public static void privacy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_link))));
    }
}
