/*
 * Supplies one Comparator for sorting screening lists, built from a null-aware date compare and a
 * text tie-break.
 */
package app.helpers;

import java.util.Comparator;
import java.util.Date;

import org.daldanex.ncd.common.ormlite.screening;

/**
 * Orders screenings newest first: by screened date, then by creation time; a screening without a
 * date comes last.
 */
public class ScreeningSorter {
    public static Comparator<screening> getComparator() {
        return (a, b) -> {
            // b is passed before a so that the newest sorts first. compare ranks a null date
            // lowest, so after the swap a null date sorts last.
            int byDate = compare(b.getScreenedDate(), a.getScreenedDate());
            // When the dates are equal, createdTime decides, compared as its String.valueOf text
            // and again in reverse order.
            return byDate != 0 ? byDate : String.valueOf(b.getCreatedTime()).compareTo(String.valueOf(a.getCreatedTime()));
        };
    }

    private static int compare(Date x, Date y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        return x.compareTo(y);
    }
}
