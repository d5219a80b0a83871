package love.imagemagic.app.stats;

/**
 * Session position of the user. increment accepts negative deltas, and the count has no bounds.
 */
public class SessionCounter {
    private int count;

    public void reset() {
        count = 0;
    }

    public int getIndex() {
        return count;
    }

    public void increment(int delta) {
        count += delta;
    }
}
