package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The CRM accounts of the multi-CRM build (the log table), opened from the settings with
 * "Prefs"=true. A tap on an account selects it for saving, edits it in CrmPreferencesActivity or
 * removes it; "Add an account" makes an account for a CRM of the crm table, selects it and opens
 * CrmPreferencesActivity to fill it in.
 */
public class MultiLogActivity extends ZeroActivity {

    private static final String LOG_TAG = "MultiLogActivity";

    private final ArrayList<GlobalVariables.CrmInfo> accounts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_log);
        list = (ListView) findViewById(R.id.log_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAccountActions(accounts.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /** Reads the accounts again: name, "(current)" for the selected one, "(not signed in)". */
    private void refresh() {
        accounts.clear();
        CrmData.fillArray(accounts, false, false);
        int current = currentLogId();
        adapter.clear();
        for (GlobalVariables.CrmInfo info : accounts) {
            String text = info.name;
            if (info.id == current) text += " " + getString(R.string.multilog_current);
            if (info.flag != 1) text += " " + getString(R.string.multilog_not_logged);
            adapter.add(text);
        }
        boolean empty = accounts.isEmpty();
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        findViewById(R.id.log_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** The log._id of the selected account, as CrmLogInfo keeps it. */
    private int currentLogId() {
        return Crm.getIntPrefsByKey(this, "last_log_id");
    }

    private void showAccountActions(final GlobalVariables.CrmInfo info) {
        String[] actions = {getString(R.string.multilog_select), getString(R.string.multilog_edit), getString(R.string.multilog_remove)};
        new AlertDialog.Builder(this)
                .setTitle(info.name)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            CrmData.setCurrentCrm(info.id);
                            refresh();
                        } else if (which == 1) {
                            editAccount(info.id);
                        } else {
                            confirmRemove(info);
                        }
                    }
                })
                .show();
    }

    /** CrmPreferencesActivity edits the selected account, so the account is selected first. */
    private void editAccount(int logId) {
        if (CrmData.setCurrentCrm(logId)) {
            startActivity(new Intent(this, CrmPreferencesActivity.class));
        }
    }

    private void confirmRemove(final GlobalVariables.CrmInfo info) {
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.multilog_remove_confirm), info.name))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAccount(info.id);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void removeAccount(int logId) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.delete("log", "_id = ?", new String[]{String.valueOf(logId)});
        } catch (Exception e) {
            Log.e(LOG_TAG, "removeAccount E " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        // the selection falls back to another account, or to none
        if (logId == currentLogId()) {
            CrmData.setDfaultCurrentCrm();
        }
        refresh();
    }

    /** Offers the CRMs of the crm table; the chosen one gets a new account. */
    public void addAccountClick(View view) {
        final ArrayList<GlobalVariables.CrmInfo> crms = new ArrayList<>();
        CrmData.fillArray(crms, false, true);
        String[] names = new String[crms.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = crms.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.multilog_choose_crm)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GlobalVariables.CrmInfo crm = crms.get(which);
                        int logId = CrmLogInfo.create(crm.id, crm.name);
                        Log.d(LOG_TAG, "addAccount " + crm.name + " log id " + logId, 3);
                        editAccount(logId);
                    }
                })
                .show();
    }
}
