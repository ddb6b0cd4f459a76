package com.fenvidex.businesscardreader;

import android.app.Application;
import android.content.Context;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app: it sets up the shared state every screen finds, in this order: the CRM accounts
 * (multi-CRM build), the database and the account selected last, the Google account and billing.
 */
public class BaseBusinessCardReaderApplication extends Application {

    private static Context appContext;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        new CrmData(this, true);
        DBManager.initializeInstance(this);
        CrmData.setDfaultCurrentCrm();
        new GoogleHelper(this);
        new Billing(this);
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
