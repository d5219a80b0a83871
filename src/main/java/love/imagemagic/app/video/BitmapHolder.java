/*
 * A mutable bitmap slot that can be shared and filled after construction.
 */
package love.imagemagic.app.video;

import android.graphics.Bitmap;

public class BitmapHolder {

    public Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
