/*
 * Checks a string against Android's email pattern, treating null as invalid.
 */
package sim.hidevpn.utils;

import android.util.Patterns;

public final class EmailValidator {

    private EmailValidator() {
    }

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
