package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;

import java.util.UUID;

/** The device's identity in the maker's AWS Cognito pool, and its sync manager. */
public class AmazonUtil {

    private static final String IDENTITY_KEY = "cognito_identity_id";
    private static CognitoSyncManager syncManager;

    /** The identity id, made once and kept in "Prefs". */
    public static String getIdentityId(Context context) {
        String id = Crm.getPrefsByKey(context, IDENTITY_KEY);
        if (TextUtils.isEmpty(id)) {
            id = "us-east-1:" + UUID.randomUUID();
            Crm.savePrefsByKey(context, IDENTITY_KEY, id);
        }
        return id;
    }

    public static synchronized CognitoSyncManager getSyncManag(Context context) {
        if (syncManager == null) syncManager = new CognitoSyncManager(context);
        return syncManager;
    }
}
