/*
 * Opens the bfcs_chat.db database at version 1 and builds the chat table from ChatModel's
 * statement the first time it is created.
 */
package com.renvanex.cs.entity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat history database; its one table is laid out by ChatModel.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "bfcs_chat.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ChatModel.CREATE_TABLE);
    }

    /**
     * With DB_VERSION at 1, no stored database has an older version, so this is not called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
