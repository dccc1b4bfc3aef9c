/*
 * Test helpers that drive the app's screens under Robolectric, whose main looper stays paused
 * until a test idles it. A launch builds the start screen from a real launcher intent and advances
 * the clock past its delay. Each later screen is built from the intent its predecessor actually
 * started. The list helpers read and tap the RecyclerView's attached children, so they see only
 * rows that have been laid out. The preference and database helpers use the same store names as
 * the app, so tests can set up state before a screen starts.
 */
package com.cyvirel.sutrastory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app the way the host does: the launcher intent first, then each started screen. */
public class AppRobot {
    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The explicit class name makes the intent resolve to StartActivity without a package
        // lookup.
        intent.setClassName("com.cyvirel.sutrastory", StartActivity.class.getName());
        return intent;
    }

    /** The app's preferences, where AppUtils keeps every setting. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_SutraStory", Context.MODE_PRIVATE);
    }

    /** The app's file of the database {@code name}, in a databases folder that exists. */
    public static File databaseFile(String name) {
        File file = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "databases/" + name);
        // mkdirs creates the databases folder before a test writes the file; if the folder already
        // exists it simply returns false.
        file.getParentFile().mkdirs();
        return file;
    }

    /** Stores today as the database date, so that no update check downloads. */
    public static void markDatabaseFresh() {
        // commit, not apply, so the date is stored before the next screen reads it.
        prefs().edit().putString("db_date", AppUtils.getTodayDate()).commit();
    }

    /** Starts the launcher screen, lets its delay pass and opens the list it starts. */
    public static MainActivity openList() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcherIntent()).setup().get();
        // A full second lets the start screen's delay run out; with less time, next would find no
        // started screen and throw.
        idle(Duration.ofSeconds(1));
        return next(start, MainActivity.class);
    }

    /** Opens the screen that {@code from} started last, as the host would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each start can be taken only
        // once; ListTest relies on this to prove a tap started one screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // This fails both when nothing was started and when a different screen was started.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup runs create, start, postCreate, resume and visible, so the returned screen is laid
        // out and responds to clicks.
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static void idle(Duration duration) {
        // The paused looper runs only what falls due within the duration; Duration.ZERO runs
        // everything already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static List<String> rows(Activity list) {
        // Idling first lets pending adapter updates and layout reach the RecyclerView, so the
        // children match the current data.
        idle(Duration.ZERO);
        RecyclerView view = list.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows outside the laid-out window are missing; trim
        // removes the padding around each title.
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(((TextView) view.getChildAt(i).findViewById(R.id.simple_text)).getText().toString().trim());
        }
        return rows;
    }

    /** Taps the list row at {@code position} with a down and an up event. */
    public static void tap(Activity list, int position) {
        idle(Duration.ZERO);
        RecyclerView view = list.findViewById(R.id.list);
        View row = view.getChildAt(position);
        // This is the row's centre in RecyclerView coordinates, which is right because getLeft and
        // getTop are relative to the view that receives the events.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart count as a click, not a long press or a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling afterwards runs the click handling that the gesture posts to the looper.
        idle(Duration.ZERO);
    }
}
