/*
 * Reports an app upgrade to the statistics tracker at most once per process. For
 * ACTION_PACKAGE_REPLACED, broadcasts about other packages are ignored. Any other action passes
 * straight to the once-only check. The static flag lunched guards that check.
 */
package com.fenvidex.businesscardreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

/**
 * Receive update.
 * Track app updates.
 */

public class UpgradeBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "UpgradeBroadcastReceiver ";
    /**
     * Static, so it lasts only as long as the process; a new process starts with false and can
     * report again.
     */
    static boolean lunched;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(LOG_TAG, "onReceive() ; " + lunched,5);

            //Ignore updates of other packages
            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                // The data URI has the form "package:<name>", so getSchemeSpecificPart yields the
                // package name to compare.
                Uri data = intent.getData();
                String packageName = data.getSchemeSpecificPart();
                if (!packageName.equals(context.getPackageName())) return;
            }

            // The flag is set before sending the statistic, so even a failed send is not retried
            // in this process.
            if(!lunched) {
                Log.d(LOG_TAG, "onReceive() CRM app was upgraded; Build = 152", 5);
                lunched = true;

                Utils.sendStatistic(((BaseBusinessCardReaderApplication) BaseBusinessCardReaderApplication.getAppContext()).getDefaultTracker(),
                        "Update App", "Updating App", null, 1L);
            }
        }catch (Exception e){
            Log.e(LOG_TAG, "onReceive() Error - " + e.getMessage(),5);
        }
    }
}
