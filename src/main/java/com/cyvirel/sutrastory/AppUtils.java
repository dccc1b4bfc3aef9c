/*
 * Gathers the static helpers the activities call: Chinese text conversion, orientation and file
 * checks, preference reads and writes, dialogs and toasts, and the background database refresh.
 * isDbOutdated and downloadDatabase share the "db_date" preference. The download stores today's
 * date in the same yyyy-MM-dd form that the staleness check parses back, so the two must keep one
 * pattern. showMessageDialog, showToastMessage and showAboutDialog post their UI work through
 * runOnUiThread, so they can be reached from the download thread. The first two check that the
 * activity is not finishing both before posting and again when the runnable runs. getVersionName
 * and showAboutDialog are instance methods and need an AppUtils object, while the rest are static.
 */
package com.cyvirel.sutrastory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvirel.sutrastory.database.DatabaseDownloader;
import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the app. Every preference read or write here goes to the
 * "pref_SutraStory" file, opened with Context.MODE_PRIVATE.
 */
public class AppUtils {
    /**
     * Converts traditional Chinese to simplified. Returns null for null or empty input.
     */
    public static String transformText(String inputText) {
        // Null and empty input both fall through to null, so callers must be ready for null even
        // when they pass a non-null string.
        if (inputText != null && inputText.length() > 0) {
            return ZhConverterUtil.toSimple(inputText);
        }
        return null;
    }

    /**
     * A null or finishing activity also returns true, so true does not prove portrait.
     */
    public static boolean isInvalidOrPortrait(Activity activity) {
        boolean flag = false;
        // The null and finishing tests short-circuit before getResources is touched, so only a
        // live activity ever has its orientation read; landscape or any other orientation then
        // gives false.
        if (activity == null || activity.isFinishing() || activity.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            flag = true;
        }

        return flag;
    }

    public static boolean hasImageFile(String fileName) {
        boolean flag = false;
        // Looks in a fixed folder at the root of external storage, and if that folder is absent
        // the result is false without testing the file itself.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sutrastory_sql_images/");
        if (dir.exists()) {
            flag = (new File(dir, fileName)).exists();
        }

        return flag;
    }

    /**
     * Returns true when the stored "db_date" lies more than diff days before now or more than diff
     * days after now. With diff 7, a date 10 days old gives true and one 3 days old gives false. A
     * diff of zero or less always gives true. When no date is stored yet, this call stores one and
     * returns false.
     */
    public static boolean isDbOutdated(Activity activity, int diff) {
        boolean outdated = true;
        // This check comes before any preference access, so a window of zero or less never reads
        // or seeds the stored date.
        if(diff <= 0){
            return true;
        }

        String str = getPrefString(activity, "db_date", "");
        if (str == "") {
            // Seeds a fixed first date so that later calls have something to compare with; the
            // seeding call itself reports fresh, so a seed that is already old only shows as stale
            // from the next call on.
            putPrefString(activity, "db_date", "2018-03-28");
            outdated = false;
        } else {
            outdated = false;

            // The pattern must match what getTodayDate writes, or a stored date will fail to
            // parse.
            DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Calendar calendar_db = Calendar.getInstance();
            // On a parse failure calendar_db keeps the current time it got from getInstance, so
            // neither window check fires and the method returns false.
            try {
                calendar_db.setTime(dateformat.parse(str));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar calendar_past = Calendar.getInstance();
            // Example: with diff 7 on the 20th, calendar_past is the 13th; a stored 10th lies
            // before it, so the result is true.
            calendar_past.add(Calendar.DATE, (-1 * diff));
            if (calendar_db != null && calendar_past.after(calendar_db)) { //calendar_past is past date.
                return true;
            }

            Calendar calendar_future = Calendar.getInstance();
            // The same width forward: with diff 7 on the 20th, calendar_future is the 27th, and a
            // stored 28th lies after it, so the result is true.
            calendar_future.add(Calendar.DATE, diff);
            if (calendar_future.before(calendar_db)) {//calendar_future is future date.
                return true;
            }
        }

        return outdated;
    }

    public static boolean fileExists(String path) {
        return (new File(path)).exists();
    }

    /**
     * Uses the same "yyyy-MM-dd" pattern that isDbOutdated parses, so the "db_date" stored after a
     * download can be read back.
     */
    public static String getTodayDate() {
        DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateformat.format(new Date());
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup throws, so callers get 0 instead of an exception;
        // DatabaseHelper passes this value as its database version.
        int verCode = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            verCode = packageManager.getPackageInfo(context
                    .getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verCode;
    }

    public static void showTranslateDialog(final Activity activity, final String message, final String translateText) {
        // Nothing is shown unless the activity is live and the trimmed text is longer than ten
        // characters. Example: "  hello  " trims to 5 characters and is ignored.
        if (activity != null && !activity.isFinishing() && translateText != null && !translateText.trim().isEmpty() && translateText.trim().length() > 10) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(activity.getString(R.string.menu_external_browser));
                // The message is the optional caller message, a blank line, then the warning in
                // parentheses, for example "Open?\n\n(warning)"; a null message leaves only the
                // parenthesised warning.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("(");
                stringBuilder.append(activity.getString(R.string.use_external_browser_warning));
                stringBuilder.append(")");
                String str = stringBuilder.toString();
                if (message != null) {
                    str = message + "\n\n" + str;
                }

                alertDialog.setMessage(str);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.str_yes) + "," + activity.getString(R.string.menu_external_browser), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        try {
                            // The click can arrive after the activity has started finishing, so
                            // that is checked again before launching anything.
                            if(activity == null || activity.isFinishing()){
                                return;
                            }

                            openTranslate(activity, translateText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.str_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while building or showing the dialog is reported through showError,
                // which itself does nothing for a finishing activity.
                showError(activity, "error: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends the text through an ACTION_SEND intent aimed at an explicit component, with English as
     * the source language and the target taken from the current configuration locale. The text and
     * languages are repeated under several extra keys. If that component is not installed,
     * startActivity throws and the message is shown in an error dialog instead.
     */
    private static void openTranslate(Activity activity, String text) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra("key_text_input", text);
            intent.putExtra("key_language_from", "en");
            intent.putExtra("from", "en");
            // locale.toString gives forms such as "zh_TW", which are passed as they are for both
            // target keys.
            Locale locale = activity.getResources().getConfiguration().locale;
            intent.putExtra("key_language_to", locale.toString());
            intent.putExtra("to", locale.toString());
            intent
                    .setComponent(new ComponentName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity"));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showError(activity, e.getLocalizedMessage());
        }
    }

    public static final boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Returns true as soon as any one network reports CONNECTED; a missing service or a
            // null network list gives false.
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static String getPrefString(Activity activity, String key, String defaultValue) {
        // There is no null check here, so the activity must be non-null, unlike in getPrefInt and
        // putPrefInt.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("pref_SutraStory", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static int getPrefInt(Activity activity, String key, int defaultValue) {
        // A null activity returns -1 whatever defaultValue is.
        if(activity == null){
            return -1;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("pref_SutraStory", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void putPrefInt(Activity activity, String key, int value) {
        if(activity == null){
            return;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("pref_SutraStory", Context.MODE_PRIVATE);
        if(sharedPreferences == null){
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // commit writes before it returns, so a later read in the same process sees the new value.
        editor.commit();
    }

    public static void putPrefString(Context context, String key, String value) {
        // Takes a Context rather than an Activity and has no null check, so the caller must pass a
        // live context; the download thread calls it with its activity.
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_SutraStory", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void showError(Activity activity, String message) {
        // A null title makes showMessageDialog leave the title off, so error dialogs show only the
        // message and an OK button.
        showMessageDialog(activity, null, message);
    }

    public static void showMessageDialog(final Activity activity, final String title, final String message) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        // The finishing check is repeated inside the runnable because the activity may start
        // finishing between posting and running.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity == null || activity.isFinishing()){
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // A non-empty title is trimmed before use; a whitespace-only title passes this
                // test and ends up as an empty title.
                if(title != null && !title.isEmpty()){
                    builder.setTitle(title.trim());
                }
                builder.setMessage(message);
                // The null listener still closes the dialog on OK, since an AlertDialog button
                // dismisses the dialog after any click.
                builder.setPositiveButton(R.string.str_ok,
                        null);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    public static void showToast(Activity activity, String text) {
        // Always uses the short toast duration.
        showToastMessage(activity, false, text);
    }

    public static void showToastMessage(final Activity activity, final boolean bLong, final String text) {
        // Null or blank text is dropped here, before anything is posted to the UI thread.
        if(activity == null || activity.isFinishing() || text == null || text.trim().isEmpty()){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activity == null || activity.isFinishing()){
                    return;
                }

                try {
                    if (text != null) {
                        Toast.makeText(
                                activity, text, bLong ? Toast.LENGTH_LONG
                                        : Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * download the server database in a background thread and install it.
     */

    static void downloadDatabase(final Activity activity, final Handler handler) {
        // Runs the download and install off the UI thread. Toasts reach the UI through
        // runOnUiThread. Only a full success stores today's date as "db_date" (read by isDbOutdated)
        // and sends the handler the finished message. An install failure reports unknown_error and a
        // download failure reports down_fail; both send the handler the failed message.
        new Thread() {
            public void run() {
                DatabaseDownloader downloader = new DatabaseDownloader(activity);
                int msgID = 0;
                // Installation runs only after the download succeeds, because installDatabase
                // copies the file that the download just wrote into the databases folder that
                // NewsStore reads.
                if (downloader.downloadServerDatabase()) {
                    if (downloader.installDatabase()) {
                        String dateToday = AppUtils.getTodayDate();
                        // The date is stored only after the install succeeds, so a failed attempt
                        // leaves "db_date" as it was and isDbOutdated keeps its earlier answer.
                        putPrefString(activity, "db_date", dateToday);
                        showToast(activity, activity.getString(R.string.down_success));

                        //send message!
                        if (handler != null) {
                            Message message = new Message();
                            // This is the finished code that the handler's owner checks; the
                            // failure path below sends a different code.
                            message.what = 2455;
                            handler.sendMessage(message);
                        }
                        return;
                    } else {
                        msgID = R.string.unknown_error;
                    }
                }else{
                    msgID = R.string.down_fail;
                }

                if(msgID != 0){
                    showToast(activity, activity.getString(msgID));
                }
                if (handler != null) {
                    handler.sendEmptyMessage(9437238);
                }
            }
        }.start();
    }

    public String getVersionName(Activity context) {
        PackageManager manager = context.getPackageManager();
        // Starts as "0.0" so that a failed lookup still yields a printable name for the about
        // text.
        String name = "0.0";

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        return name;
    }

    public void showAboutDialog(final Activity activity) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        String aboutTitle = "v" + getVersionName(activity) + "\n" +
                activity.getString(R.string.app_name) + "." + "\n" +
                activity.getString(R.string.author_copyright) + "\n" +
                activity.getString(R.string.email) + "\n\n" +
                activity.getString(R.string.ad_desc) + "\n\n" +
                activity.getString(R.string.str_data_source_start) + "\n" +
                activity.getString(R.string.str_data_source1) + "\n" +
                activity.getString(R.string.str_data_source2) + "\n" +
                activity.getString(R.string.str_data_source_end) + "\n\n";

        final TextView textview = new TextView(activity);
        textview.setPadding(50, 50, 50, 50);
        textview.setTypeface(null, Typeface.BOLD);
        // Email addresses in the text become tappable links.
        textview.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        textview.setText(aboutTitle);

        // Below API 23 (M) the form of setTextAppearance that takes a Context is used, and from 23
        // on the single-argument form.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            textview.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        }else {
            textview.setTextAppearance(android.R.style.TextAppearance_Medium);
        }

        // The view is built on the calling thread, and only the dialog is created and shown
        // through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.menu_about)
                        .setIcon(R.drawable.ic_launcher)
                        .setView(textview)
                        .setPositiveButton(R.string.str_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });
    }

}
