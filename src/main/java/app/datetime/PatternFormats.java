/*
 * Compiles date pattern text into Joda DateTimeFormatter objects and keeps them in a shared map
 * keyed by the exact text. forPattern calls compilePattern, which checks the map and on a miss has
 * parsePattern walk the text one token at a time. parseToken cuts each token, which is either a
 * run of one repeated letter or a stretch of literal text. isDirectField lets the year handling
 * look one token ahead.
 */
package app.datetime;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Turns date pattern text into DateTimeFormatter objects and caches them by their exact text, shared
 * across threads.
 */
public class PatternFormats {
    private static final AtomicReferenceArray<DateTimeFormatter> fastCache = new AtomicReferenceArray<>(25);
    /**
     * Grows only while it holds fewer than 500 entries; past that, compilePattern still builds
     * formatters but stops storing them.
     */
    private static final ConcurrentHashMap<String, DateTimeFormatter> patternCache = new ConcurrentHashMap<>();

    /**
     * Null or empty text throws IllegalArgumentException before any lookup. A pattern with an
     * unknown letter throws out of parsePattern, so nothing is cached for it.
     */
    private static DateTimeFormatter compilePattern(String str) {
        if (null != str) {
            if (str.length() != 0) {
                ConcurrentHashMap<String, DateTimeFormatter> concurrentHashMap = patternCache;
                DateTimeFormatter datePattern = concurrentHashMap.get(str);
                if (datePattern != null) {
                    return datePattern;
                }
                DateTimeFormatterBuilder patternBuilder = new DateTimeFormatterBuilder();
                parsePattern(patternBuilder, str);
                DateTimeFormatter build = patternBuilder.toFormatter();
                if (concurrentHashMap.size() >= 500) {
                    return build;
                }
                // If another thread stored the same text first, putIfAbsent returns that formatter
                // and this one is dropped, so every caller gets the cached instance.
                DateTimeFormatter putIfAbsent = concurrentHashMap.putIfAbsent(str, build);
                return putIfAbsent != null ? putIfAbsent : build;
            }
        }
        throw new IllegalArgumentException("Invalid pattern specification");
    }

    /**
     * Tells whether a token is a purely numeric field, which matters when it directly follows a
     * year. M counts only as M or MM, because MMM and longer print month text. Letters such as E,
     * z, a and G return false, and so do literal tokens, because they start with the quote marker.
     */
    private static boolean isDirectField(String str) {
        int length = str.length();
        if (length > 0) {
            char charAt = str.charAt(0);
            if (charAt == 'M') {
                return length <= 2;
            }
            switch (charAt) {
                case 'C':
                case 'D':
                case 'F':
                case 'H':
                case 'K':
                case 'S':
                case 'W':
                case 'Y':
                case 'c':
                case 'd':
                case 'e':
                case 'h':
                case 'k':
                case 'm':
                case 's':
                case 'w':
                case 'x':
                case 'y':
                    return true;
            }
        }
        return false;
    }

    /**
     * indexRef is a cursor shared with parseToken: it goes in as the token's first index and comes
     * back as its last, so the next token starts one past it.
     */
    private static void parsePattern(DateTimeFormatterBuilder patternBuilder, String str) {
        int length = str.length();
        int[] indexRef = new int[1];
        int i;
        for (int start = 0; start < length; start = i + 1) {
            indexRef[0] = start;
            String parseToken = parseToken(str, indexRef);
            i = indexRef[0];
            int tokenLength = parseToken.length();
            if (tokenLength == 0) {
                return;
            }
            // Each letter is tested with a != check, and that letter's code sits in the matching
            // else branch further down. Letters that pass every check reach the switches at the
            // bottom.
            char charAt = parseToken.charAt(0);
            if (charAt == '\'') {
                // Drops the marker quote that parseToken puts at the front of literal text; a
                // single character is appended as a char, and longer text as a string.
                String substring = parseToken.substring(1);
                if (substring.length() == 1) {
                    patternBuilder.appendLiteral(substring.charAt(0));
                } else {
                    patternBuilder.appendLiteral(new String(substring));
                }
            } else if (charAt != 'K') {
                if (charAt != 'M') {
                    if (charAt != 'S') {
                        if (charAt != 'a') {
                            if (charAt != 'h') {
                                if (charAt != 'k') {
                                    if (charAt != 'm') {
                                        if (charAt != 's') {
                                            if (charAt != 'G') {
                                                if (charAt != 'H') {
                                                    if (charAt != 'Y') {
                                                        // One Z gives hours and minutes without a separator
                                                        // and two give them with a colon. In both cases a
                                                        // zero offset prints as digits, but Z is accepted
                                                        // when parsing. Three or more Z give the zone id.
                                                        if (charAt == 'Z') {
                                                            if (tokenLength == 1) {
                                                                patternBuilder.appendTimeZoneOffset(null, "Z", false, 2, 2);
                                                            } else if (tokenLength == 2) {
                                                                patternBuilder.appendTimeZoneOffset(null, "Z", true, 2, 2);
                                                            } else {
                                                                patternBuilder.appendTimeZoneId();
                                                            }
                                                            continue;
                                                        }
                                                        if (charAt == 'd') {
                                                            patternBuilder.appendDayOfMonth(tokenLength);
                                                            continue;
                                                        }
                                                        if (charAt == 'e') {
                                                            patternBuilder.appendDayOfWeek(tokenLength);
                                                            continue;
                                                        }
                                                        // C appends the century with its minimum and maximum
                                                        // digit counts both equal to the token length; E
                                                        // with four or more letters gives the full day name,
                                                        // and fewer give the short name.
                                                        switch (charAt) {
                                                            case 'C':
                                                                patternBuilder.appendCenturyOfEra(tokenLength, tokenLength);
                                                                continue;
                                                            case 'D':
                                                                patternBuilder.appendDayOfYear(tokenLength);
                                                                continue;
                                                            case 'E':
                                                                if (tokenLength >= 4) {
                                                                    patternBuilder.appendDayOfWeekText();
                                                                } else {
                                                                    patternBuilder.appendDayOfWeekShortText();
                                                                }
                                                                continue;
                                                            default:
                                                                switch (charAt) {
                                                                    case 'w':
                                                                        patternBuilder.appendWeekOfWeekyear(tokenLength);
                                                                        continue;
                                                                    // x and y only leave this switch here; the break
                                                                    // that follows takes them past the outer switch into
                                                                    // the shared year code, which Y reaches directly.
                                                                    case 'x':
                                                                    case 'y':
                                                                        // handled with 'Y' below
                                                                        break;
                                                                    case 'z':
                                                                        // Four or more z give the full zone name, and fewer
                                                                        // give the short name.
                                                                        if (tokenLength >= 4) {
                                                                            patternBuilder.appendTimeZoneName();
                                                                        } else {
                                                                            patternBuilder.appendTimeZoneShortName(null);
                                                                        }
                                                                        continue;
                                                                    default:
                                                                        // Any other letter aborts the whole compile.
                                                                        throw new IllegalArgumentException("Illegal pattern component: " + parseToken);
                                                                }
                                                                break;
                                                        }
                                                    }
                                                    // Two letters make a two-digit year or weekyear, Y
                                                    // and y both taking the year path. The pivot is the
                                                    // current year minus 30, and Joda reads two digits
                                                    // into the span from pivot minus 50 to pivot plus
                                                    // 49, that is, from 80 years back to 19 years ahead.
                                                    // The pivot is fixed when the formatter is built,
                                                    // and the cache keeps it.
                                                    if (tokenLength == 2) {
                                                        boolean lenient = true;
                                                        // Lenient parsing, which accepts more than two
                                                        // digits, stays on unless a numeric field follows
                                                        // directly, as in yyMMdd, where extra digits would
                                                        // eat into the month. The i + 1 < length guard keeps
                                                        // parseToken from reading past the end.
                                                        if (i + 1 < length) {
                                                            // The lookahead moves the shared cursor, but the
                                                            // loop resumes from the local i captured earlier, so
                                                            // this does not change where the next token starts.
                                                            indexRef[0] = indexRef[0] + 1;
                                                            lenient = !isDirectField(parseToken(str, indexRef));
                                                            indexRef[0] = indexRef[0] - 1;
                                                        }
                                                        if (charAt != 'x') {
                                                            patternBuilder.appendTwoDigitYear(new DateTime().getYear() - 30, lenient);
                                                        } else {
                                                            patternBuilder.appendTwoDigitWeekyear(new DateTime().getWeekyear() - 30, lenient);
                                                        }
                                                    } else {
                                                        // The token length is the minimum digit count. For
                                                        // yyyyMMdd the next token MM is numeric, which gives
                                                        // appendYear(4, 4). For yyyy-MM the next token is
                                                        // literal, which gives appendYear(4, 9).
                                                        int maxDigits = 9;
                                                        // a numeric field right after limits the year to the given width
                                                        if (i + 1 < length) {
                                                            indexRef[0] = indexRef[0] + 1;
                                                            if (isDirectField(parseToken(str, indexRef))) {
                                                                maxDigits = tokenLength;
                                                            }
                                                            indexRef[0] = indexRef[0] - 1;
                                                        }
                                                        // Y maps to year of era, x to weekyear and y to
                                                        // plain year.
                                                        if (charAt == 'Y') {
                                                            patternBuilder.appendYearOfEra(tokenLength, maxDigits);
                                                        } else if (charAt == 'x') {
                                                            patternBuilder.appendWeekyear(tokenLength, maxDigits);
                                                        } else if (charAt == 'y') {
                                                            patternBuilder.appendYear(tokenLength, maxDigits);
                                                        }
                                                    }
                                                } else {
                                                    patternBuilder.appendHourOfDay(tokenLength);
                                                }
                                            } else {
                                                patternBuilder.appendEraText();
                                            }
                                        } else {
                                            patternBuilder.appendSecondOfMinute(tokenLength);
                                        }
                                    } else {
                                        patternBuilder.appendMinuteOfHour(tokenLength);
                                    }
                                } else {
                                    // k is the 1 to 24 clock hour, while H is the 0 to 23 hour of
                                    // day.
                                    patternBuilder.appendClockhourOfDay(tokenLength);
                                }
                            } else {
                                // h is the 1 to 12 clock hour of the half day.
                                patternBuilder.appendClockhourOfHalfday(tokenLength);
                            }
                        } else {
                            patternBuilder.appendHalfdayOfDayText();
                        }
                    } else {
                        // Exactly as many fraction digits as letters, so SSS gives milliseconds.
                        patternBuilder.appendFractionOfSecond(tokenLength, tokenLength);
                    }
                } else if (tokenLength >= 3) {
                    if (tokenLength >= 4) {
                        patternBuilder.appendMonthOfYearText();
                    } else {
                        patternBuilder.appendMonthOfYearShortText();
                    }
                } else {
                    patternBuilder.appendMonthOfYear(tokenLength);
                }
            } else {
                // K is the 0 to 11 hour of the half day.
                patternBuilder.appendHourOfHalfday(tokenLength);
            }
        }
    }

    // Literal text is returned with a leading quote as marker
    private static String parseToken(String str, int[] indexRef) {
        // indexRef[0] must be a valid index into str. A letter starts a run of that same letter,
        // so yyyyMMdd splits into yyyy, MM and dd. Anything else starts literal text, which runs
        // until an unquoted letter; quotes switch quoting on and off and are not kept.
        boolean inLiteral = false;
        StringBuilder sb = new StringBuilder();
        int i = indexRef[0];
        int length = str.length();
        char charAt = str.charAt(i);
        if ((charAt >= 'A' && charAt <= 'Z') || (charAt >= 'a' && charAt <= 'z')) {
            sb.append(charAt);
            while (true) {
                int next = i + 1;
                if (next >= length || str.charAt(next) != charAt) {
                    break;
                }
                sb.append(charAt);
                i = next;
            }
        } else {
            sb.append('\'');
            // For HH 'at' mm, the token after HH starts at the space and collects a space, at and
            // a space, so the result is the marker quote followed by those characters.
            for (; i < length; i++) {
                char ch = str.charAt(i);
                if (ch == '\'') {
                    int next = i + 1;
                    if (next < length && str.charAt(next) == '\'') {
                        // a doubled quote stands for one quote character
                        sb.append(ch);
                        i = next;
                    } else {
                        // A quote with no closing partner leaves quoting on to the end of the
                        // string, so every later letter becomes literal text.
                        inLiteral = !inLiteral;
                    }
                } else {
                    if (!inLiteral && ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))) {
                        // Stepping back leaves i on the last literal character, which keeps the
                        // rule that the cursor ends on the token's last index.
                        i--;
                        break;
                    }
                    sb.append(ch);
                }
            }
        }
        // If a literal runs to the end, i equals length here, so the caller's next start is length
        // + 1 and its loop ends.
        indexRef[0] = i;
        return sb.toString();
    }

    /**
     * Follows compilePattern's rules: bad or empty text throws, and the result may be a shared
     * cached instance.
     */
    public static DateTimeFormatter forPattern(String str) {
        return compilePattern(str);
    }
}
