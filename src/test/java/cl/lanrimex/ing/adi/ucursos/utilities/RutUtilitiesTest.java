/*
 * Pins down RutUtilities. getRut splits a RUT written in any usual format into its digits and a
 * check digit, returning null for input it can't read, and checkRut validates the check digit of
 * that pair.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RutUtilitiesTest {

    @Test
    public void checkDigitIsValidatedWhateverTheFormat() {
        assertTrue(RutUtilities.checkRut(RutUtilities.getRut("12.345.678-5")));
        // Lower-case k is accepted as a check digit.
        assertTrue(RutUtilities.checkRut(RutUtilities.getRut("10000013-k")));
        assertTrue(RutUtilities.checkRut(RutUtilities.getRut("7654321-6")));
        // Commas work as separators just as dots do.
        assertTrue(RutUtilities.checkRut(RutUtilities.getRut("22,222,222-2")));
        assertFalse(RutUtilities.checkRut(RutUtilities.getRut("12345678-4")));
        // The same number as the k case with 0 instead: the check digit must match exactly.
        assertFalse(RutUtilities.checkRut(RutUtilities.getRut("10000013-0")));
        // checkRut answers false for null rather than throwing, so unreadable input validates as
        // false.
        assertFalse(RutUtilities.checkRut(null));
    }

    @Test
    public void onlyDigitsAndACheckDigitMakeARut() {
        // The leading space and the dots are dropped, and k is upper-cased.
        assertArrayEquals(new String[]{"12345678", "K"}, RutUtilities.getRut(" 12.345.678-k"));
        assertNull(RutUtilities.getRut(""));
        assertNull(RutUtilities.getRut("12a45678-5"));
        // A letter other than k is rejected as a check digit.
        assertNull(RutUtilities.getRut("12345678-X"));
        assertNull(RutUtilities.getRut(null));
    }
}
