/*
 * Creates the SQLite file that holds stored requests in one table, requests, with one row per
 * request and its fields spread over columns. Any version change drops that table together with
 * all rows stored in it, then creates it again.
 */
package com.valsalor.dvsdk.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: the "requests" table holds requests kept for a later send.
 */
class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dvsdk_requests.db";
    private static final int DATABASE_VERSION = 1;

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE requests (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "requestId INTEGER, requestStatusColumn INTEGER, type INTEGER, videoRequestType INTEGER, "
                + "apiKey TEXT, webViewUrl TEXT, mainWindowName TEXT, viewsFoundCount INTEGER, javaScriptEnabled INTEGER, "
                + "adWidth INTEGER, adHeight INTEGER, measuredMilliseconds INTEGER, initTimeMilliseconds INTEGER, "
                + "errorMessage TEXT, impressionId TEXT, viewId INTEGER, requestUrl TEXT, longitude REAL, latitude REAL, "
                + "orientation INTEGER, audioBucket INTEGER, isNative INTEGER, additionalParams TEXT");
        // Appends thirteen columns, buckets0 to buckets12, one for each index 0 to 12 that the
        // display bucket selector can return.
        for (int i = 0; i < 13; i++) {
            sql.append(", buckets").append(i).append(" INTEGER");
        }
        sql.append(")");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS requests");
        onCreate(db);
    }
}
