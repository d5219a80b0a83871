/*
 * Pairs a bitmap with a display time given in milliseconds and stored in microseconds, so 40 ms
 * becomes 40000.
 */
package love.imagemagic.app.video;

import android.graphics.Bitmap;

public class TimedFrame {
    private Bitmap bitmap;
    private int duration;

    public TimedFrame(Bitmap bitmap, int duration) {
        this.bitmap = bitmap;
        this.duration = duration * 1000; // to microseconds
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getDuration() {
        return duration;
    }
}
