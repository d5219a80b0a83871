/*
 * Replays a recorded scratch gesture as frames. Each touch event has its coordinates mapped from
 * the recorded size to the output size and extends a stroke that erases pixels from a copy of the
 * source image. The frame is the base image with that partly erased copy drawn over it, so the
 * base shows through where the user scratched. There is one frame per event, all sharing the same
 * display bitmap, with a delay of stepSize ms that is lowered so the whole replay fits in
 * maxSteps. release drops the display bitmap and the events, so nextFrame must not be called
 * afterwards.
 */
package love.imagemagic.app.frames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import java.util.List;

import love.imagemagic.app.video.TimedFrame;
import love.imagemagic.app.repositories.entities.ScratchedRecord;

public class ScratchFrameSource extends FrameSource {

    private List<ScratchedRecord.Event> events;

    private final Bitmap scratchedBitmap;
    private Bitmap scratchBitmap;
    private final Canvas scratchCanvas;
    private Paint strokePaint;
    private final Bitmap baseBitmap;
    private final Canvas displayCanvas;
    private Path strokePath;
    private float lastX;
    private float lastY;
    private float xScale;
    private float yScale;
    private int stepSize = 8;
    private int maxSteps;

    private final Paint bitmapPaint;

    public ScratchFrameSource(Bitmap sourceBitmap, Bitmap baseBitmap, List<ScratchedRecord.Event> events, float brushWidth, int width, int height, float origWidth, float origHeight, int maxSteps) {
        super(width, height);
        this.events = events;
        this.maxSteps = maxSteps;
        // This is the ratio of recorded size to output size, and recorded points are divided by
        // it: a 1080-wide recording replayed at 540 gives xScale 2, so x 800 maps to 400.
        xScale = origWidth / width;
        yScale = origHeight / height;

        strokePaint = new Paint(Paint.DITHER_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.BEVEL);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // The brush width shrinks with the horizontal scale only, so a 40 px brush at xScale 2
        // becomes 20.
        strokePaint.setStrokeWidth(brushWidth / xScale);
        // CLEAR makes each stroke erase the pixels it covers to transparent, so the red color
        // never shows.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // The paint for drawing the source and base bitmaps
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        strokePath = new Path();

        scratchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        displayCanvas = new Canvas(scratchBitmap);

        this.baseBitmap = baseBitmap;

        scratchedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        scratchCanvas = new Canvas(scratchedBitmap);
        // scratchedBitmap starts as the source image drawn at 0,0 without scaling, and after that
        // it only loses pixels to strokes.
        scratchCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);

        clampStepSize();
    }

    @Override
    public int frameCount() {
        return events.size();
    }

    @Override
    public TimedFrame nextFrame() {
        TimedFrame frame;
        if (index < frameCount()) {
            applyEvent(events.get(index));
            frame = new TimedFrame(scratchBitmap, stepSize);
            index++;
        } else {
            frame = null;
        }
        return frame;

    }

    @Override
    public void release() {
        scratchBitmap = null;
        events = null;
    }

    public Bitmap getScratchBitmap() {
        return scratchBitmap;
    }

    private void clampStepSize() {
        // With 200 events at 8 ms the total of 1600 exceeds a maxSteps of 1000, so stepSize
        // becomes 1000 / 200 = 5; the integer division rounds down.
        int total = frameCount() * stepSize;
        if (total > maxSteps) {
            stepSize = maxSteps / frameCount();
        }
    }

    private void applyEvent(ScratchedRecord.Event event) {

        float x = scaleX(event.getX());
        float y = scaleY(event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                break;
        }

        // Draw the full image
        displayCanvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);

        // Draw the scratched bitmap
        displayCanvas.drawBitmap(scratchedBitmap, 0, 0, bitmapPaint);

    }

    private float scaleX(float x) {
        return x / xScale;
    }

    private float scaleY(float y) {
        return y / yScale;
    }

    private void endStroke() {
        flushStroke();
    }

    private void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }


    private void continueStroke(float x, float y) {
        // Smooths the stroke by curving toward the midpoint between the last and the new point,
        // with the last point as the control point.
        strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
        flushStroke();
    }


    private void flushStroke() {
        // Completes the segment to the last point and erases it. It then restarts the path there,
        // so each drawn path holds only the newest segment while the stroke stays continuous.
        strokePath.lineTo(lastX, lastY);
        scratchCanvas.drawPath(strokePath, strokePaint);
        strokePath.reset();
        strokePath.moveTo(lastX, lastY);
    }
}
