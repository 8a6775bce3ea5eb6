/*
 * Implements RegexMatchable with java.util.regex: each matching call compiles its pattern into the
 * pattern field, points the matcher field at the target, and returns one capture group of the
 * first match, or null. The pivot helpers build patterns where group 2 holds the text after the
 * pivot, and the two fields keep only the latest call's state.
 */
package elvirio.flatocrextractor.utils.credential.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaRegexMatcher implements RegexMatchable {

    private Pattern pattern;
    private Matcher matcher;

    private void initPattern(String regexPattern) throws IllegalArgumentException {
        if (regexPattern == null) throw new IllegalArgumentException("Pattern cannot be null");
        pattern = Pattern.compile(regexPattern);
    }

    /**
     * Needs initPattern to have run first, since the matcher is built from the compiled pattern.
     */
    private void setMatcherTarget(String targetString) throws IllegalStateException {
        if (pattern == null) throw new IllegalStateException("Pattern has to be compiled before setting matcher");
        matcher = this.pattern.matcher(targetString);
    }

    @Override
    public String getGroupStringPattern(int group, String regexPattern, String targetString) throws IllegalArgumentException {
        if (targetString == null) throw new IllegalArgumentException("Target string can't be null");
        initPattern(regexPattern);
        setMatcherTarget(targetString);
        if (!matcher.find()) return null;
        // Asking for a group the pattern lacks gives null rather than an exception.
        if (group > matcher.groupCount()) return null;
        return matcher.group(group);
    }

    @Override
    public String getStringBetweenPatterns(String startPivot, String endPivot, String string) {
        // Pivots go in unescaped, so regex symbols in them act as regex. For example, "nombre" and
        // "sexo" on "NOMBRE JUAN PEREZ SEXO" give "JUAN PEREZ"; the greedy group runs to the last
        // end pivot.
        return getGroupStringPattern(2, "(" + startPivot.toUpperCase() + ")(?:\\s+)(.+)(?:\\s+)(" + endPivot.toUpperCase() + ")", string);
    }

    @Override
    public String getStringAfterPatternWaterProof(String startPivot, String string) {
        // The caller's pattern must define at least two groups, or this returns null.
        return getGroupStringPattern(2, startPivot, string);
    }

    @Override
    public String getStringAfterPattern(String startPivot, String string) {
        return getGroupStringPattern(2, "(" + startPivot.toUpperCase() + ")(?:\\s+)(.+)", string);
    }

    @Override
    public String removeGender(String string) {
        if (string != null) {
            // A trailing " M" or " H" loses its letter, leaving the space.
            if (Pattern.compile("(\\sM$)|(\\sH$)").matcher(string).find()) return string.substring(0, string.length() - 1);
            else return string;
        } else {
            return null;
        }
    }

    @Override
    public String cleanCURP(String string) {
        if (string != null) {
            String noWhiteSpaces = string.replaceAll(" ", "");
            try {
                // Keeps 18 characters and turns any letter O in the last two into zero. Shorter
                // input makes substring throw, which yields null.
                return noWhiteSpaces.substring(0,16) + noWhiteSpaces.substring(16, 18).replaceAll("O", "0");
            } catch (StringIndexOutOfBoundsException e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
