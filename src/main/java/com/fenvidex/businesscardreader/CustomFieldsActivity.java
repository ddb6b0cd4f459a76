package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.businesscardreader.recycleswipendrag.RecycleUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The current CRM account's field mapping: the CRM field each card field is sent to, and CRM
 * fields added with a typed or chosen value. It reads the CRM's fields (CustomFields), starts
 * from the mapping the account keeps or else the default one, shows the set the account sends
 * (lead or contact) row by row, and keeps the result in the account: the mapping in custom_field,
 * the typed values in pred_custom_value. EditActivity hands the kept rows to the senders.
 */
public class CustomFieldsActivity extends ZeroActivity {

    private static final String LOG_TAG = "CustomFieldsActivity";

    private String crmType;
    /** The CRM's fields; null when they could not be read. */
    private JSONArray fields;
    /** {"default", "data": [lead set, contact set]} */
    private JSONObject config;
    private JSONObject set;
    private int setIndex;
    private LinearLayout rows;
    private TextView status;
    /** The rows shown, with the group and position of their entry in the set. */
    private final List<SettingItemView> views = new ArrayList<>();
    private final List<String> viewGroups = new ArrayList<>();
    private final List<Integer> viewPositions = new ArrayList<>();

    /** The CRM types whose fields CustomFields reads. */
    static boolean isSupported(String crmType) {
        switch (crmType == null ? "" : crmType) {
            case "hubspotcrm":
            case "pipedrivecrm":
            case "salesforcecrm":
            case "msdynamicscrm":
            case "sugarcrm":
            case "suitecrm":
            case "fibrecrm":
                return true;
            default:
                return false;
        }
    }

    /** The CRM's fields for the current account (network: off the main thread); null when they cannot be read. */
    static JSONArray fetchFields(Context context, String crmType) {
        switch (crmType) {
            case "hubspotcrm":
                return CustomFields.getFieldsHubspot(context);
            case "pipedrivecrm":
                return CustomFields.getFieldsPipedrive(context);
            case "salesforcecrm":
                return CustomFields.getFieldsSalesforce(context);
            case "msdynamicscrm":
                return CustomFields.getFieldsDynamics(context);
            case "sugarcrm":
            case "suitecrm":
            case "fibrecrm":
                return CustomFields.getFieldsSuite(context);
            default:
                return null;
        }
    }

    /** The current account's kept mapping; null when it keeps none. */
    static JSONObject keptConfig() {
        String kept = CrmData.getCustomFieldDataField();
        if (TextUtils.isEmpty(kept)) return null;
        try {
            JSONObject config = new JSONObject(kept);
            return config.optJSONArray("data") == null ? null : config;
        } catch (Exception e) {
            Log.e(LOG_TAG, "keptConfig E " + e.getMessage());
            return null;
        }
    }

    /** The values typed for CRM fields that no card field feeds: {crm_field: value}. */
    private static JSONObject keptValues() {
        try {
            String kept = CrmData.getPredCustomValueField();
            return TextUtils.isEmpty(kept) ? new JSONObject() : new JSONObject(kept);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The set of a mapping that the account sends: the contact set (1) when the mapping has one
     * and the account saves contacts, else the first (lead) set.
     */
    static int setIndex(Context context, JSONObject config) {
        return config != null && config.optJSONArray("data").length() > 1 && !Crm.isLeadNeedSave(context) ? 1 : 0;
    }

    static int keptSetIndex(Context context) {
        return setIndex(context, keptConfig());
    }

    /** The groups of a set that hold entries, in their order. */
    private static List<String> groups(final JSONObject set) {
        List<String> keys = new ArrayList<>();
        if (set == null) return keys;
        for (Iterator<String> it = set.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject group = set.optJSONObject(key);
            if (group != null && group.optJSONArray("data") != null) keys.add(key);
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return set.optJSONObject(a).optInt("order") - set.optJSONObject(b).optInt("order");
            }
        });
        return keys;
    }

    /**
     * The current account's kept mapping as the rows that CardData's senders read: one per entry
     * of the set it sends, holding the card's value of the entry's card field, or the value typed
     * for a CRM field that no card field feeds (none for Description: the senders add the card's
     * notes there). null when the account keeps no mapping for its set.
     */
    static List<Object> keptRows(Context context, CardData card) {
        JSONObject config = keptConfig();
        if (config == null || !isSupported(CrmData.get_crm_type())) return null;
        JSONObject set = config.optJSONArray("data").optJSONObject(setIndex(context, config));
        JSONObject values = keptValues();
        List<Object> rows = new ArrayList<>();
        for (String group : groups(set)) {
            JSONArray entries = set.optJSONObject(group).optJSONArray("data");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                SettingItemView row = new SettingItemView(context, entry);
                String field = entry.optString(CustomFields.PR_FIELD);
                if (TextUtils.isEmpty(field)) row.setEditText(values.optString(entry.optString(CustomFields.PR_CRM_FIELD)));
                else if (!CustomFields.OCR_NOTE.equalsIgnoreCase(field)) row.setEditText(card.getField(field, 0));
                rows.add(row);
            }
        }
        return rows.isEmpty() ? null : rows;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_fields);
        rows = (LinearLayout) findViewById(R.id.cf_rows);
        status = (TextView) findViewById(R.id.cf_status);
        status.setText(R.string.cf_loading);
        crmType = CrmData.get_crm_type();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONArray read = fetchFields(CustomFieldsActivity.this, crmType);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaded(read);
                    }
                });
            }
        }).start();
    }

    /** Shows the set the account sends, from the kept mapping or else the default one. */
    private void loaded(JSONArray read) {
        fields = read;
        config = keptConfig();
        if (config == null) config = CustomFields.getDefaultCRMJsonConfig(this, crmType, fields);
        if (config == null) {
            status.setText(R.string.cf_no_rows);
            return;
        }
        setIndex = setIndex(this, config);
        set = config.optJSONArray("data").optJSONObject(setIndex);
        JSONObject values = keptValues();
        for (String group : groups(set)) {
            JSONArray entries = set.optJSONObject(group).optJSONArray("data");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null || !entry.optBoolean(CustomFields.PR_VISIBLE, true)) continue;
                SettingItemView row = addRow(entry, group, i);
                if (TextUtils.isEmpty(entry.optString(CustomFields.PR_FIELD))) row.setEditText(values.optString(entry.optString(CustomFields.PR_CRM_FIELD)));
            }
        }
        if (views.isEmpty()) status.setText(R.string.cf_no_rows);
        else if (fields == null) status.setText(R.string.cf_fields_not_read);
        else status.setVisibility(View.GONE);
    }

    private SettingItemView addRow(JSONObject entry, String group, int position) {
        final SettingItemView row = new SettingItemView(this, entry);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCrmField(row);
            }
        });
        row.getEnumView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    RecycleUtils.showDialogForEnumerateType(CustomFieldsActivity.this, new JSONObject(row.getLayoutTag()),
                            row.getEnumView(), row.getRowItem(), row);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "enum dialog E " + e.getMessage());
                }
            }
        });
        rows.addView(row);
        views.add(row);
        viewGroups.add(group);
        viewPositions.add(position);
        return row;
    }

    private static String[] labels(JSONArray choices) {
        String[] labels = new String[choices.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject c = choices.optJSONObject(i);
            labels[i] = c.optString(CustomFields.PR_CRM_LABEL, c.optString(CustomFields.PR_CRM_FIELD));
        }
        return labels;
    }

    /** A card field's row: its CRM field chosen among those that can take it. */
    private void chooseCrmField(final SettingItemView row) {
        try {
            final JSONObject entry = new JSONObject(row.getLayoutTag());
            String field = entry.optString(CustomFields.PR_FIELD);
            if (TextUtils.isEmpty(field) || !entry.optBoolean(CustomFields.PR_ENABLE, true)) return;
            final JSONArray choices = fields == null ? null
                    : CustomFields.getListAccessFieldsForOcr(crmType, field, entry.optString(CustomFields.PR_CRM_TYPE), fields, setIndex);
            if (choices == null || choices.length() == 0) {
                Toast.makeText(this, R.string.cf_no_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.cf_choose_field, entry.optString(CustomFields.PR_OCR_LABEL)))
                    .setItems(labels(choices), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            row.setItem(mapped(entry, choices.optJSONObject(which)));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            Log.e(LOG_TAG, "chooseCrmField E " + e.getMessage());
        }
    }

    /** The entry mapped to another CRM field: that field's description replaces the old one's. */
    private static JSONObject mapped(JSONObject entry, JSONObject crmField) {
        try {
            String[] keys = {CustomFields.PR_CRM_FIELD, CustomFields.PR_CRM_LABEL, CustomFields.PR_CRM_TYPE, CustomFields.PR_TYPE,
                    CustomFields.PR_FIELD_TYPE, CustomFields.PR_FIELD_OPTIONS, CustomFields.PR_MANDATORY, "length"};
            for (String key : keys) {
                if (crmField.has(key)) entry.put(key, crmField.get(key));
                else entry.remove(key);
            }
            entry.remove("defaultValue");
        } catch (Exception e) {
            Log.e(LOG_TAG, "mapped E " + e.getMessage());
        }
        return entry;
    }

    /** Writes the rows back into the set. */
    private void collect() throws Exception {
        for (int i = 0; i < views.size(); i++) {
            set.optJSONObject(viewGroups.get(i)).optJSONArray("data").put(viewPositions.get(i), new JSONObject(views.get(i).getLayoutTag()));
        }
    }

    /** Adds a row for a CRM field that the set does not use yet; it goes to the last group. */
    public void addFieldClick(View view) {
        try {
            if (set == null || groups(set).isEmpty()) return;
            collect();
            final JSONArray choices = fields == null ? null : CustomFields.getListAccessFields(crmType, set, fields, setIndex);
            if (choices == null || choices.length() == 0) {
                Toast.makeText(this, R.string.cf_no_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            List<String> groups = groups(set);
            final String group = groups.get(groups.size() - 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.cf_add_field)
                    .setItems(labels(choices), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject entry = new JSONObject(choices.optJSONObject(which).toString());
                                entry.put(CustomFields.PR_FIX, false);
                                entry.put(CustomFields.PR_IGNORE, false);
                                entry.put(CustomFields.PR_VISIBLE, true);
                                JSONArray entries = set.optJSONObject(group).optJSONArray("data");
                                entries.put(entry);
                                addRow(entry, group, entries.length() - 1);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "addField E " + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            Log.e(LOG_TAG, "addFieldClick E " + e.getMessage());
        }
    }

    /** Keeps the mapping and the typed values in the account. */
    public void saveClick(View view) {
        try {
            if (config != null) {
                collect();
                JSONObject values = keptValues();
                for (SettingItemView row : views) {
                    JSONObject entry = new JSONObject(row.getLayoutTag());
                    if (!TextUtils.isEmpty(entry.optString(CustomFields.PR_FIELD))
                            || CustomFields.ENUMERATION.equalsIgnoreCase(entry.optString(CustomFields.PR_TYPE))) continue;
                    String value = row.getEditText().trim();
                    if (TextUtils.isEmpty(value)) values.remove(entry.optString(CustomFields.PR_CRM_FIELD));
                    else values.put(entry.optString(CustomFields.PR_CRM_FIELD), value);
                }
                CrmData.setCustomFieldField(config.toString(), false);
                CrmData.setPredCustomValueField(values.toString(), true);
                Toast.makeText(this, R.string.cf_saved, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveClick E " + e.getMessage());
        }
        finish();
    }
}
