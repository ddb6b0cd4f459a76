/*
 * Checks CRM credentials by attempting a login or token request on a new background thread. The
 * result goes to the listener on the UI thread: 1 when the call returns a non-empty string, 0 on
 * an empty string or any exception, and -1 when the needed credential is empty or the CRM type is
 * not matched. testConnect stores the listener and then starts the thread. The context must be an
 * Activity, because procResult casts it to run the callback.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Тестирование соединения с CRM сервисами
 */

public class TestConnectCrm {
    private final static String TAG = "TestConnectCrm";
    /**
     * Reported when no test was attempted.
     */
    private int UNKNOWN_STATUS = -1;

    private Context context;
    TestConnectActivity.TestCRMConnectListener tcl;

    public TestConnectCrm(Context context) {
        this.context = context;
        tcl = null;
    }

    public void testConnect(String type, TestConnectActivity.TestCRMConnectListener tcl) {
        this.tcl = tcl;
        testConnectThread(context, type);
    }

    /**
     * Without a listener the result is silently dropped; otherwise the callback is posted to the
     * Activity's UI thread.
     */
    private void procResult(final int res) {
        // call in UI
        if (tcl == null) return;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tcl.callback(res);
            }
        });
    }

    public void testConnectThread(Context context, final String crm) {
        Log.d(TAG, "testConnectThread ", 5);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // stays UNKNOWN_STATUS when the credentials needed for the test are missing
                int response = UNKNOWN_STATUS;
                String crmPassword = Crm.getCrmPassword(context);
                Crm.getCrmKey(context);
                String crmUser = Crm.getCrmUserName(context);
                String crmSecKey = Crm.getCrmSecurityKey(context);
                String crmUrl = Crm.getCrmUrl(context);
                try {
                    // Each branch needs its own credential before it calls the network. For
                    // example, Salesforce is tested only when the security key is non-empty, and a
                    // non-empty token gives 1.
                    switch (crm) {
                        case "workbookscrm":
                            // Workbooks needs a db_id from the stored CRM key JSON. Missing or
                            // malformed JSON throws, and the catch reports 0.
                            JSONObject jsonToken = new JSONObject(CrmData.getCrmKey(context));
                            int dbid = jsonToken.getInt("db_id");
                            if (!TextUtils.isEmpty(crmPassword)) {
                                String testWorkbooksResult = Crm.workbooksCrmLogin(context, crmUser, crmPassword, String.valueOf(dbid));
                                response = TextUtils.isEmpty(testWorkbooksResult) ? 0 : 1;
                            }
                            break;

                        case "salesforcecrm":
                            if (!TextUtils.isEmpty(crmSecKey)) {
                                // The Salesforce authorization mode picks between the key-only
                                // token request and the user, password and key token request.
                                String testSalesForceKey = Utils.isSalesForceNewAuthorize(context) ?
                                        Crm.salesForceCrmGetTokenNew(context, crmSecKey) : Crm.salesForceCrmGetToken(context, crmUser, crmPassword, crmSecKey);
                                response = TextUtils.isEmpty(testSalesForceKey) ? 0 : 1;
                            }
                            break;

                        case "nimblecrm":
                            if (!TextUtils.isEmpty(crmSecKey)) {
                                String testNimbleCrmResult = Crm.nimbleCrmLogin(context, crmPassword, crmSecKey, true);
                                response = TextUtils.isEmpty(testNimbleCrmResult) ? 0 : 1;
                            }
                            break;

                        case "googlesheet":
                            if (!TextUtils.isEmpty(crmUrl)) {
                                String testGoogleSheetCrmResult = Crm.googlesheetCrmLogin(context, crmUrl);
                                response = TextUtils.isEmpty(testGoogleSheetCrmResult) ? 0 : 1;
                            }
                            break;


                        // All these types share the generic Crm.crmLogin call and are tested only
                        // when a password is set.
                        case "amocrm":
                        case "bitrix24":
                        case "basecrm":
                        case "highrisecrm":
                        case "sugarcrm":
                        case "suitecrm":
                        case "fibrecrm":
                        case "insightlycrm":
                        case "hubspotcrm":
                        case "zohocrm":
                        case "vtigercrm":
                        case "zurmocrm":
                        case "prosperworkscrm":
                        case "freshsalescrm":
                        case "salesflarecrm":
                        case "onepagecrm":
                        case "msdynamicscrm":
                        case "megaplancrm":
                        case "salesforceiqcrm":
                        case "capsulecrm":
                        case "closeiocrm":
                        case "actcrm":
                        case "pipedrivecrm":
                        case "pipelinedealscrm":
                        case "orocrm":
                        case "bpmonline":
                        case "apptivocrm":
                        case "actpremcrm":
                        case "solvecrm":
                        case "infusioncrm":
                            if (!TextUtils.isEmpty(crmPassword)) {
                                String testCrmResult = Crm.crmLogin(context, crm, crmUser, crmPassword, crmUrl, crmSecKey, 0, true);
                                response = TextUtils.isEmpty(testCrmResult) ? 0 : 1;
                            }
                            break;

                        // An unmatched type keeps -1, and the type is logged only when a password
                        // is set.
                        default:
                            if (!TextUtils.isEmpty(crmPassword)) {
                                Log.e(TAG, "testConnectThread; unkn crm - " + crm);
                            }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "testConnectThread; E: " + e.getMessage());
                    // Any exception in any branch reports failure rather than unknown.
                    response = 0;
                }
                procResult(response);
            }
        });
        thread.start();
    }

}
