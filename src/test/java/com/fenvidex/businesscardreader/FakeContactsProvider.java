/*
 * Records every insert made through a ContentResolver in one static list and tags each row with
 * its URI path, so tests can read back the groups, raw contacts and data rows the app wrote. query
 * answers from that same list with only an id and a title column, and data filters the list by
 * mime type. The list is static and onCreate clears it, so each new provider instance starts empty
 * and every instance sees the same rows.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts for tests: keeps the rows inserted into it (groups, raw contacts, data). */
public class FakeContactsProvider extends ContentProvider {

    /** Every inserted row, with its table (the URI's path) under "table". */
    public static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so later changes by the caller don't alter the stored row.
        ContentValues row = new ContentValues(values);
        row.put("table", uri.getPath());
        rows.add(row);
        // The id is the row's 1-based position in the whole list, not within its table: a group
        // inserted after two data rows gets id 3.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE});
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getAsString("table").equals(uri.getPath())) {
                // i + 1 gives the same id that insert returned, so a group found here matches the
                // URI the app got back.
                cursor.addRow(new Object[]{i + 1, rows.get(i).getAsString(ContactsContract.Groups.TITLE)});
            }
        }
        return cursor;
    }

    /** The data rows of a mime type. */
    public static List<ContentValues> data(String mimeType) {
        List<ContentValues> list = new ArrayList<>();
        for (ContentValues row : rows) {
            if (mimeType.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) list.add(row);
        }
        return list;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
