/*
 * Builds the settings screen from one of two preference XML resources, chosen by whether the CRM
 * type is "personal". onCreate then goes through the loaded tree item by item, looking each one up
 * by its string-resource key. Items that apply get click listeners that open another activity or
 * dialog, and items that do not apply are removed from their category group. Which items stay
 * depends on state read once from CrmData, Crm, Utils and Billing, so a change to that state shows
 * only when the screen is created again. The Analytics tracker is set before any listener that
 * reports statistics is attached.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.billing.Billing;

/**
 * Suppresses the warnings for the framework PreferenceActivity API, whose resource loading and
 * findPreference calls on the activity are deprecated.
 */
@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity {
    private static final String LOG_TAG = "PreferencesActivity";
    /**
     * Bounds on how many recognition languages may be selected. They are passed to the
     * multi-select list together with the texts it shows when a bound is reached or exceeded.
     */
    private static final int MIN_LANGUAGES_COUNT = 1;
    /**
     * Passed in the slot for the "minimum exceeded" text, so null is supplied for that case.
     */
    private static final String ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED = null;
    private static final int MAX_LANGUAGES_COUNT = 3;
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 1;
    /**
     * Analytics tracker taken from the application in onCreate. The click listeners below read it
     * when they report statistics, so it is assigned before any of them is attached.
     */
    public Tracker mTracker;

    /**
     * Opens this screen from any caller that holds a Context. It adds no extras, so the language
     * dialog at the end of onCreate is not opened automatically.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PreferencesActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate()", 3);

        super.onCreate(savedInstanceState);
        // Select relevant res_xml/preference.xml depending on CRM type
        if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
            // The same case-insensitive "personal" test appears again below, where it removes the
            // save-to-contacts and CRM items if the loaded resource contains them.
            addPreferencesFromResource(R.xml.preferences1);
        } else {
            addPreferencesFromResource(R.xml.preferences);
        }
        // Casts the application object to BaseBusinessCardReaderApplication to get the shared
        // tracker. The screen name sent is the simple class name, "PreferencesActivity".
        mTracker = ((BaseBusinessCardReaderApplication)getApplication()).getDefaultTracker();
        mTracker.setScreenName(PreferencesActivity.this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The language list is used without a null check here and again at the end of onCreate, so
        // both XML resources are expected to contain it.
        ListPreferenceMultiSelect bcrPref = (ListPreferenceMultiSelect) getPreferenceScreen().findPreference(getString(R.string.key_recognition_languages_bcr));
        bcrPref.setFilter(bcrLanguagesFilter);
        // The constraint receives the minimum with its "reached" and "exceeded" texts, then the
        // maximum with its own two texts. With a maximum of 3, the list decides what happens when
        // a fourth language is picked.
        bcrPref.setEntriesCountConstraint(MIN_LANGUAGES_COUNT, getString(R.string.ocr_dlg_min_languages_count_reached), ERROR_MSG_MIN_LANGUAGES_COUNT_EXCEEDED,
                MAX_LANGUAGES_COUNT, getString(R.string.ocr_dlg_max_languages_count_reached), getString(R.string.ocr_dlg_max_languages_count_exeeded));

        ListPreference listAccounts = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.prefs_contact_account_key));
        if (listAccounts != null) {
            // The entries show every name from Utils.getAccountNames. The values are a separate
            // copy made by clone(), so blanking slot 0 leaves the displayed label intact while
            // choosing the first entry stores an empty string.
            CharSequence[] accounts = Utils.getAccountNames(PreferencesActivity.this, true);
            CharSequence[] accountsPref = accounts.clone();
            accountsPref[0] = "";
            listAccounts.setEntries(accounts);
            listAccounts.setEntryValues(accountsPref);
        }


        final Preference prefShowAbout = findPreference(getString(R.string.prefs_show_about_key));
        if (prefShowAbout != null) {
            // Returning true marks the click as handled, so the framework does no further
            // processing for it.
            prefShowAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Reports an "Activity"/"About" event with value 1 before opening the about
                    // screen.
                    Utils.sendStatistic(mTracker,"Activity", "About", null, 1L);
                    Intent dlg = new Intent(PreferencesActivity.this, AboutActivity.class);
                    startActivity(dlg);
                    return true;
                }
            });
        }

        final Preference prefShowBilling = findPreference(getString(R.string.prefs_show_billing_key));
        if (prefShowBilling != null) {
            prefShowBilling.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Utils.sendStatistic(mTracker,"Activity", "Billing", null, 1L);
                    Intent act = new Intent(PreferencesActivity.this, BillingActivity.class);
                    startActivity(act);
                    return true;
                }
            });
        }

        // Test connect OCR
        Preference prefShowTestConnect = findPreference(getString(R.string.prefs_show_test_connect_ocr_key));
        if (prefShowTestConnect != null) {
            prefShowTestConnect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent act = new Intent(PreferencesActivity.this, TestConnectActivity.class);
                    startActivity(act);
                    return true;
                }
            });
        }

        // The save-to-contacts item is kept for other CRM types and removed for "personal". Any
        // exception from the lookup, cast or removal is ignored, which leaves the item in place.
        Preference prefSaveToContacts = findPreference(getString(R.string.prefs_contact_save_to_contacts_key));
        if (prefSaveToContacts != null) {
            // Remove pref save contact for personal CRM type
            if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
                try {
                    PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
                    prefCategory.removePreference(prefSaveToContacts);
                } catch(Exception e) {

                }
            }
        }

        // Prefs CRM
        Preference prefCRMPreferences = findPreference(getString(R.string.prefs_crm_preferences_key));
        if (prefCRMPreferences != null) {
            if (CrmData.get_crm_type().equalsIgnoreCase("personal")) {
                try {
                    PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
                    prefCategory.removePreference(prefCRMPreferences);
                } catch(Exception e) {

                }
            }
            // The listener is attached even after the item may have been removed above; a removed
            // item is not shown, so the listener then never fires.
            prefCRMPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent process = null;
                    // Multi mode opens the multi-account screen with the "Prefs" extra set to
                    // true. Otherwise it opens the single CRM preferences screen with no extras.
                    if (CrmData.isMultiMode()) {
                        process = new Intent(PreferencesActivity.this, MultiLogActivity.class);
                        process.putExtra("Prefs", true);
                    } else {
                        process = new Intent(PreferencesActivity.this, CrmPreferencesActivity.class);
                    }
                    startActivity(process);
                    return true;
                }
            });
        }


        // send email support
        final Preference prefSendLog = findPreference(getString(R.string.prefs_log_send_email_key));
        if (prefSendLog != null) {
            prefSendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Utils.sendStatistic(mTracker,"Send Mail", "Support", null, 1L);
                    // Uses the preference's own context to build and send the log e-mail.
                    Log.sendLogsByEmail(preference.getContext());
                    return true;
                }
            });
        }

        // offer
        final Preference prefShowNetworkOffer = findPreference(getString(R.string.prefs_show_network_offer_key));
        if (prefShowNetworkOffer != null) {
            // A credit count of zero or less removes the offer item. A positive count keeps it,
            // and clicking it opens SocNetworkOfferActivity.
            if (Utils.getCountNetworkOfferCredits(this) <= 0) {
                try {
                    Preference prefShowNetworkOfferR = findPreference(getString(R.string.prefs_show_network_offer_key));
                    PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
                    prefCategory.removePreference(prefShowNetworkOfferR);
                } catch(Exception e) {

                }
            } else {
                prefShowNetworkOffer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent dlg = new Intent(PreferencesActivity.this, SocNetworkOfferActivity.class);
                        startActivity(dlg);
                        return true;
                    }
                });
            }
        }


        // In multi mode both upload items get the Pro summaries. Otherwise they get the CRM
        // summaries only when the configured CRM type accepts attachments, and keep their XML
        // summaries when it does not. Only the else branch is wrapped in try, so a failure there
        // is logged and onCreate carries on.
        if (CrmData.isMultiMode()) {
            Preference pref = findPreference(getString(R.string.prefs_upload_card_image_key));
            pref.setSummary(getString(R.string.prefs_upload_card_image_Pro_summary));
            pref = findPreference(getString(R.string.prefs_upload_voice_note_key));
            pref.setSummary(getString(R.string.prefs_upload_voice_note_Pro_summary));
        } else {
            try {
                String crmuse = Crm.getTypeCrmFromSet(PreferencesActivity.this);
                if (Crm.canAttachFileIntoCRM(crmuse)) {
                    Preference pref = findPreference(getString(R.string.prefs_upload_card_image_key));
                    pref.setSummary(getString(R.string.prefs_upload_card_image_CRM_summary));
                    pref = findPreference(getString(R.string.prefs_upload_voice_note_key));
                    pref.setSummary(getString(R.string.prefs_upload_voice_note_CRM_summary));
                }
            } catch(Exception e) {
                Log.e(LOG_TAG, "onCreate; change summary upload E:" + e.getMessage());
            }
        }

        final Preference prefShowPersonalDataSafety = findPreference(getString(R.string.prefs_gdpr_key));
        if (prefShowPersonalDataSafety != null) {
            // Outside GDPR countries the item is removed. Inside them, clicking shows the GDPR
            // dialog and returns false, which leaves the click unhandled so the default handling
            // still runs.
            if (!Utils.isGDPRCountry(this)) {
                try {
                    PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
                    prefCategory.removePreference(prefShowPersonalDataSafety);
                } catch(Exception e) {

                }
            } else {
                prefShowPersonalDataSafety.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Log.d(LOG_TAG, "onClick prefShowPersonalDataSafety ", 3);
                        Utils.showGDPRDlg(PreferencesActivity.this, false);
                        return false;
                    }
                });
            }
        }

        final Preference prefShowBaner = findPreference(getString(R.string.prefs_show_baner_key));
        if (prefShowBaner != null) {
            // The banner toggle is hidden in multi mode, for corporate users, or when the billing
            // total is negative. Otherwise its clicks are checked against the billing total.
            if (CrmData.isMultiMode() || Crm.isCorporateUser(this) || Billing.getBillingPtr().getTotalCount() < 0 ) {
                try {
                    Preference prefShowBanerR = findPreference(getString(R.string.prefs_show_baner_key));
                    PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
                    prefCategory.removePreference(prefShowBanerR);
                } catch(Exception e) {

                }
            } else {
                prefShowBaner.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The framework has already flipped and persisted the checkbox before this
                        // listener runs, so checked is the new value. If the user unchecks it
                        // while the total is below 100, it is checked again and the warning is
                        // shown. For example, with a total of 40 an uncheck is undone, while with
                        // a total of 100 it stands.
                        boolean checked = ((CheckBoxPreference) prefShowBaner).isChecked();
                        Log.d(LOG_TAG, "onClick prefShowBaner checked = " + checked, 3);
                        if (!checked && Billing.getBillingPtr().getTotalCount() < 100) {
                            ((CheckBoxPreference) prefShowBaner).setChecked(true);
                            showDialogAboutDenyShowBaner();
                        }
                        return false;
                    }
                });
            }
        }

        final Preference prefShowGetNotif = findPreference(getString(R.string.prefs_get_gift_notif_key));
        if (prefShowGetNotif != null) {
            // The gift notification item is removed when Utils reports the feature as unavailable;
            // otherwise it keeps its default behaviour.
            if (Utils.isGiftNotifAvailable(this) == false ) {
                try {
                    Preference prefShowGetNotifR = findPreference(getString(R.string.prefs_get_gift_notif_key));
                    PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_other_category_key));
                    prefCategory.removePreference(prefShowGetNotifR);
                } catch(Exception e) {

                }
            }
        }

        final Preference prefVCardSetting = findPreference(getString(R.string.prefs_vcf_setting_key));
        if (prefVCardSetting != null) {
            prefVCardSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(LOG_TAG, "onClick vCardPref", 3);
                    // Only multi mode opens the vCard settings, with the "Prefs" extra set. Any
                    // other mode shows the offer to buy Pro and returns false.
                    if (CrmData.isMultiMode()) {
                        Intent intent = new Intent(PreferencesActivity.this, VcardDataActivity.class);
                        intent.putExtra("Prefs", true);
                        startActivity(intent);
                    } else {
                        Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers, R.string.dlg_msg_property_available_pro_vers);
                        return false;
                    }
                    return true;
                }
            });
        }

        final Preference prefAskListCrmSave = findPreference(getString(R.string.prefs_pro_ask_list_crm_save_key));
        // The ask-list-on-save item is removed in every mode except multi mode.
        if (prefAskListCrmSave != null && !CrmData.isMultiMode()) {
            try {
                Preference prefAskListCrmSaveR = findPreference(getString(R.string.prefs_pro_ask_list_crm_save_key));
                PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
                prefCategory.removePreference(prefAskListCrmSaveR);
            } catch(Exception e) {
            }

        }

        final Preference saveLocation = findPreference(getString(R.string.prefs_detect_country_key));
        if (saveLocation != null) {
             saveLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    boolean checked = ((CheckBoxPreference) saveLocation).isChecked();
                    Log.d(LOG_TAG, "onClick saveLocation checked = " + checked, 3);
                    // Turning the option on outside multi mode is reverted to unchecked and the
                    // Pro offer is shown. Turning it off always stands.
                    if (checked && !CrmData.isMultiMode()) {
                        ((CheckBoxPreference) saveLocation).setChecked(false);
                        Utils.ShowInforamtionAndOffersBuyProAlterDlg(PreferencesActivity.this, R.string.dlg_title_property_available_pro_vers, R.string.dlg_msg_property_available_pro_vers);
                    }
                    return false;
                }
            });
        }

        // prefs if does not support CRM settings
        if (!Crm.isSupprtCrm(this)) {
            // This removes the CRM item whenever CRM settings are unsupported, even if a listener
            // was attached above. If the item was already removed for "personal", removing it
            // again throws nothing and has no effect.
            try {
                Preference prefCRMPreferencesR = findPreference(getString(R.string.prefs_crm_preferences_key));
                PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
                prefCategory.removePreference(prefCRMPreferencesR);
            } catch(Exception e) {

            }
        }
        // Prefs custom Field, only for PipeDrive and AmoCRM
        final Preference saveCustomField = findPreference(getString(R.string.prefs_ask_save_data_to_custom_field_key));
        if (saveCustomField != null) {
            String sCRM = Crm.getTypeCrmFromSet(this);
            // The item stays only for the two CRM type strings tested here, compared
            // case-insensitively. Every other type removes it.
            if (!sCRM.equalsIgnoreCase("pipedrivecrm") && !sCRM.equalsIgnoreCase("amocrm")) {
                try {
                    PreferenceGroup prefCategory = (PreferenceGroup) findPreference(getString(R.string.prefs_contact_category_key));
                    prefCategory.removePreference(saveCustomField);
                } catch(Exception e) {

                }
            } else {
                String sensure = getString(R.string.prefs_ask_save_data_to_custom_field_summary);
                // The stored int holds the state: 1 means checked, and any other value, including
                // the 2 written for off, means unchecked. The checkbox is set from this value each
                // time the screen opens.
                int iSaveCustomField = Crm.getIntPrefsByKey(this, "cr_custom_fld");
                ((CheckBoxPreference)saveCustomField).setChecked(iSaveCustomField == 1);
                // Inserts "BCR Note" into the summary format string, then passes the result
                // through Utils.trimEndingW.
                String sPref = String.format(sensure, "BCR Note");
                saveCustomField.setSummary(Utils.trimEndingW(sPref));

                saveCustomField.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        boolean checked = ((CheckBoxPreference)saveCustomField).isChecked();
                        Log.d(LOG_TAG, "onClick saveCustomField checked = " + checked, 3);
                        // Writes the new state back as 1 for checked and 2 for unchecked, matching
                        // the read above.
                        int iSaveCustomField = checked ? 1 : 2;
                        Crm.savePrefsByKey(PreferencesActivity.this, "cr_custom_fld", iSaveCustomField);
                        return false;
                    }
                });
            }
        }

        Intent ntent = getIntent();
        if (ntent != null) {
            // A true "tmp1" extra opens the recognition-language dialog at once.
            // setCloseActivityAfterDlg(true) is called first, so the flag is already set when the
            // dialog shows.
            boolean bAddSupport = ntent.getBooleanExtra("tmp1", false);
            if (bAddSupport)  {
                bcrPref.setCloseActivityAfterDlg(true);
                bcrPref.showDialog(null);
            }
        }

    }

    /**
     * Warns that the banner cannot be turned off yet. The OK listener is empty because the dialog
     * button dismisses the dialog by itself.
     */
    private void showDialogAboutDenyShowBaner() {
        Log.d(LOG_TAG, "showDialogAboutDenyShowBaner");
        AlertDialog.Builder ADb = new AlertDialog.Builder(this);
        ADb.setTitle(R.string.warning);
        ADb.setMessage(R.string.dlg_dont_deny_show_baner);
        ADb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ADb.show();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy", 3);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume", 3);
        super.onResume();
    }

    /**
     * Accepts every entry, so all recognition languages are listed. As a field initializer it is
     * already set when onCreate passes it to the list.
     */
    ListPreferenceMultiSelect.Filter bcrLanguagesFilter = new ListPreferenceMultiSelect.Filter() {
        @Override
        public boolean isEntryVisible(CharSequence entry) {
            return true;
        }
    };
}
