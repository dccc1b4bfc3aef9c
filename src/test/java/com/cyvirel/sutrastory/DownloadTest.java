/*
 * Runs the database download end to end against a local HTTP server. The server hands out a
 * two-row news database built in setUp and counts every request. Tests point the stored db_url at
 * it and set an old db_date to make the data stale. They then start the update from the list menu,
 * from the launch screen, or from the list screen's own check. The download runs on another thread
 * while Robolectric's main looper stays paused, so await alternates real sleeps with idling until
 * the expected toast, dialog state or date appears.
 */
package com.cyvirel.sutrastory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The database download, served by a static file server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private HttpServer server;
    /**
     * The server thread increments this and the test thread reads it, so offline and fresh-date
     * tests can assert that no request was ever served.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private byte[] database;

    @Before
    public void setUp() throws Exception {
        // createTempFile leaves an empty file, which is deleted so that openOrCreateDatabase
        // starts from nothing at that path.
        File file = File.createTempFile("server", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This is the same schema the app's store uses, with numbers 6 and 7 above the shipped 1
        // to 5, so after an install the new stories head the list.
        db.execSQL("CREATE TABLE news (no INTEGER, title TEXT, text TEXT, imagename TEXT)");
        db.execSQL("INSERT INTO news VALUES (6, '新的故事', '這是伺服器上的新故事。', NULL)");
        db.execSQL("INSERT INTO news VALUES (7, '最新的故事', '這是伺服器上最新的故事。', NULL)");
        db.close();
        database = Files.readAllBytes(file.toPath());
        // Port 0 picks a free port; setUrl reads the real port back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sutrastory_new4.db", exchange -> {
            downloads.incrementAndGet();
            // The length header is exact, so the client reads the whole file and the response then
            // ends.
            exchange.sendResponseHeaders(200, database.length);
            exchange.getResponseBody().write(database);
            exchange.close();
        });
        server.start();
        setUrl("/sutrastory_new4.db");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setUrl(String path) {
        AppRobot.prefs().edit().putString("db_url", "http://127.0.0.1:" + server.getAddress().getPort() + path).commit();
    }

    private static void setDbDate(String date) {
        AppRobot.prefs().edit().putString("db_date", date).commit();
    }

    private static File installed() {
        // A downloaded database sits under this name in the app's databases folder.
        return AppRobot.databaseFile("sutrastory_new4.db");
    }

    private static void goOffline() {
        // Every network is marked disconnected, so the app's connectivity check reports that it is
        // offline.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Runs the main looper while the download thread works, until {@code done}. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // This allows up to 500 rounds of 10 ms, about five seconds. Each round sleeps so the
        // worker thread moves on, then idles so its posted results run on the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppRobot.idle(Duration.ofMillis(10));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * These are the top three rows after an install: the two served stories, newest first, then
     * the newest shipped one.
     */
    private static final List<String> UPDATED = List.of("(7) 最新的故事", "(6) 新的故事", "(5) 過河的竹筏");

    @Test
    public void menuUpdateInstallsTheServerDatabaseAndReloadsTheList() throws Exception {
        // A fresh date lets the list start without its own background download. The stale date is
        // set only afterwards, so the menu's download is the only one.
        AppRobot.markDatabaseFresh();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        setDbDate("2018-03-28");
        shadowOf(controller.get()).clickMenuItem(R.id.menu_update);
        // The menu shows a progress dialog while the download runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The success toast and the closing of the dialog happen separately, so the test waits for
        // each one.
        await(() -> controller.get().getString(R.string.down_success).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> !progress.isShowing());
        // A successful update stores today's date.
        assertEquals(AppUtils.getTodayDate(), AppRobot.prefs().getString("db_date", ""));
        assertEquals(UPDATED, AppRobot.rows(controller.get()).subList(0, 3));
    }

    @Test
    public void menuUpdateFailsOfflineAndOnAServerError() throws Exception {
        AppRobot.markDatabaseFresh();
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No context matches this path, so the server answers 404 and the handler's counter stays
        // at 0.
        setUrl("/missing.db");
        shadowOf(list).clickMenuItem(R.id.menu_update);
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> list.getString(R.string.down_fail).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> !progress.isShowing());
        // A failed download leaves no installed file behind.
        assertFalse(installed().exists());

        goOffline();
        shadowOf(list).clickMenuItem(R.id.menu_update);
        // When offline, the toast is already shown when the click returns. The counter is still 0,
        // because the 404 above never reached the counting handler.
        assertEquals(list.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.get());
    }

    @Test
    public void launchUpdatesAStaleDownloadedDatabaseBeforeOpeningTheList() throws Exception {
        setDbDate("2018-03-28");
        // An existing file under the downloaded name, here empty, plus the old date makes the
        // launch screen update before it opens the list.
        Files.write(installed().toPath(), new byte[0]);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, AppRobot.launcherIntent()).setup().get();
        // The launch screen shows a ProgressDialog while it downloads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> start.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, downloads.get());
        // The date is refreshed before the list is built, so the list does not start a download of
        // its own and the single request stays the only one.
        AppRobot.markDatabaseFresh();
        assertEquals(UPDATED, AppRobot.rows(AppRobot.next(start, MainActivity.class)).subList(0, 3));
    }

    @Test
    public void launchOpensTheListWhenTheUpdateFails() throws Exception {
        setDbDate("2018-03-28");
        setUrl("/missing.db");
        Files.write(installed().toPath(), new byte[0]);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, AppRobot.launcherIntent()).setup().get();
        // After a failed update, the start screen still closes its dialog, finishes and starts the
        // list.
        await(() -> start.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        AppRobot.next(start, MainActivity.class);
    }

    @Test
    public void launchOpensTheListAfterOneSecondOrAtOnceOffline() {
        AppRobot.markDatabaseFresh();
        Activity start = Robolectric.buildActivity(StartActivity.class, AppRobot.launcherIntent()).setup().get();
        // At 900 ms nothing has started yet; at a full second the list starts.
        AppRobot.idle(Duration.ofMillis(900));
        assertNull(shadowOf(start).getNextStartedActivity());
        AppRobot.idle(Duration.ofMillis(100));
        AppRobot.next(start, MainActivity.class);

        // When offline, the launch screen skips the check and starts the list as soon as the
        // looper idles, without the one-second wait.
        goOffline();
        start = Robolectric.buildActivity(StartActivity.class, AppRobot.launcherIntent()).setup().get();
        AppRobot.idle(Duration.ZERO);
        AppRobot.next(start, MainActivity.class);
        assertEquals(0, downloads.get());
    }

    @Test
    public void listScreenChecksForAStaleDatabaseInTheBackground() throws Exception {
        AppRobot.markDatabaseFresh();
        // This first list screen has a fresh date and does not download; only the second one,
        // built after the date goes stale, does.
        Robolectric.buildActivity(MainActivity.class).setup();
        setDbDate("2018-03-28");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The background check is over once the stored date becomes today.
        await(() -> AppUtils.getTodayDate().equals(AppRobot.prefs().getString("db_date", "")));
        // Idling runs the main-looper work that follows the install before the count and the rows
        // are read.
        AppRobot.idle(Duration.ZERO);
        assertEquals(1, downloads.get());
        assertEquals(UPDATED, AppRobot.rows(controller.get()).subList(0, 3));
    }
}
