package app.util2;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int digits_before_zero, int digits_after_zero) {
        // With (5,2) the pattern is "[0-9]{0,5}+((\.[0-9]{0,2})?)||(\.)?", which allows 5 integer
        // digits and 2 decimal digits. The bounds equal the arguments.
        pattern = Pattern.compile("[0-9]{0," + digits_before_zero + "}+((\\.[0-9]{0," + digits_after_zero + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // This tests the text that would result from applying the change to the field.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = pattern.matcher(result);
        if (!matcher.matches()) {
            return "";
        }
        return null;
    }
}
