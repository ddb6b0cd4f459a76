/*
 * Runs a two-stage connection test: OCR socket requests through OCRServerManager, one server after
 * another, then, unless CrmData is in multi mode, a login check of the configured CRM through
 * TestConnectCrm. The main button either starts testConnect or, while a request runs, aborts and
 * closes the screen. Each OCR result arrives as a broadcast caught by a receiver that lives from
 * onStart to onStop. That receiver appends a line to the log view and calls
 * tryLaunchNextSocketRequest, which starts the next server or moves on to the CRM stage. The flags
 * isSocketRequestRunning, bStopClicked and isPositiveResult are shared by all these callbacks, and
 * onUpdate mirrors the running flag in the progress bar and button title.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Тестирование соединения с ocr сервером и соединения с CRM сервисом
 */


public class TestConnectActivity extends ZeroActivity {

    private final static String TAG = "TestConnectActivity";
    /**
     * Sent to the server manager as the "timeout" request parameter, as the string "5".
     */
    int TEST_DELAY=5;
    /**
     * Counts OCR results received in the current run and numbers the masked server labels. It is
     * static, so it is shared by every instance, and testConnect resets it at the start of each
     * run.
     */
    static int numbServer = 0;
    boolean isSocketRequestRunning = false;
    boolean isPositiveResult = false;
    boolean bStopClicked = false;
    OCRServerManager oCRServerManager;
    private BroadcastReceiver _socketResponseReceiver;
    ProgressBar waitProgressBar;
    private TestCRMConnectListener tCRMcl;
    /**
     * Start time in milliseconds of the socket request now pending. The receiver subtracts it from
     * the current time for the debug message, and it is reset whenever the next request starts.
     */
    private static long timeAvbRecogn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_connect);
        Log.d(TAG, "onCreate", 5);

        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        // Gets the CRM outcome on the UI thread: 0 shows an error line, 1 shows an OK line. Any
        // other value, such as the unknown status -1 when credentials are missing, finishes the
        // test without adding a line.
        tCRMcl = new TestCRMConnectListener() {
            @Override
            public void callback(int result) {
                Log.d(TAG, "TestCRMConnectListener -  " + result, 5);
                String crmConnectStatus;
                switch (result) {
                    case 0:
                        crmConnectStatus = getString(R.string.error);
                        break;

                    case 1:
                        crmConnectStatus = getString(R.string.ok);
                        break;

                    default:
                        testFinish();
                        return;
                }

                String crmTestFnishStr = String.format("CRM Test Connect  - %s ", crmConnectStatus);
                addConnectResult(crmTestFnishStr);
                testFinish();
            }
        };


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("onActivityResult - requestCode=%d   resultCode=%d", requestCode, resultCode), 1);
    }

    public void onSendLogClick(View view) {
        Log.d(TAG, "onSendLogClick", 5);
        Log.sendLogsByEmail(this);
    }

    public void onMainBtnClick(View view) {
        Log.d(TAG, "onMainBtnClick", 5);

        // While a request runs, onUpdate has set the button title to Cancel, so a click aborts the
        // request and closes the activity instead of starting a new test.
        if (isSocketRequestRunning) {
            bStopClicked = true;
            tryStopReq();
            finish();
        } else {
            testConnect();
        }
    }

    private void testConnect() {
        Log.d(TAG, "testConnect", 5);
        if (!Utils.isOnline(this)) {
            Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
            return;
        }
        // When socket requests are not allowed, only the log is cleared; neither the OCR stage nor
        // the CRM stage runs.
        boolean isOcrTest = Utils.isSocketRequestAccess(this);
        if (isOcrTest) {
            bStopClicked = false;
            // Per-run state is reset before the first request, so the server numbering and the
            // final error dialog reflect only this run.
            numbServer = 0;
            isPositiveResult = false;
            startSocketRequest("tec", "page_401");
            // Clearing and titling the log after the request starts is safe. The receiver is
            // registered on the main thread, so no result can be appended until this method
            // returns.
            clearLogTV();
            addConnectResult(getString(R.string.prefs_test_connect_ocr_title) + ":\n\n");
        } else {
            clearLogTV();
        }
    }



    private void clearLogTV() {
        ((TextView) findViewById(R.id.logTextView)).setText("");
    }

    /**
     * Sets the stop flag, asks the manager to abort and drops the manager reference. Any exception
     * thrown here is swallowed.
     */
    private void tryStopReq() {
        bStopClicked = true;
        try {
            if (oCRServerManager != null) oCRServerManager.setAbortedProvccess(true);
            oCRServerManager = null;
            isSocketRequestRunning = false;
        } catch (Exception e) {}

    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed", 5);
        tryStopReq();
        finish();
    }



    /**
     * Does nothing without a Google email account, and nothing while a request is already running.
     */
    private void startSocketRequest(String code, String docDataForTest) {
        Log.d(TAG, "startSocketRequest " + code, 3);
        if (TextUtils.isEmpty(GoogleHelper.getEmailAccount())) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isSocketRequestRunning) { return;}
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        params.put("timeout", String.valueOf(TEST_DELAY));

        oCRServerManager = new OCRServerManager(this, params, null, null);
        timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
        // If the manager cannot start, the running flag stays false and the UI is not switched to
        // the running state.
        if (!oCRServerManager.startSocketRequest()) return;

        isSocketRequestRunning = true;
        Log.d(TAG, "startSocketRequest " + isSocketRequestRunning, 3);
        onUpdate();
    }

    /**
     * Appends the line plus a newline to whatever the log view already shows.
     */
    private void addConnectResult(String resultStr) {
        TextView tv = (TextView) findViewById(R.id.logTextView);
        String etv = tv.getText().toString();
        tv.setText(TextUtils.isEmpty(etv) ? resultStr + "\n" : etv + resultStr + "\n");

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart", 9);

        // A new receiver is created on every onStart and unregistered in onStop, so results are
        // processed only while the activity is started.
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int actId = intent.getIntExtra("req_id",-1);
                long maxDif = 0;
                // The request ID check happens only while a manager exists. If the check throws,
                // the error is logged and the result is still processed.
                if (oCRServerManager != null) {
                    try {
                         maxDif = oCRServerManager.getRecognIdTime().getMaxDif();
                         int recognIdGet = oCRServerManager.getActiveRecognId();
                         // A result whose req_id, defaulting to -1, differs from the manager's
                         // active ID comes from an earlier request and is dropped.
                         if (actId != recognIdGet) {
                             Log.d(TAG, String.format("onReceive -  actId (%d) != (%d) id - ignored", recognIdGet, actId), 5);
                             return;
                         }
                    } catch (Exception e) {
                        Log.e(TAG, "socketConnectResult E1: " + e.getMessage());
                    }
                }
                String reqAction = intent.getStringExtra("req_code");
                switch (reqAction){
                    case "tec":
                        // Incremented before the label is built, so the first result is labelled
                        // "Server 1".
                        numbServer++;
                        String msg = String.format("Time rozp avb - %d; max delay - %d", Calendar.getInstance().getTimeInMillis() - timeAvbRecogn, maxDif);
                        Log.d(TAG, "onReceive - " + msg, 3);
                        Utils.showDebugInfo(TestConnectActivity.this, msg);
                        // A missing result code defaults to 0 and counts as an error unless it
                        // equals REQ_RES_OK. Any single OK sets isPositiveResult for the whole
                        // run.
                        int reqCodeResult = intent.getIntExtra("req_code_result", 0);
                        String testResult;
                        if (reqCodeResult == SocketClientTask.REQ_RES_OK) {
                            testResult = getString(R.string.ok);
                            isPositiveResult = true;
                        } else
                            testResult = getString(R.string.error);
                        String serverAddress;
                        try {
                            String aboutSelfJSON = intent.getStringExtra("req_about_self");
                            JSONObject json = new JSONObject(aboutSelfJSON);
                            // The server describes itself as JSON with address and port, formatted
                            // as "host:port". On any parse error the address becomes empty.
                            serverAddress = String.format("%s:%d", json.getString("address"), json.getInt("port"));
                        } catch (Exception e) {
                            serverAddress = "";
                            Log.e(TAG, "socketConnectResult read JSON E1: " + e.getMessage());
                        }
                        Log.d(TAG, String.format("getSocketConnectResult %s - %s", serverAddress, testResult), 5);
                        // Outside debug mode, the host:port text goes to Utils.hidePartStr with a
                        // pattern whose group 1 is the host part and a label such as "Server 2
                        // port: ".
                        String serverAddressSt =  Utils.isDebugMode(TestConnectActivity.this) ? serverAddress : Utils.hidePartStr(serverAddress, "([^\\:]+)\\:(\\d+)", 1, "Server " + numbServer + "  port: " );
                        String connectResultStr = String.format("%s  - %s (%d mSec)", serverAddressSt, testResult, maxDif);
                        addConnectResult(connectResultStr);
                        // Each handled result drives the chain forward to the next server or to
                        // the CRM stage.
                        tryLaunchNextSocketRequest();

                        break;

                    default:
                        Log.d(TAG, String.format("onReceive unhundle req:  %s ", reqAction), 5);
                }

            }
        };
        IntentFilter intentFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        registerReceiver(_socketResponseReceiver, intentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop", 9);
        if (_socketResponseReceiver != null) {
            unregisterReceiver(_socketResponseReceiver);
        }
    }

    /**
     * Performs the same handling as the receiver's "tec" branch but takes the ID, code and server
     * JSON as arguments. Unlike that branch, it does not increment numbServer.
     */
    private void socketConnectResult(int actId, int errCode, String errMsg, JSONObject aboutSelf){
        Log.d(TAG, String.format("getSocketConnectResult id - %d  code - %d - %s", actId, errCode, (errCode == SocketClientTask.REQ_RES_OK) ? "OK" : "FAIL"), 1);
        long maxDif = 0;
        if (oCRServerManager != null) {
            try {
                maxDif = oCRServerManager.getRecognIdTime().getMaxDif();
                int recognIdGet = oCRServerManager.getActiveRecognId();
                if (actId != recognIdGet) {
                    Log.d(TAG, String.format("socketConnectResult -  actId (%d) != (%d) id - ignored", recognIdGet, actId), 5);
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "socketConnectResult E1: "+e.getMessage());
            }
        }

        String msg = String.format("Time rozp avb - %d; max delay - %d", Calendar.getInstance().getTimeInMillis() - timeAvbRecogn, maxDif);
        Log.d(TAG, "stopAvbRozp - "+msg, 3);
        Utils.showDebugInfo(this, msg);
        String testResult;
        if (errCode == SocketClientTask.REQ_RES_OK) {
            testResult = getString(R.string.ok);
            isPositiveResult = true;
        } else
            testResult = getString(R.string.error);
        String serverAddress;
        try {
            serverAddress = String.format("%s:%d", aboutSelf.getString("address"), aboutSelf.getInt("port"));
        } catch (Exception e) {
            serverAddress = "";
            Log.e(TAG, "socketConnectResult read JSON E1: " + e.getMessage());
        }
        Log.d(TAG, String.format("getSocketConnectResult %s - %s", serverAddress, testResult), 5);
        String serverAddressSt =  Utils.isDebugMode(this) ? serverAddress : Utils.hidePartStr(serverAddress, "([^\\:]+)\\:(\\d+)", 1, "Server " + numbServer + "  port: " );
        String connectResultStr = String.format("%s  - %s (%d mSec)", serverAddressSt, testResult, maxDif);
        addConnectResult(connectResultStr);
        tryLaunchNextSocketRequest();

    }


    public void tryLaunchNextSocketRequest() {
        Log.d(TAG, "tryLaunchNextAvbRozp", 3);
        try {
            // After a cancel, tryStopReq has already nulled the manager, so a late result skips
            // the ID check. This early return then stops the chain.
            if (bStopClicked) {
                isSocketRequestRunning = false;
                onUpdate();
                tryStopReq();
                return;
            }
            // A false return means there are no more servers. The CRM test then runs, except in
            // multi mode, where the run finishes at once.
            if (!oCRServerManager.nextSocketRequest()) {
                oCRServerManager = null;
                if (CrmData.isMultiMode()) {
                    testFinish();
                } else {
                    TestConnectCrm testConnectCrm = new TestConnectCrm(this);
                    String crm = CrmData.get_crm_type();
                    testConnectCrm.testConnect(crm, tCRMcl);
                }
            } else {
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            }
        } catch (Exception e) {
            Log.e(TAG, "tryLaunchNextAvbRozp E:" + e.getMessage());
            oCRServerManager = null;
            testFinish();
        }

    }

    /**
     * The error dialog depends only on isPositiveResult, which only OCR results set, so the CRM
     * outcome never suppresses it.
     */
    private void testFinish() {
        isSocketRequestRunning = false;
        onUpdate();
        if (!isPositiveResult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connect_error_msg);
            builder.setMessage(R.string.dlg_ocr_connect_test_error_msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.show();
        }

    }

    /**
     * With a request running the progress bar shows and the button reads Cancel; otherwise the bar
     * is gone and the button reads Start.
     */
    protected void onUpdate() {
        Log.d(TAG, "onUpdate  " + isSocketRequestRunning, 3);
        int progressBarVisible = View.GONE;
        int mainBtnTitleResId = R.string.start;
        if (isSocketRequestRunning) {
            progressBarVisible = View.VISIBLE;
            mainBtnTitleResId = R.string.cancel;
        }
        waitProgressBar.setVisibility(progressBarVisible);
        Button btn = (Button) findViewById(R.id.mainBtn);
        btn.setText(mainBtnTitleResId);
        // Keeps the soft keyboard hidden whenever the UI is refreshed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public interface TestCRMConnectListener {
        void callback(int result);
    }


}
