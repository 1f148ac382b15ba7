package app.util2;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int digits_before_zero, int digits_after_zero) {
        // With (5,2) the pattern is "[0-9]{0,4}+((\.[0-9]{0,1})?)||(\.)?", which allows 4 integer
        // digits and 1 decimal digit. The bounds are one less than the arguments.
        pattern = Pattern.compile("[0-9]{0," + (digits_before_zero - 1) + "}+((\\.[0-9]{0," + (digits_after_zero - 1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // This tests the text already in the field (dest), not the text that would result. So a
        // bad value is only blocked on the next keystroke.
        Matcher matcher = pattern.matcher(dest);
        if (!matcher.matches()) {
            return "";
        }
        return null;
    }
}
