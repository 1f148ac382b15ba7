/*
 * Static checks the forms run on entered values: inclusive ranges, the mobile number's first
 * digit, equality, password strength and the stored password. It also installs an input filter on
 * the mobile field. The stored-password check compares a hash with the value KeyStoreManager
 * decrypts for an alias. hasStoredIv tells whether a value was stored for that alias.
 */
package app.util2;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.Arrays;

import keystore.KeyStoreManager;

/** The input rules of the login and enrolment forms. */
public class InputValidator {

    /** min <= value <= max; no value is out of range. */
    public static boolean isInRange(int min, int max, Integer value) {
        // A null value gives false instead of failing on unboxing. Both bounds are inclusive, so
        // isInRange(18, 60, 60) is true.
        return value != null && value >= min && value <= max;
    }

    /** An Indian mobile number starts with 6, 7, 8 or 9. */
    public static boolean isValidMobileStart(String mobile) {
        // matches must cover the whole string, so ".*" lets anything follow. Only the first
        // character is tested: "9876543210" passes and "5876543210" fails.
        return mobile != null && mobile.matches("[6-9].*");
    }

    public static boolean isEqual(String first, String second) {
        // A null first string gives false. A null second string also gives false, because equals
        // returns false for null.
        return first != null && first.equals(second);
    }

    /** At least 8 characters with an upper-case and a lower-case letter, a digit and a symbol. */
    public static boolean isStrongPassword(String password) {
        // Each matches covers the whole string, so the surrounding ".*" finds the class anywhere.
        // "Abcdef1!" passes, while "abcdef1!" fails for lack of an upper-case letter. A space
        // counts as the symbol.
        return password != null && password.length() >= 8 && password.matches(".*[A-Z].*")
                && password.matches(".*[a-z].*") && password.matches(".*[0-9].*")
                && password.matches(".*[^A-Za-z0-9].*");
    }

    /** Whether encryptAndSave stored a value under the alias (its iv preference is set). */
    public static boolean hasStoredIv(String alias) {
        // The preference key is "iv" followed by the alias, e.g. "ivpin" for the alias "pin".
        return !SessionPrefs.getStringPreference("iv" + alias).isEmpty();
    }

    /** Whether the hash equals the one stored encrypted under the alias. */
    public static boolean passwordMatches(String hash, String alias) {
        // A null hash gives false. The stored value is decrypted again on every call.
        return hash != null && hash.equals(KeyStoreManager.getInstance().decryptFromFile(alias));
    }

    /** Makes the field refuse a first digit other than 6-9. */
    public static void enforceMobilePrefix(EditText field, Context context) {
        // Acts only on text inserted at position 0 with at least one character. Returning "" drops
        // that insertion when its first character is not 6-9. Returning null keeps the input as
        // typed. Deletions and insertions at other positions pass unchanged.
        InputFilter prefix = (source, start, end, dest, dstart, dend) ->
                dstart == 0 && end > start && !isValidMobileStart(source.subSequence(start, end).toString()) ? "" : null;
        // Copies the field's existing filters and appends this one, so filters set earlier, such
        // as a length limit, stay in force.
        InputFilter[] filters = Arrays.copyOf(field.getFilters(), field.getFilters().length + 1);
        filters[filters.length - 1] = prefix;
        field.setFilters(filters);
    }
}
