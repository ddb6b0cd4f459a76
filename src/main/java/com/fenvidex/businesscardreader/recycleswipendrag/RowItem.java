package com.fenvidex.businesscardreader.recycleswipendrag;

import org.json.JSONObject;

/** One row of a CRM field mapping: the mapping entry and the value shown for it. */
public class RowItem {
    private String defaultValue = "";
    private JSONObject item;

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setItem(JSONObject item) {
        this.item = item;
    }
}
