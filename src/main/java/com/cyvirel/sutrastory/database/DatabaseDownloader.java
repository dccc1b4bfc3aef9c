/*
 * Fetches the server copy of the news database into the app's private files, then copies it into
 * the app's databases directory, where a DatabaseHelper opens a file of the same name.
 * downloadServerDatabase reads the URL from preferences and passes it to downloadFromUrl.
 * downloadFromUrl checks the URL's shape before fetchToFile streams it to disk. installDatabase
 * must be called afterwards, because it reads the file fetchToFile wrote. Each stage reports
 * success as a boolean and logs its failures.
 */
package com.cyvirel.sutrastory.database;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyvirel.sutrastory.AppUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;

public class DatabaseDownloader {
    private Activity activity = null;
    private String dataDirPath = null;

    public DatabaseDownloader(Activity activity) {
        this.activity = activity;
        // This is the same databases folder that DatabaseHelper builds, so an installed file
        // replaces the one NewsStore opens.
        dataDirPath = activity.getApplicationInfo().dataDir + "/"
                + "databases" + "/";
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1, then flushes and closes the output; the
     * input is left open for the caller. A null stream gives false at once.
     */
    private boolean copyStream(OutputStream os, InputStream is) {
        if (os == null || is == null) {
            return false;
        }
        boolean result = false;
        try {
            byte[] b = new byte[1024];
            while (true) {
                int length = is.read(b);
                if (length <= 0) {
                    break;
                }
                os.write(b, 0, length);
            }
            os.flush();
            os.close();
            result = true;
        } catch (IOException ex) {
            result = false;
            Log.e("SutraStory", "failed to copy File: " + ex.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Writes to the private file "sutrastory_new4.db", replacing earlier contents. Any
     * exception makes it return false, and bytes already written stay in the file.
     */
    private boolean fetchToFile(Context context, String urlPath) {
        InputStream is = null;
        OutputStream os = null;
        URL url = null;
        boolean result = false;
        try {
            url = new URL(urlPath);
            // The output file is opened before the connection, so a connection that fails still
            // leaves this file truncated to empty.
            os = new BufferedOutputStream(
                    context.openFileOutput("sutrastory_new4.db", Context.MODE_PRIVATE));
            is = url.openConnection().getInputStream();
            byte[] buff = new byte[1024];
            while (true) {
                int length = is.read(buff);
                // Only -1 ends this loop, unlike the test for 0 or less in copyStream.
                if (length == -1) {
                    break;
                }
                os.write(buff, 0, length);
            }
            Log.d("SutraStory", "Downloaded Successfully.");
            result = true;
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            Log.e("SutraStory", "error! UnknownHostException.");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("SutraStory", "error! download file fail.");
        } finally {
            // The streams are closed in finally so that they close on both success and failure;
            // close errors are only logged and do not change result.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
            } catch (UnknownHostException ex1) {
                ex1.printStackTrace();
                Log.e("SutraStory", "error! UnknownHostException.");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public boolean installDatabase() {
        InputStream is = null;
        OutputStream os = null;
        boolean result = false;
        try {
            is = activity.openFileInput("sutrastory_new4.db");
            // Overwrites any existing file of the same name in the databases folder.
            os = new FileOutputStream(dataDirPath + "sutrastory_new4.db");
            // result comes only from copyStream; the finally block below closes both streams, and
            // a close failure is logged without changing result.
            result = copyStream(os, is);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e("SutraStory", "please update database by menu.", ex);
            result = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("SutraStory", "Server Database was not found - did it download correctly?", ex);
            result = false;
        } finally {
            try {
                if (os != null) {
                    os.flush();
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex1) {
                Log.e("SutraStory", "failed to close databases");
            }
        }

        return result;
    }

    /**
     * Exceptions are shown through showError, which posts to the UI thread, so this can run on the
     * download thread. The URL comes from the "db_url" preference, which defaults to the file
     * host's address.
     */
    public boolean downloadServerDatabase() {
        boolean result = false;
        try {
            result = downloadFromUrl(activity, AppUtils.getPrefString(activity, "db_url",
                    "https://onedrive.live.com/download?cid=YOUR_CID&resid=YOUR_RESID&authkey=YOUR_AUTHKEY"));
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showError(activity, ex.getLocalizedMessage());
            result = false;
        }
        return result;
    }

    public boolean downloadFromUrl(Context context, String urlPath) {
        boolean result = false;
        int slashPosition = urlPath.lastIndexOf('/');
        if (urlPath.lastIndexOf('.') < 1 || slashPosition < 0 || slashPosition >= urlPath.length() - 1) {
            Log.e("SutraStory", "path or file name error.");
            result = false;
        } else {
            result = fetchToFile(context, urlPath);
        }
        return result;
    }
}
