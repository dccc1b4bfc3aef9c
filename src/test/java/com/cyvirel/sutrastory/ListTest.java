/*
 * Checks the article list screen: row colours and taps, the GB and Big5 character choice and
 * whether it is stored, the font size dialog, replacing an older copy of the shipped database, and
 * the about and exit menus. Each test stores a fresh database date first so no download gets in
 * the way. The list is opened through the launcher. Rows and taps go through AppRobot, which reads
 * laid-out children, so the positions here are positions on screen.
 */
package com.cyvirel.sutrastory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    @Before
    public void setUp() {
        AppRobot.markDatabaseFresh();
    }

    private static int background(MainActivity list, int position) {
        RecyclerView view = list.findViewById(R.id.list);
        // Each row's ll view carries its colour as a ColorDrawable; the cast fails if the
        // background is a drawable of another kind.
        return ((ColorDrawable) view.getChildAt(position).findViewById(R.id.ll).getBackground()).getColor();
    }

    @Test
    public void rowsAlternateColoursAndOneTapOpensThatArticleOnce() {
        MainActivity list = AppRobot.openList();
        // Rows 0, 1 and 3 are white, #FFF3E0 and #E8F5E9, so the colour depends on the row
        // position.
        assertEquals(Color.WHITE, background(list, 0));
        assertEquals(Color.parseColor("#FFF3E0"), background(list, 1));
        assertEquals(Color.parseColor("#E8F5E9"), background(list, 3));

        // a second setupList (here a GB switch) must not make one tap open the article twice
        shadowOf(list).clickMenuItem(R.id.menu_gb);
        // Row 1 holds article 4, the second-newest, so the intent must carry article_num 4 and
        // index 1.
        AppRobot.tap(list, 1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4, opened.getIntExtra("article_num", 0));
        assertEquals(1, opened.getIntExtra("index", -1));
        // The first start was already taken, so null here proves that one tap started exactly one
        // article.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void gbConvertsTitlesAndTheChoiceSurvivesARestart() {
        MainActivity list = AppRobot.openList();
        shadowOf(list).clickMenuItem(R.id.menu_gb);
        assertEquals("(5) 过河的竹筏", AppRobot.rows(list).get(0));
        // Picking GB a second time keeps GB, so the menu item sets the mode rather than switching
        // it back and forth.
        shadowOf(list).clickMenuItem(R.id.menu_gb);
        assertEquals("(5) 过河的竹筏", AppRobot.rows(list).get(0));
        AppRobot.tap(list, 4);
        TextView text = AppRobot.next(list, ContentActivity.class).findViewById(R.id.tv_content_text);
        // An article opened afterwards shows its text in the same converted characters.
        assertTrue(text.getText().toString().startsWith(" (1) 国王为佛陀点了上万盏灯"));

        // A new launch reads the stored choice, so its list stays converted until Big5 is picked
        // again.
        MainActivity again = AppRobot.openList();
        assertEquals("(1) 贫女的一盏灯", AppRobot.rows(again).get(4));
        shadowOf(again).clickMenuItem(R.id.menu_big5);
        assertEquals("(1) 貧女的一盞燈", AppRobot.rows(again).get(4));
    }

    @Test
    public void fontSizeChoiceIsStoredMarkedAndReloadsTheList() {
        MainActivity list = AppRobot.openList();
        shadowOf(list).clickMenuItem(R.id.menu_change_font_size);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog marks the stored size: position 3 is the default 22, and position 7 is 30.
        assertEquals(3, dialog.getListView().getCheckedItemPosition()); // 22, the default
        shadowOf(dialog).clickOnItem(7); // 30
        assertEquals(30, AppRobot.prefs().getInt("i_font_size", 0));
        // Idling lets the list reload with the new size before a row is measured.
        AppRobot.idle(java.time.Duration.ZERO);
        RecyclerView view = list.findViewById(R.id.list);
        TextView row = view.getChildAt(0).findViewById(R.id.simple_text);
        assertEquals(30f, row.getTextSize() / list.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        shadowOf(list).clickMenuItem(R.id.menu_change_font_size);
        // Opening the dialog again marks the newly stored 30 at position 7.
        assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void anAppUpdateReplacesTheCopyOfTheOlderShippedFile() {
        // the copy that version code 1 made of its shipped file, which the newer one replaces
        android.app.Application app = RuntimeEnvironment.getApplication();
        // This builds an older copy of the shipped store where the app keeps it: one row, with
        // user version 1.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppRobot.databaseFile("sutrastory_fixed4"), null);
        db.execSQL("CREATE TABLE news (no INTEGER, title TEXT, text TEXT, imagename TEXT)");
        db.execSQL("INSERT INTO news VALUES (1, '舊的故事', '舊的內容。', NULL)");
        db.setVersion(1);
        db.close();
        // Raising the package's version code to 2 must make the app replace that copy with the
        // shipped file, so the list shows the shipped articles instead of the single old row.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertEquals("(5) 過河的竹筏", AppRobot.rows(AppRobot.openList()).get(0));
    }

    @Test
    public void aboutShowsVersionAndAboutTexts() {
        MainActivity list = AppRobot.openList();
        shadowOf(list).clickMenuItem(R.id.menu_about);
        String text = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        // The about text must contain the version name and each of these strings.
        for (String part : Arrays.asList("v1.0", list.getString(R.string.app_name),
                list.getString(R.string.author_copyright), list.getString(R.string.email),
                list.getString(R.string.ad_desc), list.getString(R.string.str_data_source1),
                list.getString(R.string.str_data_source2))) {
            assertTrue(part, text.contains(part));
        }
    }

    @Test
    public void exitFinishesStartAndListScreens() {
        StartActivity start = org.robolectric.Robolectric.buildActivity(StartActivity.class, AppRobot.launcherIntent()).setup().get();
        // The start screen has the exit menu as well and finishes at once.
        shadowOf(start).clickMenuItem(R.id.menu_exit);
        assertTrue(start.isFinishing());
        MainActivity list = AppRobot.openList();
        shadowOf(list).clickMenuItem(R.id.menu_exit);
        assertTrue(list.isFinishing());
    }
}
