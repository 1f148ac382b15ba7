/*
 * Holds one care-area selection in a static field shared by every caller; it reads -1 until
 * setCareArea stores a value.
 */
package app.care;

import android.widget.LinearLayout;

public class CareAreaLayout extends LinearLayout{
    private static int selectedCareArea = -1;

    public static int getSlectedCareArea() {
        return selectedCareArea;
    }

    public static void setCareArea(int careArea) {
        CareAreaLayout.selectedCareArea = careArea;
    }

    protected CareAreaLayout() {
        super(null);
    }
}
