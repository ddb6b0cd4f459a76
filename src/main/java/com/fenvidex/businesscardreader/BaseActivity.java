package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.os.Bundle;

import com.fenvidex.businesscardreader.receivers.NotificationService;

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

    /**
     * Makes sure the account helper the screen uses is there, and starts the gift notification
     * check (NotificationService).
     */
    protected void onUpdateAddons() {
        if (GoogleHelper.getInstance() == null) new GoogleHelper(getApplicationContext());
        googleHelper = GoogleHelper.getInstance();
        try {
            startService(new Intent(this, NotificationService.class));
        } catch (Exception e) {
            Log.e("BaseActivity", "onUpdateAddons E " + e.getMessage());
        }
    }
}
