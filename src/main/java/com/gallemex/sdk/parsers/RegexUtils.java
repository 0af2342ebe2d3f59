package com.gallemex.sdk.parsers;

import com.gallemex.sdk.utils.ErrorTracker;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NamedGroupPattern;

public final class RegexUtils {

    /**
     * Converts regex groups to JSON object
     * @return message as json
     */
    public static JSONObject toJsonObject(String message, String regex) {
        // Names come from scanning the regex text, so the set may hold names the matcher rejects;
        // those are dropped below.
        Set<String> groupNames = namedGroups(regex);

        unnamed.NamedGroupMatcher matcher = NamedGroupPattern.compileExtended(regex).matcher(message);
        try {
            // Only the first match is used. No match, or a JSON error, gives an empty object.
            if (matcher.find()) {
                JSONObject jsonObject = new JSONObject();

                // Valid named groups are accessible through matcher, removing invalid ones
                removeInvalidGroups(groupNames, matcher);

                for (String groupName : groupNames) {
                    String group = matcher.getGroup(groupName);
                    // Groups that took no part in the match are null and left out.
                    if (group != null) {
                        jsonObject.put(groupName, group);
                    }
                }
                return jsonObject;
            }
        } catch (JSONException e) {
            ErrorTracker.noop();
        }

        return new JSONObject();
    }

    /**
     * Gets unique named groups from given regex string
     * @return unique named groups matched by the regex pattern
     */
    public static Set<String> namedGroups(String regex) {
        // TreeSet keeps names unique and sorted. Only names made of ASCII letters and digits,
        // starting with a letter, are found.
        Set<String> set = new TreeSet<>();
        unnamed.NamedGroupMatcher m = NamedGroupPattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>").matcher(regex);
        while (m.find()) { set.add(m.group(1)); }
        return set;
    }

    /**
     * Finds words in the sms
     * @return set of words in sms
     */
    public static Set<String> wordsIn(String sms) {
        Set<String> set = new TreeSet<>();
        // Digits and punctuation split words, so "abc12def" yields "abc" and "def".
        unnamed.NamedGroupMatcher m = NamedGroupPattern.compile("([a-zA-Z]+)").matcher(sms);
        while (m.find()) { set.add(m.group(1)); }
        return set;
    }

    /** Discard named groups that the matcher considers invalid. */
    private static void removeInvalidGroups(Set<String> namedGroups, unnamed.NamedGroupMatcher matcher) {
        Iterator<String> it = namedGroups.iterator();
        while (it.hasNext()) {
            try {
                // getGroup throws IllegalArgumentException for a name the matcher does not know.
                matcher.getGroup(it.next());
            } catch (IllegalArgumentException e) {
                it.remove();
            }
        }
    }
}
