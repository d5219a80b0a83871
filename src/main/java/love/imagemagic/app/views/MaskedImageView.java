/*
 * Draws a picture clipped to the shape of a mask bitmap. The mask is centered in an offscreen
 * bitmap the size of the view, and the picture is drawn over it with SRC_IN, so only pixels the
 * mask covers remain. The picture's source window slides vertically with the view's on-screen
 * position. Composition runs on the computation scheduler, and a copy is handed to the main thread
 * for onDraw. onSizeChanged creates the canvas and starts the first render; after new bitmaps are
 * set, renderMasked must be called again.
 */
package love.imagemagic.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

public class MaskedImageView extends View {
    /**
     * These three are read by composeBitmap on the computation thread while being set from the
     * main thread.
     */
    private volatile Bitmap pictureBitmap;
    private volatile Bitmap maskBitmap;
    private volatile Canvas maskCanvas;
    /**
     * Backing bitmap of maskCanvas, recreated on every nonzero size change.
     */
    private Bitmap composedBitmap;
    private Paint maskPaint;
    private Disposable renderSubscription;
    private Bitmap displayBitmap;
    /**
     * Ratio of source-row offset to the view's bottom edge on screen, set by updateScrollFactor.
     */
    private float scrollFactor;

    public MaskedImageView(Context context) {
        super(context);
        init();
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setPictureBitmap(Bitmap pictureBitmap) {
        this.pictureBitmap = pictureBitmap;
        // The scroll factor is recomputed here only if the mask is already set; otherwise it waits
        // for the next size change.
        updateScrollFactor();
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.maskBitmap = maskBitmap;
    }

    public void renderMasked() {
        // Nothing renders until onSizeChanged has made the canvas, both bitmaps are set, and the
        // picture isn't recycled.
        if (maskCanvas != null && maskBitmap != null && (pictureBitmap != null && !pictureBitmap.isRecycled())) {
            // Only the latest render is shown.
            cancelRender();
            renderSubscription = Single.fromCallable(this::composeBitmap)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onBitmapRendered, MaskedImageView::onRenderError);
        }
    }

    // One render at a time draws into the shared canvas, starting from a cleared bitmap.
    private synchronized Bitmap composeBitmap() {
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // For example, a view 1080 wide with a mask 1000 wide gives moveX 40. A mask larger than
        // the view gets a negative offset and is cropped evenly on both sides.
        int moveX = (getWidth() - maskBitmap.getWidth()) / 2;
        int moveY = (getHeight() - maskBitmap.getHeight()) / 2;
        maskCanvas.drawBitmap(maskBitmap, moveX, moveY, null);
        int scrollOffset = getScrollOffset();
        // The source window is the full picture height shifted down by scrollOffset, scaled to
        // fill the whole view.
        Rect src = new Rect(0, scrollOffset, pictureBitmap.getWidth(), pictureBitmap.getHeight() + scrollOffset);
        maskCanvas.drawBitmap(pictureBitmap, src, new RectF(0, 0, getWidth(), getHeight()), maskPaint);
        // A copy is returned so the bitmap on display isn't overwritten by the next render into
        // composedBitmap.
        return Bitmap.createBitmap(composedBitmap);
    }

    private void onBitmapRendered(Bitmap bitmap) {
        // The previous result is recycled before it is replaced; onDraw skips recycled bitmaps.
        if (displayBitmap != null) {
            displayBitmap.recycle();
        }
        displayBitmap = bitmap;
        invalidate();
    }

    public void cancelRender() {
        if (renderSubscription != null && !renderSubscription.isDisposed()) {
            renderSubscription.dispose();
        }
    }

    private void init() {
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // createBitmap rejects a zero width or height, so such sizes are ignored.
        if (w == 0 || h == 0) {
            return;
        }
        composedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(composedBitmap);
        updateScrollFactor();
        renderMasked();
    }

    private void updateScrollFactor() {
        if (maskBitmap == null || pictureBitmap == null) {
            return;
        }
        // Half the vertical gap between view and mask, converted to picture pixels. For example,
        // with view height 2000, mask 1600 and picture 1000: the gap half is 200, the scale is 2,
        // so heightMoved is 100. With the view's top at 400 on screen, scrollFactor = 100/2400.
        int heightMoved = (int) ((getHeight() - maskBitmap.getHeight()) / 2 / (getHeight() / (float) pictureBitmap.getHeight()));
        int[] location = new int[]{0, 0};
        this.getLocationOnScreen(location);
        scrollFactor = heightMoved / (float) (location[1] + getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (displayBitmap == null || displayBitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(displayBitmap, 0, 0, null);
    }

    private int getScrollOffset() {
        int[] location = new int[]{0, 0};
        this.getLocationOnScreen(location);
        // The offset is linear in the view's bottom edge on screen: 100 in the example above at a
        // bottom of 2400, 50 at a bottom of 1200. It never falls below 1.
        float assumedOffset = (location[1] + getHeight()) * scrollFactor;
        if (assumedOffset < 1) {
            assumedOffset = 1;
        }
        return (int) assumedOffset;
    }

    /**
     * Render errors are dropped, so the last displayed bitmap stays.
     */
    private static void onRenderError(Throwable t) {
        // do nothing
    }
}
