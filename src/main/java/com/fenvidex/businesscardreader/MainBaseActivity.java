/*
 * Drives the main capture screen: the user takes a card photo with the camera or picks one from
 * the gallery, the image is shrunk and sent for recognition, and the recognised text reaches
 * ShowEditActivity through RecognitionDone. Recognition first goes out as an "012" socket request
 * through OCRServerManager, whose replies arrive as broadcasts handled in handleSocketResponse;
 * when socket recognition is not allowed, cannot start or runs out of retries, RecognitionService
 * is started instead and answers through onActivityResult. Before a capture a Google account must
 * be set, and a billing sync, spare credits or a corporate account must allow it, which chains the
 * permission callback, runSync, syncComplet and tryLunchEditActivity together. The flag
 * _isRecognizing, read by onUpdate, decides whether the buttons or the progress ring and banner
 * are visible. The screen also rotates advertising banners, shows version, GDPR and low-credit
 * dialogs, and takes QR and shared vCard input.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.ui.CircularProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainBaseActivity extends com.fenvidex.businesscardreader.BaseActivity {

    private static final String LOG_TAG = "MainBaseActivity";

    static final boolean TEST_MODE2 = false;

    /**
     * Request codes passed to startActivityForResult or createPendingResult; they must stay
     * distinct because onActivityResult tells the returning flows apart by this value alone.
     */
    private static final int REQUEST_CODE_RECOGNITION_FINISHED = 13;

    private static final int TAKE_PICTURE = 10;

    private static final int SELECT_FILE = 11;

    private static final int QR_SCAN = 115;

    private static final int START_INTRO_ACTIVITY = 140;

    /**
     * Tells ShowEditActivity how to read the result string: RecognitionService results are passed
     * as XML, socket results as TEXT, and QR or shared vCard data as VCARD.
     */
    protected enum RecognitionResultType {
        XML,
        JSON,
        TEXT,
        VCARD
    }

    /**
     * Manager for the current socket request; each startSocketRequest call replaces it, and
     * tryLaunchNextRequest sets it to null once no further attempt can be sent.
     */
    OCRServerManager oCRServerManager;

    /**
     * Extra key under which launchOldRecogn stores the image URI in the pending result intent.
     */
    private final static String KEY_IMAGE_URI = "com.fenvidex.businesscardreader.ocr4.IMAGE_URI";

    /**
     * Result type handed to ShowEditActivity in test mode, when no recognition has run.
     */
    final static RecognitionResultType defaultRecognitionResultType = RecognitionResultType.XML;

    ImageButton takePhotoButton;

    /**
     * URI of the image being processed: set when a capture is prepared or returns, and swapped by
     * startRecognition for the compressed copy when that copy is smaller.
     */
    private Uri imageUri = null;

    private CircularProgressBar waitProgressBar; //progessBar

    /**
     * Name of the banner file whose image is currently loaded in the advertising button;
     * showReklama skips decoding when the chosen banner matches it and clears it after a failed
     * load. Static, so it outlives a recreated activity.
     */
    private static String fileNameReklama = "";

    /**
     * Highest progress percentage shown so far for the running recognition; the progress receiver
     * drops any broadcast at or below it, and each recognition start resets it to 0.
     */
    private static int oldProgress = 0; //%

    /**
     * Shortest result string RecognitionDone accepts; a 9-character result is rejected with a
     * toast.
     */
    private static final int MIN_RECOGNITION_SIZE = 10;

    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PERMISSION_REQUEST_CODE_CONTACT = 2;

    /**
     * Permissions needed before the camera, the gallery or the QR scanner is opened; both are
     * checked together under PERMISSION_REQUEST_CODE.
     */
    final String[] PERMISSIONS_REQUIRED = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Set in onCreate when CrmData is in multi mode; while it is false the QR button stays hidden
     * and onUpdate leaves it alone.
     */
    private boolean isShowQRScanButton = false;

    /**
     * Billing sync state: isSyncInProcess is true between a started sync and syncComplet, while
     * isSyncComplete and isSyncSuccess record the last outcome that
     * captureFromCameraAfterTestPermission and runSync read to decide whether a new sync is
     * needed.
     */
    private boolean isSyncInProcess = false;
    private boolean isSyncSuccess = false;
    private boolean isSyncComplete = false;
    /**
     * Set when the user asks to capture; syncComplet opens the capture only if this is still set
     * when a successful sync ends, and tryLunchEditActivity clears it.
     */
    private boolean isNeedLunch = false;

    /**
     * Set by cancelClick and cleared when recognition starts; a cancel reply from the socket then
     * ends recognition instead of trying the next attempt.
     */
    private static boolean isCanceled = false;

    /**
     * Source of the image for the current capture, true for camera and false for gallery;
     * tryLunchEditActivity and RecognitionDone branch on it.
     */
    private static boolean captureImgFromCamera = true;

    private final static int ADD_GOOGLE_ACC = 9087;

    /**
     * True while the intro is expected to run or was backed out of; onResume uses it to hold back
     * the account dialog while no email is set.
     */
    private boolean afterLunchIntro = false;

    public static boolean bDataFromVcard = false;
    public static boolean bVcardDontDestroyApk = true; // не удялиять данные активити при скане визитки

    /**
     * vCard text received through the launching intent or a QR scan, passed to ShowEditActivity
     * with the VCARD type.
     */
    private String dataFromVcard = "";

    /**
     * Start times in milliseconds of the RecognitionService run and of the latest socket request;
     * used only to log how long each took.
     */
    private static long timeOldRecogn = 0;

    private static long timeAvbRecogn = 0;

    /**
     * True while a recognition is running; guards against starting a second one and drives the
     * visibility changes in onUpdate.
     */
    private boolean _isRecognizing = false;

    /**
     * Static, so the intro is launched at most once per process until onResume clears it after a
     * needDestroyApk finish.
     */
    static boolean introShowed = false;

    /**
     * Code and parameter of the last socket request; a "122" reply is ignored unless its code
     * still matches _codeRequest, which is cleared once that reply is handled.
     */
    private String _codeRequest = "";

    private String _paramRequest = "";

    /**
     * Account picked in the account dialog; sent in the "anu" request and used again when its
     * reply arrives.
     */
    private static String selectedEmail = "";

    /**
     * Reads the IntroViewShowed flag from the Prefs file and starts the intro only while it is
     * false; ShowIntroView adds its own guards.
     */
    protected void ShowIntro()
    {
        Log.d(LOG_TAG, "ShowIntro");
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        boolean viewCompleted = prefs.getBoolean("IntroViewShowed", false);

        if (!viewCompleted)
        {
            Log.d(LOG_TAG, "ShowIntroView");
            ShowIntroView();
        }
    }


    /**
     * Closes the activity when initialize reports failure; onCreate calls this before looking up
     * any views.
     */
    protected void Init(Bundle savedInstanceState)
    {
        boolean ret = initialize(savedInstanceState);

        if (!ret)
        {
            Log.d(LOG_TAG, "Failed to initialize activity");
            finish();
        }
    }

    /**
     * Receives every final result of this screen: recognised text, shared or scanned vCard data,
     * or the test-mode error case, together with the image URI. Its body is empty in this class.
     */
    protected void ShowEditActivity(String recognitionResult, RecognitionResultType recognitionResultType,
                                    boolean recognitionError, Uri data) {}

    /**
     * Skips the intro when it was already launched in this process or an account email is already
     * set; otherwise marks afterLunchIntro so onResume does not open the account dialog
     * underneath, and waits for START_INTRO_ACTIVITY in onActivityResult.
     */
    protected void ShowIntroView()
    {
        if (introShowed) return;
        if (GoogleHelper.isEmailInitial()) return;

        afterLunchIntro = true;
        introShowed = true;
        Intent k = new Intent(MainBaseActivity.this, IntroActivity.class);
        startActivityForResult(k, START_INTRO_ACTIVITY);
    }

    /**
     * Proceeds only when Utils.checkPermission returns true for the contact permissions; under the
     * same request code onRequestPermissionsResult calls selAndSaveAccount once every permission
     * is granted.
     */
    private void selectAndSaveAccount() {
        Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));

        if (Utils.checkPermission(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                PERMISSION_REQUEST_CODE_CONTACT, true)) {
            selAndSaveAccount();
        }
    }

    /**
     * With R.bool.offerAddGoogleAcc false and exactly one account on the device, that account is
     * initialised directly; with zero, two or more accounts, or when adding is offered, the
     * selection dialog opens and onClickListener handles its buttons.
     */
    private void selAndSaveAccount() {
        Log.d(LOG_TAG, "selAndSaveAccount " + (googleHelper == null));

        String[] accounts = GoogleHelper.getAllAccounts(this);
        // a single account is taken without asking unless adding another one is offered
        if (!getResources().getBoolean(R.bool.offerAddGoogleAcc) && accounts.length == 1) {
            googleHelper.initialGoogleHelper(accounts[0]);
            return;
        }

        GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
    }

    private void damageUri(){}

    private boolean initialize(Bundle savedInstanceState) { return true;}

    private void socketConnectResult(int id, int codeResult, String params, JSONObject data) {}

    /**
     * Sets up the screen, reads vCard data from the launching intent, refreshes visibility, may
     * start the intro, the Bitrix24 dialog and the multi-mode cleanup, then fetches the push
     * token.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate", 5);

        setContentView(R.layout.activity_main);
        Init(savedInstanceState);

        waitProgressBar = (CircularProgressBar) findViewById(R.id.waitProgressBar);
        takePhotoButton = (ImageButton) findViewById(R.id.takePhotoButton);

        // Reset on each creation so a value left from before does not make onResume finish this
        // instance.
        GlobalVariables.needDestroyApk = false;

        // The intent is read inside a try; any exception is only logged and the screen starts
        // without vCard data.
        try {
            Intent data = getIntent();
            data.getAction();
            final String type = data.getType();
            // Only an intent whose type is vcard_send, case ignored, carries vCard text; a
            // non-empty extra sets bDataFromVcard, which onResume turns into a ShowEditActivity
            // call.
            if (type != null && type.equalsIgnoreCase("vcard_send")) {
                dataFromVcard = data.getStringExtra("vcard_send");
                if (!TextUtils.isEmpty(dataFromVcard)) bDataFromVcard = true;
            }
        } catch (Exception e) {
            Log.e("MainBaseActivity", "onCreate getIntent E: " + e.getMessage());
        }

        // No recognition runs yet, so this shows the capture buttons and hides the progress ring.
        onUpdate();
        onUpdateAddons();

        ShowIntro();

        // A Bitrix24 CRM with a stored user name gets the reconnect dialog whose OK clears the
        // stored account and opens CrmPreferencesActivity.
        if (Crm.getTypeCrmFromSet(this).equalsIgnoreCase("bitrix24") &&
                !TextUtils.isEmpty(Crm.getCrmUserName(this))) {
            bitrixRefreshCRMPreferenceDlg(true);
        }

        // In multi mode the QR button is shown, and any stored login for crm_id 1 in the log table
        // is wiped; the dialog then appears with bStartActivity false, so OK only closes it.
        if (CrmData.isMultiMode()) {
            isShowQRScanButton = true;
            // обновим настройки
            String sql = "select count(*) from log where crm_id=1 and login<>\'\'";
            // getSingleRow returns the count as text; a null array or "0" means there is nothing
            // to clear.
            String countStr[] = DBManager.getSingleRow(null, sql, 1);
            if (countStr != null && !countStr[0].equalsIgnoreCase("0")) {
                SQLiteDatabase db = DBManager.getInstance().openDatabase();
                db.execSQL("update log set login=\'\',url=\'http://\',psw=\'\',logged=0 where crm_id=1 and login<>\'\';");
                DBManager.getInstance().closeDatabase();
                bitrixRefreshCRMPreferenceDlg(false);
            }
        }

        // Applies the flag once here; later onUpdate toggles the button only while the flag is
        // true.
        if (isShowQRScanButton) {
            findViewById(R.id.qrScanBtn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.qrScanBtn).setVisibility(View.GONE);
        }

        // Fetches the Firebase instance id asynchronously; the listener is tied to this activity
        // and stores the token under notif_1d.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Crm.savePrefsByKey(getApplication(), "notif_1d", newToken);
                        Log.d(LOG_TAG, "onCreate Push newToken  " + newToken);
                    }
                });

    }

    /**
     * Number of captures allowed without a fresh sync. For billing type "1" this is 1 or 0
     * depending on whether the balance is positive today; otherwise it is the global counter that
     * syncComplet sets and RecognitionDone decrements.
     */
    private int getCountCredWithoutSync() {
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            return (Utils.isPositiveBalansToday()) ? 1 : 0;
        } else {
            return GlobalVariables.countAccessWithoutSync;
        }
    }

    /**
     * Non-cancelable warning that the Bitrix24 connection must be renewed; with bStartActivity
     * true OK also clears the stored account and opens CrmPreferencesActivity, with false it only
     * closes.
     */
    private void bitrixRefreshCRMPreferenceDlg(final boolean bStartActivity) {
        Log.d(LOG_TAG, "bitrixRefreshCRMPreferenceDlg");

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.warning);
        dlgAlert.setCancelable(false);
        dlgAlert.setMessage(R.string.dlg_bitrix_refresh_connect);
        dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!bStartActivity) return;

                Crm.saveCrmAccountInfo(MainBaseActivity.this, "http://", "", "", "", "", true);
                Intent settingsCrm = new Intent(MainBaseActivity.this, CrmPreferencesActivity.class);
                startActivity(settingsCrm);
            }
        });
        dlgAlert.show();
    }

    /**
     * Opens ScannerActivity only after the camera and storage permissions pass; the scan comes
     * back in onActivityResult under QR_SCAN.
     */
    public void startQRScan() {
        Log.d(LOG_TAG, "startQRScan;");

        if (Utils.checkPermission(this, PERMISSIONS_REQUIRED, PERMISSION_REQUEST_CODE, true)) {

            Intent intentQR = new Intent(this, ScannerActivity.class);
            startActivityForResult(intentQR, QR_SCAN);

            Utils.sendStatistic(mTracker, "Recognize", "Start Scan QR", null, 1L);
        }
    }

    /**
     * Created in onStart and unregistered in onStop, so broadcasts are handled only between those
     * two calls.
     */
    private BroadcastReceiver _progressReceiver;
    private BroadcastReceiver _socketResponseReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);

        // Progress broadcasts from recognition update the ring; an empty message defaults to the
        // recognising text below 100 and to the done text at 100 or more.
        _progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int progress = intent.getIntExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", 0);
                String progressMessage = intent.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE");

                // Keeps the ring moving forward only: after 40, a broadcast of 30 or another 40 is
                // dropped.
                if (oldProgress >= progress) return;
                oldProgress = progress;

                if (TextUtils.isEmpty(progressMessage)) {
                    progressMessage =  getString(progress < 100 ?
                            R.string.progres_status_recognition : R.string.progres_status_done);
                }
                waitProgressBar.setProgress(progress);
                waitProgressBar.setSubTitle(progressMessage);
                waitProgressBar.setTitle(progress + "%");

                // Reapplies visibility on every accepted tick.
                onUpdate();
            }
        };

        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };
        // Both receivers are registered on each onStart and paired with unregisterReceiver in
        // onStop; registering without the matching unregister would leak them.
        registerReceiver(_socketResponseReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));
        registerReceiver(_progressReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);
        if (_progressReceiver != null) {
            unregisterReceiver(_progressReceiver);
        }

        if (_socketResponseReceiver != null) {
            unregisterReceiver(_socketResponseReceiver);
        }
    }


    /**
     * Runs on each return to the screen: refreshes the flags, enforces the minimum version, sends
     * logs, then branches on whether an account email is set, whether the intro was launched, or
     * neither.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()", 5);

        refreshLanguageFlags();

        // The current version is the fixed number 152; when the stored minvaldvrs1 exceeds it, for
        // example 160, the upgrade dialog is shown and the rest of onResume is skipped, and OK
        // calls Utils.RateApp and finishes.
        int curVersApk = Utils.strToInt("152", 0);
        int minValidDvrsiy = Crm.getIntPrefsByKey(this, "minvaldvrs1");
        if (minValidDvrsiy > curVersApk) {
            Log.d(LOG_TAG, String.format("onRes cur ver %s < minValid %d", "152",
                    Crm.getIntPrefsByKey(this, "minvaldvrs1")), 5);

            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert .setTitle(R.string.warning);
            dlgAlert .setMessage(R.string.need_upgrade_apk);
            dlgAlert .setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Utils.RateApp(MainBaseActivity.this, "");
                            finish();
                        }
                    });
            dlgAlert .show();
            return;
        }

        // Logs go out only when the log_pref preference is non-empty.
        sendLogsIfNeed();

        if (GoogleHelper.isEmailInitial()){
            Log.d(LOG_TAG, "onResume EmailInitial - ok", 5);

            // A close request set elsewhere ends this instance before any vCard or capture
            // handling.
            if (GlobalVariables.needDestroyApk) {
                Log.d(LOG_TAG, "needDestroyApk", 1);
                bVcardDontDestroyApk = true; //переоткрыли старую визитку при пересоздании активити
                finish();
                return;
            }

            // Pending vCard data opens the edit screen and skips the sync, banner and dialogs for
            // this resume; bVcardDontDestroyApk is lowered after the call.
            if (bDataFromVcard) {
                ShowEditActivity(dataFromVcard, RecognitionResultType.VCARD, false, null);
                bVcardDontDestroyApk = false;
                return;
            }

            // A scan-again request repeats the last source recorded by RecognitionDone:
            // last_type_scan 0 clicks the camera button, any other value the gallery button.
            if (GlobalVariables.needScanAgain) {
                GlobalVariables.needScanAgain = false;
                if (Crm.getIntPrefsByKey(this, "last_type_scan") == 0) {
                    findViewById(R.id.takePhotoButton).performClick();
                } else {
                    findViewById(R.id.galleryBtn).performClick();
                }
            } else {

                // Without a repeated scan, a background sync starts for billing types other than
                // "1", with bTryLunch false so no toast appears.
                if (!"1".equalsIgnoreCase(CrmData.getBillingType())) runSync(false);
            }

            showReklama();
            // When the GDPR dialog opens, the low-credit dialog is left for a later resume so the
            // two never stack.
            if (!showDlgSafetyPersonalDataForGDPRCountry()) {
                showDlgAboutFewCreditLeft();
            }
            onUpdate();

        } else if (afterLunchIntro) {
            Log.d(LOG_TAG, "onResume() afterLunchIntro reqRepm = " + processingRequestPermission, 5);

            // While the intro was launched and no email is set, the account dialog is held back; a
            // pending close request finishes the activity and lets the intro run again later.
            if (GlobalVariables.needDestroyApk) {
                Log.d(LOG_TAG, "needDestroyApk", 5);
                introShowed = false;
                finish();
            }

        } else {
            // No account and no intro pending: account selection starts through the contact
            // permission check.
            Log.d(LOG_TAG, "onResume() GoogleHelper.isEmail reqRepm = " + processingRequestPermission, 5);
            selectAndSaveAccount();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()", 3);
        super.onDestroy();

        sendLogsIfNeed();
        // Recognition is stopped only when the activity is really finishing, not when it is
        // destroyed for a recreation.
        if (isFinishing()) {
            stopRecognition();
        }
    }

    /**
     * The tag is the banner id set by showReklamaAnimat and feeds only the click statistic; the
     * target is the URL showReklama stored under reklama_url_click, opened only when
     * Utils.isUrlValid accepts it.
     */
    public void onAdvertisingClick(View view) {
        String banerName = null;
        if (view.getTag() != null) {
            banerName = view.getTag().toString();
        }
        Log.d(LOG_TAG, "onAdvertisingClick : " + banerName);
        if (!TextUtils.isEmpty(banerName)) {
            Utils.sendStatistic(mTracker, "Baner", "Click " + view.getTag().toString(), null, 1L);
        }
        String url = Crm.getPrefsByKey(this, "reklama_url_click");
        if (Utils.isUrlValid(url)) Utils.runUrl(this, url);
    }

    private void sendLogsIfNeed() {
        // если была ошибка то посылаем логи
        if (!TextUtils.isEmpty(Crm.getPrefsByKey(this, "log_pref"))) {
            Utils.SendLogsTask task = new Utils.SendLogsTask(MainBaseActivity.this);
            task.execute();
        }
    }

    /**
     * Returns true only when it opened the GDPR dialog. gdprey 2 skips it; otherwise it opens at
     * most once per process, guarded by GlobalVariables.bShowGDPRDlg, and only for a GDPR country.
     */
    private boolean showDlgSafetyPersonalDataForGDPRCountry() {
        int resEy = Crm.getIntPrefsByKey(this, "gdprey");
        Log.d(LOG_TAG, "showDlgSafetyPersonalDataForGDPRCountry " + resEy, 3);

        if (resEy == 2) {
            return false;
        }

        if (Utils.isGDPRCountry(this) && !GlobalVariables.bShowGDPRDlg) {
            GlobalVariables.bShowGDPRDlg = true;
            Utils.showGDPRDlg(this, true);
            return true;
        }

        return false;
    }

    /**
     * Offers to buy credits once when few remain; skipped for corporate users or once
     * canshowdlgltcr is false.
     */
    private void showDlgAboutFewCreditLeft() {

        if (!Crm.getBoolPrefsByKey(this, "canshowdlgltcr") ||
            Crm.isCorporateUser(this)) return;
        long total = Billing.getBillingPtr().getTotalCount();
        long used = Billing.getBillingPtr().getUsedCount();

        Log.d(LOG_TAG, String.format("showDlgAboutFewCreditLeft : t - %d u - %d ", total, used), 5);
        // Accounts with 100 or fewer credits in total never see it. With total 150 and used 145
        // the remainder 5 is not above 10, so the dialog opens; with used 130 the remainder 20
        // skips it.
        if (total <= 100) return;

        if ((total - used) > 10) return;

        // the dialog is offered only once
        Crm.savePrefsByKey(this, "canshowdlgltcr", false);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setCancelable(true);
        dlgAlert.setTitle(R.string.warning);
        dlgAlert.setMessage(R.string.dlgOfferBuyCredits);
        dlgAlert.setPositiveButton(R.string.buy_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Intent intent = new Intent(MainBaseActivity.this, BillingActivity.class);
                        startActivity(intent);
                    }
                }
        );
        // Later only closes the dialog; canshowdlgltcr is already false, so the offer does not
        // come back.
        dlgAlert.setNegativeButton(R.string.later,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }
        );
        dlgAlert.show();
    }

    /**
     * Shows the next banner from the JSON list stored under reklama_file_name, one step per call,
     * and hides the advertising button whenever banners are off, recognition runs, the list is bad
     * or the image cannot be shown.
     */
    private void showReklama() {
        boolean bPrefShowBaner = Crm.getBoolPrefsByKey(this, "reklama_en");
        boolean bPrefSet = PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_show_baner_key), true);

        final ImageButton advertisingButton = (ImageButton) findViewById(R.id.advertising);

        Log.d(LOG_TAG, String.format("showReklama : bShowReklama - %s;  bPrefShowBaner - %s; lstShowItem - %d",
                bPrefShowBaner, bPrefSet, GlobalVariables.lastReklamaShowItem), 5);

        // Both the server flag reklama_en and the user setting, default true, must allow banners.
        if (!bPrefSet || !bPrefShowBaner || _isRecognizing) {
            if (advertisingButton.getVisibility() != View.GONE) {
                advertisingButton.setImageDrawable(null);
                advertisingButton.setVisibility(View.GONE);
            }
            return;
        }

        String sReklama = Crm.getPrefsByKey(this, "reklama_file_name");
        if (TextUtils.isEmpty(sReklama)) {
            advertisingButton.setVisibility(View.GONE);
            advertisingButton.setImageDrawable(null);
            return;
        }

        String sFile = "";
        int nVer = -1;
        String bannerId = "";
        String downloadUrl = "";

        try {
            JSONObject obj = new JSONObject(sReklama);

            // Expects an object with a banners array whose items hold url and file, and optionally
            // ver, id and download; a missing required key throws and hides the button.
            final JSONArray ja = obj.getJSONArray("banners");
            if (ja == null) throw new RuntimeException("ja == null");

            // The rotation index is global; with three banners it moves 0, 1, 2, then 3 wraps back
            // to 0.
            GlobalVariables.lastReklamaShowItem += 1;
            if (GlobalVariables.lastReklamaShowItem >= ja.length()) {
                GlobalVariables.lastReklamaShowItem = 0;
            }

            final JSONObject jo = ja.getJSONObject(GlobalVariables.lastReklamaShowItem);
            if (jo == null)  throw new RuntimeException("jo item == null");
            final String urlClick = jo.getString("url");
            sFile = jo.getString("file");
            nVer = jo.optInt("ver", -1);
            bannerId = jo.optString("id", "");
            downloadUrl = jo.optString("download", "");
            if (TextUtils.isEmpty(sFile) ||
                TextUtils.isEmpty(urlClick) ||
                !Utils.isUrlValid(urlClick)) throw new RuntimeException("param error!");

            // Stored so onAdvertisingClick opens the URL of the banner chosen last.
            Crm.savePrefsByKey(this, "reklama_url_click", urlClick);

        } catch (Exception e) {
            Log.e(LOG_TAG, "showReklama E " + e.getMessage());
            advertisingButton.setVisibility(View.GONE);
            advertisingButton.setImageDrawable(null);
            return;
        }

        boolean bLoadImgFail = false;

        try{
            String fileName = Utils.getReklamaFilePath(sFile);

            // A banner already loaded under the same file name is not decoded again.
            if (!sFile.equalsIgnoreCase(fileNameReklama)) {
                File current = new File(fileName);
                if (!current.exists()) {
                    // the banner file is missing: start its download and hide the button for now
                    if (TextUtils.isEmpty(downloadUrl)) {
                        // Without a download address the file is fetched through reklama_back with
                        // the reklama_amazon_sub prefix on its name; with neither address, the
                        // button stays hidden.
                        String sReklamaBackUrl = Crm.getPrefsByKey(this, "reklama_back");
                        if (TextUtils.isEmpty(sReklamaBackUrl)) {
                            advertisingButton.setVisibility(View.GONE);
                            advertisingButton.setImageDrawable(null);
                            return;
                        }

                        String sReklamaSub = Crm.getPrefsByKey(this, "reklama_amazon_sub");
                        GoogleHelper.getInstance().loadReklamaFromAmazon(sReklamaBackUrl, sReklamaSub + sFile, fileName, nVer, bannerId);
                    } else {
                        // With a download address the file name is appended to it; either way the
                        // button stays hidden until a later call finds the file.
                        GoogleHelper.getInstance().downloadBaner(downloadUrl + sFile, fileName, nVer, bannerId);
                    }
                    advertisingButton.setVisibility(View.GONE);
                    advertisingButton.setImageDrawable(null);
                    return;
                }

                // A failed decode clears fileNameReklama so the next call tries again.
                bLoadImgFail = !loadReklamaImg(advertisingButton, fileName);
                if (!bLoadImgFail) {
                    fileNameReklama = sFile;
                } else {
                    fileNameReklama = "";
                }
            }

            // When the name matched but the button has lost its drawable, the image is loaded
            // again.
            if ((advertisingButton.getDrawable() == null) && !bLoadImgFail) {
                Log.d(LOG_TAG, "showReklama drawable == null", 5);
                if (!loadReklamaImg(advertisingButton, fileName)) fileNameReklama = "";
            }

            // The animation and the show statistic run only if the button ended up visible.
            showReklamaAnimat(advertisingButton, bannerId);

        } catch (Exception e) {
            advertisingButton.setVisibility(View.GONE);
            advertisingButton.setImageDrawable(null);
            Log.e(LOG_TAG, "showReklama E ");
        }
    }

    /**
     * Decodes the banner and shows it only if it is narrower than the shorter screen side and at
     * least six times as wide as it is tall; otherwise hides the button and returns false.
     */
    private boolean loadReklamaImg(ImageButton advertisingButton, String fileName) {
        Log.d(LOG_TAG, "loadReklamaImg ");
        Bitmap rekalmaBitmap = BitmapFactory.decodeFile(fileName);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // вертикаль
        int minScreenSz = Math.min(dm.widthPixels, dm.heightPixels);
        int imgWdt = rekalmaBitmap.getWidth();
        Log.d(LOG_TAG, String.format("loadReklamaImg screen width - %d, img - %d", minScreenSz, imgWdt), 5);

        if (minScreenSz <= imgWdt) {
            advertisingButton.setVisibility(View.GONE);
            advertisingButton.setImageDrawable(null);
            return false;
        }

        // With width 1000, a height of 150 gives 900 and passes; a height of 200 gives 1200 and
        // hides the banner.
        if ((rekalmaBitmap.getHeight() * 6) > imgWdt) {
            advertisingButton.setVisibility(View.GONE);
            advertisingButton.setImageDrawable(null);
            return false;
        }

        advertisingButton.setImageBitmap(rekalmaBitmap);
        advertisingButton.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Tags the button with the banner id for onAdvertisingClick and starts the R.anim.myalpha
     * animation on it.
     */
    private void showReklamaAnimat(ImageButton adBtn, String id) {
        Log.d(LOG_TAG, "showReklamaAnimat ");
        if (adBtn.getVisibility() != View.VISIBLE) return;
        if (!TextUtils.isEmpty(id)) {
            Utils.sendStatistic(mTracker, "Baner", "Show " + id, null, 1L);
            adBtn.setTag(id);
        }

        Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.myalpha);
        adBtn.startAnimation(myAnim);

    }

    /**
     * Shrinks the chosen image into BCR/imagecompr.jpg under the public Pictures folder, then
     * starts socket recognition, falling back to startOldRecognition when socket access is off or
     * the request cannot be sent.
     */
    private void startRecognition() {
        if (_isRecognizing) return;
        isCanceled = false;

        try {
            File rawImgFile = new File(Utils.uriImgToPath(this, imageUri));
            // Files under 1024 bytes are refused with the cannot-recognise toast.
            if (rawImgFile.length() < 1024) throw new RuntimeException("small pict");

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BCR");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    throw new RuntimeException("!mediaStorageDir.mkdirs()");
                }
            }

            File imageFile = new File(mediaStorageDir.getPath() + File.separator + "imagecompr.jpg");
            Log.d(LOG_TAG, "imagecom - " + imageFile.getAbsolutePath().toString(), 1);

            // Compression runs with 2600, 2600 and quality 75; a false return aborts with the
            // toast.
            if(!Utils.compressImage(rawImgFile.getAbsolutePath(), imageFile.getAbsolutePath(), 2600, 2600, 75)) {
                throw new RuntimeException("dont conpress!");
            }

            // The compressed copy replaces imageUri only when it is smaller, for example a 3 MB
            // photo that became 800 KB; otherwise the original stays.
            if (imageFile.length() < rawImgFile.length()) {
                imageUri = Uri.fromFile(imageFile);
            }

            Log.d(LOG_TAG, String.format("startRecognition  size - %d -> %d", rawImgFile.length(), imageFile.length()), 5);
        } catch (Exception e) {
            Log.e(LOG_TAG, "startRecognition  compr E:" + e.getMessage(), 5);
            Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
            return;
        }

        Utils.sendStatistic(mTracker, "Recognize", "Start Recognize", null, 1L);

        // launchAvbRecogn runs only when isAvbRecognizeAccess passes, since && short-circuits; a
        // false from either goes to startOldRecognition.
        if (isAvbRecognizeAccess() && launchAvbRecogn()) {
            _isRecognizing = true;
            Log.d(LOG_TAG, "startAvbRozp " + _isRecognizing, 3);

            oldProgress = 0;

            waitProgressBar.setProgress(0);
            waitProgressBar.setTitle("0%");
            waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));

            onUpdate();
        } else {
            Log.d(LOG_TAG, "startRecognition avbRec DENY!  ", 5);

            startOldRecognition();
        }
    }

    /**
     * Fallback path through RecognitionService: records an aby_rec_log error, refuses when already
     * running or when Utils.isValidAbbyAccess fails, and marks recognition as running only after
     * launchOldRecogn succeeds.
     */
    private void startOldRecognition() {
        Log.d(LOG_TAG, "startOldRozp ", 3);
        Utils.sendLogError(this, "aby_rec_log");
        if (_isRecognizing) return;

        if ( !Utils.isValidAbbyAccess(this) ) {
            Log.d(LOG_TAG, "startOldRozp HE corp & buy!");
            Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!launchOldRecogn()) return;

        oldProgress = 0;

        _isRecognizing = true;

        waitProgressBar.setProgress(0);
        waitProgressBar.setTitle("0%");
        waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));

        onUpdate();
    }

    /**
     * Starts RecognitionService for imageUri with a one-shot pending result, so the outcome
     * arrives in onActivityResult under REQUEST_CODE_RECOGNITION_FINISHED.
     */
    private boolean launchOldRecogn() {

        // Refused with a toast when abby_access is off or CrmData is in debug mode; the false
        // return lets callers end recognition.
        if (!Crm.getBoolPrefsByKey(this, "abby_access") || CrmData.isDebugMode()) {
            Toast.makeText(this, getString(R.string.deny_launch_old_recogn), Toast.LENGTH_SHORT).show();
            return false;
        }
        Log.d(LOG_TAG, "launchOldRozp ", 3);

        // Start time read by onActivityResult to log the duration.
        timeOldRecogn = Calendar.getInstance().getTimeInMillis();

        Intent i = new Intent();
        i.putExtra(KEY_IMAGE_URI, imageUri);
        PendingIntent result = createPendingResult(REQUEST_CODE_RECOGNITION_FINISHED, i,
                PendingIntent.FLAG_ONE_SHOT);
        // send analytics data
        Utils.sendStatistic(mTracker, "Recognize", "Start Partner Recognize", null, 1L);
        Utils.showDebugInfo(this, "Start Abby rocognize!");
        RecognitionService.start(MainBaseActivity.this.getApplicationContext(), imageUri, result);

        // Reaching this path while socket access is allowed is recorded with log_err_avb.
        if (isAvbRecognizeAccess()) {
            Utils.sendLogError(this, "log_err_avb");
        }
        return true;
    }

    /**
     * Asks the manager to send the request to its next target. A false result drops the manager
     * and tells the caller to give up; an exception also yields false. On success the timer
     * restarts.
     */
    public boolean tryLaunchNextRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);

        try {
            if (!oCRServerManager.nextSocketRequest()) {
                oCRServerManager = null;
                return false;
            } else {
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "tryLaunchNextRequest E: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Sends the image request, code "012", with an empty parameter.
     */
    private boolean launchAvbRecogn() {
        Log.d(LOG_TAG, "launchAvbRozp", 3);
        return startSocketRequest("012", "");
    }

    /**
     * Builds the parameters for one socket request, creates a fresh OCRServerManager for it and
     * starts it, returning what that start returns. A missing account email stops it with a toast
     * before anything is stored.
     */
    private boolean startSocketRequest(String code, String param) {
        Log.d(LOG_TAG, "startSocketRequest " + code, 3);

        String mail = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(mail)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Stored before the request goes out so handleSocketResponse can match the "122" reply.
        _codeRequest = code;
        _paramRequest = param;
        Map<String, String> mapAddn = new HashMap<String, String>();
        Uri uri = null;
        switch (code) {
            case "anu":
                Log.d(LOG_TAG, "startSocketRequest email " + selectedEmail, 3);
                String userName = Utils.getOwnerName(this);
                if (TextUtils.isEmpty(userName)) {
                    userName = "unkn";
                }

                // Parameters are newline-separated key=value lines; an empty owner name is sent as
                // unkn.
                mapAddn.put("param", String.format("email=%s\n" +
                        "key=%s\n" +
                        "name=%s\n" +
                        "descr=Android MainActivity new User\n" +
                        "new_user=1", selectedEmail, "universal_key", userName));

                break;
            case "012":

                uri = imageUri;
                // Only the image request carries the image URI and the language list; three stored
                // language names are renamed, so "English,ChinesePRC" becomes
                // "English,ChineseSimplified".
                String typeLang = PreferenceUtils.getRecognitionLanguages(this,
                        this.getString(R.string.key_recognition_languages_bcr));
                // HACK
                if (typeLang.contains("PortugueseStandard")) {
                    typeLang = typeLang.replace("PortugueseStandard", "Portuguese");
                }
                if (typeLang.contains("ChinesePRC")) {
                    typeLang = typeLang.replace("ChinesePRC", "ChineseSimplified");
                }
                if (typeLang.contains("ChineseTaiwan")) {
                    typeLang = typeLang.replace("ChineseTaiwan", "ChineseTraditional");
                }
                mapAddn.put("language", typeLang);

                break;
            case "122":

                // Sends the account email, the given key, the CRM type and the billing type, each
                // as a key=value line.
                mapAddn.put("param", String.format("email=%s\n" +
                        "key=%s\n" +
                        "type_crm=%s\n" +
                        "billing=%s\n",
                        mail, param, Crm.getTypeCrmFromSet(this), CrmData.getBillingType()));
                break;
            default:
                break;
        }
        // Every request carries its code and a timeout of 5.
        mapAddn.put("code", code);
        mapAddn.put("timeout", "5");

        // The new manager replaces any earlier one, so replies whose id no longer matches its
        // active id are dropped in handleSocketResponse.
        oCRServerManager = new OCRServerManager(this, mapAddn, uri, null);
        timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
        return oCRServerManager.startSocketRequest();
    }

    /**
     * Socket recognition needs avb_access set, a non-empty loc_ip0 and a valid language set.
     */
    private boolean isAvbRecognizeAccess() {
        Log.d(LOG_TAG, "isAvbRecAccess", 3);
        if (!Crm.getBoolPrefsByKey(this, "avb_access")) {
            return false;
        }

        if (TextUtils.isEmpty(Crm.getPrefsByKey(this, "loc_ip0"))) {
            return false;
        }

        if (!isValidLanguageSet()) {
            return false;
        }

        return true;
    }

    private boolean isValidLanguageSet()
    {
        return true;
    }

    /**
     * Sends the stop broadcast to this package only, stops RecognitionService and clears the
     * running flag; onUpdate is not called here.
     */
    private void stopRecognition()
    {
        sendBroadcast(new Intent("com.fenvidex.businesscardreader.abbyy.ocr4.action.STOP_RECOGNITION")
                .setPackage(getPackageName()));
        RecognitionService.stop(getApplicationContext());
        _isRecognizing = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }


    private void showLanguageFlags(boolean bShow) {
        if (bShow) {
            findViewById(R.id.ll_flags).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_flags).setVisibility(View.GONE);
        }
    }

    /**
     * Shows one flag per selected language on up to three views, each drawable looked up by the
     * lowercased language name. With "English,German" flag1 and flag2 show and flag3 stays hidden;
     * a fourth language reuses flag3, so the last one wins.
     */
    private void refreshLanguageFlags() {
        String key = getString(R.string.key_recognition_languages_bcr);
        String defaultOcrLang = PreferenceUtils.getRecognitionLanguages(this, key);
        String[] resIdOcrLangs = defaultOcrLang.split(",");

        findViewById(R.id.flag2).setVisibility(View.GONE);
        findViewById(R.id.flag3).setVisibility(View.GONE);

        ImageButton button;
        int idx = 0;
        String strLngs = "";
        for (String lang : resIdOcrLangs) {
            idx++;
            if (idx == 1) {
                button = (ImageButton) findViewById(R.id.flag1);
            } else if (idx == 2) {
                button = (ImageButton) findViewById(R.id.flag2);
            } else {
                button = (ImageButton) findViewById(R.id.flag3);
            }
            button.setVisibility(View.VISIBLE);
            button.setImageResource(getResources().getIdentifier(lang.toLowerCase(),
                    "drawable", getPackageName()));

            strLngs += lang + " ";

        }
        Log.d(LOG_TAG, "refreshLanguageFlags - " + strLngs);
    }


    /**
     * Settings open PreferencesActivity; the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            PreferencesActivity.start(this);
            onUpdate();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uri.fromFile throws on a null file, so a Pictures folder that cannot be created surfaces as
     * an exception, which tryLunchEditActivity catches.
     */
    private static Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }


    /**
     * Corporate users can always recognise; others can while Utils.getHalyavaCount is above zero,
     * and after that only when billing allows it.
     */
    private boolean isCanRecognize () {
        boolean bCanCanRecognize = true;

        if (!Crm.isCorporateUser(this)) {
            if (Utils.getHalyavaCount(this) <= 0) {
                bCanCanRecognize = Billing.getBillingPtr().isCanRecognize(this);
            }
        }

        return bCanCanRecognize;
    }

    /**
     * Records the sync outcome and sets how many captures may follow without another sync: half
     * the remaining credits, capped at 5, when at least 3 remain. With total 20 and used 13, 7
     * remain and integer division gives 3; 20 remaining gives 5; 2 remaining or a failed sync
     * gives 0.
     */
    private void syncComplet(boolean resSync) {
        isSyncSuccess = resSync;
        isSyncComplete = true;
        isSyncInProcess = false;

        int countAccess = 0;
        if (isSyncSuccess) {
            countAccess = (int) (Billing.getBillingPtr().getTotalCount() - Billing.getBillingPtr().getUsedCount());
        }

        if (countAccess >= 3) {
            GlobalVariables.countAccessWithoutSync =
                    Math.min(Math.round(countAccess / 2), 5);

        } else {
            GlobalVariables.countAccessWithoutSync = 0;
        }

        // A successful sync started by a capture request opens the capture now.
        if (isSyncSuccess && isNeedLunch) {
            tryLunchEditActivity();
        }
    }

    /**
     * Launches the camera or the gallery once isCanRecognize passes; in test mode the edit screen
     * opens directly with the error flag set.
     */
    private void tryLunchEditActivity() {
        isNeedLunch = false;
        if ( GlobalVariables.testMode ) {
            if (isCanRecognize()) {
                ShowEditActivity("", defaultRecognitionResultType, true, imageUri);
            }
        } else {
            if (isCanRecognize()) {

                _isRecognizing = false;

                // Set again by RecognitionDone once a new result has been saved.
                Crm.savePrefsByKey(this, "image_uri", ""); // для активити в манифесте сбрасываем сохраненный файл

                if (captureImgFromCamera) {
                    try {
                        // The camera writes to the fixed BCR/image.jpg, overwriting the previous
                        // capture.
                        imageUri = getOutputMediaFileUri();

                    } catch (Exception e0) {
                        Toast.makeText(this, getString(R.string.sdCardBusyMessage), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    try {
                        Log.d(LOG_TAG, "tryLunchEditActivity path " + imageUri.getPath());

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                        onUpdate();

                        startActivityForResult(intent, TAKE_PICTURE);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "tryLunchEditActivity E " + e.getMessage());

                        // file:// uris are refused from API 24 on, so retry through the FileProvider
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Retries with a content URI from the FileProvider authority for the
                            // same file; a second failure is only logged. Below API 24 the first
                            // failure ends the capture.
                            imageUri = FileProvider.getUriForFile(this,
                                    "com.fenvidex.businesscardreader.infusioncrm.provider", getOutputMediaFile());

                            Log.d(LOG_TAG, "tryLunchEditActivity new path " + imageUri.getPath());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                            onUpdate();

                            try {
                                startActivityForResult(intent, TAKE_PICTURE);

                            } catch (Exception e1) {
                                Log.e(LOG_TAG, "tryLunchEditActivity E^2 " + e1.getMessage());

                                return;
                            }
                        }
                        return;
                    }

                } else {
                    // Gallery: ACTION_PICK first, and ACTION_GET_CONTENT when starting the picker
                    // throws.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    try {
                        intent.setAction(Intent.ACTION_PICK);
                        startActivityForResult(intent, SELECT_FILE);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "tryLunchEditActivity E: " + e.getMessage());
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, SELECT_FILE);
                    }
                }
            }
        }
    }

    /**
     * Any denied entry stops the flow with a toast naming that permission; when grantResults is
     * empty the loop does not run and the flow continues.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
            case PERMISSION_REQUEST_CODE_CONTACT:
                // If request is cancelled, the result arrays are empty.

                int idx = 0;
                // idx follows the position in grantResults so the toast names the matching entry
                // of permissions.
                for (int j : grantResults) {
                    if (j != PackageManager.PERMISSION_GRANTED) {
                        String message = String.format(getString(R.string.permissionDenied),
                                permissions[idx]);
                        Log.i(LOG_TAG, "onRequestPermissionsResult " + message);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    idx++;
                }

                // Camera and storage grants continue the capture; contact grants continue account
                // selection.
                if (requestCode == PERMISSION_REQUEST_CODE) {
                    captureFromCameraAfterTestPermission();
                    break;
                }

                selAndSaveAccount();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The first QR scan goes through the free-scan notice; its OK stores free_qr_scan 1, after
     * which scans start directly.
     */
    public void qrScanClick(View v) {
        Log.d(LOG_TAG, "qrScanClick ", 1);

        if (Crm.getIntPrefsByKey(this, "free_qr_scan") == 1) {
            startQRScan();
        } else {
            showDialogAboutFreeQRScan();
        }
    }

    /**
     * Marks the run as cancelled and asks the socket manager to abort; the resulting cancel reply
     * then ends recognition instead of moving on. RecognitionService is not touched here.
     */
    public void cancelClick(View v) {
        Log.d(LOG_TAG, "cancelClick ", 1);
        isCanceled = true;

        if (oCRServerManager != null) {
            try {
                oCRServerManager.setAbortedProvccess(true);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Both source buttons record the source before the shared capture path, which
     * tryLunchEditActivity and RecognitionDone read later.
     */
    public void captureImageFromCamera(View v) {
        Log.d(LOG_TAG, "captureImageFromCamera ", 1);
        captureImgFromCamera = true;
        captureImg();
    }

    public void captureImageFromGallery(View v) {
        Log.d(LOG_TAG, "captureImageFromGallery ", 1);
        captureImgFromCamera = false;
        captureImg();
    }

    /**
     * Without an account email, account selection starts unless processingRequestPermission is
     * set; the capture is not resumed afterwards.
     */
    private void captureImg() {
        Log.d(LOG_TAG, "captureImg", 1);

        if (!GoogleHelper.isEmailInitial()) {
            Log.d(LOG_TAG, "GoogleHelper.isEmail - not; processingRequestPermission = "
                    + processingRequestPermission, 1);
            if (!processingRequestPermission) selectAndSaveAccount();
            return;
        }

        // check permission
        if (Utils.checkPermission(this, PERMISSIONS_REQUIRED, PERMISSION_REQUEST_CODE, true)) {
            captureFromCameraAfterTestPermission();
        }
    }

    // после успешной проверки разрешений
    private void captureFromCameraAfterTestPermission() {

        // Decides between syncing first and capturing now.
        Log.d(LOG_TAG, "captureFromCameraAfterTestPermission", 1);
        // Set before the checks, so a sync that this call starts opens the capture when it
        // succeeds.
        isNeedLunch = true;

        // Offline devices only get the no-internet alert.
        if (!Utils.isOnline(getBaseContext())) {
            Utils.ShowInforamtionAlterDialog(MainBaseActivity.this, R.string.warning, R.string.no_internet);
            return;
        }

        Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());

        // Debug mode counts as a completed, successful sync, so the capture opens without billing.
        if (Utils.isDebugMode(this)) {
            isSyncSuccess = true;
            isSyncComplete = true;
            GlobalVariables.lastTimeSyncSucc = 1l;
        }

        // With no finished sync, no spare credits and no corporate account, a sync starts unless
        // one already runs; with a successful sync, spare credits or a corporate account, the
        // capture opens; a finished but failed sync starts another.
        if (!(isSyncComplete || (getCountCredWithoutSync() > 0) ||
                (Crm.isCorporateUser(this))) ) {

            if (isSyncInProcess) {
                Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            } else {
                runSync(true);
            }
        } else if ( (isSyncSuccess && (GlobalVariables.lastTimeSyncSucc > 0)) ||
                    (getCountCredWithoutSync() > 0) ||
                    (Crm.isCorporateUser(this)) ){

            tryLunchEditActivity();
        } else { // sync error start new sync
            runSync(true);
        }
    }

    /**
     * Starts a billing sync unless a corporate account, spare credits or an earlier successful
     * sync make it unnecessary. Billing type "1" syncs with the "122" socket request, others
     * through Billing with getResSync as callback; the flags mark a sync in progress only when the
     * start succeeded.
     */
    private void runSync(boolean bTryLunch) {
        Log.d(LOG_TAG, "runSync allowMsg - " + bTryLunch, 1);

        if ((Crm.isCorporateUser(this)) ||
            (getCountCredWithoutSync() > 0) ||
            (isSyncSuccess && (GlobalVariables.lastTimeSyncSucc > 0))) {

            return;
        }

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            if (startSocketRequest("122", "universal_key")) {
                isSyncComplete = false;
                isSyncInProcess = true;
                isSyncSuccess = false;
                if (bTryLunch) Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (Billing.getBillingPtr().sync(this, getResSync)) {
            isSyncComplete = false;
            isSyncInProcess = true;
            isSyncSuccess = false;
        }

        if (bTryLunch) {
            Toast.makeText(this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Billing callback: its result goes to syncComplet, and a resync request switches the billing
     * type to "1", so the next runSync uses the socket request.
     */
    Billing.GetResultSyncListener getResSync = new Billing.GetResultSyncListener() {
        @Override
        public void isSyncSucc(boolean resSync) {
            syncComplet(resSync);
        }

        @Override
        public void needResync() {
            Log.d(LOG_TAG, "needResync ", 5);
            CrmData.setBillingType("1");
        }
    };

    /**
     * Handles the account dialog buttons: choose, cancel or add.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(LOG_TAG, "click dlg select acc " + which);
            // Any button resets captures without sync to 0 and clears the dialog-shown flag.
            GlobalVariables.countAccessWithoutSync = 0;
            GlobalVariables.bGoogleAccSelectShow = false;

            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL: {
                    Log.d(LOG_TAG, "click select");
                    // An empty selection closes the activity.
                    String selAcc = GoogleHelper.loadSelectedItemGoogleAccDlg(MainBaseActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + selAcc);
                    if (TextUtils.isEmpty(selAcc)) {
                        Log.e(LOG_TAG, "click select acc unkn");
                        finish();
                        return;
                    }

                    // Creates the GoogleHelper singleton when neither the field nor the instance
                    // exists; if it is still missing the activity closes.
                    if (googleHelper == null) {
                        Log.d(LOG_TAG, "click googleHelper == null");
                        if (GoogleHelper.getInstance() == null) {
                            Log.d(LOG_TAG, "click getInstance == null");
                            new GoogleHelper(MainBaseActivity.this);
                            googleHelper = GoogleHelper.getInstance();
                            if (googleHelper == null) {
                                Log.e(LOG_TAG, "click select googleHelper = null");
                                finish();
                                break;
                            }
                        } else {
                            googleHelper = GoogleHelper.getInstance();
                        }
                    }

                    // The chosen account is initialised and remembered before the "anu" request,
                    // which sends selectedEmail and stops when GoogleHelper.getEmailAccount is
                    // empty.
                    googleHelper.initialGoogleHelper(selAcc);
                    selectedEmail = selAcc;
                    // register the selected account as a new user
                    startSocketRequest("anu", "universal_key");
                    break;
                }
                // Cancel closes the activity; Add opens the flow for adding an account.
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel ");
                    finish();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add ");
                    GoogleHelper.startAddGoogleAccActivity(MainBaseActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Applies the recognising state: while _isRecognizing is true only the progress ring shows;
     * otherwise the capture, gallery and, when enabled, QR buttons and the language flags show.
     * The banner returns only if it still holds a drawable.
     */
    @Override
    protected void onUpdate()
    {
        takePhotoButton.setVisibility(_isRecognizing ? View.GONE : View.VISIBLE);
        ImageButton advertisingButton = (ImageButton) findViewById(R.id.advertising);
        // shown only with the banner that showReklama loaded
        advertisingButton.setVisibility(_isRecognizing || advertisingButton.getDrawable() == null ? View.GONE : View.VISIBLE);
        waitProgressBar.setVisibility(_isRecognizing ? View.VISIBLE : View.GONE);
        findViewById(R.id.galleryBtn).setVisibility(_isRecognizing ? View.GONE :
                View.VISIBLE);
        if (isShowQRScanButton) {
            findViewById(R.id.qrScanBtn).setVisibility(_isRecognizing ? View.GONE
                    : View.VISIBLE);
        }

        showLanguageFlags(!_isRecognizing);

        // Keeps the soft keyboard hidden on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Opens PreferencesActivity with the tmp1 extra set to true.
     */
    public void languageFlagClick(View view) {

        Log.d(LOG_TAG, "languageFlagClick");
        Intent i = new Intent(this, PreferencesActivity.class);
        i.putExtra("tmp1", true);
        startActivity(i);
    }

    /**
     * Create a File for saving an image
     */
    private static File getOutputMediaFile() {
        // Returns the fixed BCR/image.jpg file under the public Pictures folder, or null when the
        // folder cannot be created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BCR");

// Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

// Create a media file name
        File imageFile = null;
        imageFile = new File(mediaStorageDir.getPath() + File.separator + "image.jpg");

        Log.i(LOG_TAG, "getOutputMediaFile - " + imageFile.getAbsolutePath().toString(), 1);
        return imageFile;
    }

// Process data retrieved from camera or gallery app
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Dispatches every returning flow by request code: intro, QR scan, RecognitionService
        // result, camera capture and gallery pick.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(LOG_TAG, String.format("onActivityResult - requestCode=%d   resultCode=%d (-1 - OK)",
                requestCode, resultCode), 5);

        // A cancelled intro keeps afterLunchIntro true, so onResume keeps holding back the account
        // dialog; any other result clears it.
        if (requestCode == START_INTRO_ACTIVITY) {
            afterLunchIntro = false;
            if (resultCode == RESULT_CANCELED) {
                afterLunchIntro = true;
            }
            Log.d(LOG_TAG, "onActivityResult START_INTRO_ACTIVITY finish", 5);

        }  else  if (requestCode == QR_SCAN) {
            if (resultCode == RESULT_OK) {
                // Only the QR_CODE format is accepted; non-empty content opens the edit screen as
                // a vCard.
                String qrData = data.getStringExtra("content");
                String qrFormat = data.getStringExtra("format");

                Log.d(LOG_TAG, "QR_SCAN;  - " + qrData, 5);
                // тут все прроверки формат и распознавание формата визитки
                if (!"QR_CODE".equalsIgnoreCase(qrFormat)) {
                    Toast.makeText(this, R.string.dont_qr_format, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!TextUtils.isEmpty(qrData)) {
                    dataFromVcard = qrData;
                    bVcardDontDestroyApk = true;
                    ShowEditActivity(dataFromVcard, RecognitionResultType.VCARD, false, null);

                    Utils.sendStatistic(mTracker, "Recognize", "Success Scan QR", null, 1L);
                }
            }
        } else if (requestCode == REQUEST_CODE_RECOGNITION_FINISHED) {

            // Arrives through the pending result from launchOldRecogn; the service is stopped
            // first in every case.
            RecognitionService.stop(MainBaseActivity.this.getApplicationContext());

            String strStats = "Succ";

            long tiemSpend = Calendar.getInstance().getTimeInMillis() - timeOldRecogn;
            Log.d(LOG_TAG, "time recgn old - " + tiemSpend, 3);
            Utils.showDebugInfo(this, "Time recognize - " + tiemSpend);
            if (resultCode == RESULT_OK) {
                // Success passes the trimmed text as XML to RecognitionDone.
                String result = data.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT");

                result = result.trim();
                RecognitionDone(result, RecognitionResultType.XML);
            } else {
                _isRecognizing = false;
                int errComma = R.string.toast_cant_recognition;

                Utils.sendStatistic(mTracker, "Recognize", "Error Partner Recognize", null, 1L);
                strStats = "Failed";

                Log.d(LOG_TAG, "onActivityResult recgn old - FAIL", 3);

                try {
                    // The failure extra carries the service exception; a message containing
                    // Unauthorized switches to the authorisation toast.
                    if (data != null && data.hasExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY")) {
                        Exception e = (Exception) (data
                                    .getSerializableExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY"));

                        String msgErr = e.getMessage();
                        // Unless lastAbbyApp already equals the fixed name, the stored part_set1
                        // JSON gets that fixed name and id; a missing or unparsable value is only
                        // logged.
                        if ( !GlobalVariables.lastAbbyApp.equalsIgnoreCase("Business Card Reader for XXXXX CRM")) {
                            // отключаем данный способ
                            try {
                                String partSetStr = Crm.getPrefsByKey(this, "part_set1");
                                JSONObject jo = new JSONObject(partSetStr);

                                jo.put("name", "Business Card Reader for XXXXX CRM");
                                jo.put("id", "YOUR_PARTNER_APP_ID");
                                Crm.savePrefsByKey(this, "part_set1", jo.toString());

                            } catch (Exception e1) {
                                Log.e(LOG_TAG, "onAct rech sets E: " + e1.getMessage());
                            }
                        }

                        if (msgErr.contains("Unauthorized")) {
                            errComma = R.string.abbyy_autorization_error;
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Cancel E:" + e.getMessage());
                }

                onUpdate();
                Toast.makeText(this, getString(errComma), Toast.LENGTH_LONG).show();
            }

            // The end event carries the label Succ or Failed; tracker errors are only logged.
            try {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Recogn")
                        .setAction("End")
                        .setLabel(strStats)
                        .setValue(1).build());
            } catch (Exception e) {
                Log.e(LOG_TAG, "RECOGNITION_FINISHED send analitics error  " + e.getMessage());
            }
        } else {
            switch (requestCode) {

                case TAKE_PICTURE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The camera wrote to BCR/image.jpg, so imageUri is rebuilt as a file URI
                        // of it, whichever URI form was handed to the camera.
                        imageUri = getOutputMediaFileUri();
                        Log.i(LOG_TAG, "TAKE_PICTURE; imageUri - " + imageUri, 1);
                        Utils.sendStatistic(mTracker, "Recognize", "Take Photo", null, 1L);
                        startRecognition();
                    } else {
                        Log.e(LOG_TAG, String.format("onActivityResult  Error TAKE_PICTURE!"));
                        onUpdate();
                        Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                    }
                    break;

                // A non-OK gallery result shows a toast; a null intent or a null URI returns
                // quietly, the latter after refreshing the screen.
                case SELECT_FILE:
                    if (resultCode != Activity.RESULT_OK) {
                        Log.e(LOG_TAG, String.format("onActivityResult  Error SELECT_FILE!"));
                        Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (data == null) {
                        return;
                    }

                    imageUri = data.getData();
                    if (imageUri != null) {
                        Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE; imageUri - " + imageUri, 5);
                        Utils.sendStatistic(mTracker, "Recognize", "Gallery Image", null, 1L);

                        // The URI must convert to a path; otherwise recognition is not started.
                        String pathImg = Utils.uriImgToPath(this, imageUri);
                        if (TextUtils.isEmpty(pathImg)) {
                            Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG).show();
                        } else {
                            new File(pathImg);
                            Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE; new imageUri - " + imageUri, 1);
                            startRecognition();
                        }
                    } else {
                        onUpdate();
                    }
                    break;

            }
        }
    }

    /**
     * Shown before the first QR scan; OK stores free_qr_scan 1 so qrScanClick skips it from then
     * on.
     */
    public void showDialogAboutFreeQRScan() {
        Log.d(LOG_TAG, "showDialogAboutFreeQRScan");
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

        dlgAlert.setTitle(R.string.warning);
        dlgAlert.setMessage(R.string.dlg_qr_scan_free);
        dlgAlert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Crm.savePrefsByKey(MainBaseActivity.this, "free_qr_scan", 1);
                        startQRScan();
                    }
                });
        dlgAlert.show();
    }

    /**
     * Handles a socket reply broadcast: drops replies that belong to a request other than the
     * manager's active one, then acts by request code.
     */
    private void handleSocketResponse(Intent result) {

        int id = result.getIntExtra("req_id", -1);
        String params = result.getStringExtra("req_resp");
        String codeRequest = result.getStringExtra("req_code");
        int codeResult = result.getIntExtra("req_code_result", 0);

        long maxDelay = 0;
        if (oCRServerManager != null) {
            try {
                maxDelay = oCRServerManager.getRecognIdTime().getMaxDif();
                int idActive = oCRServerManager.getActiveRecognId();
                
                // A reply whose req_id differs from the active id belongs to an earlier request
                // and is ignored; an exception while reading the manager lets the reply through.
                if (id != idActive) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", idActive, id), 5);
                    return;
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());
            }
        }

        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", codeRequest, (codeResult == SocketClientTask.REQ_RES_OK)), 5);

        // Measured from the last request start and only logged.
        long tiemSpend = Calendar.getInstance().getTimeInMillis() - timeAvbRecogn;
        String strStats = String.format("Time rozp avb - %d; max delay - %d", tiemSpend, maxDelay);
        Log.d(LOG_TAG, "handleSocketResponse - " + strStats, 3);
        Utils.showDebugInfo(this, strStats);

        switch (codeRequest)
        {
            case "anu":
                Log.d(LOG_TAG, "ADD_NEW_USER result - " + params, 3);

                String bilingResp = "";

                // The "anu" reply is key=value lines; a non-empty billing value, as in
                // "billing=2", initialises the selected account again.
                String[] data = params.split("\n");
                if (data.length > 0) {
                    for (int i = 0; i < data.length; i++) {
                        String[] value = data[i].split("=");
                        switch (value[0]) {
                            case "billing":
                                bilingResp = value[1];

                                break;
                        }
                    }
                    if (!TextUtils.isEmpty(bilingResp)) {
                        // get new user
                        GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);

                    }
                }
                break;
           case "012":

                switch (codeResult) {
                    case SocketClientTask.REQ_RES_OK:
                        // An OK reply with empty text ends recognition with the failure toast;
                        // otherwise the text goes to RecognitionDone as TEXT.
                        if (TextUtils.isEmpty(params)) {
                            Log.d(LOG_TAG, "handleSocketResponse - EMPTY RESULT", 3);
                            _isRecognizing = false;
                            onUpdate();
                            Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        RecognitionDone(params, RecognitionResultType.TEXT);
                        break;
                    // On cancel a user cancel just stops; otherwise the next target is tried, then
                    // RecognitionService, and only when both fail does recognition end with a
                    // toast.
                    case SocketClientTask.REQ_RES_CANCEL:
                        if (isCanceled) {
                            Log.d(LOG_TAG, String.format("handleSocketResponse Canceld user - dont continue!"), 5);
                            _isRecognizing = false;
                            onUpdate();
                            return;
                        }

                        if (!tryLaunchNextRequest()) {
                            if (launchOldRecogn()) {
                                break;
                            }
                            _isRecognizing = false;
                            onUpdate();
                            Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                        }

                        break;
                    // Any other result ends recognition, appends the server text to the toast, and
                    // records a failed sync, which sets captures without sync to 0.
                    default:

                        Log.d(LOG_TAG, String.format("handleSocketResponse stopAvbRozp STOP -  Id - (%d); our client error - (%s) - dont continue!",
                                id, params), 5);
                        _isRecognizing = false;
                        onUpdate();
                        String msg = getString(R.string.toast_cant_recognition);

                        if (!TextUtils.isEmpty(params)) {
                            msg += "\n" + params;
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        syncComplet(false);
                        break;
                }
                break;
            case "122":
                // Only the reply to the pending "122" request is handled; success completes the
                // sync.
                if (!codeRequest.equalsIgnoreCase(_codeRequest)) return;
                // обновляем аккаут
                if (codeResult == SocketClientTask.REQ_RES_OK) {
                    syncComplet(true);
                    _codeRequest = "";
                    return;
                }

                String resError = getString(R.string.deny_launch_old_recogn);

                // On cancel the next target is tried; when none is left the sync fails with the
                // generic message.
                if (codeResult == SocketClientTask.REQ_RES_CANCEL) {
                    if (!tryLaunchNextRequest()) {
                        Toast.makeText(this, resError, Toast.LENGTH_SHORT).show();
                        _codeRequest = "";
                        syncComplet(false);
                    }
                    return;
                }

                // A fatal error with text replaces the message with that text.
                if ((codeResult == SocketClientTask.REQ_RES_FATAL_ERROR) && !TextUtils.isEmpty(params)) {
                    resError = params;
                }

                _codeRequest = "";

                syncComplet(false);
                // An error text of exactly "013" starts another sync, with its toast, instead of
                // showing the error.
                if ("013".equalsIgnoreCase(resError)) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse  UNKN BALANCE: checking cognito..."), 5);
                    runSync(true);
                    return;
                } else if (!TextUtils.isEmpty(resError)) {
                    Toast.makeText(this, resError, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", codeRequest), 5);
                break;
        }
    }

    /**
     * Finishes a recognition: ends the running state, rejects results shorter than
     * MIN_RECOGNITION_SIZE, counts the success, saves a compressed copy of the image under a name
     * that carries the counters, stores its path under image_uri and opens the edit screen. Any
     * exception on the way shows the recognition error toast instead.
     */
    public void RecognitionDone(String res, RecognitionResultType sourceType) {

        Log.d(LOG_TAG, "RozpDone; result - " + Utils.subStr(res, 10, true), 9);

        String imageUriToStringPath = "";

        try {
            _isRecognizing = false;
            onUpdate();

            if (TextUtils.isEmpty(res) || res.length() < MIN_RECOGNITION_SIZE) {
                Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                return;
            }

            // Counted before any file work, so a later exception still leaves the result counted.
            GlobalVariables.countRecgnToday++;

            Utils.sendStatistic(mTracker, "Recognize", "Success Recognize", null, 1L);

            File imageFile;

            // Camera captures use the fixed BCR/image.jpg and record last_type_scan 0; gallery
            // images use their own path, stored under path_image_uri_fs, and record 1.
            if (captureImgFromCamera) {
                imageFile = getOutputMediaFile();
                Crm.savePrefsByKey(this, "path_image_uri_fs", "");
                Crm.savePrefsByKey(this, "last_type_scan", 0);
            } else {
                imageFile = new File(Utils.uriImgToPath(this, imageUri));
                imageUriToStringPath = imageFile.getAbsolutePath().toString();
                Crm.savePrefsByKey(this, "last_type_scan", 1);
            }

            if (imageFile == null) {
                Log.e(LOG_TAG, "RozpDone file = null ", 1);
                throw new RuntimeException("RozpDone file = null");
            }
            Log.d(LOG_TAG, String.format("%s size = %d ", imageFile.getAbsolutePath(), imageFile.length()), 5);
            Crm.savePrefsByKey(this, "path_image_uri_fs", imageUriToStringPath);

            // A capture made on credits without sync uses one up, unless Utils.getHalyavaCount is
            // still at least 1.
            if (getCountCredWithoutSync() > 0) {
                if (Utils.getHalyavaCount(this) < 1)
                    GlobalVariables.countAccessWithoutSync--;
            }
            Log.d(LOG_TAG, "RozpDone countAccessWithoutSync - " + GlobalVariables.countAccessWithoutSync, 5);

            // get accounts information
            long counrRecgn = 0;
            long counrTotal = 0;
            // Lookup errors leave both counters at 0, and negative values are raised to 0.
            try {
                counrRecgn = Billing.getBillingPtr().getUsedCount();
                counrTotal = Billing.getBillingPtr().getTotalCount();

                if (counrRecgn < 0) counrRecgn = 0;
                if (counrTotal < 0) counrTotal = 0;

            } catch (Exception e) {
            }

            String prefsIdpool = Crm.getPrefsByKey(this, "part_idpool");
            if (!TextUtils.isEmpty(prefsIdpool)) {
                prefsIdpool = "_" + prefsIdpool;
            }

            String strAvb = sourceType == RecognitionResultType.TEXT ? "a" : "";
            // The name joins the folder, the time in milliseconds, the version, an a for socket
            // results, the used and total counts and the _-prefixed part_idpool; with used 12,
            // total 50, pool 7 and a socket result it ends in a_12_50_7.jpg.
            String compressPictFileName = String.format("%s%s%d_%s%s_%d_%d%s.jpg", imageFile.getParent(), File.separator,
                                Calendar.getInstance().getTimeInMillis(),
                                GlobalVariables.version, strAvb, counrRecgn, counrTotal, prefsIdpool);

            File fileComprPict = new File(compressPictFileName);
            // When compression fails, the camera file is moved to the new name and a gallery file
            // is copied, leaving the picked original in place.
            if (!Utils.compressImage(imageFile.getAbsolutePath().toString(), compressPictFileName)) {
                if (captureImgFromCamera) {
                    if (!imageFile.renameTo(fileComprPict)) throw new Exception("Rename file error!");
                } else Utils.copyFile(imageFile, fileComprPict);
            } else Log.d(LOG_TAG, "new size after compres =  " + fileComprPict.length(), 1);

            Crm.savePrefsByKey(this, "image_uri", fileComprPict.getPath().toString()); // Сохраняем в настройках путь к файлу

            Log.d(LOG_TAG, "RozpDone; path to file " + imageUri, 1);

            // The edit screen gets imageUri, not the new copy; the copy is reachable through
            // image_uri.
            ShowEditActivity(res, sourceType, false, imageUri);

        } catch (Exception e) {
            Log.e(LOG_TAG, "RozpDone; E: " + e.getMessage(), 1);
            Toast.makeText(this, getString(R.string.toast_recognition_error), Toast.LENGTH_SHORT).show();
        }
    }

}
