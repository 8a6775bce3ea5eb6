/*
 * Checks that a card number is accepted as sixteen digits with or without a space every four, and
 * that format inserts those spaces.
 */
package elvirio.flatocrextractor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardNumberFormatterTest {

    private final CardNumberFormatter mFormatter = new CardNumberFormatter();

    @Test
    public void cardNumberIsSixteenDigitsInGroupsOfFour() {
        assertTrue(mFormatter.isCardNumberString("1234 5678 1234 5678"));
        assertTrue(mFormatter.isCardNumberString("1234567812345678"));
        // Fifteen digits are rejected, even when otherwise well formed.
        assertFalse(mFormatter.isCardNumberString("123456781234567"));
    }

    @Test
    public void formatSplitsTheNumberInGroupsOfFour() {
        assertEquals("1234 5678 1234 5678", mFormatter.format("1234567812345678"));
    }
}
