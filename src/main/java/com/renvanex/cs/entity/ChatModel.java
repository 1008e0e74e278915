/*
 * Stores chat entries in one SQLite table keyed by ChatEntity.hashCode. save inserts a list in one
 * transaction and ignores keys already present. load returns all rows in time order, and
 * deleteBefore prunes old ones.
 */
package com.renvanex.cs.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved chat rows. ChatEntity.hashCode is the row's key, so saving the whole list again adds only
 * the rows not saved before.
 */
public class ChatModel {

    static final String TABLE = "chat";
    static final String CREATE_TABLE = "CREATE TABLE " + TABLE
            + " (id INTEGER PRIMARY KEY, type INTEGER, time INTEGER, content TEXT)";

    public static List<ChatEntity> load(SQLiteDatabase db) {
        List<ChatEntity> list = new ArrayList<>();
        // Ordering by rowid after time keeps entries with equal timestamps in insertion order.
        Cursor c = db.query(TABLE, new String[] {"type", "time", "content"}, null, null, null, null, "time, rowid");
        try {
            while (c.moveToNext()) {
                list.add(new ChatEntity(c.getInt(0), c.getLong(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void save(SQLiteDatabase db, List<ChatEntity> list) {
        // The whole list is one transaction: if anything throws before setTransactionSuccessful,
        // endTransaction rolls every insert back.
        db.beginTransaction();
        try {
            for (ChatEntity entity : list) {
                ContentValues values = new ContentValues();
                values.put("id", entity.hashCode());
                values.put("type", entity.chatType);
                values.put("time", entity.timestamp);
                values.put("content", entity.content);
                // CONFLICT_IGNORE skips a row whose id is present, so of two entries with one hash
                // only the first saved is kept.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteBefore(SQLiteDatabase db, long time) {
        // The comparison is strict, so a row stamped exactly at time stays.
        db.delete(TABLE, "time < ?", new String[] {String.valueOf(time)});
    }
}
