/*
 * Formats a second count as zero-padded minutes and seconds; 125 gives "02:05".
 */
package lib.custom.util;

public class TimeUtil {
    public static String minuteTime(long second) {
        long s = second % 60;
        long m = (long) Math.ceil(second / 60);
        return String.format("%1$02d:%2$02d", m, s);
    }
}
