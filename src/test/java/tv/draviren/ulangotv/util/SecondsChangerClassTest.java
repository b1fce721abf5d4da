/*
 * Checks SecondsChangerClass.secondsToHumanReadable at the boundaries of each unit, from zero
 * seconds up to two weeks.
 */
package tv.draviren.ulangotv.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * SecondsChangerClass: the largest unit not above the value, truncated, plural only above 1.
 */
public class SecondsChangerClassTest {

    @Test
    public void largestUnitNotAboveTheValueTruncatedAndPluralAboveOne() {
        String[][] cases = {{"0", "0 sec"}, {"1", "1 sec"}, {"59", "59 secs"}, {"60", "1 min"}, {"119", "1 min"},
                {"3599", "59 mins"}, {"3600", "1 hr"}, {"7200", "2 hrs"}, {"86399", "23 hrs"}, {"86400", "1 day"},
                {"604799", "6 days"}, {"604800", "1 week"}, {"1209600", "2 weeks"}};
        // Each input doubles as the assertion message, so a failure names the value; 119 gives 1
        // min and 86399 gives 23 hrs, which shows the truncation.
        for (String[] c : cases)
            assertEquals(c[0], c[1], SecondsChangerClass.secondsToHumanReadable(Integer.parseInt(c[0])));
    }
}
