/*
 * Reads one news column from two databases, the downloaded "sutrastory_new4.db" first and then the
 * bundled "sutrastory_fixed4", and joins the results into one list. Each public getter reruns the
 * full query. An index taken from getTitles therefore lines up with getText and getImageName only
 * while neither file changes between calls.
 */
package com.cyvirel.sutrastory.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class NewsStore {
    private DatabaseHelper fixedHelper = null;
    private DatabaseHelper newHelper = null;

    public NewsStore(Activity activity) {
        fixedHelper = new DatabaseHelper(activity, "sutrastory_fixed4");
        newHelper = new DatabaseHelper(activity, "sutrastory_new4.db");
    }

    /**
     * Rows from the downloaded file come first, each part sorted by no descending, so index 0 is
     * the newest downloaded item. Returns null when neither database opens or has rows.
     */
    private ArrayList<String> queryColumn(String columnName) {
        int count = 0;
        ArrayList<String> list = null;
        Cursor cursor = null;
        String cmd = null;
        SQLiteDatabase database = null;

        // Each call opens and then closes both databases, so nothing stays open between queries.
        database = newHelper.getReadableDatabase();
        if (database != null) {
            // columnName is pasted into the SQL text, and only the fixed names in this class's
            // getters are passed in.
            cmd = "select " + columnName + " from news ORDER BY no DESC";
            cursor = database.rawQuery(cmd, null);
            count = cursor.getCount();
            if (count > 0) {
                list = new ArrayList<String>();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    list.add(cursor.getString(cursor.getColumnIndex(columnName)));
                    if(cursor.isAfterLast() == false) {
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
            database.close();
        }

        database = fixedHelper.getReadableDatabase();
        if (database != null) {
            cmd = "select " + columnName + " from news ORDER BY no DESC";
            cursor = database.rawQuery(cmd, null);
            count = cursor.getCount();
            if (count > 0) {
                if (list == null) {
                    list = new ArrayList<String>();
                }
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    list.add(cursor.getString(cursor.getColumnIndex(columnName)));
                    if(cursor.isAfterLast() == false) {
                        cursor.moveToNext();
                    }
                }
            }
            cursor.close();
            database.close();
        }

        return list;
    }

    public void closeDatabases() {
        if (fixedHelper != null) {
            fixedHelper.close();
            fixedHelper = null;
        }
        if (newHelper != null) {
            newHelper.close();
            newHelper = null;
        }
    }

    public int getCount() {
        // Counts rows by fetching the whole no column from both files and taking the size of the
        // joined list; null becomes 0.
        ArrayList<String> list_no = queryColumn("no");
        return list_no == null ? 0 : list_no.size();
    }

    public String getImageName(int index) {
        return queryColumn("imagename").get(index);
    }

    public ArrayList<String> getTitles() {
        return queryColumn("title");
    }

    public String getText(int index) {
        return queryColumn("text").get(index);
    }
}
