/*
 * Keeps messages in one SQLite table, _MessageBox, in the "MessageDB" file, and all callers share
 * one instance from getInstance. The private constructor builds the inner SQLiteOpenHelper at
 * schema version 2 and makes sure the table exists. insert, update and delete each fetch the
 * helper's writable database and act on a single row, matched by its _Date text. selectAll returns
 * a cursor it does not close, so closing it is the caller's job.
 */
package com.ixvatra.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixvatra.pai.IxvatraPai;

public class MessageDatabase {

    private SQLHelper sqlHelper;
    private static MessageDatabase mDatabase;

    /**
     * Creates the table on first open. Any version change drops it and builds it again, which
     * throws away every stored message.
     */
    private class SQLHelper extends SQLiteOpenHelper {

        private SQLHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {              
                // _Date is the primary key, so each date string can hold only one message.
                // _SourceID is the only column that may be null.
                String sql = "CREATE TABLE _MessageBox " +
                             "(_Date TEXT NOT NULL PRIMARY KEY," + 
                             "_Content TEXT  NOT NULL," +
                             "_Path TEXT  NOT NULL," +
                             "_SourceID TEXT " + ")";
                db.execSQL(sql);
            } catch (SQLException e) {
                Log.d("SQL error", e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                try {
                    // If the drop throws, onCreate is skipped, so the table is not rebuilt in that
                    // pass.
                    String sql = "drop table _MessageBox";
                    db.execSQL(sql);
                    onCreate(db);
                } catch (SQLException e) {
                    Log.d("SQL error", e.getMessage());
                }
            }

        }
    }

    private MessageDatabase() {        
        sqlHelper = new SQLHelper(IxvatraPai.getContext(), "MessageDB", null, 2);
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // Runs on the first construction. If the table already exists, the CREATE fails and the
        // error is only logged.
        sqlHelper.onCreate(db);
    }    

    public static synchronized MessageDatabase getInstance() {
    		// One instance and helper for the app's life, so one connection to the file.
    		if (mDatabase == null)
    			mDatabase = new MessageDatabase();
        return mDatabase;
    }
    
    /**
     * db.insert reports a key conflict through its return value, which is not checked here. A
     * second insert with a date that is already stored leaves the old row unchanged.
     */
    public void insert(String date, String content, String path, String source) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();        
        ContentValues contentValues = new ContentValues(); 
        contentValues.put("_Date", date);
        contentValues.put("_Content", content);
        contentValues.put("_Path", path);
        contentValues.put("_SourceID", source);
        db.insert("_MessageBox", null, contentValues);            
    }

    /**
     * Only the content and source of the row whose _Date equals date are changed, and _Path keeps
     * its value. If no row matches, nothing changes.
     */
    public void update(String date, String content, String source) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_Content", content);
        contentValues.put("_SourceID", source);
        db.update("_MessageBox", contentValues, "_Date=?", new String[] { date });
    }

    public void delete(String date) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        db.delete("_MessageBox", "_Date=?", new String[] { date });
        db.close();
    }

    /**
     * Rows are sorted by the _Date text in descending order. The comparison is by string, not by
     * parsed date.
     */
    public Cursor selectAll() {
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        return db.query("_MessageBox", new String[] { "_Date", "_Content", "_Path", "_SourceID" }, 
                null, null, null, null, "_Date desc");
    }
    
}
