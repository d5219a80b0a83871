package love.imagemagic.app.stats;

/**
 * Session position of the user. increment accepts negative deltas, and the index has no bounds.
 */
public class SessionCounter {
    private int index;

    public void reset() {
        index = 0;
    }

    public int getIndex() {
        return index;
    }

    public void increment(int delta) {
        index += delta;
    }
}
