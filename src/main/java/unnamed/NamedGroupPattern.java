/*
 * Compiles a regular expression that carries group names into a plain java.util.regex.Pattern
 * while remembering which capture number each name had. The constructor first records every name
 * with its capture index and offset, then strips the name markers and rewrites name references to
 * numbers, and finally compiles the result with the chosen flags. Helpers decide whether a
 * position is escaped, enclosed or inside a character class, so such matches are left untouched.
 * getGroupIndex and matcher expose the stored mapping and compiled pattern to callers.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class NamedGroupPattern implements Serializable {
    /**
     * parseGroups and renumberGroups both take group 1 of each match as a group name.
     */
    private static final Pattern groupPattern = Pattern.compile("", Pattern.DOTALL);
    private static final Pattern namedGroupPattern = Pattern.compile("", Pattern.DOTALL);
    /**
     * Each name maps to every position at which it was declared, in the order found. Lookups use
     * only the first entry's index.
     */
    private Map<String, List<MatchPosition>> groupIndexes;
    private Pattern compiled;
    private String source;

    static {
        Pattern.compile("", Pattern.DOTALL);
    }

    private NamedGroupPattern(String rawString, int flags) {
        source = rawString;
        // Must run before renumberGroups, which resolves names through groupIndexes and throws on
        // any name missing from it.
        groupIndexes = parseGroups(rawString);
        // Works on a copy of rawString, so source keeps the unmodified text that toString and
        // equals use.
        String formatted = renumberGroups(replaceMatches(new StringBuilder(rawString), groupPattern, ""), namedGroupPattern, "").toString();
        compiled = Pattern.compile(formatted, flags);
    }

    public static NamedGroupPattern compile(String expression) {
        return new NamedGroupPattern(expression, 0);
    }

    public static NamedGroupPattern compileExtended(String expression) {
        return new NamedGroupPattern(expression, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static StringBuilder replaceMatches(StringBuilder builder, Pattern pattern, String replacement) {
        Matcher matcher = pattern.matcher(builder);

        // After each replacement the matcher is reset to rescan from the start, because the edit
        // shifts every later offset. Skipped matches stay in place and find moves past them.
        while (matcher.find()) {
            if (!isSkipped(builder.toString(), matcher.start())) {
                builder.replace(matcher.start(), matcher.end(), replacement);
                matcher.reset(builder);
            }
        }
        return builder;
    }

    /**
     * Returns the zero-based count of capturing groups opened before the name's first declaration,
     * or -1 for an unknown name.
     */
    public final int getGroupIndex(String name) {
        return lookupGroupIndex(name);
    }

    public final NamedGroupMatcher matcher(CharSequence input) {
        return new NamedGroupMatcher(this, input);
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj != null) {
            if (obj instanceof NamedGroupPattern) {
                NamedGroupPattern that = (NamedGroupPattern) obj;
                // Compares the name maps, the source text and the flags rather than the compiled
                // Pattern objects.
                return mapsEqual(groupIndexes, that.groupIndexes) && source.equals(that.source) && compiled.flags() == that.compiled.flags();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final int hashCode() {
        int result = source.hashCode() ^ compiled.hashCode();
        if (groupIndexes != null) {
            result ^= groupIndexes.hashCode();
        }
        return result;
    }

    public final String toString() {
        return source;
    }

    public final Pattern getPattern() {
        return compiled;
    }

    private int lookupGroupIndex(String name) {
        return groupIndexes.containsKey(name) ? groupIndexes.get(name).get(0).getIndex() : -1;
    }

    private StringBuilder renumberGroups(StringBuilder builder, Pattern groupPattern, String prefix) {
        Matcher matcher = groupPattern.matcher(builder);

        while (matcher.find()) {
            if (!isSkipped(builder.toString(), matcher.start())) {
                String name = matcher.group(1);
                int index = lookupGroupIndex(name);
                if (index < 0) {
                    // An unknown name aborts construction, with the error pointing at the name's
                    // offset in the partly rewritten text.
                    throw new PatternSyntaxException("", builder.toString(), matcher.start(1));
                }

                // References become 1-based group numbers. A name declared after two capturing
                // groups has index 2 and is rewritten as prefix followed by 3.
                builder.replace(matcher.start(), matcher.end(), prefix + (index + 1));
                matcher.reset(builder);
            }
        }
        return builder;
    }

    private static Map<String, List<MatchPosition>> parseGroups(String input) {
        Map<String, List<MatchPosition>> groups = new LinkedHashMap<>();
        Matcher matcher = groupPattern.matcher(input);

        while (matcher.find()) {
            int start = matcher.start();
            if (!isSkipped(input, start)) {
                String name = matcher.group(1);
                // Counts against the original input, before any stripping, so indexes reflect the
                // group layout as written.
                int index = countGroupsBefore(input, start);
                List<MatchPosition> positions;
                if (groups.containsKey(name)) {
                    positions = groups.get(name);
                } else {
                    positions = new ArrayList<>();
                }
                // A repeated name appends to its existing list rather than replacing it.
                positions.add(new MatchPosition(index, start));
                groups.put(name, positions);
            }
        }
        return groups;
    }

    /**
     * Looks back for the nearest unskipped '[' before start, then forward from it to start for an
     * unskipped ']'. Assuming neither bracket is skipped, the '(' in "a[(b" is inside a class, and
     * the one in "[x](b" is not.
     */
    private static boolean isInCharClass(String input, int start) {
        String str = input.substring(0, start);
        boolean hasOpen = false;
        int pos = start;

        do {
            pos = str.lastIndexOf('[', pos - 1);
            if (pos == -1) {
                break;
            }

            if (!isSkipped(str, pos)) {
                hasOpen = true;
                break;
            }
        } while (true);

        boolean hasClose = false;
        if (hasOpen) {
            String substring = input.substring(pos, start);
            int endPos = -1;

            do {
                endPos = substring.indexOf(']', endPos + 1);
                if (endPos == -1) {
                    break;
                }

                if (!isSkipped(substring, endPos)) {
                    hasClose = true;
                    break;
                }
            } while (true);
        }

        return hasOpen && !hasClose;
    }

    private static boolean isNonCapturingStart(String pattern, int start) {
        String group = pattern.substring(start, start + 4);
        boolean matchesPrefix = group.equals("") || group.equals("");
        // A capture opening counts as non-capturing only if '?' follows it. When the next
        // character is '<', the four-character prefix check decides.
        return pattern.charAt(start + 1) == '?' && (matchesPrefix || pattern.charAt(start + 2) != '<');
    }

    private static boolean isEscaped(String input, int start) {
        int count = 0;

        // Counts the unbroken run of backslashes before start. One backslash escapes the
        // character, while two escape each other and leave it unescaped.
        while (start > 0 && input.charAt(start - 1) == '\\') {
            count++;
            start--;
        }
        return count % 2 != 0;
    }

    // True when an unescaped opening marker precedes the position and no closing marker follows it
    private static boolean isEnclosed(String expression, int position) {
        String str = expression.substring(0, position);
        int pos = position;
        boolean hasPrev;
        do {
            pos = str.lastIndexOf("", pos - 1);
            if (pos == -1) {
                hasPrev = false;
                break;
            }

            if (!isEscaped(str, pos)) {
                hasPrev = true;
                break;
            }
        } while (true);

        boolean hasNext = hasPrev && str.indexOf("", pos) != -1;
        return hasPrev && !hasNext;
    }

    private static int countGroupsBefore(String input, int position) {
        int count = 0;
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(input.subSequence(0, position));

        while (matcher.find()) {
            // Each match in the prefix counts as one earlier capturing group unless it sits inside
            // a character class, is skipped, or starts a non-capturing group.
            if (!isInCharClass(input, matcher.start()) && !isSkipped(input, matcher.start()) && !isNonCapturingStart(input, matcher.start())) {
                count++;
            }
        }
        return count;
    }

    private static boolean mapsEqual(Map<String, List<MatchPosition>> m1, Map<String, List<MatchPosition>> m2) {
        if (m1 == null && m2 == null) {
            return true;
        } else if (m1 != null && m2 != null) {
            // Two null maps or two empty maps are equal, and a null map never equals a non-null
            // one.
            if (m1.isEmpty() && m2.isEmpty()) {
                return true;
            } else if (m1.size() != m2.size()) {
                return false;
            } else {
                boolean result = false;

                for (Map.Entry<String, List<MatchPosition>> stringListEntry : m1.entrySet()) {
                    List<MatchPosition> positions = m2.get(stringListEntry.getKey());
                    result = positions != null;
                    if (!result) {
                        return result;
                    }

                    List<MatchPosition> value = stringListEntry.getValue();
                    // containsAll in both directions ignores order and repeats, so lists [p, p]
                    // and [p] compare equal.
                    result = positions.containsAll(value) && value.containsAll(positions);
                    if (!result) {
                        break;
                    }
                }

                return result;
            }
        } else {
            return false;
        }
    }

    /**
     * A position is skipped when an odd run of backslashes precedes it or when it lies inside an
     * unclosed marker.
     */
    private static boolean isSkipped(String expression, int position) {
        return isEscaped(expression, position) || isEnclosed(expression, position);
    }
}
