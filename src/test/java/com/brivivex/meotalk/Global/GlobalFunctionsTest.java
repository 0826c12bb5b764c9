/*
 * Tests GlobalFunctions' conversions between server date strings such as "2015-06-01 15:30:05",
 * milliseconds, and the minute-precision display form. This is a plain JUnit test with no
 * Robolectric runner.
 */
package com.brivivex.meotalk.Global;

import org.junit.Test;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GlobalFunctionsTest {

    @Test
    public void convertsServerDatesAndMillisecondsBothWays() {
        // GregorianCalendar counts months from zero, so 5 here is June, matching "2015-06-01".
        long ms = new GregorianCalendar(2015, 5, 1, 15, 30, 5).getTimeInMillis();
        assertEquals(ms, GlobalFunctions.getMillisecondsFrom("2015-06-01 15:30:05"));
        assertEquals("2015-06-01 15:30", GlobalFunctions.getTimeStringFromMilliseconds(ms));
        assertEquals("2015-06-01 15:30", GlobalFunctions.getTimeStringFromDateString("2015-06-01 15:30:05"));

        long now = GlobalFunctions.getMillisecondsFrom(GlobalFunctions.getCurrentTimeToFlatString());
        assertTrue(Math.abs(System.currentTimeMillis() - now) < 2000);

        // A null input gives an empty string. Text that is not a date is returned unchanged by the
        // display conversion and gives 0 as milliseconds.
        assertEquals("", GlobalFunctions.getTimeStringFromDateString(null));
        assertEquals("yesterday", GlobalFunctions.getTimeStringFromDateString("yesterday"));
        assertEquals(0, GlobalFunctions.getMillisecondsFrom("yesterday"));
    }
}
