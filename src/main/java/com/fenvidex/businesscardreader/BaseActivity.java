package com.fenvidex.businesscardreader;

import android.os.Bundle;

/**
 * The base of the main screen: the Google account helper, and whether a permission request is
 * on screen (Utils.checkPermission sets it; it ends when the screen is back).
 */
public class BaseActivity extends ZeroActivity {

    protected GoogleHelper googleHelper;
    public boolean processingRequestPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleHelper = GoogleHelper.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        processingRequestPermission = false;
    }

    /** Shows the screen's state; the main screen overrides it. */
    protected void onUpdate() {
    }

    /** Makes sure the account helper the screen uses is there. */
    protected void onUpdateAddons() {
        if (GoogleHelper.getInstance() == null) new GoogleHelper(getApplicationContext());
        googleHelper = GoogleHelper.getInstance();
    }
}
