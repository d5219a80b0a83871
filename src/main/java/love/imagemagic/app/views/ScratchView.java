package love.imagemagic.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import love.imagemagic.app.repositories.entities.ScratchedRecord;
import love.imagemagic.app.util.BitmapUtils;

/**
 * Shows the scratch background (the picture) under the scratch foreground (the cover). Strokes
 * erase the cover along a smoothed path, the same way ScratchFrameSource replays them into the
 * video, and every touch is recorded as a ScratchedRecord.Event.
 * <p>
 * Touches come from ScratchTouchListener, which calls onTouchEvent in this view's coordinates; the
 * view takes none through the framework's own dispatch, so a stroke is never taken twice.
 */
public class ScratchView extends View {

    /**
     * Above this revealed percentage the reveal finishes by itself, as MainControls highlights
     * the buttons above 98.
     */
    private static final float FINISH_PERCENT = 98f;
    /**
     * The revealed share is counted on a copy this many times smaller on each side.
     */
    private static final int CALCULATION_SCALE = 4;

    private Drawable scratchBackground;
    private Drawable scratchForeground;
    private Bitmap foregroundBitmap;
    private Canvas foregroundCanvas;
    private Bitmap cursor;
    private final Paint strokePaint;
    private final Paint bitmapPaint;
    private final Path strokePath = new Path();
    private float lastX;
    private float lastY;
    private int strokeWidth;
    private List<ScratchedRecord.Event> touchEvents = new ArrayList<>();

    private int scratchState = ScratchedRecord.STATE_SCRATCHING;
    private float revealPercent;
    private boolean touchActive;
    private boolean calculationEnabled;
    private boolean calculationStarted;
    /**
     * Set by setTouchEvents: the saved strokes are replayed at the final size only after layout,
     * so the calculation waits for resumeCalculation.
     */
    private boolean restorePending;
    private boolean calculationPosted;

    private RevealListener revealListener;
    private ScratchListener scratchListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable calculationTask = this::calculateRevealPercent;

    public ScratchView(Context context) {
        super(context);
        // The same brush as ScratchFrameSource: CLEAR turns the stroked pixels transparent.
        strokePaint = new Paint(Paint.DITHER_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.BEVEL);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    public void setScratchBackground(Drawable drawable) {
        scratchBackground = drawable;
        if (scratchBackground != null) {
            scratchBackground.setBounds(0, 0, getWidth(), getHeight());
        }
        invalidate();
    }

    public void setScratchForeground(Drawable drawable) {
        scratchForeground = drawable;
        redrawForeground();
    }

    public void setCursor(Bitmap cursor) {
        this.cursor = cursor;
    }

    public void setRevealListener(RevealListener revealListener) {
        this.revealListener = revealListener;
    }

    public void setScratchListener(ScratchListener scratchListener) {
        this.scratchListener = scratchListener;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * A copy, so a list handed out (to a record or a video) does not change with later touches.
     */
    public List<ScratchedRecord.Event> getTouchEvents() {
        return new ArrayList<>(touchEvents);
    }

    /**
     * Replays the saved strokes onto the cover now if the view has its size, and again whenever
     * the size changes.
     */
    public void setTouchEvents(List<ScratchedRecord.Event> events) {
        touchEvents = events == null ? new ArrayList<>() : new ArrayList<>(events);
        restorePending = true;
        redrawForeground();
    }

    public float getRevealPercent() {
        return revealPercent;
    }

    public void setRevealPercent(float revealPercent) {
        this.revealPercent = revealPercent;
    }

    public int getScratchState() {
        return scratchState;
    }

    public boolean isRevealed() {
        return scratchState == ScratchedRecord.STATE_FINISHED;
    }

    /**
     * Laid out, with both pictures.
     */
    public boolean isReady() {
        return getWidth() > 0 && getHeight() > 0 && scratchBackground != null && foregroundBitmap != null;
    }

    /**
     * The cover as it was set, before any stroke.
     */
    public Bitmap getScratchForegroundBitmap() {
        return toBitmap(scratchForeground);
    }

    /**
     * The picture under the cover.
     */
    public Bitmap getScratchBackgroundBitmap() {
        return toBitmap(scratchBackground);
    }

    public void setCalculationEnabled(boolean calculationEnabled) {
        this.calculationEnabled = calculationEnabled;
    }

    /**
     * Turns the calculation on. After setTouchEvents it waits for resumeCalculation.
     */
    public void startCalculation() {
        calculationStarted = true;
        scheduleCalculation();
    }

    /**
     * Turns the calculation on once the restored strokes have been replayed at the view's size.
     */
    public void resumeCalculation() {
        restorePending = false;
        startCalculation();
    }

    /**
     * Shows the whole picture and ends the scratching; the calculation stops.
     */
    public void finishReveal() {
        scratchState = ScratchedRecord.STATE_FINISHED;
        revealPercent = 100;
        calculationStarted = false;
        handler.removeCallbacks(calculationTask);
        calculationPosted = false;
        touchActive = false;
        invalidate();
    }

    /**
     * Back to an untouched cover: no strokes, no percentage, calculation off.
     */
    public void reset() {
        handler.removeCallbacks(calculationTask);
        calculationPosted = false;
        calculationEnabled = false;
        calculationStarted = false;
        restorePending = false;
        touchEvents = new ArrayList<>();
        scratchState = ScratchedRecord.STATE_SCRATCHING;
        revealPercent = 0;
        touchActive = false;
        strokePath.reset();
        redrawForeground();
    }

    public void cancelAnimation() {
        animate().cancel();
        clearAnimation();
    }

    /**
     * Called after a DOWN: the cursor shows at the finger.
     */
    public void beginTouch() {
        touchActive = true;
        invalidate();
    }

    /**
     * Called when the gesture ends or its events are dropped: the cursor goes.
     */
    public void resetTouch() {
        touchActive = false;
        invalidate();
    }

    /**
     * False once the finger has lifted: the percentage is worked out for the finished stroke.
     */
    public void setExpectNewTouchEvents(boolean expectNewTouchEvents) {
        if (!expectNewTouchEvents) {
            scheduleCalculation();
        }
    }

    /**
     * The framework's own dispatch is not taken (see the class comment). A finger put down on a
     * revealed picture, whose strokes ScratchTouchListener drops, is still reported so the
     * picture can pulse.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isRevealed() && revealListener != null) {
            revealListener.onScratchStarted(this);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || isRevealed()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        touchEvents.add(new ScratchedRecord.Event(x, y, event.getAction()));
        applyEvent(x, y, event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                if (revealListener != null) {
                    revealListener.onScratchStarted(this);
                }
                if (scratchListener != null) {
                    scratchListener.onStrokeStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                scheduleCalculation();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                scheduleCalculation();
                if (scratchListener != null) {
                    scratchListener.onStrokeEnded();
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scratchBackground != null) {
            scratchBackground.setBounds(0, 0, w, h);
        }
        redrawForeground();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scratchBackground != null) {
            scratchBackground.draw(canvas);
        }
        if (isRevealed()) {
            return;
        }
        if (foregroundBitmap != null) {
            canvas.drawBitmap(foregroundBitmap, 0, 0, bitmapPaint);
        }
        if (touchActive && cursor != null) {
            canvas.drawBitmap(cursor, lastX - cursor.getWidth() / 2f, lastY - cursor.getHeight() / 2f, bitmapPaint);
        }
    }

    /**
     * Draws the cover into a bitmap the size of the view and replays the recorded strokes on it.
     * Does nothing before the view has a size, or once the cover's bitmap has been recycled (its
     * item was released while this view still held it).
     */
    private void redrawForeground() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || scratchForeground == null || ((BitmapDrawable) scratchForeground).getBitmap().isRecycled()) {
            foregroundBitmap = null;
            foregroundCanvas = null;
            invalidate();
            return;
        }
        if (foregroundBitmap == null || foregroundBitmap.getWidth() != width || foregroundBitmap.getHeight() != height) {
            foregroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            foregroundCanvas = new Canvas(foregroundBitmap);
        }
        foregroundBitmap.eraseColor(Color.TRANSPARENT);
        scratchForeground.setBounds(0, 0, width, height);
        scratchForeground.draw(foregroundCanvas);
        strokePath.reset();
        for (ScratchedRecord.Event event : touchEvents) {
            applyEvent(event.getX(), event.getY(), event.getAction());
        }
        invalidate();
    }

    /**
     * The same steps as ScratchFrameSource: DOWN starts a path, MOVE adds a curve to the midpoint
     * and erases it, UP erases what is left. Other actions change no stroke.
     */
    private void applyEvent(float x, float y, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                strokePath.reset();
                strokePath.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                flushStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                flushStroke();
                break;
        }
    }

    private void flushStroke() {
        strokePath.lineTo(lastX, lastY);
        if (foregroundCanvas != null) {
            foregroundCanvas.drawPath(strokePath, strokePaint);
        }
        strokePath.reset();
        strokePath.moveTo(lastX, lastY);
    }

    /**
     * At most one calculation waits on the main looper at a time.
     */
    private void scheduleCalculation() {
        if (!canCalculate() || calculationPosted) {
            return;
        }
        calculationPosted = true;
        handler.post(calculationTask);
    }

    private boolean canCalculate() {
        return calculationEnabled && calculationStarted && !restorePending && !isRevealed();
    }

    /**
     * Reports the revealed percentage; above FINISH_PERCENT the reveal finishes and 100 is
     * reported.
     */
    private void calculateRevealPercent() {
        calculationPosted = false;
        if (!canCalculate() || foregroundBitmap == null) {
            return;
        }
        float percent = transparentPercent(foregroundBitmap);
        if (percent > FINISH_PERCENT) {
            finishReveal();
            percent = 100;
        }
        revealPercent = percent;
        if (revealListener != null) {
            revealListener.onRevealProgress(this, percent);
        }
    }

    /**
     * Counts the transparent pixels of a down-scaled alpha copy (one byte a pixel, so only the
     * alpha is counted, not black colour channels).
     */
    private static float transparentPercent(Bitmap bitmap) {
        int width = Math.max(1, bitmap.getWidth() / CALCULATION_SCALE);
        int height = Math.max(1, bitmap.getHeight() / CALCULATION_SCALE);
        Bitmap alpha = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        new Canvas(alpha).drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
        float ratio = BitmapUtils.transparentRatio(alpha);
        alpha.recycle();
        return ratio * 100;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    public interface RevealListener {
        void onScratchStarted(ScratchView view);

        void onRevealProgress(ScratchView view, float percentage);
    }

    public interface ScratchListener {
        void onStrokeStarted();

        void onStrokeEnded();
    }
}
