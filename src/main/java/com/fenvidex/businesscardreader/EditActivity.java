/*
 * Turns a recognition result passed in the intent into an editable card and saves it. onCreate
 * parses the result by its type into the shared CardData, adds the location and a card-image
 * attachment, and builds one EditText per shown field. saveClick reads the editors back into the
 * card, saves the contact and the local copy, then picks the logged CRM accounts to send to.
 * sendToCrms prepares each account's field mapping on the main thread and sends on a worker
 * thread, switching the current CRM for each account. It then restores the current CRM and reports
 * through saved on the UI thread.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.dataenrichment.DataEnrichment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit screen: the recognised card (ABBYY XML, the server's tagged text, or a vCard/MeCard)
 * shown field by field for editing, then saved: to the phone's contacts (when the setting says
 * so, to the chosen account), to the local database (where the data enrichment completes it), and
 * to the chosen CRM accounts.
 */
public class EditActivity extends ZeroActivity {

    private static final String LOG_TAG = "EditActivity";
    public static final String EXTRA_RESULT = "recognition_result";
    public static final String EXTRA_RESULT_TYPE = "recognition_result_type";
    public static final String EXTRA_ERROR = "recognition_error";

    /** The fields shown for editing; their labels are the strings of the same names. */
    static final String[] FIELDS = {"FirstName", "MiddleName", "LastName", "Company", "JobPosition", "JobDepartment",
            "Work", "Mobile", "Fax", "Email", "Web", "StreetAddress", "City", "Region", "ZipCode", "Country",
            "skype", "twitter", "facebook", "linkedin", "Note"};
    /**
     * Fields with no editor; readEditors carries their values across card.clear(), so a save keeps
     * them even though the user never sees them.
     */
    private static final String[] HIDDEN_FIELDS = {"ExtraName", "Home", "Text", "Attach"};

    private final CardData card = new CardData();
    private final List<EditText> editors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        MainBaseActivity.bDataFromVcard = false;

        String result = getIntent().getStringExtra(EXTRA_RESULT);
        String type = getIntent().getStringExtra(EXTRA_RESULT_TYPE);
        boolean read;
        // Any other type, including a missing extra, is read as ABBYY XML.
        if ("TEXT".equals(type)) read = card.setDataFromText(result);
        else if ("VCARD".equals(type)) read = card.setDataFromVCard(result);
        else read = card.setDataFromXML(result);
        Log.d(LOG_TAG, "onCreate; " + type + " read " + read, 5);

        if (PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_detect_country_key), false))
            Utils.checkPermission(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1, true);
        // Runs with or without the permission; without it lastLocation returns null for both
        // providers.
        card.setLocation(lastLocation(LocationManager.GPS_PROVIDER), lastLocation(LocationManager.NETWORK_PROVIDER));
        card.updateAllValues(this);

        String image = Crm.getPrefsByKey(this, "image_uri");
        // vCard results get no image attachment; otherwise the kept image_uri is attached as a
        // one-element JSON array when the upload setting is on, which it is by default.
        if (!"VCARD".equals(type) && !TextUtils.isEmpty(image)
                && PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_upload_card_image_key), true)) {
            try {
                card.setField("Attach", new JSONArray().put(new JSONObject().put("filePath", image)
                        .put("cardNote", getString(R.string.BCR_photo)).put("isImgFile", true)).toString(), 0);
            } catch (Exception e) {
                Log.e(LOG_TAG, "onCreate Attach E " + e.getMessage());
            }
        }

        LinearLayout fields = (LinearLayout) findViewById(R.id.fields);
        for (String field : FIELDS) {
            EditText editor = new EditText(this);
            editor.setTag(field);
            // getIdentifier returns 0 when no string resource has the field's name, and then the
            // raw field name, for example "skype", is the hint.
            editor.setHint(getResources().getIdentifier(field, "string", getPackageName()) != 0
                    ? getString(getResources().getIdentifier(field, "string", getPackageName())) : field);
            editor.setText(card.getField(field, 0));
            fields.addView(editor);
            editors.add(editor);
        }
    }

    /** The location asked for in onCreate, once it is allowed, goes to the card as there. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs for any request code and any grant result; after a denial lastLocation simply
        // returns null again.
        card.setLocation(lastLocation(LocationManager.GPS_PROVIDER), lastLocation(LocationManager.NETWORK_PROVIDER));
        card.updateAllValues(this);
    }

    private Location lastLocation(String provider) {
        // Checked first because getLastKnownLocation needs the permission; an exception from the
        // provider also gives null.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null;
        try {
            return ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(provider);
        } catch (Exception e) {
            return null;
        }
    }

    /** The card as the editors hold it. */
    private void readEditors() {
        // Hidden values must be read before card.clear() below, since no editor holds them to put
        // them back.
        String[] hidden = new String[HIDDEN_FIELDS.length];
        for (int i = 0; i < hidden.length; i++) hidden[i] = card.getField(HIDDEN_FIELDS[i], 0);
        card.clear();
        for (EditText editor : editors) {
            String value = editor.getText().toString().trim();
            // Blank or whitespace-only editors leave their field unset rather than storing an
            // empty string.
            if (!TextUtils.isEmpty(value)) card.setField((String) editor.getTag(), value, 0);
        }
        for (int i = 0; i < hidden.length; i++) {
            if (!TextUtils.isEmpty(hidden[i])) card.setField(HIDDEN_FIELDS[i], hidden[i], 0);
        }
    }

    public void saveClick(View view) {
        readEditors();
        // The current account's kept field mapping (CustomFieldsActivity), read by saveContact;
        // each account's own goes to the card before its send.
        card.setCstmFieldsItemsList(CustomFieldsActivity.keptRows(this, card), CustomFieldsActivity.keptSetIndex(this));
        if (PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), true)) {
            String account = PreferenceUtils.getStringValue(this, getString(R.string.prefs_contact_account_key), "");
            // An empty account setting passes a null type and name; otherwise the named account is
            // saved as a "com.google" account.
            card.saveContact(this, TextUtils.isEmpty(account) ? null : "com.google", TextUtils.isEmpty(account) ? null : account);
        }
        card.SaveDataToLocalDbForSycn(this);
        DataEnrichment.start(this);
        chooseCrmAccounts();
    }

    /** The logged CRM accounts to send to: asked when the setting says so, else those chosen last. */
    private void chooseCrmAccounts() {
        final ArrayList<GlobalVariables.CrmInfo> logged = new ArrayList<>();
        CrmData.fillArray(logged, true, false);
        final boolean[] checked = new boolean[logged.size()];
        String last = Crm.getPrefsByKey(this, "multi_last_sel");
        // multi_last_sel holds 1-based positions wrapped in commas, so ",1,3," checks the first
        // and third accounts; with nothing kept, every account starts checked.
        for (int i = 0; i < checked.length; i++) checked[i] = TextUtils.isEmpty(last) || last.contains("," + (i + 1) + ",");
        // The dialog appears only with two or more accounts; with one or none the precomputed
        // checks are used directly.
        if (logged.size() > 1 && PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_pro_ask_list_crm_save_key), true)) {
            String[] names = new String[logged.size()];
            for (int i = 0; i < names.length; i++) names[i] = logged.get(i).name;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.crm_select_accounts)
                    .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checked[which] = isChecked;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StringBuilder sel = new StringBuilder(",");
                            // For checked {true,false,true} this writes ",1,3,"; the surrounding
                            // commas let contains(",1,") avoid matching ",11,".
                            for (int i = 0; i < checked.length; i++) if (checked[i]) sel.append(i + 1).append(',');
                            Crm.savePrefsByKey(EditActivity.this, "multi_last_sel", sel.toString());
                            sendToCrms(logged, checked);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            sendToCrms(logged, checked);
        }
    }

    /** Sends the card to each chosen account off the main thread, then ends the save. */
    private void sendToCrms(final List<GlobalVariables.CrmInfo> accounts, final boolean[] chosen) {
        // Stays disabled until saved re-enables it, so a second tap cannot start a parallel send.
        findViewById(R.id.saveBtn).setEnabled(false);
        // Each account's kept field mapping as the rows its sender reads (views, so made here on
        // the main thread).
        final List<List<Object>> rows = new ArrayList<>();
        final int[] sets = new int[accounts.size()];
        int selected = Crm.getIntPrefsByKey(this, CrmLogInfo.LAST_LOG_ID);
        for (int i = 0; i < accounts.size(); i++) {
            // Making the account current lets keptRows and keptSetIndex read that account's
            // mapping; an unchosen account, or one that cannot be made current, gets null rows and
            // set 0.
            boolean on = chosen[i] && CrmData.setCurrentCrm(accounts.get(i).id);
            rows.add(on ? CustomFieldsActivity.keptRows(this, card) : null);
            sets[i] = on ? CustomFieldsActivity.keptSetIndex(this) : 0;
        }
        // Puts back the account that was current before the loop, when one was kept.
        if (selected > 0) CrmData.setCurrentCrm(selected);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder errors = new StringBuilder();
                // The worker switches the current CRM per send and restores it afterwards. It also
                // overwrites the card's mapping for each account, so the card is shared with this
                // thread until saved runs.
                int current = Crm.getIntPrefsByKey(EditActivity.this, CrmLogInfo.LAST_LOG_ID);
                for (int i = 0; i < accounts.size(); i++) {
                    if (!chosen[i] || !CrmData.setCurrentCrm(accounts.get(i).id)) continue;
                    card.setCstmFieldsItemsList(rows.get(i), sets[i]);
                    // Cleared before each send so that ErrorLog.getMessage reports only this
                    // account's failure.
                    ErrorLog.Clear();
                    if (!card.sendToCrm(EditActivity.this)) {
                        errors.append(String.format(getString(R.string.card_send_failed), accounts.get(i).name, ErrorLog.getMessage())).append('\n');
                    }
                }
                if (current > 0) CrmData.setCurrentCrm(current);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The trim drops the last newline. An empty string means every chosen send
                        // succeeded, which includes the case where none was chosen.
                        saved(errors.toString().trim());
                    }
                });
            }
        }).start();
    }

    private void saved(String errors) {
        findViewById(R.id.saveBtn).setEnabled(true);
        // On any failure the screen stays open with the button enabled, so the user can retry;
        // nothing below is counted.
        if (!TextUtils.isEmpty(errors)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errors).setPositiveButton(R.string.ok, null).show();
            return;
        }
        // Only a save with no failed send adds to the kept success count and the billing
        // iteration.
        Crm.savePrefsByKey(this, "countsuccsaved", Crm.getIntPrefsByKey(this, "countsuccsaved") + 1);
        Billing.getBillingPtr().increaseRecognizeIterration();
        Toast.makeText(this, R.string.card_saved, Toast.LENGTH_SHORT).show();
        // The screen closes only when the rate check returns true; otherwise it stays open after
        // the toast.
        if (Billing.getBillingPtr().chechRateRecognizeIterration(this)) finish();
    }
}
