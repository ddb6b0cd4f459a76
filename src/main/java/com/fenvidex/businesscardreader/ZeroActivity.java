package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;

/** The base of the app's screens: each has the app's analytics tracker. */
public class ZeroActivity extends Activity {

    public Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((BaseBusinessCardReaderApplication) getApplication()).getDefaultTracker();
    }
}
