/*
 * Everything goes to standard output, so the run passes whenever the launch reaches the list.
 */
package com.cyvirel.sutrastory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the host would and prints the list it opens; it asserts
 * nothing and is left out of the default test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity list = AppRobot.openList();
        System.out.println(list.getTitle());
        for (String row : AppRobot.rows(list)) {
            System.out.println(row);
        }
    }
}
