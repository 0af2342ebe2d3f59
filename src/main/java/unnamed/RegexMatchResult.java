/*
 * Declares no members of its own; it only extends MatchResult under a package-local type name.
 */
package unnamed;

import java.util.regex.MatchResult;

public interface RegexMatchResult extends MatchResult {
}
