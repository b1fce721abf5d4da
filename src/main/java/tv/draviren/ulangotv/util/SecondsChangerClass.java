/*
 * Converts a second count into a rounded-down amount of its largest fitting unit, from seconds up
 * to weeks, adding "s" when the amount is above 1.
 */
package tv.draviren.ulangotv.util;

public class SecondsChangerClass {

    public static int[] barriers = new int[]{1,60,60*60,60*60*24, 60*60*24*7, Integer.MAX_VALUE};
    public static String[]  text = new String[]{"sec", "min", "hr", "day", "week"};
    private static final Integer[] string_ids = new Integer[] {};


    public static String secondsToHumanReadable(int seconds) {
        String toReturn = "";

        // Finds the first barrier above the value and divides by the one before it: 7200 stops at
        // 86400 and gives 7200/3600, so "2 hrs", and 0 gives "0 sec".
        for (int i = 1; i < barriers.length; i++) {
            if (seconds < barriers[i]) {
                int amount = seconds/ barriers[i-1];
                toReturn = amount + " " + text[i-1];
                if (amount > 1)
                    toReturn += "s";
                break;
            }
        }


        return   toReturn;
    }


}
