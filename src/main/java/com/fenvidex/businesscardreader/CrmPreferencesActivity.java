package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The current CRM account's settings: its URL, login, password and security key, shown as the
 * account's CRM needs them (CrmData's flags and titles), saved through CrmData, and the login
 * checked against the CRM; for a CRM whose fields can be mapped, the field mapping screen.
 */
public class CrmPreferencesActivity extends ZeroActivity {

    private EditText url;
    private EditText login;
    private EditText psw;
    private EditText secKey;
    private CheckBox isLead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_preferences);
        ((TextView) findViewById(R.id.crm_name)).setText(CrmData.getFullNameCurrentCrm());
        url = (EditText) findViewById(R.id.crm_url);
        login = (EditText) findViewById(R.id.crm_login);
        psw = (EditText) findViewById(R.id.crm_psw);
        secKey = (EditText) findViewById(R.id.crm_sec_key);
        isLead = (CheckBox) findViewById(R.id.crm_is_lead);

        show(url, "yes".equalsIgnoreCase(CrmData.get_crm_custom_url_support()), CrmData.getCrmUrl(this));
        show(login, "yes".equalsIgnoreCase(CrmData.get_crm_show_login_field()), CrmData.getCrmUserName(this));
        show(psw, "yes".equalsIgnoreCase(CrmData.get_crm_show_password_field()), CrmData.getCrmPassword(this));
        psw.setHint(CrmData.get_prefs_crm_psw_title());
        String info = (CrmData.get_prefs_crm_password_add_info() + "\n" + CrmData.get_prefs_crm_add_info()).trim();
        ((TextView) findViewById(R.id.crm_psw_info)).setText(info);
        show(secKey, "yes".equalsIgnoreCase(CrmData.get_crm_use_additionla_security_key()), CrmData.getCrmSecurityKey(this));
        secKey.setHint(CrmData.get_prefs_crm_secret_key_title());
        isLead.setVisibility(CrmData.isMultitypeSaveSupport() ? View.VISIBLE : View.GONE);
        isLead.setChecked(CrmData.isLeadNeedSave(this));
        findViewById(R.id.crm_custom_fields).setVisibility(CustomFieldsActivity.isSupported(CrmData.get_crm_type()) ? View.VISIBLE : View.GONE);
    }

    private static void show(EditText field, boolean visible, String value) {
        field.setVisibility(visible ? View.VISIBLE : View.GONE);
        field.setText(value);
        field.setTag(value);
    }

    /** The field's text when the user changed it, else the account's value (a login may have changed it since). */
    private static String typed(EditText field, String kept) {
        String text = field.getText().toString().trim();
        return text.equals(field.getTag()) ? kept : text;
    }

    /** Saves the shown fields into the current account. */
    public void saveClick(View view) {
        save();
        afterSave(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /** Saves, then asks the CRM whether it accepts the login. */
    public void checkClick(View view) {
        save();
        afterSave(new Runnable() {
            @Override
            public void run() {
                new TestConnectCrm(CrmPreferencesActivity.this).testConnect(CrmData.get_crm_type(), new TestConnectActivity.TestCRMConnectListener() {
                    @Override
                    public void callback(int result) {
                        Toast.makeText(CrmPreferencesActivity.this,
                                result == 1 ? R.string.crm_login_ok : R.string.crm_login_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Runs next once the account is ready: a Workbooks account keeps its database and session as
     * the key's JSON, a Freshsales account its accepted API key as the key, an Infusionsoft, Nimble
     * or Capsule account the access token of its refresh token as the security key, which their
     * first login writes (off the main thread).
     */
    private void afterSave(final Runnable next) {
        final String type = CrmData.get_crm_type();
        if ("workbookscrm".equals(type) ? CrmData.getCrmKey(this).startsWith("{")
                : "freshsalescrm".equals(type) ? CrmData.getCrmKey(this).equals(CrmData.getCrmPassword(this))
                : !",infusioncrm,nimblecrm,capsulecrm,".contains("," + type + ",") || !TextUtils.isEmpty(CrmData.getCrmSecurityKey(this))) {
            next.run();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context c = CrmPreferencesActivity.this;
                Crm.crmLogin(c, type, CrmData.getCrmUserName(c), CrmData.getCrmPassword(c), CrmData.getCrmUrl(c), CrmData.getCrmSecurityKey(c), 0, false);
                runOnUiThread(next);
            }
        }).start();
    }

    /** Saves, then opens the account's field mapping. */
    public void customFieldsClick(View view) {
        save();
        startActivity(new Intent(this, CustomFieldsActivity.class));
    }

    /** Saves the fields the user changed; a Google Sheets account's password is the Google account that opens the sheet. */
    private void save() {
        String u = typed(url, CrmData.getCrmUrl(this));
        CrmData.saveCrmAccountInfo(this, TextUtils.isEmpty(u) ? CrmData.get_crm_default_url() : u, typed(login, CrmData.getCrmUserName(this)),
                "googlesheet".equals(CrmData.get_crm_type()) ? GoogleHelper.getEmailAccount() : typed(psw, CrmData.getCrmPassword(this)),
                CrmData.getCrmKey(this), typed(secKey, CrmData.getCrmSecurityKey(this)), true);
        if (CrmData.isMultitypeSaveSupport()) CrmData.saveIsLeadNeedSave(this, isLead.isChecked());
    }
}
