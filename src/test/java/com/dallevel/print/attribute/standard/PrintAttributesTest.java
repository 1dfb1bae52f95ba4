/*
 * Unit tests for the print attribute types: page ranges built from numbers, arrays and strings,
 * printer resolutions converted between units, and the event that reports changed job attributes.
 * Invalid input is checked through refused, which demands that one exact exception class be
 * thrown.
 */
package com.dallevel.print.attribute.standard;

import com.dallevel.print.attribute.PrintJobAttribute;
import com.dallevel.print.attribute.ResolutionSyntax;
import com.dallevel.print.event.PrintJobAttributeEvent;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PrintAttributesTest {

    /**
     * The check is on the exact class, so a subclass such as NumberFormatException in place of
     * IllegalArgumentException fails the test. When nothing is thrown, fail raises an
     * AssertionError, which is not a RuntimeException and so escapes the catch.
     */
    static void refused(Runnable make, Class<? extends RuntimeException> error) {
        try {
            make.run();
            fail("accepted");
        } catch (RuntimeException e) {
            assertSame(error, e.getClass());
        }
    }

    @Test
    public void pageRangesFromANumberARangeAnArrayAndAString() {
        assertEquals("3", new PageRanges(3).toString());
        assertEquals("2-4", new PageRanges(2, 4).toString());
        // The pairs are expected to be sorted and joined where they touch, so 1-3 and 4-5 become
        // 1-5; the reversed pair {6, 5} adds no page, since 6 is absent from the result.
        assertEquals("1-5,7", new PageRanges(new int[][] { { 7 }, { 4, 5 }, { 1, 3 }, { 6, 5 } }).toString());
        // Spaces around items are expected to be ignored and ':' taken as a range separator; 5,
        // 1-3 and 2-4 overlap or touch, so they fold into the single range 1-5.
        PageRanges pages = new PageRanges(" 5, 1-3 ,2:4");
        assertArrayEquals(new int[][] { { 1, 5 } }, pages.getMembers());
        assertEquals(new PageRanges(1, 5), pages);
    }

    @Test
    public void pageRangesRefuseWhatIsNoPage() {
        refused(() -> new PageRanges(0), IllegalArgumentException.class);
        // A reversed pair passed as two numbers or as a string is refused, unlike the reversed
        // pair inside an array above.
        refused(() -> new PageRanges(4, 2), IllegalArgumentException.class);
        refused(() -> new PageRanges(0, 2), IllegalArgumentException.class);
        refused(() -> new PageRanges("3-1"), IllegalArgumentException.class);
        refused(() -> new PageRanges(""), IllegalArgumentException.class);
        refused(() -> new PageRanges("1-2-3"), IllegalArgumentException.class);
        refused(() -> new PageRanges("1,a"), IllegalArgumentException.class);
        refused(() -> new PageRanges("1,,2"), IllegalArgumentException.class);
        // A number past the int range must still give IllegalArgumentException, not a parsing
        // error of another class.
        refused(() -> new PageRanges("99999999999"), IllegalArgumentException.class);
        refused(() -> new PageRanges(new int[][] { { -2, 3 } }), IllegalArgumentException.class);
        refused(() -> new PageRanges(new int[][] { { 1, 2, 3 } }), IllegalArgumentException.class);
        refused(() -> new PageRanges((String) null), NullPointerException.class);
        refused(() -> new PageRanges((int[][]) null), NullPointerException.class);
    }

    @Test
    public void printerResolutionKeepsItsValueAcrossUnits() {
        PrinterResolution dpi = new PrinterResolution(300, 600, ResolutionSyntax.DPI);
        // 300 / 2.54 = 118.1 and 600 / 2.54 = 236.2, expected as 118 and 236.
        assertEquals(118, dpi.getCrossFeedResolution(ResolutionSyntax.DPCM));
        assertEquals(236, dpi.getFeedResolution(ResolutionSyntax.DPCM));
        // 118 × 2.54 = 299.7 is expected as 300, so the conversion rounds rather than truncates.
        assertEquals(300, new PrinterResolution(118, 118, ResolutionSyntax.DPCM).getFeedResolution(ResolutionSyntax.DPI));
        // 3 and 6 in units of 10000 must equal 300 and 600 in DPI, so equality compares the values
        // after conversion, not the numbers as given.
        assertEquals(new PrinterResolution(3, 6, 10000), dpi);
        // Cross-feed and feed resolution are not interchangeable, so swapping them breaks
        // equality.
        assertFalse(dpi.equals(new PrinterResolution(600, 300, ResolutionSyntax.DPI)));
        refused(() -> new PrinterResolution(0, 300, ResolutionSyntax.DPI), IllegalArgumentException.class);
        refused(() -> dpi.getFeedResolution(0), IllegalArgumentException.class);
    }

    @Test
    public void jobAttributeEventKeepsItsOwnSetOfWhatChanged() {
        Object job = "job 7";
        Set<PrintJobAttribute> changed = new HashSet<PrintJobAttribute>(Collections.singleton(new PageRanges(2)));
        PrintJobAttributeEvent event = new PrintJobAttributeEvent(job, changed);
        // Clearing the caller's set afterwards must leave the event's attributes intact, so the
        // event is expected to hold its own copy.
        changed.clear();
        assertTrue(event.getAttributes().contains(new PageRanges(2)));
        // The event's text is expected to be that of its source object.
        assertEquals("job 7", event.toString());
        refused(() -> event.getAttributes().clear(), UnsupportedOperationException.class);
    }
}
