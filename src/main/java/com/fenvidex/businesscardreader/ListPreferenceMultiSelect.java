package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListPreference whose dialog ticks several entries. The value is the ticked entry values in
 * the order of the entries, joined with "," (for example "English,German"). The number of ticked
 * entries can be kept between a minimum and a maximum, each limit with its message.
 */
@SuppressWarnings("deprecation")
public class ListPreferenceMultiSelect extends ListPreference {

    private static final String LOG_TAG = "ListPreferenceMultiSelect";
    public static final String SEPARATOR = ",";

    /** Says which entries the dialog offers. */
    public interface Filter {
        boolean isEntryVisible(CharSequence entry);
    }

    private Filter filter;
    private int minCount = 0;
    private int maxCount = Integer.MAX_VALUE;
    private String minReachedMsg;
    private String minExceededMsg;
    private String maxReachedMsg;
    private String maxExceededMsg;
    private boolean closeActivityAfterDlg = false;

    /** Ticked state per entry (all entries, shown or not). */
    private boolean[] checked;
    /** The entry index of each row of the dialog. */
    private int[] rowToEntry;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceMultiSelect(Context context) {
        super(context);
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Ticking more than max entries is refused with maxReachedMsg, unticking below min with
     * minReachedMsg. A selection still outside the limits when OK is pressed is not saved, and
     * minExceededMsg or maxExceededMsg is shown. A null message shows nothing.
     */
    public void setEntriesCountConstraint(int min, String minReachedMsg, String minExceededMsg,
                                          int max, String maxReachedMsg, String maxExceededMsg) {
        this.minCount = min;
        this.minReachedMsg = minReachedMsg;
        this.minExceededMsg = minExceededMsg;
        this.maxCount = max;
        this.maxReachedMsg = maxReachedMsg;
        this.maxExceededMsg = maxExceededMsg;
    }

    /** With true the activity that shows the preference finishes when the dialog closes. */
    public void setCloseActivityAfterDlg(boolean close) {
        closeActivityAfterDlg = close;
    }

    /** Public, so that the settings screen can open the dialog itself. */
    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        if (entries == null || values == null || entries.length != values.length) {
            throw new IllegalStateException("ListPreferenceMultiSelect needs entries and entryValues of the same length");
        }
        List<String> selected = split(getValue());
        checked = new boolean[entries.length];
        ArrayList<Integer> rows = new ArrayList<>();
        for (int i = 0; i < entries.length; i++) {
            checked[i] = selected.contains(values[i].toString());
            if (filter == null || filter.isEntryVisible(entries[i])) rows.add(i);
        }
        rowToEntry = new int[rows.size()];
        CharSequence[] rowTexts = new CharSequence[rows.size()];
        final boolean[] rowChecked = new boolean[rows.size()];
        for (int r = 0; r < rowToEntry.length; r++) {
            rowToEntry[r] = rows.get(r);
            rowTexts[r] = entries[rowToEntry[r]];
            rowChecked[r] = checked[rowToEntry[r]];
        }
        builder.setMultiChoiceItems(rowTexts, rowChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                int count = countChecked();
                if (isChecked && count >= maxCount) {
                    refuse(dialog, which, rowChecked, false, maxReachedMsg);
                } else if (!isChecked && count <= minCount) {
                    refuse(dialog, which, rowChecked, true, minReachedMsg);
                } else {
                    checked[rowToEntry[which]] = isChecked;
                }
            }
        });
    }

    /** Puts the row back as it was and shows why. */
    private void refuse(DialogInterface dialog, int row, boolean[] rowChecked, boolean state, String msg) {
        rowChecked[row] = state;
        ((AlertDialog) dialog).getListView().setItemChecked(row, state);
        showMessage(msg);
    }

    private int countChecked() {
        int count = 0;
        for (boolean b : checked) {
            if (b) count++;
        }
        return count;
    }

    private void showMessage(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || checked == null) return;
        int count = countChecked();
        if (count < minCount) {
            showMessage(minExceededMsg);
            return;
        }
        if (count > maxCount) {
            showMessage(maxExceededMsg);
            return;
        }
        CharSequence[] values = getEntryValues();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (!checked[i]) continue;
            if (sb.length() > 0) sb.append(SEPARATOR);
            sb.append(values[i]);
        }
        String value = sb.toString();
        Log.d(LOG_TAG, "onDialogClosed value = " + value, 5);
        if (callChangeListener(value)) {
            setValue(value);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (closeActivityAfterDlg && getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    /** The names of a value, without blanks. */
    public static List<String> split(String value) {
        ArrayList<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(value)) return list;
        for (String s : value.split(SEPARATOR)) {
            if (!TextUtils.isEmpty(s.trim())) list.add(s.trim());
        }
        return list;
    }
}
