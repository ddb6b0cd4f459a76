package com.fenvidex.businesscardreader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

/**
 * The app: it sets up the shared state every screen finds, in this order: the settings
 * defaults, the CRM accounts
 * (multi-CRM build), the database and the account selected last, the Google account and billing.
 */
public class BaseBusinessCardReaderApplication extends Application {

    private static final String SETTINGS_DEFAULTS = "remote_settings.json";

    private static Context appContext;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        writeSettingsDefaults();
        new CrmData(this, true);
        DBManager.initializeInstance(this);
        CrmData.setDfaultCurrentCrm();
        new GoogleHelper(this);
        new Billing(this);
    }

    /**
     * The settings the maker's server sends (recognition servers and access, banners, gifts,
     * offers, the minimal version...) start from the defaults of assets/remote_settings.json:
     * each absent key is written into "Prefs".
     */
    private void writeSettingsDefaults() {
        SharedPreferences prefs = getSharedPreferences(Crm.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        try (InputStream in = getAssets().open(SETTINGS_DEFAULTS); Scanner scanner = new Scanner(in, "UTF-8")) {
            JSONObject defaults = new JSONObject(scanner.useDelimiter("\\A").next());
            Iterator<String> keys = defaults.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("_") || prefs.contains(key)) continue;
                Object value = defaults.get(key);
                if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else editor.putString(key, String.valueOf(value));
            }
        } catch (Exception e) {
            Log.e("Application", "writeSettingsDefaults E " + e.getMessage());
        }
        editor.apply();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-BCR");
        }
        return tracker;
    }
}
