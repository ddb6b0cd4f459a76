/*
 * Stand-in for AWS Cognito Sync's Dataset: records kept in a SharedPreferences file on the
 * device. synchronize() has no server to merge with: it reports the local records as the synced
 * state, on a background thread as the SDK does.
 */
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dataset {

    public interface SyncCallback {
        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }

    private final SharedPreferences store;

    Dataset(Context context, String name) {
        store = context.getSharedPreferences("cognito_dataset_" + name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return store.getString(key, null);
    }

    public void put(String key, String value) {
        store.edit().putString(key, value).commit();
    }

    public void putAll(Map<String, String> values) {
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, String> e : values.entrySet()) editor.putString(e.getKey(), e.getValue());
        editor.commit();
    }

    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> e : store.getAll().entrySet()) all.put(e.getKey(), String.valueOf(e.getValue()));
        return all;
    }

    public void delete() {
        store.edit().clear().commit();
    }

    public void resolve(List<Record> remoteRecords) {
        SharedPreferences.Editor editor = store.edit();
        for (Record r : remoteRecords) editor.putString(r.getKey(), r.getValue());
        editor.commit();
    }

    /**
     * The SDK passes onSuccess only the records the sync changed. This stub hands it every local
     * record and never calls onConflict, onDatasetDeleted, onDatasetsMerged or onFailure.
     */
    public void synchronize(final SyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Record> records = new ArrayList<>();
                for (Map.Entry<String, String> e : getAll().entrySet()) records.add(new Record(e.getKey(), e.getValue()));
                callback.onSuccess(Dataset.this, records);
            }
        }).start();
    }
}
