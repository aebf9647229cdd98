package com.garsalor.tc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * ТВК-конвертер
 * Класс доступа к базе данных
 */

public class DatabaseHandler extends SQLiteOpenHelper
{
    /**
     * Column names here must match the CREATE statement in onCreate and the queries below.
     */
    private static final String
            DB_NAME = "TVC_DATA",
            TABLE_NAME = "TVC_DB",
            PATH_ATTR = "path",
            COUNT_ATTR = "count",
            DATE_ATTR = "date",
            NUMB_ATTR = "numb";


    /**
     * Raising this runs onUpgrade on existing installs, and onUpgrade leaves the table as it is.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHandler(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String createCommand = "CREATE TABLE " + TABLE_NAME + "("
                + NUMB_ATTR + " INTEGER PRIMARY KEY,"
                + PATH_ATTR + " VARCHAR(50) NOT NULL, "
                + DATE_ATTR + " DATETIME, "
                + COUNT_ATTR + " INTEGER NOT NULL )";
        db.execSQL(createCommand);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    public void addFile(String path, String dateTime)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues ctv = new ContentValues();
        ctv.put(PATH_ATTR, path);
        ctv.put(DATE_ATTR, dateTime);
        // Every call inserts a new row with count 1, so the same path can appear many times; the
        // recent-files query groups the rows by path for this.
        ctv.put(COUNT_ATTR, 1);
        db.insert(TABLE_NAME, null, ctv);
        db.close();
    }

    public List<String> getMostRecentFiles()
    {
        int maxCount = 3;
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns at most maxCount paths, ordered by each path's latest date as the caller stored
        // it, newest first.
        String q = "SELECT " + PATH_ATTR + " FROM " + TABLE_NAME + " GROUP BY " + PATH_ATTR + " ORDER " + "BY MAX(" + DATE_ATTR + ") DESC LIMIT " + maxCount;
        Cursor crs = db.rawQuery(q, null);
        // Stays null when no rows exist, so callers get null rather than an empty list.
        List<String> lOutput = null;
        if(crs != null)
        {
            if(crs.getCount() > 0)
            {
                crs.moveToFirst();
                lOutput = new ArrayList<>();
                for (int count = 0; count < crs.getCount() && count < maxCount; count++)
                {
                    lOutput.add(crs.getString(0));
                    crs.moveToNext();
                }
            }
            crs.close();
        }
        return lOutput;
    }
}
