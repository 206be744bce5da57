/*
 * Records developer payloads in one SQLite table whose UNIQUE column rejects a payload seen
 * before. insert uses insertOrThrow, so a duplicate surfaces as an SQLException instead of the -1
 * that insert returns. selectByPayload and selectAll read rows in insertion order through one
 * private query, and deleteAll empties the table. Each call opens the database and closes the
 * helper in a finally block; unlike TrackDao, no method is synchronized.
 */
package com.solvoria.android.sdk.purchase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the developer payloads handed to Google Play, so that a payload is never used twice.
 */
public class PayloadDao extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "solvoria_payload.db";

    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "payload";

    private static final String COLUMN_PAYLOAD = "payload";

    public PayloadDao(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_PAYLOAD + " TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops every stored payload, after which the same payloads can be
        // inserted again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public long insert(PayloadEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PAYLOAD, entity.getPayload());
        try {
            // A payload already present violates the UNIQUE constraint, and the SQLException
            // reaches the caller after close has run.
            return getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
        } finally {
            close();
        }
    }

    public PayloadEntity selectByPayload(String payload) {
        List<PayloadEntity> list = select(COLUMN_PAYLOAD + " = ?", new String[] { payload });
        // The UNIQUE column allows at most one match; null means the payload was never stored.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<PayloadEntity> selectAll() {
        return select(null, null);
    }

    public void deleteAll() {
        try {
            getWritableDatabase().delete(TABLE_NAME, null, null);
        } finally {
            close();
        }
    }

    private List<PayloadEntity> select(String selection, String[] selectionArgs) {
        List<PayloadEntity> list = new ArrayList<PayloadEntity>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME, new String[] { COLUMN_PAYLOAD }, selection,
                    selectionArgs, null, null, "_id");
            while (cursor.moveToNext()) {
                PayloadEntity entity = new PayloadEntity();
                entity.setPayload(cursor.getString(0));
                list.add(entity);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return list;
    }
}
