/*
 * Checks a tracking number against postal service rules and ranks the outcomes. Each rule holds a
 * mask for NumberPattern.match, and optionally a checksum Function plus a regex whose group 1
 * selects the part to check; extract and checksum set these fluently. validate runs check for
 * every rule and sorts the ApplyResults so the closest rule comes first. STRICT mode requires the
 * whole mask to match, while PARTIAL accepts a number that is a prefix of it. CheckError records
 * the message resource and the character range to flag.
 */
package synergy.android.parceltracking.model.numberCheck;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synergy.android.parceltracking.R;

@SuppressWarnings("ConstantConditions")
public class NumberRules {

    /**
     * Uses the rule list in PostServices.allRules.
     */
    public static List<ApplyResult> validate(Mode mode, String number) {
        return validate(mode, number, PostServices.allRules);
    }

    public static List<ApplyResult> validate(Mode mode, String number, Iterable<NumberRules> rules) {
        List<ApplyResult> out = Lists.newArrayList();
        for (NumberRules rule : rules) {
            out.add(rule.check(mode, number));
        }
        // Collections.sort is stable, so rules that compare equal keep their input order.
        Collections.sort(out, new Comparator<ApplyResult>() {
            @Override
            public int compare(ApplyResult r1, ApplyResult r2) {
                return ApplyResult.compareByLeastDifference(r1, r2);
            }
        });
        return out;
    }

    public enum Mode {
        STRICT,
        PARTIAL
    }

    public PostServices postService;
    public String matchPattern;
    public Pattern checksumPattern;
    public Function<String, Boolean> verifyChecksum;

    public NumberRules extract(Pattern regexp) {
        checksumPattern = regexp;
        return this;
    }

    @SuppressWarnings("SameParameterValue")
    public NumberRules checksum(Function<String, Boolean> f) {
        verifyChecksum = f;
        return this;
    }

    private ApplyResult check(Mode mode, String number) {
        ApplyResult result = new ApplyResult();
        result.rule = this;
        // For a null or empty number no match is tried, and the result reports the mask's full
        // length, spaces included, with no error.
        result.patternLeft = matchPattern.length();
        if (Strings.isNullOrEmpty(number)) {
            return result;
        }

        // Check if number matches pattern
        NumberPattern.MatchResult matchResult = NumberPattern.match(this.matchPattern, number);
        result.patternLeft = matchResult.patternLeft;
        // STRICT needs both strings consumed, while PARTIAL needs only the number consumed, so
        // mask "aa nnn" accepts "AB1" in PARTIAL but not in STRICT.
        boolean endOfNumber = matchResult.numberPos == number.length();
        boolean endOfPattern = matchResult.patternPos == this.matchPattern.length();

        // In partial mode an unfinished number still matches
        boolean patternMatches = mode == Mode.STRICT ? endOfNumber && endOfPattern : endOfNumber;
        if (!patternMatches) {
            // The error region spans from the first unmatched character to the end of the number.
            result.foundError = CheckError.inFormatOf(number, matchResult.numberPos);
        }

        // Do checksum validation if pattern matches
        else if (verifyChecksum != null) {
            String stringForChecksums;
            int begin, end;

            if (this.checksumPattern != null) {
                Matcher matcher = this.checksumPattern.matcher(number);
                // In PARTIAL mode a number too short for the regex skips the checksum and counts
                // as error-free. In STRICT mode a matched mask is expected to satisfy the regex,
                // so a miss throws.
                if (!matcher.find()) {
                    if (mode == Mode.STRICT) {
                        throw new RuntimeException("Mistake in checksum pattern");
                    } else {
                        return result;
                    }
                }
                stringForChecksums = matcher.group(1);
                begin = matcher.start(1);
                end = matcher.end(1);
            } else if (endOfPattern) {
                stringForChecksums = number;
                begin = 0;
                end = number.length();
            } else {
                return result;
            }
            if (verifyChecksum != null) {
                boolean checkSumValid = verifyChecksum.apply(stringForChecksums);
                if (!checkSumValid) {
                    // begin and end mark the checked part, for example 2 and 11 for the nine
                    // digits taken by the two-letter regex.
                    result.foundError = CheckError.wrongChecksum(begin, end);
                }
            }
        }
        return result;
    }

    public static class ApplyResult {
        public NumberRules rule;
        public CheckError foundError;
        public int patternLeft;

        /**
         * Negative means r1 ranks first. Error-free results come first, and among them the one
         * with fewer mask positions left. Two errors of the same kind rank by regionStart, higher
         * first because that match got further, and then by patternLeft. Otherwise a checksum
         * error ranks before a format error. Example: format errors starting at 3 and 7 put the
         * one at 7 first.
         */
        public static int compareByLeastDifference(ApplyResult r1, ApplyResult r2) {
            CheckError e1 = r1.foundError, e2 = r2.foundError;
            int comparePatternLeft = Integer.signum(r1.patternLeft - r2.patternLeft);
            return e1 == null && e2 != null ? -1 :
                    e1 != null && e2 == null ? 1 :
                            e1 == null /* && e2 == null */ ? comparePatternLeft :
                                    e1.messageResId == e2.messageResId ?
                                            (e2.regionStart - e1.regionStart != 0 ? // Same type, but first ends earlier
                                                    Integer.signum(e2.regionStart - e1.regionStart) :
                                                    comparePatternLeft) :
                                            // Wrong checksum is considered less fatal
                                            e1.messageResId == R.string.error_wrong_checksum ? -1 : 1;
        }
    }

    public static class CheckError {
        public final int messageResId;
        /**
         * Range of the number to flag, start inclusive and end exclusive, taken from the regex
         * group bounds or from the mismatch position to the number's length.
         */
        public final int regionStart, regionEnd;

        public static CheckError wrongChecksum(int start, int end) {
            return new CheckError(R.string.error_wrong_checksum, start, end);
        }

        public static CheckError inFormatOf(String number, int startPosition) {
            return new CheckError(R.string.error_wrong_or_unknown_number, startPosition, number.length());
        }

        public CheckError(int messageResId, int regionStart, int regionEnd) {
            this.messageResId = messageResId;
            this.regionStart = regionStart;
            this.regionEnd = regionEnd;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares.
            return Objects.hashCode(CheckError.class, messageResId, regionStart, regionEnd);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CheckError that = (CheckError) o;
            return messageResId == that.messageResId &&
                    regionEnd == that.regionEnd &&
                    regionStart == that.regionStart;
        }

        @Override
        public String toString() {
            // Shows the kind as "checksum" or "format" instead of the raw resource id.
            return MoreObjects.toStringHelper(this)
                    .addValue(messageResId == R.string.error_wrong_checksum ? "checksum" : "format")
                    .addValue(regionStart)
                    .addValue(regionEnd)
                    .toString();
        }
    }

}
