/*
 * Checks the article screen: its title, text and optional image, closing, font size, speech and
 * translation. Every test stores a fresh database date so that no download runs. Most tests then
 * launch the app, wait for the list and tap a row, so the article receives the intent the list
 * builds. The shadowed speech engine never reports init by itself, so tests call its listener and
 * then idle the looper. Dialog tests take the latest AlertDialog and click its buttons directly.
 */
package com.cyvirel.sutrastory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * These are the first words of the article at list row 4; tests match the start of the shown,
     * spoken and translated text against them.
     */
    private static final String STORY_ONE = "國王為佛陀點了上萬盞燈";

    @Before
    public void setUp() {
        // A fresh date means no launch in this class starts a download before the list opens.
        AppRobot.markDatabaseFresh();
    }

    /** Opens the article of list row {@code position} by tapping it. */
    private static ContentActivity open(int position) {
        MainActivity list = AppRobot.openList();
        AppRobot.tap(list, position);
        return AppRobot.next(list, ContentActivity.class);
    }

    private static String text(ContentActivity article) {
        return ((TextView) article.findViewById(R.id.tv_content_text)).getText().toString();
    }

    private static int imageVisibility(ContentActivity article) {
        // Idling first runs anything the screen posted, so visibility is read after the screen has
        // settled.
        AppRobot.idle(Duration.ZERO);
        return article.findViewById(R.id.img).getVisibility();
    }

    /** The speech engine reports that it has started, as a device's engine does once bound. */
    private static ShadowTextToSpeech engineStarted() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppRobot.idle(Duration.ZERO);
    }

    @Test
    public void articleShowsTitleTextAndItsImageOnlyWhenTheFileExists() throws Exception {
        // The list shows five rows with the newest first, so row 4 holds article 1.
        ContentActivity article = open(4);
        assertEquals("1.貧女的一盞燈", article.getSupportActionBar().getTitle());
        // The shown text starts with a space and the bracketed article number, and the story
        // follows.
        assertTrue(text(article).startsWith(" (1) " + STORY_ONE));
        // No image file exists yet, so the image view is hidden.
        assertEquals(View.GONE, imageVisibility(article));

        File dir = new File(Environment.getExternalStorageDirectory(), "sutrastory_sql_images");
        dir.mkdirs();
        // Copying a real PNG to lamp.png in the sutrastory_sql_images folder on external storage
        // gives article 1 an image file; article 2, at row 3, still has none.
        Files.copy(new File("src/main/res/drawable/ic_launcher.png").toPath(), new File(dir, "lamp.png").toPath());
        // A newly opened article 1 finds the file and shows the image, while article 2 keeps it
        // hidden.
        assertEquals(View.VISIBLE, imageVisibility(open(4)));
        assertEquals(View.GONE, imageVisibility(open(3)));
    }

    @Test
    public void upAndExitCloseTheArticle() {
        ContentActivity article = open(0);
        // The up arrow finishes the screen; a new article is then opened because a finishing
        // screen cannot be used for the exit check.
        shadowOf(article).clickMenuItem(android.R.id.home);
        assertTrue(article.isFinishing());
        article = open(0);
        shadowOf(article).clickMenuItem(R.id.menu_exit);
        assertTrue(article.isFinishing());
    }

    @Test
    public void fontSizeChangesTheTextAtOnce() {
        ContentActivity article = open(0);
        shadowOf(article).clickMenuItem(R.id.menu_change_font_size);
        // Item 0 of the size dialog is 16. It changes the shown text without reopening the article
        // and is stored as i_font_size.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 16
        TextView view = article.findViewById(R.id.tv_content_text);
        // getTextSize returns pixels, so dividing by scaledDensity gives sp; 16 sp must come back
        // as 16 within 0.01.
        assertEquals(16f, view.getTextSize() / article.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals(16, AppRobot.prefs().getInt("i_font_size", 0));
    }

    @Test
    public void speakReadsTheTextAndStopDropsPendingSpeech() {
        // Chinese must be marked available; without it, pressing speak offers the voice download
        // instead, as withoutAVoice shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        ContentActivity article = open(4);
        ShadowTextToSpeech tts = engineStarted();
        // Stop is pressed before the looper idles, so the speech queued by speak is cancelled and
        // nothing is spoken.
        article.findViewById(R.id.btn_speak).performClick();
        article.findViewById(R.id.btn_stop).performClick();
        AppRobot.idle(Duration.ofSeconds(1));
        assertNull(tts.getLastSpokenText());

        // The menu item reads the same text, and it flushes anything still queued.
        shadowOf(article).clickMenuItem(R.id.menu_tts);
        AppRobot.idle(Duration.ofSeconds(1));
        assertTrue(tts.getLastSpokenText().startsWith(STORY_ONE));
        // QUEUE_FLUSH replaces any queued speech instead of appending to it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    }

    @Test
    public void speechWorksAgainAfterTheArticleLeftTheScreen() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        MainActivity list = AppRobot.openList();
        AppRobot.tap(list, 4);
        ActivityController<ContentActivity> controller = AppRobot.nextController(list, ContentActivity.class);
        // The screen is paused, stopped and resumed before the engine reports init, to show that
        // leaving the screen does not stop later speech.
        controller.pause().stop().start().resume();
        ShadowTextToSpeech tts = engineStarted();
        controller.get().findViewById(R.id.btn_speak).performClick();
        AppRobot.idle(Duration.ofSeconds(1));
        assertTrue(tts.getLastSpokenText().startsWith(STORY_ONE));
    }

    @Test
    public void speakFromTheMenuWithAnEmptyStoreSpeaksNothing() throws Exception {
        // no text has been read yet in this process, and the shipped store has no rows
        Field text = ContentActivity.class.getDeclaredField("contentText");
        // Setting a field with a null target works only for a static field, so this clears the
        // text that all article screens share.
        text.setAccessible(true);
        text.set(null, null);
        // Writing zero bytes under the name sutrastory_fixed4 is how the shipped store gets
        // emptied.
        Files.write(AppRobot.databaseFile("sutrastory_fixed4").toPath(), new byte[0]);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // The screen is built without an intent, so it receives no article number from a list.
        ContentActivity article = Robolectric.buildActivity(ContentActivity.class).setup().get();
        ShadowTextToSpeech tts = engineStarted();
        shadowOf(article).clickMenuItem(R.id.menu_tts);
        AppRobot.idle(Duration.ofSeconds(1));
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void withoutAVoiceTheDownloadIsOfferedAndCancelClosesTheArticle() {
        ContentActivity article = open(4);
        engineStarted();
        article.findViewById(R.id.btn_speak).performClick();
        // Pressing speak first asks the engine to check its voice data, through an activity
        // started for a result.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(article).getNextStartedActivity().getAction());
        // The download dialog appears only after the looper idles.
        AppRobot.idle(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button first tries the store app's URI for the speech engine's page.
        assertEquals("market://details?id=com.googlecode.eyesfree.espeak",
                shadowOf(article).getNextStartedActivity().getDataString());

        // without a market app the web page opens instead
        String page = "http://play.google.com/store/apps/details?id=com.googlecode.eyesfree.espeak";
        // With checkActivities on, starting an intent that nothing resolves fails. The market URI
        // therefore fails, and only the web page resolves, to the browser registered below.
        shadowOf(article.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(article.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // The same dialog is still on screen, so its positive button is clicked a second time.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(page, shadowOf(article).getNextStartedActivity().getDataString());

        // A MISSING_DATA result for the check request shows a new dialog, separate from the first
        // one.
        shadowOf(article).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
                TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(again == dialog);
        // Declining the download finishes the article.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(article.isFinishing());
    }

    @Test
    public void translateOffersTheStartOfTheTextAndYesStartsTheTranslator() {
        ContentActivity article = open(4);
        // The translate button shows the start of the text in a confirmation dialog.
        article.findViewById(R.id.btn_transfer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(STORY_ONE));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent translate = shadowOf(article).getNextStartedActivity();
        // Yes starts a component of the translator package and passes the text as EXTRA_TEXT.
        assertEquals("com.google.android.apps.translate", translate.getComponent().getPackageName());
        assertTrue(translate.getStringExtra(Intent.EXTRA_TEXT).startsWith(STORY_ONE));

        // Here the second argument is null and the text is short; no new dialog appears, so the
        // latest dialog is still the earlier one.
        AppUtils.showTranslateDialog(article, null, " 十個字以內的短文字 ");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
