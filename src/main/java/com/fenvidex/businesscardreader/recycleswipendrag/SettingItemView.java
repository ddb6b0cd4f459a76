package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * One row of a CRM account's field mapping: a card field mapped to a CRM field (the mapping
 * entry, kept as the view's tag and in its RowItem), with the value typed for that CRM field
 * and, for an enumeration, the value chosen for it.
 */
public class SettingItemView extends LinearLayout {

    private final TextView label;
    private final EditText value;
    private final TextView enumValue;
    private final RowItem rowItem = new RowItem();

    public SettingItemView(Context context, JSONObject item) {
        super(context);
        setOrientation(VERTICAL);
        label = new TextView(context);
        value = new EditText(context);
        enumValue = new TextView(context);
        addView(label);
        addView(value);
        addView(enumValue);
        setItem(item);
    }

    /**
     * Shows the entry. The value editor is shown only for a CRM field that no card field feeds,
     * the enumeration's chosen value only for an enumeration.
     */
    public void setItem(JSONObject item) {
        setTag(item.toString());
        rowItem.setItem(item);
        String crm = item.optString("crm_label", item.optString("crm_field"));
        String ocr = item.optString("ocrLabel");
        label.setText(TextUtils.isEmpty(ocr) ? crm : ocr + " \u2192 " + crm);
        boolean isEnum = "enumeration".equalsIgnoreCase(item.optString("type"));
        enumValue.setVisibility(isEnum ? VISIBLE : GONE);
        if (isEnum) enumValue.setText(RecycleUtils.getEnumValue(getContext(), item.optString("defaultValue")));
        value.setVisibility(!isEnum && TextUtils.isEmpty(item.optString("field")) ? VISIBLE : GONE);
    }

    /** The row's item, as RecycleUtils' enumeration dialogs update it. */
    public RowItem getRowItem() {
        return rowItem;
    }

    /** The text that shows the enumeration's chosen value. */
    public TextView getEnumView() {
        return enumValue;
    }

    /** The mapping entry as JSON text. */
    public String getLayoutTag() {
        return (String) getTag();
    }

    /** The value typed for the CRM field, "" when none. */
    public String getEditText() {
        return value.getText().toString();
    }

    public void setEditText(String text) {
        value.setText(text);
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
