/*
 * Converts dp to px using the system display density over the 160 dpi baseline, so 10 dp at 480
 * dpi gives 30 px.
 */
package love.imagemagic.app.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityUtils {

    public static float dpToPx(float dpValue) {
        return dpValue * (Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }
}
