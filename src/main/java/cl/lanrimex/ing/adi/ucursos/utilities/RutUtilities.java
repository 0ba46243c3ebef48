package cl.lanrimex.ing.adi.ucursos.utilities;

import java.util.Locale;

public class RutUtilities {

    /**
     * Checks if rut is valid
     *
     * @param rut Array of two elements [Rut, Verification Digit]
     * @return true if rut is valid
     */
    public static boolean checkRut(String[] rut) {
        // Returns false for a null array; an array shorter than two or a null entry ends in the
        // catch and also returns false.
        if (rut == null) return false;

        String digits = rut[0];
        String verificationDigit = rut[1];

        try {
            int rut_n = Integer.parseInt(digits);

            int sum = 1;
            int n = 0;

            while (rut_n != 0) {
                // Modulo 11 check: digits are read right to left with weights 9 down to 4,
                // repeating every six digits. The sum starts at 1, which shifts the remainder by
                // one so that it maps straight to the verifier character.
                sum = (sum + ((rut_n % 10) * (9 - (n++ % 6)))) % 11;
                rut_n = rut_n / 10;
            }

            // A remainder of 1 to 10 becomes a character through sum + 47, giving '0' to '9'.
            // A remainder of 0 becomes 'K' (code 75), so a lowercase 'k' fails unless getRut
            // upper-cased it.
            char verifier = (char) (sum != 0 ? sum + 47 : 75);

            return verifier == verificationDigit.charAt(0);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cleans a rut string and split it in an string Array of two elements
     *
     * @param string Rut string (any variation)
     * @return Array of two elements [Rut, Verification Digit] or null if format is not correct
     */
    public static String[] getRut(String string) {

        try {
            // Strips dashes, dots and commas and upper-cases the text, so "12.345.678-k" becomes
            // "12345678K".
            String rut = string.replaceAll("[\\-\\.,]", "").toUpperCase(Locale.getDefault()).trim();
            // The last character is always taken as the verifier; an empty string makes substring
            // throw, which gives null.
            String digits = rut.substring(0, rut.length() - 1);
            String verificationDigit = rut.substring(rut.length() - 1, rut.length());

            // The verifier must be a single digit or K, and the body must be digits only; leading
            // zeros are kept.
            if (!digits.matches("^[0-9]+$") || !verificationDigit.matches("^[0-9kK]$")) {
                return null;
            }

            return new String[]{digits, verificationDigit};

        } catch (Exception e) {
            return null;
        }
    }
}
