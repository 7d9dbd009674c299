/*
 * Checks that VersionNumber compares dotted versions numerically, part by part, treats missing
 * trailing parts as zero, and rejects parts that are not numbers.
 */
package com.vallenex.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionNumberTest {

    @Test
    public void equalOrGreaterThanComparesPartByPart() {
        assertTrue(new VersionNumber("10.3").equalOrGreaterThan(new VersionNumber("6.0")));
        // The first part decides the result: 5 is less than 6, whatever follows.
        assertFalse(new VersionNumber("5.10").equalOrGreaterThan(new VersionNumber("6.0")));
        // Parts are compared as numbers, not as text: 10 is greater than 7, although "10" sorts
        // before "7" as a string.
        assertTrue(new VersionNumber("5.10").equalOrGreaterThan(new VersionNumber("5.7")));
        assertTrue(new VersionNumber("2.3").equalOrGreaterThan(new VersionNumber("2.3")));
    }

    @Test
    public void missingPartsCountAsZero() {
        assertTrue(new VersionNumber("2").equalOrGreaterThan(new VersionNumber("2.0")));
        assertTrue(new VersionNumber("2.0.0").equalOrGreaterThan(new VersionNumber("2")));
        // "2" reads as 2.0, which is less than 2.3.
        assertFalse(new VersionNumber("2").equalOrGreaterThan(new VersionNumber("2.3")));
        assertTrue(new VersionNumber("2.3.1").equalOrGreaterThan(new VersionNumber("2.3")));
    }

    @Test(expected = NumberFormatException.class)
    public void malformedVersionThrows() {
        // "x" is not an integer, so construction throws.
        new VersionNumber("1.x");
    }
}
