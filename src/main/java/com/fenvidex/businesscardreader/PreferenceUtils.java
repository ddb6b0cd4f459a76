package com.fenvidex.businesscardreader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/** Reads the default SharedPreferences, the ones the settings screen writes. */
public class PreferenceUtils {

    /** The recognition language when none is chosen. */
    public static final String DEFAULT_RECOGNITION_LANGUAGE = "English";

    public static boolean getBooleanFlag(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    /** The chosen recognition languages, comma-separated (for example "English,German"); never empty. */
    public static String getRecognitionLanguages(Context context, String key) {
        String languages = getStringValue(context, key, DEFAULT_RECOGNITION_LANGUAGE);
        return TextUtils.isEmpty(languages) ? DEFAULT_RECOGNITION_LANGUAGE : languages;
    }
}
