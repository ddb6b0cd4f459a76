/*
 * Reads and writes enumeration field state kept in org.json objects, and shows Android dialogs for
 * picking it. showDialogForEnumerateType reads an item's "options" into parallel name and value
 * arrays and opens a single-choice or multi-choice dialog. The OK and Clear handlers write the
 * choice back into the item's "defaultValue" as a JSON string, copy it to the RowItem, set the
 * TextView text and store the item JSON as the LinearLayout tag. getDefaultEnumValue turns that
 * stored string back into labels, which preselect the next dialog and build the short text shown
 * in the view.
 */
package com.fenvidex.businesscardreader.recycleswipendrag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecycleUtils {
    private static final String LOG_TAG = "RecycleUtils";

    /**
     * Returns "" both when the key is absent and when reading it throws JSONException, so callers
     * such as the "type" check can call equalsIgnoreCase on the result without a null check.
     */
    static String getStringFromJSON(final JSONObject json, final String key) {
        try {
            if (json.has(key)) {
                return json.getString(key);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getStringFromJSON for value = " + key + " E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Gives -1 when the key is absent or its value cannot be read as an int, so a stored -1 cannot
     * be told apart from a missing key.
     */
    static int getIntFromJSON(final JSONObject json, final String key) {
        try {
            if (json.has(key)) {
                return json.getInt(key);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getStringFromJSON for value = " + key + " E: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Catches any Exception, not only JSONException, and returns null when the key is absent or is
     * not an array; showDialogForEnumerateType relies on that null to open no dialog.
     */
    static JSONArray getArrayFromJSON(final JSONObject json, final String key) {
        try {
            if (json.has(key)) {
                return json.getJSONArray(key);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getArrayFromJSON for value = " + key + " E: " + e.getMessage());
        }
        return null;
    }

    public static boolean getBoolFromJSON(final JSONObject json, final String key, final boolean defaultValue) {
        try {
            if (json.has(key)) {
                return json.getBoolean(key);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getBoolFromJSON for value = " + key + " E: " + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * Each overload swallows JSONException after logging it, so a failed write leaves the object
     * without the key if it had been removed first.
     */
    static void replaceOrAddValueInJSON(final JSONObject json, final String key, final String value) {
        try {
            // if the key is present, delete first
            if (json.has(key)) {
                json.remove(key);
            }
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + value + " E: " + e.getMessage());
        }
    }

    static void replaceOrAddValueInJSON(final JSONObject json, final String key, final JSONArray value) {
        try {
            // if the key is present, delete first
            if (json.has(key)) {
                json.remove(key);
            }
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + value + " E: " + e.getMessage());
        }
    }

    static void replaceOrAddValueInJSON(final JSONObject json, final String key, final boolean value) {
        try {
            // if the key is present, delete first
            if (json.has(key)) {
                json.remove(key);
            }
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "replaceOrAddValueInJSON for value = " + value + " E: " + e.getMessage());
        }
    }

    public static String showDialogForEnumerateType(final Context context, final JSONObject item,
                                                    final TextView textView, final RowItem rowItem) {
        // Passes a null LinearLayout, so the dialog handlers update only the item, RowItem and
        // TextView and set no tag.
        return showDialogForEnumerateType(context, item, textView, rowItem, null);
    }


    /**
     * Opens a dialog only for "type" equal to "enumeration" (any case) with a readable "options"
     * array. Any other fieldType than radio, select or checkbox opens nothing. The result is
     * always "", and the chosen value arrives through item, rowItem, textView and ll.
     */
    public static String showDialogForEnumerateType(final Context context, final JSONObject item,
                                                    final TextView textView, final RowItem rowItem,
                                                    final LinearLayout ll) {
        try {
            if (item != null) {
                if (getStringFromJSON(item, "type").equalsIgnoreCase("enumeration")) {
                    final JSONArray options = getArrayFromJSON(item, "options");
                    if (options == null) {
                        return "";
                    }
                    // names and values are parallel: index i in both comes from the same option
                    // object. An option missing "name" or "value" throws JSONException, which is
                    // caught below, so no dialog opens.
                    final String[] names = new String[options.length()];
                    final String[] values = new String[options.length()];

                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.getJSONObject(i);
                        names[i] = option.getString("name");
                        values[i] = option.getString("value");
                    }

                    // A missing "fieldType" reads as "", which matches no case, so no dialog is
                    // shown.
                    switch (RecycleUtils.getStringFromJSON(item, "fieldType")) {
                        case "radio":
                        case "select":
                            RecycleUtils.buildRadioButtonDialog(context, names, values, item, rowItem, textView, ll);
                            break;

                        case "checkbox":
                            RecycleUtils.buildCheckBoxDialog(context, names, values, item, rowItem, textView, ll);
                            break;
                    }
                }
                return "";
            } else {
                Log.d(LOG_TAG, "enumeration do res is empty");
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "showDialogForEnumerateType  E: " + e.getMessage());
        }
        return "";
    }

    public static void buildRadioButtonDialog(final Context fContext, final String[] names,
                                              final String[] values, final JSONObject item,
                                              final RowItem rowItem, final TextView textView,
                                              final LinearLayout ll) {
        // The stored defaultValue is turned into a label and looked up among names. A label not
        // found, or an empty defaultValue, gives -1, which becomes 0, so the first option is
        // preselected.
        int i = getSelectedItem(getStringFromJSON(item, "defaultValue"), names);
        Log.d(LOG_TAG, "buildRadioButtonDialog i = " + i);
        if (i == -1) {
            i = 0;
        }
        // Anonymous listeners can only capture effectively final locals. ii keeps the preselected
        // index, and the one-element arrays act as mutable holders that the click listener writes
        // and the OK listener reads.
        final int ii = i;
        final String[] resultName = new String[1];
        final String[] resultValue = new String[1];
        final JSONObject saveResult = new JSONObject();
        final AlertDialog.Builder builder = new AlertDialog.Builder(fContext);
        builder.setTitle(R.string.select_value);

        builder.setSingleChoiceItems(names, i, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultName[0] = names[which];
                resultValue[0] = values[which];
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // A null name means the user pressed OK without tapping an item, so the
                // preselected index ii is taken instead. For example, a stored label matching
                // names[2] makes ii 2.
                if (resultName[0] == null) {
                    // With no options there is nothing to take, and OK closes as Cancel does.
                    if (names.length == 0) return;
                    resultName[0] = names[ii];
                    resultValue[0] = values[ii];
                }
                try {
                    // The single choice is saved as an object such as {"label":"A","value":"a"}.
                    // getDefaultEnumValue reads it back through its object branch and returns "A".
                    saveResult.put("label", resultName[0]);
                    saveResult.put("value", resultValue[0]);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "buildRadioButtonDialog() E: "
                            + e.getMessage());
                }
                RecycleUtils.replaceOrAddValueInJSON(item, "defaultValue", saveResult.toString());
                if (rowItem != null){
                    rowItem.setDefaultValue(resultName[0]);
                    rowItem.setItem(item);
                }
                Log.e(LOG_TAG, "buildRadioButtonDialog() label[0]= " + resultName[0]);
                // The RowItem gets only the label, while item keeps the full label/value JSON
                // under "defaultValue".
                textView.setText(resultName[0]);

                if (ll != null) {
                    // The tag holds the whole item serialized after the update, so whoever reads
                    // it sees the new defaultValue.
                    ll.setTag(item.toString());
                }
            }
        });

        // Clear stores "" so the next getSelectedItem finds no match and preselects index 0. The
        // text falls back to the set_value string.
        builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                RecycleUtils.replaceOrAddValueInJSON(item, "defaultValue", "");
                if (rowItem != null) {
                    rowItem.setDefaultValue("");
                    rowItem.setItem(item);
                }
                Log.e(LOG_TAG, "buildRadioButtonDialog() label[0]= " + resultName[0]);
                textView.setText(enumDefault(fContext));

                if (ll != null) {
                    ll.setTag(item.toString());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    public static void buildCheckBoxDialog(final Context mContext, final String[] names,
                                           final String[] values, final JSONObject item,
                                           final RowItem rowItem, final TextView textView,
                                           final LinearLayout ll) {

        // The checkbox state starts from the labels already stored in defaultValue, and the
        // listener below edits this same array in place. The OK handler therefore reads the final
        // state without keeping any other record.
        final boolean[] mCheckedItems = getCheckedItems(getStringFromJSON(item, "defaultValue"),
                names);


        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // With setCancelable(false), back or a tap outside does not dismiss the dialog; only OK or
        // Cancel closes it.
        builder.setTitle(R.string.select_value)
                .setCancelable(false)
                .setMultiChoiceItems(names, mCheckedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                mCheckedItems[which] = isChecked;
                            }
                        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONArray jsonArray = new JSONArray();
                try {
                    Log.d(LOG_TAG, "buildCheckBoxDialog() mCheckedItems = " +
                            Arrays.toString(mCheckedItems));

                    // Checked options are written in names order, not click order, as
                    // {"label","value"} objects appended at the array's end.
                    for (int i = 0; i < names.length; i++) {
                        JSONObject object = new JSONObject();
                        if (mCheckedItems[i]) {
                            object.put("label", names[i]);
                            object.put("value", values[i]);
                            jsonArray.put(jsonArray.length(), object);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RecycleUtils.replaceOrAddValueInJSON(item, "defaultValue",
                        jsonArray.toString());
                // For two checked labels "A" and "B", the stored text is
                // [{"label":"A",...},{"label":"B",...}], getDefaultEnumValue gives "A,B", and the
                // view shows "A, ...". With nothing checked the array is "[]" and the shown text
                // is "".
                String value_ = RecycleUtils.getEnumValue(mContext,
                        jsonArray.toString());

                if (rowItem != null){
                    // Unlike the radio dialog, the RowItem receives the whole JSON array string
                    // rather than a label.
                    rowItem.setDefaultValue(jsonArray.toString());
                    rowItem.setItem(item);
                }
                textView.setText(value_);

                if (ll != null) {
                    ll.setTag(item.toString());
                }

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Matches by exact, case-sensitive label, returning -1 when nothing matches.
     */
    private static int getSelectedItem(final String json, final String[] names) {
        String value = RecycleUtils.getDefaultEnumValue(json);
        List<String> namesList = Arrays.asList(names);
        return namesList.indexOf(value);
    }

    /**
     * Builds the short display text. Empty input gives the set_value string. Otherwise the labels
     * are split on commas, and only the first is shown, followed by ", ..." when there are more; a
     * label that itself holds a comma is cut at it.
     */
    static String getEnumValue(final Context context, final String json) {
        if(TextUtils.isEmpty(json)){
            return enumDefault(context);
        }
        String value = RecycleUtils.getDefaultEnumValue(json);
        try{
            String[] result = value.split(",");
            value = result[0];
            if (result.length > 1){
                value += ", ...";
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    static String enumDefault(final Context context) {
        return context.getText(R.string.set_value).toString();
    }

    /**
     * Accepts three stored shapes. A JSON array gives its labels joined by "," with no spaces. A
     * JSON object gives its "label". Anything else, such as plain text or an object without
     * "label", makes JSONException fall through to return the input unchanged. For example, "Red"
     * returns "Red".
     */
    public static String getDefaultEnumValue(final String json) {

        if (TextUtils.isEmpty(json)){
            return "";
        }
        try {
            JSONTokener tokener = new JSONTokener(json);
            // nextValue parses only the first value, to choose the branch; the array is then
            // parsed again in full from the same string.
            Object val = tokener.nextValue();
            if (val instanceof JSONArray) {

                try {
                    JSONArray jsonResponse = new JSONArray(json);
                    StringBuilder values = new StringBuilder();
                    for (int i = 0; i < jsonResponse.length(); i++) {
                        JSONObject jsonObject = jsonResponse.getJSONObject(i);
                        String label = jsonObject.getString("label");
                        if (i==0) {
                            values.append(label);
                        } else {
                            values.append(",").append(label);
                        }
                    }
                    return values.toString();
                } catch (JSONException e) {
                    // A broken array element also falls through to return the raw JSON string, not
                    // a partial label list.
                    e.printStackTrace();
                }
            } else {
                JSONObject object = new JSONObject(json);
                return object.getString("label");
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDefaultEnumValue E: " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Every stored label that matches a name sets that index to true, and unknown labels are
     * skipped. For example, labels "B,C" with names [A,B,C] give [false,true,true].
     */
    private static boolean[] getCheckedItems(final String json, final String names[]) {
        boolean [] mCheckedItems = new boolean[names.length];
        Arrays.fill(mCheckedItems, false);
        String value = RecycleUtils.getDefaultEnumValue(json);
        String[] result = value.split(",");
        for(String name : result){
            List<String> namesList = Arrays.asList(names);
            int i = namesList.indexOf(name);
            if (i > -1){
                mCheckedItems[i] = true;
            }
        }
        return mCheckedItems;
    }

    public static SpannableString getSpannableString(final String text1, final String text2){
        // text1 and text2 are joined by a newline, and the size spans are placed by offsets into
        // this joined text.
        final String text = text1 + "\n" + text2;
        SpannableString spannableString = new SpannableString(text);
        int l1 = text1.length();
        int l2 = text.length();
        int l3 = text.length();
        // Everything after text1, meaning the newline and text2, is drawn at 0.55 of the normal
        // size, while text1 keeps its size.
        spannableString.setSpan(new RelativeSizeSpan(0.55f), l1, l2, 0);
        spannableString.setSpan(new RelativeSizeSpan(0.35f),l2,l3,0);
        return spannableString;
    }
}
