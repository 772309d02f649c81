package synergy.android.parceltracking.model.numberCheck;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NumberPatternTest {

    /** format inserts the pattern's separators into a bare number, with none after its last character. */
    @Test
    public void format() {
        Editable full = new SpannableStringBuilder("RA123456785CN");
        NumberPattern.format(full, "aa nnn nnn nnn aa");
        assertEquals("RA 123 456 785 CN", full.toString());
        Editable typed = new SpannableStringBuilder("RA123");
        NumberPattern.format(typed, "aa nnn nnn nnn aa");
        assertEquals("RA 123", typed.toString());
    }

    /** clearFromIllegalChars upper-cases and keeps ASCII letters and digits; removeIllegalCharsAndSpacers keeps case. */
    @Test
    public void illegalChars() {
        assertEquals("RA12345", NumberPattern.clearFromIllegalChars("ra 12-3\u0431 4.5\n"));
        Editable e = new SpannableStringBuilder(" ra 12-3\u0431 4.5 ");
        NumberPattern.removeIllegalCharsAndSpacers(e);
        assertEquals("ra12345", e.toString());
    }

    /** match skips pattern spaces and stops at the first mismatch, counting the pattern letters left. */
    @Test
    public void match() {
        NumberPattern.MatchResult r = NumberPattern.match("aa nnn", "AB1");
        assertEquals(4, r.patternPos);
        assertEquals(3, r.numberPos);
        assertEquals(2, r.patternLeft);
        r = NumberPattern.match("aa nnn", "ab1c");
        assertEquals(3, r.numberPos);
        assertEquals(2, r.patternLeft);
    }
}
