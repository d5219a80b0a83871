/*
 * Downloads an item's image and mask with Picasso and optionally turns the mask grey. Once both
 * have arrived, it builds a blurred, screen-sized background from the mask and then tells the
 * listener. The two downloads run independently, and each target's callback checks whether the
 * other bitmap is already present. Any failure releases everything and reports onFailed. The
 * loader owns the bitmaps it hands out through its getters, and release() recycles them.
 */
package love.imagemagic.app.repositories;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import love.imagemagic.app.core.AppInitializer;
import love.imagemagic.app.repositories.entities.Item;
import love.imagemagic.app.util.ImageFilters;

public class ItemImageLoader {

    private final Picasso picasso;
    /**
     * Full screen size in pixels, read from the system display metrics; the blurred background is
     * scaled to this size.
     */
    private final int screenWidth;
    private final int screenHeight;
    private final Item item;
    private final ImageLoadListener listener;
    private Bitmap image;
    private Bitmap mask;
    private Bitmap blurred;
    /**
     * Targets are kept in fields because Picasso holds them only weakly, and an unreferenced
     * target could be collected before its bitmap arrives.
     */
    private Target imageTarget;
    private Target maskTarget;

    public ItemImageLoader(Item item, ImageLoadListener listener) {
        this.item = item;
        this.listener = listener;
        this.picasso = Picasso.get();
        this.screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        this.screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public void load() {
        // Both URLs are required. If either is missing, nothing is requested and the failure is
        // reported right away.
        if (TextUtils.isEmpty(item.getImageUrl()) || TextUtils.isEmpty(item.getMaskUrl())) {
            handleFailure();
        } else {
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    image = bitmap;
                    handleLoaded();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    handleFailure();
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            };

            maskTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Grey-scaling happens before the mask is stored, so the blurred background is
                    // built from the grey version.
                    if (item.isGrayScaled()) {
                        bitmap = ImageFilters.toGrayscale(bitmap);
                    }
                    mask = bitmap;
                    handleLoaded();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                    handleFailure();
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }
            };

            picasso.load(item.getImageUrl()).into(imageTarget);
            picasso.load(item.getMaskUrl()).into(maskTarget);
        }
    }

    public Bitmap getImage() {
        return image;
    }

    public Bitmap getMask() {
        return mask;
    }

    public Bitmap getBlurred() {
        return blurred;
    }

    /**
     * Can be called repeatedly; later calls find no bitmaps left to recycle.
     */
    public void release() {
        if (imageTarget != null)
            picasso.cancelRequest(imageTarget);
        if (maskTarget != null)
            picasso.cancelRequest(maskTarget);

        if (image != null) {
            image.recycle();
            // Invalidating removes the URL from Picasso's memory cache, so a later load does not
            // get back the recycled bitmap.
            picasso.invalidate(item.getImageUrl());
        }
        if (mask != null) {
            mask.recycle();
            picasso.invalidate(item.getMaskUrl());
        }
        if (blurred != null) {
            blurred.recycle();
        }

        image = null;
        mask = null;
        blurred = null;
    }

    private void handleFailure() {
        release();
        if (listener != null)
            listener.onFailed();
    }

    private void handleLoaded() {
        // Passes only for the second of the two arrivals, since the first finds the other bitmap
        // still null. Without a listener, nothing happens here, not even the blur.
        if (listener != null && image != null && mask != null) {

            blur();

            listener.onLoaded();
        }
    }

    private void blur() {
        // Example: the mask is shrunk to 25x25, lit, blurred with radius 20, then stretched to the
        // screen size, e.g. 1080x1920, which gives a very soft result. The two intermediate
        // bitmaps are recycled, and only the final one is kept.
        Bitmap blurSource = Bitmap.createScaledBitmap(getMask(), 25, 25, true);
        ImageFilters.applyLighting(blurSource, Color.WHITE, 0xA9A9A9);
        Bitmap bitmap = ImageFilters.blur(AppInitializer.getContext(), blurSource, 20);
        blurred = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);

        blurSource.recycle();
        bitmap.recycle();
    }

    public interface ImageLoadListener {
        void onLoaded();

        void onFailed();
    }

}
