/*
 * Static helpers that load three bundled font resources for an activity through
 * ResourcesCompat.getFont, one method per typeface.
 */
package app.util2;

import android.app.Activity;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import org.daldanex.ncd.anm.R;

public class FontLoader {

    public static Typeface getPtc55Font(Activity activity) {
        return ResourcesCompat.getFont(activity, R.font.ptc55f);
    }

    public static Typeface getRobotoBoldFont(Activity activity) {
        return ResourcesCompat.getFont(activity, R.font.roboto_bold);
    }

    public static Typeface getRobotoLightFont(Activity activity) {
        return ResourcesCompat.getFont(activity, R.font.roboto_light);
    }
}
