/*
 * Launches the app through the start screen and checks that the list shows the five shipped
 * articles, highest number first.
 */
package com.cyvirel.sutrastory;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchOpensListOfShippedArticlesNewestFirst() {
        MainActivity list = AppRobot.openList();
        assertEquals(Arrays.asList("(5) 過河的竹筏", "(4) 一粒芥菜子", "(3) 中了毒箭的人",
                "(2) 盲人摸象", "(1) 貧女的一盞燈"), AppRobot.rows(list));
    }
}
