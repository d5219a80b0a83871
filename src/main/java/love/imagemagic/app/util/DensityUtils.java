package love.imagemagic.app.util;

import android.content.res.Resources;

public class DensityUtils {

    public static float dpToPx(float dpValue) {
        float refDpi = 160.0f;
        // 160 dpi is the baseline density. At 480 dpi, 10 dp gives 30 px.
        return dpValue * ((float) Resources.getSystem().getDisplayMetrics().densityDpi/refDpi);
    }
}
