/*
 * Stores tracks waiting to be sent in one SQLite table, one row per TrackEntity, with its params
 * map serialized as JSON. Expiry is measured from the creation time in seconds. deleteExpired
 * removes rows older than now minus expiredTime, and selectUnExpired skips them and returns the
 * oldest remaining rows first, up to a limit. Every operation is synchronized and closes the
 * helper in a finally block. Calls from several threads therefore run one at a time, and no
 * connection stays open between them.
 */
package com.solvoria.android.sdk.common.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvoria.android.sdk.common.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 未送信トラックのDB。有効期限は秒で指定します。各操作の後にDBを閉じます。
 */
class TrackDao extends SQLiteOpenHelper {

    private static final String DB_NAME = "solvoria_track.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "track";
    private static final String COL_ID = "_id";
    private static final String COL_ACTION = "action";
    private static final String COL_OPTION = "option";
    private static final String COL_PARAMS = "params";
    private static final String COL_CREATED_AT = "created_at";

    TrackDao(Context context) {
        // The application context is kept, so the helper holds no activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ACTION + " TEXT, " + COL_OPTION + " TEXT, " + COL_PARAMS + " TEXT, "
                + COL_CREATED_AT + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so unsent tracks are discarded instead of migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * 保存して、採番したIDを entity に設定します。
     */
    synchronized long insert(TrackEntity entity) {
        ContentValues values = new ContentValues();
        values.put(COL_ACTION, entity.getAction());
        values.put(COL_OPTION, entity.getOption());
        values.put(COL_PARAMS, JsonUtils.toJson(entity.getParams()));
        values.put(COL_CREATED_AT, entity.getCreatedAt());
        try {
            // SQLiteDatabase.insert returns -1 on failure, and that value is then set as the
            // entity id and returned as well.
            long id = getWritableDatabase().insert(TABLE, null, values);
            entity.setId(id);
            return id;
        } finally {
            close();
        }
    }

    synchronized void delete(long id) {
        try {
            getWritableDatabase().delete(TABLE, COL_ID + " = ?", new String[] { String.valueOf(id) });
        } finally {
            close();
        }
    }

    /**
     * 作成から expiredTime 秒を過ぎたトラックを削除します。
     */
    synchronized void deleteExpired(long expiredTime) {
        try {
            // The strict < keeps a row created exactly at the limit, matching the >= in
            // selectUnExpired, so each row falls into exactly one of the two queries.
            getWritableDatabase().delete(TABLE, COL_CREATED_AT + " < ?",
                    new String[] { String.valueOf(limitTime(expiredTime)) });
        } finally {
            close();
        }
    }

    /**
     * 作成から expiredTime 秒以内のトラックを古い順に limit 件まで返します。
     */
    @SuppressWarnings("unchecked")
    synchronized List<TrackEntity> selectUnExpired(long expiredTime, int limit) {
        List<TrackEntity> list = new ArrayList<TrackEntity>();
        // Ordering by the autoincrement _id gives insertion order, and the limit is passed as the
        // text of the LIMIT clause.
        Cursor cursor = getReadableDatabase().query(TABLE, null, COL_CREATED_AT + " >= ?",
                new String[] { String.valueOf(limitTime(expiredTime)) }, null, null, COL_ID + " ASC",
                String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                // The raw LinkedHashMap keeps the JSON key order; the unchecked cast treats its
                // keys and values as strings.
                Map<String, String> params = JsonUtils.fromJson(
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_PARAMS)), LinkedHashMap.class);
                list.add(new TrackEntity(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_ACTION)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_OPTION)),
                        params,
                        cursor.getLong(cursor.getColumnIndexOrThrow(COL_CREATED_AT))));
            }
        } finally {
            // The cursor and then the helper are closed even when reading a row throws.
            cursor.close();
            close();
        }
        return list;
    }

    private static long limitTime(long expiredTime) {
        // Example: now = 1,000,000 s and expiredTime = 86400 give 913600; rows created before
        // 913600 count as expired.
        return System.currentTimeMillis() / 1000 - expiredTime;
    }
}
