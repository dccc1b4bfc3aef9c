package com.cyvirel.sutrastory.database;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvirel.sutrastory.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Serves a prebuilt SQLite file from the app's databases directory, copying it from assets when
 * absent. getReadableDatabase opens the file directly; SQLiteOpenHelper's own open path only checks
 * the version of a copy of an asset, when the helper is made.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static and shared by all instances. Each constructor sets it to the same databases path.
     */
    private static String dataDirPath;
    public SQLiteDatabase database;
    private Activity activity;
    private String dbName;
    private Context context;

    public DatabaseHelper(Activity activity, String dbName) {
        super(activity.getApplicationContext(), dbName, null,
                AppUtils.getVersionCode(activity.getApplicationContext()));
        database = null;
        context = activity.getApplicationContext();
        this.activity = activity;
        this.dbName = dbName;
        dataDirPath = context.getApplicationInfo().dataDir + "/"
                + "databases" + "/";

        // A copy of an asset first goes through the base helper's open path, whose onUpgrade
        // deletes it once the version code has grown, so that the newer asset is copied by
        // getReadableDatabase. Checked once per helper, not on every query.
        try {
            if (AppUtils.fileExists(dataDirPath + this.dbName)
                    && Arrays.asList(context.getAssets().list("")).contains(dbName)) {
                super.getReadableDatabase();
                super.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the asset named dbName over any file at the target path. mkdir creates one level only
     * and relies on the app data directory existing.
     */
    private void copyDatabaseFromAssets() throws IOException {
        File dir = new File(dataDirPath);
        if(!dir.exists()){
            dir.mkdir();
        }

        InputStream assetsDB = null;
        OutputStream outputFile = null;
        try {
            assetsDB = context.getAssets().open(dbName);
            outputFile = new FileOutputStream(dataDirPath + this.dbName);
            byte[] b = new byte[1024];
            while (true) {
                int length = assetsDB.read(b);
                if (length <= 0) {
                    break;
                }
                outputFile.write(b, 0, length);
            }
            outputFile.flush();
            outputFile.close();
            assetsDB.close();
        }catch(IOException ex){
            throw ex;
        }
    }

    private synchronized boolean tryCopyDatabase() {
        try {
            copyDatabaseFromAssets();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private synchronized void openDatabase() {
        try {
            // Opened read-only without localized collators, so the file needs no android_metadata
            // table. On failure database is null.
            database = SQLiteDatabase.openDatabase(dataDirPath + this.dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            e.printStackTrace();
            database = null;
        }
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            if (database.isOpen())
                database.close();
            database = null;
        }
        super.close();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // The asset is copied only when no file exists. An existing file, such as one installed by
        // DatabaseDownloader, is reused as-is.
        if (!AppUtils.fileExists(dataDirPath + this.dbName)) {
            if (!tryCopyDatabase()) {
                return null;
            }
        } else {
            Log.d("SutraStory", this.dbName + " is existed.");
        }

        openDatabase();

        if(database == null){
            Log.e("SutraStory",  "myDataBase == null,can't getReadableDatabase().");
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Do nothing.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Deleting the file makes getReadableDatabase copy it again from assets.
        if(newVersion >= oldVersion){
            Log.d("SutraStory", "Database version higher than old." + "(" + newVersion + ">=" + oldVersion + ")" );
            //rebuild database.
            File dbFile = new File(dataDirPath + this.dbName);
            if(dbFile.delete()){
                Log.d("SutraStory", "deleteDatabase...success." );
            }else{
                Log.e("SutraStory", "deleteDatabase...fail." );
            }
            onCreate(db);
        }
    }
}
