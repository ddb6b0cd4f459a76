/*
 * Stand-in for AWS Cognito Sync's manager (the AWS Android SDK is served only as AARs and the
 * maker's identity pool can't be had). Its datasets are kept on the device, one
 * SharedPreferences file each; nothing is synchronised with a server.
 */
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;

public class CognitoSyncManager {
    private final Context context;

    public CognitoSyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Dataset openOrCreateDataset(String datasetName) {
        return new Dataset(context, datasetName);
    }
}
