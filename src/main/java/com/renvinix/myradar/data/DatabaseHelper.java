/*
 * Creates the single marker table, named by Marker.BASE_PATH, that CoreProvider reads and writes.
 */
package com.renvinix.myradar.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.renvinix.myradar.f.Marker;

/**
 * Helper class that actually creates and manages provider data repository.
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    // Name of the database file
    private static final String DATABASE_NAME = "MyRadar.db";

    public DatabaseHelper(Context context) {
        // Schema version 1; changing it makes SQLiteOpenHelper call onUpgrade or onDowngrade on
        // existing databases.
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Runs only when the database file doesn't exist yet. The _ID INTEGER PRIMARY KEY column
     * becomes the rowid that insert returns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create Markers table
        db.execSQL("CREATE TABLE " + Marker.BASE_PATH + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                + Marker.Columns.TYPE + " TEXT,"
                + Marker.Columns.NAME + " TEXT,"
                + Marker.Columns.LATITUDE + " INTEGER,"
                + Marker.Columns.LONGITUDE + " INTEGER,"
                + Marker.Columns.COLOR + " INTEGER,"
                + Marker.Columns.ADDED_ON + " INTEGER "
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces SQLiteOpenHelper's default downgrade handling, which throws an
        // exception.
        onUpgrade(db, oldVersion, newVersion);
    }
}
