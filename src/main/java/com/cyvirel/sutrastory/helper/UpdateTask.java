/*
 * Splits an update check between threads: doInBackground decides whether to download and runs both
 * the download and install steps off the main thread, and onPostExecute acts on the main thread
 * only after a full install. Only a success changes stored state or the screen.
 */
package com.cyvirel.sutrastory.helper;

import android.app.Activity;
import android.os.AsyncTask;

import com.cyvirel.sutrastory.AppUtils;
import com.cyvirel.sutrastory.database.DatabaseDownloader;

/**
 * The list screen's own update check: when the network is up and the stored "db_date" is stale,
 * downloads and installs the server database in the background, stores today's date and
 * recreates the activity so that the list shows the new rows.
 */
public class UpdateTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;

    public UpdateTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Returning false makes onPostExecute do nothing, so an offline device or a database that
        // is not outdated neither downloads nor reloads.
        if (!AppUtils.isNetworkConnected(activity) || !AppUtils.isDbOutdated(activity, 1)) {
            return false;
        }
        DatabaseDownloader downloader = new DatabaseDownloader(activity);
        // With &&, installDatabase runs only after a successful download, and a failure in either
        // step yields false.
        return downloader.downloadServerDatabase() && downloader.installDatabase();
    }

    @Override
    protected void onPostExecute(Boolean installed) {
        if (installed) {
            // The date is written only after an install, so a failed attempt keeps the stale date
            // and the next check tries again.
            AppUtils.putPrefString(activity, "db_date", AppUtils.getTodayDate());
            // A finishing activity is not recreated, but the date is still recorded.
            if (!activity.isFinishing()) {
                activity.recreate();
            }
        }
    }
}
