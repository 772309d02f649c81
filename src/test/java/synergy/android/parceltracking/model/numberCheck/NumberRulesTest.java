/*
 * Tests the tracking-number validator. NumberRules.validate checks a number against rules, each
 * made of a match pattern, an optional extract regex and an optional checksum. It returns the
 * results sorted best first, so these tests read element 0. The tests fix STRICT versus PARTIAL
 * matching, the error spans reported, the order of the results, and each checksum in Checksums on
 * known good and bad inputs.
 */
package synergy.android.parceltracking.model.numberCheck;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import synergy.android.parceltracking.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static synergy.android.parceltracking.model.numberCheck.NumberRules.Mode.PARTIAL;
import static synergy.android.parceltracking.model.numberCheck.NumberRules.Mode.STRICT;

public class NumberRulesTest {
    /**
     * Resource id of the format error message. CheckError pairs it with a start and an end
     * position in the number.
     */
    private static final int FORMAT = R.string.error_wrong_or_unknown_number;

    /**
     * Runs validate with the built-in rules and keeps only the best match.
     */
    private static NumberRules.ApplyResult best(NumberRules.Mode mode, String number) {
        return NumberRules.validate(mode, number).get(0);
    }

    /**
     * A bare rule with only a match pattern; an extract regex and a checksum are added only when
     * chained on.
     */
    private static NumberRules rule(String pattern) {
        NumberRules r = new NumberRules();
        r.matchPattern = pattern;
        return r;
    }

    /** STRICT needs the whole pattern, PARTIAL accepts a prefix; checksum errors cover only the extracted part. */
    @Test
    public void strictAndPartialWithExtractedParts() {
        assertNull(best(STRICT, "RA123456785CN").foundError);
        assertSame(PostServices.UPU, best(STRICT, "RA123456785CN").rule.postService);
        assertNull(best(PARTIAL, "RA1234").foundError);
        // RA1234 fits the pattern as far as it goes. STRICT reports the missing rest as an empty
        // span at position 6, while PARTIAL accepts it.
        assertEquals(new NumberRules.CheckError(FORMAT, 6, 6), best(STRICT, "RA1234").foundError);
        // The '?' at index 4 is a mismatch, so the span runs from 4 to the end of the typed text,
        // 6.
        assertEquals(new NumberRules.CheckError(FORMAT, 4, 6), best(PARTIAL, "RA12?4").foundError);
        // With the check digit changed from 5 to 4 the checksum fails. The span runs from 2 to 11,
        // the digits between the two-letter prefix and suffix.
        assertEquals(NumberRules.CheckError.wrongChecksum(2, 11), best(STRICT, "RA123456784CN").foundError);
        // An X in the check position is accepted by S10, as the checksums test also shows.
        assertNull(best(STRICT, "RA12345678XCN").foundError);
        assertNull(best(STRICT, "1Z999AA10123456784").foundError);
        // Changing the last digit breaks the UPS check, and the span starts after the
        // two-character 1Z prefix.
        assertEquals(NumberRules.CheckError.wrongChecksum(2, 18), best(STRICT, "1Z999AA10123456785").foundError);
        assertSame(PostServices.RU, best(STRICT, "10100012345674").rule.postService);
        // This 14-digit number is checked by an RU rule whose checksum covers the whole number, so
        // the span runs from 0 to 14.
        assertEquals(NumberRules.CheckError.wrongChecksum(0, 14), best(STRICT, "10100012345675").foundError);
    }

    /** Best match first: no error by fewest characters left, then checksum errors, then format errors by later start. */
    @Test
    public void orderOfBestMatches() {
        // Against AB12, exact and badSum both match in full, and left1 and left2 run out of input
        // with pattern characters still to go. atStart fails at the first character.
        NumberRules left1 = rule("aa nnn"), left2 = rule("aa nnnn"), atStart = rule("nnnn"),
                badSum = rule("aa nn").checksum(s -> false), exact = rule("aa nn");
        List<NumberRules.ApplyResult> out = NumberRules.validate(STRICT, "AB12",
                Arrays.asList(atStart, left2, left1, badSum, exact));
        // exact has no error and badSum only a checksum error. left1 and left2 miss their rest at
        // the end of AB12, and atStart fails at position 0, so it comes last.
        NumberRules[] order = {exact, badSum, left1, left2, atStart};
        for (int i = 0; i < order.length; i++) {
            assertSame(order[i], out.get(i).rule);
        }
        // In PARTIAL mode the unmatched tail of left2 counts as not yet typed, so there is no
        // error.
        assertNull(NumberRules.validate(PARTIAL, "AB12", Arrays.asList(left2)).get(0).foundError);
        // A rule whose extract regex cannot match AB12, paired with a checksum that always fails.
        NumberRules broken = rule("aa nn").extract(Pattern.compile("(Z)")).checksum(s -> false);
        // PARTIAL reports no error for this rule, so neither the failing extract nor the checksum
        // surfaces in that mode.
        assertNull(NumberRules.validate(PARTIAL, "AB12", Arrays.asList(broken)).get(0).foundError);
        // STRICT reaches the extract step, where the regex finds no Z in AB12, and validate throws
        // a RuntimeException.
        try {
            NumberRules.validate(STRICT, "AB12", Arrays.asList(broken));
            fail();
        } catch (RuntimeException expected) {
        }
    }

    /** Each checksum: S10 with its X, UPS letters, Mod10, Mod11 with remainder 10 as 0. */
    @Test
    public void checksums() {
        // S10 takes eight serial digits plus the check digit: 123456785 passes, and the same with
        // 4 at the end fails.
        assertTrue(Checksums.S10.apply("123456785"));
        assertFalse(Checksums.S10.apply("123456784"));
        assertTrue(Checksums.S10.apply("12345678X"));
        // A lower-case x is accepted like X.
        assertTrue(Checksums.S10.apply("00000000x"));
        // Ups checks the part after the 1Z prefix. Letters take part in the check, so changing A
        // to B makes it fail.
        assertTrue(Checksums.Ups.apply("999AA10123456784"));
        assertFalse(Checksums.Ups.apply("999AB10123456784"));
        // Mod10 on a 12-digit sequence: a last digit of 2 passes and 3 fails.
        assertTrue(Checksums.Mod10.apply("036000291452"));
        assertFalse(Checksums.Mod10.apply("036000291453"));
        assertTrue(Checksums.Mod11.apply("123456789012"));
        // The input for the remainder-10 case, whose expected check digit is 0.
        assertTrue(Checksums.Mod11.apply("000000000170"));
        assertFalse(Checksums.Mod11.apply("123456789013"));
    }
}
