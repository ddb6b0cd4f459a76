package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One row of a CRM account's field mapping: a card field mapped to a CRM field (the mapping
 * entry, kept as the view's tag), with the value typed for that CRM field.
 */
public class SettingItemView extends LinearLayout {

    private final TextView label;
    private final EditText value;

    public SettingItemView(Context context, JSONObject item) {
        super(context);
        setOrientation(VERTICAL);
        label = new TextView(context);
        value = new EditText(context);
        addView(label);
        addView(value);
        setItem(item);
    }

    public void setItem(JSONObject item) {
        setTag(item.toString());
        label.setText(item.optString("ocrLabel") + " \u2192 " + item.optString("crm_label", item.optString("crm_field")));
    }

    /** The mapping entry as JSON text. */
    public String getLayoutTag() {
        return (String) getTag();
    }

    /** The value typed for the CRM field, "" when none. */
    public String getEditText() {
        return value.getText().toString();
    }

    /** The mapping entry, or null when it maps to no CRM field. */
    public JSONObject succGetFieldSet() {
        try {
            JSONObject item = new JSONObject(getLayoutTag());
            return TextUtils.isEmpty(item.optString("crm_field")) ? null : item;
        } catch (Exception e) {
            return null;
        }
    }
}
