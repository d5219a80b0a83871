package love.imagemagic.app.frames;

import love.imagemagic.app.video.TimedFrame;

/**
 * Encapsulates a source of frames
 */
abstract public class FrameSource {

    /**
     * Index counts frames already returned. Subclasses advance it in nextFrame and compare it with
     * frameCount.
     */
    int index = 0;

    int width, height;

    FrameSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    abstract protected int frameCount();

    /**
     * Returns the next frame along with its delay, or null when no frames are left
     */
    abstract public TimedFrame nextFrame();


    abstract public void release();
}
