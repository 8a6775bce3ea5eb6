package elvirio.flatocrextractor.utils.credential.regex;

/**
 * Each method returns null when nothing is found, so callers must check for null.
 */
public interface RegexMatchable {


    /**
     * Searches for a group <code>group</code> of the given regex pattern in the
     * given <code>string</code>.
     *
     * @param group The required group.
     * @param regex The regex pattern. The whole pattern is always <code>group
     * 0</code>.
     * @param string The string with the contents to search in.
     */
    public String getGroupStringPattern(int group, String regex, String string);

    /**
     * Searches for the text in a string between two strings (pivot), with the
     * pivots converted to upper case.
     *
     * @return The text between the two strings.
     */
    public String getStringBetweenPatterns(String start, String end, String string);

    /**
     * Searches for the text in a string after a string (pivot), with the pivot
     * converted to upper case.
     * <p>
     * A whitespace before the next new string is mandatory.
     *
     * @return The string that follow <code>start</code> in the string referred
     * by <code>string</code>.
     */
    public String getStringAfterPattern(String start, String string);

    /**
     * Searches for the text in a string after a string (pivot), using the
     * pivot as the raw regex pattern.
     *
     * Allows you to search for a string not surrounded by whitespaces
     *
     * @return The string that follow <code>start</code> in the string referred
     * by <code>string</code>.
     */
    public String getStringAfterPatternWaterProof(String start, String string);

    /**
     * A null input gives null. Otherwise an input ending in " M" or " H" loses its last
     * character; any other input is returned unchanged.
     */
    public String removeGender(String string);

    /**
     * Returns the first 18 non-space characters with the letter O replaced by zero in the last
     * two, or null if the input is null or too short.
     */
    public String cleanCURP(String string);



}
