/*
 * Pins down by small examples how StringUtil, TimeUtil and the project's URLDecoder treat marks,
 * tags, seconds and escapes.
 */
package lib.custom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lib.custom.net.URLDecoder;

import org.junit.Test;

public class TextHelpersTest {
    @Test
    public void cutStringKeepsTheBeginMarkAndDropsTheLast() {
        assertEquals("[ab", StringUtil.cutString("x[ab]y", "[", "]"));
        // With the begin mark absent, the result starts at the string's start and still stops
        // before the end mark.
        assertEquals("x[ab", StringUtil.cutString("x[ab", "{", "]"));
    }

    @Test
    public void cleanHtmlDropsEveryTagAndTurnsBreaksIntoNewLines() {
        assertEquals("ac", StringUtil.cleanHtml("a<b>c"));
        assertEquals("x\nyz!", StringUtil.cleanHtml("x<br/>y<p class='q'>z</p>!"));
        // With true, a break tag is dropped like any other tag instead of becoming a new line.
        assertEquals("12", StringUtil.cleanHtml("1<BR>2", true));
        assertEquals("a", StringUtil.cleanHtml("a<b"));
    }

    @Test
    public void minuteTimeFormatsMinutesAndSeconds() {
        assertEquals("02:05", TimeUtil.minuteTime(125));
        assertEquals("60:00", TimeUtil.minuteTime(3600));
    }

    @Test
    public void urlDecoderTurnsEachEscapeIntoOneChar() {
        // A plus stays a plus, and the cut-off escape %4 at the end is kept as plain text.
        assertEquals("A b+c%4", URLDecoder.decode("%41%20b+c%4"));
        assertTrue(URLDecoder.decode("中%41").endsWith("A"));
    }
}
