/*
 * Checks and reformats card numbers: format strips all whitespace, then regroups the characters
 * into four-character blocks separated by single spaces.
 */
package elvirio.flatocrextractor.utils;

public class CardNumberFormatter {

    public boolean isCardNumberString(String pValue) {

        // Matches exactly sixteen digits in four groups, each optionally followed by one space,
        // e.g. "1234 5678 9012 3456".
        return (pValue.matches("(\\d{4}[ ]?){4}"));
    }

    public String format(String pValue) {

        return getSegmentedNumberString(getStringWithoutSpaces(pValue));
    }

    private String getStringWithoutSpaces(String pValue) {
        return (pValue.replaceAll("\\s+",""));
    }

    private String getSegmentedNumberString(String pValue) {

        // The last block takes whatever remains; fewer than twelve characters makes substring
        // throw StringIndexOutOfBoundsException.
        return pValue.substring(0, 4)
                + " " + pValue.substring(4, 8)
                + " " + pValue.substring(8, 12)
                + " " + pValue.substring(12, pValue.length());
    }

}
