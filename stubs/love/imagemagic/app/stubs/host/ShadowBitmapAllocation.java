// Stands in for RenderScript's bitmap allocations (android.renderscript.Allocation), whose copies
// are no-ops under Robolectric: copyFrom / copyTo move pixels between the given bitmap and the
// bitmap the allocation was created from, which ShadowScriptIntrinsicBlur reads and writes.
package love.imagemagic.app.stubs.host;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Allocation.class)
public class ShadowBitmapAllocation {
    @RealObject
    private Allocation realAllocation;

    /** The bitmap that Allocation.createFromBitmap keeps in the allocation. */
    static Bitmap bitmapOf(Allocation allocation) {
        return ReflectionHelpers.getField(allocation, "mBitmap");
    }

    @Implementation
    protected void copyFrom(Bitmap b) {
        copy(b, bitmapOf(realAllocation));
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        copy(bitmapOf(realAllocation), b);
    }

    private static void copy(Bitmap from, Bitmap to) {
        if (from == to) {
            return;
        }
        int w = from.getWidth();
        int h = from.getHeight();
        int[] pixels = new int[w * h];
        from.getPixels(pixels, 0, w, 0, 0, w, h);
        to.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
