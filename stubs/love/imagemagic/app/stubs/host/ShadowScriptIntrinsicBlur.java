// Stands in for RenderScript's blur intrinsic (android.renderscript.ScriptIntrinsicBlur), which is
// a no-op under Robolectric: forEach computes a real Gaussian blur of the input allocation's bitmap
// into the output allocation's bitmap (sigma = 0.4 * radius + 0.6, as the intrinsic uses).
package love.imagemagic.app.stubs.host;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Blurs on the JVM: setRadius and setInput only store their values, and forEach runs a separable
 * Gaussian blur from the input allocation's bitmap into the output allocation's bitmap. The real
 * intrinsic accepts any allocation of a supported element type, but this stub works only on
 * allocations made from bitmaps, because it reads and writes their pixels through
 * ShadowBitmapAllocation.
 */
@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        Bitmap source = ShadowBitmapAllocation.bitmapOf(input);
        Bitmap target = ShadowBitmapAllocation.bitmapOf(aout);
        target.setPixels(blur(source, radius), 0, source.getWidth(), 0, 0, source.getWidth(),
                source.getHeight());
    }

    /** Separable Gaussian over premultiplied channels, edges clamped; returns ARGB pixels. */
    static int[] blur(Bitmap source, float radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);

        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }

        float[][] planes = new float[4][w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float a = (c >>> 24) / 255f;
            planes[0][i] = c >>> 24;
            planes[1][i] = ((c >> 16) & 0xff) * a;
            planes[2][i] = ((c >> 8) & 0xff) * a;
            planes[3][i] = (c & 0xff) * a;
        }
        float[] tmp = new float[w * h];
        float[] line = new float[Math.max(w, h) + 2 * r];
        for (float[] plane : planes) {
            pass(plane, tmp, h, w, w, 1, kernel, line);
            pass(tmp, plane, w, h, 1, w, kernel, line);
        }

        for (int i = 0; i < pixels.length; i++) {
            int a = Math.min(255, Math.round(planes[0][i]));
            if (a == 0) {
                pixels[i] = 0;
                continue;
            }
            float scale = 255f / a;
            int red = Math.min(255, Math.round(planes[1][i] * scale));
            int green = Math.min(255, Math.round(planes[2][i] * scale));
            int blue = Math.min(255, Math.round(planes[3][i] * scale));
            pixels[i] = a << 24 | red << 16 | green << 8 | blue;
        }
        return pixels;
    }

    /**
     * Convolves count lines of length values (line j's value i at j * stride + i * step), the
     * edge values repeated beyond the ends.
     */
    private static void pass(float[] src, float[] dst, int count, int length, int stride, int step,
                             float[] kernel, float[] line) {
        int r = kernel.length / 2;
        for (int j = 0; j < count; j++) {
            int base = j * stride;
            for (int i = -r; i < length + r; i++) {
                line[i + r] = src[base + Math.min(length - 1, Math.max(0, i)) * step];
            }
            for (int i = 0; i < length; i++) {
                float v = 0;
                for (int k = 0; k < kernel.length; k++) {
                    v += kernel[k] * line[i + k];
                }
                dst[base + i * step] = v;
            }
        }
    }
}
