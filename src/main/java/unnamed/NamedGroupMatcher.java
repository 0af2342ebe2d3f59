package unnamed;

import java.util.regex.Matcher;

/**
 * The matcher of a NamedGroupPattern: a java.util.regex Matcher over the compiled pattern that
 * also finds a group by its name.
 */
public final class NamedGroupMatcher implements RegexMatchResult {

    private final NamedGroupPattern pattern;
    private final Matcher matcher;

    NamedGroupMatcher(NamedGroupPattern pattern, CharSequence input) {
        this.pattern = pattern;
        this.matcher = pattern.getPattern().matcher(input);
    }

    public boolean find() {
        return matcher.find();
    }

    /** The text of the named group; IllegalArgumentException when the pattern has no such name. */
    public String getGroup(String name) {
        int index = pattern.getGroupIndex(name);
        if (index < 0) throw new IllegalArgumentException("No group named " + name);
        return matcher.group(index + 1);
    }

    @Override
    public int start() {
        return matcher.start();
    }

    @Override
    public int start(int group) {
        return matcher.start(group);
    }

    @Override
    public int end() {
        return matcher.end();
    }

    @Override
    public int end(int group) {
        return matcher.end(group);
    }

    @Override
    public String group() {
        return matcher.group();
    }

    @Override
    public String group(int group) {
        return matcher.group(group);
    }

    @Override
    public int groupCount() {
        return matcher.groupCount();
    }
}
