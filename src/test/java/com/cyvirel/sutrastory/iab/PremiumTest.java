/*
 * Checks how the premium state changes the app: ads on the list and article screens, and the state
 * text and button of the purchase screen. IabHelper's test hook sets which products count as owned
 * before any screen starts. tearDown clears that hook and the static IABservice flags, so the next
 * test starts as an unpaid user. A fresh database date keeps downloads out of the way.
 */
package com.cyvirel.sutrastory.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cyvirel.sutrastory.AppRobot;
import com.cyvirel.sutrastory.ContentActivity;
import com.cyvirel.sutrastory.MainActivity;
import com.cyvirel.sutrastory.R;
import com.cyvirel.sutrastory.iab_util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    @Before
    public void setUp() {
        AppRobot.markDatabaseFresh();
    }

    @After
    public void tearDown() {
        // The inventory state is static and outlives a test, so it is reset here; @After runs even
        // when an assertion failed.
        IabHelper.setOwnedSkusForTest();
        IABservice.inventoryLoaded = false;
        IABservice.isPremium = false;
    }

    private static ActivityController<IABActivity> openPurchaseScreen(MainActivity list) {
        shadowOf(list).clickMenuItem(R.id.menu_purchase);
        // The purchase menu must start IABActivity; the controller is returned so that a test can
        // drive its lifecycle.
        return AppRobot.nextController(list, IABActivity.class);
    }

    private static String state(IABActivity screen) {
        return ((TextView) screen.findViewById(R.id.txt_purchase_result)).getText().toString();
    }

    private static int adVisibility(Activity screen) {
        return screen.findViewById(R.id.adView).getVisibility();
    }

    @Test
    public void unpaidUserSeesAdsAndAPurchaseThatTheStandInRefuses() {
        MainActivity list = AppRobot.openList();
        assertEquals(View.VISIBLE, adVisibility(list));
        AppRobot.tap(list, 0);
        assertEquals(View.VISIBLE, adVisibility(AppRobot.next(list, ContentActivity.class)));

        ActivityController<IABActivity> controller = openPurchaseScreen(list);
        IABActivity screen = controller.get();
        // With nothing owned, the state text reads unknown.
        assertEquals(screen.getString(R.string.str_purchase_result_unknown), state(screen));
        // A purchase attempt ends in an error dialog, and the user stays unpaid with the button
        // still shown.
        screen.findViewById(R.id.btn_purchase).performClick();
        AppRobot.idle(java.time.Duration.ZERO);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Error purchasing"));
        assertFalse(IABservice.isPremiumUser());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_purchase).getVisibility());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // Destroying the screen sets its billing helper to null.
        controller.pause().stop().destroy();
        assertNull(screen.billingService.helper);
    }

    @Test
    public void premiumUserSeesNoAdsAndNoPurchaseButton() {
        // Owning premium_version makes the user premium before any screen starts.
        IabHelper.setOwnedSkusForTest("premium_version");
        MainActivity list = AppRobot.openList();
        // Premium hides the banner on both the list and the article screen.
        assertEquals(View.GONE, adVisibility(list));
        AppRobot.tap(list, 0);
        assertEquals(View.GONE, adVisibility(AppRobot.next(list, ContentActivity.class)));

        IABActivity screen = openPurchaseScreen(list).get();
        assertEquals(screen.getString(R.string.str_purchase_result_purchased), state(screen));
        // The purchased state is shown, and the purchase button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_purchase).getVisibility());
    }
}
