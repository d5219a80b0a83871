/*
 * Holds one item's saved scratch session as a Java-serializable snapshot: the events list is
 * copied on construction and every field is final. Event is a value type whose equals and hashCode
 * compare x, y and action, so records can be compared event by event.
 */
package love.imagemagic.app.repositories.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved scratch of one item: its touch events, stroke width, state and revealed percentage.
 * Java-serialized by ScratchedRecordStore.
 */
public class ScratchedRecord implements Serializable {

    /**
     * Fixed, so a serialized record can still be read back as long as the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    public static final int STATE_SCRATCHING = 0;
    /**
     * Only STATE_FINISHED matters to isFinished; any other value reads as still scratching.
     */
    public static final int STATE_FINISHED = 1;

    private final String itemId;
    private final List<Event> events;
    private final int strokeWidth;
    private final int scratchState;
    private final float completionPercentage;
    private final int width;
    private final int height;

    public ScratchedRecord(String itemId, List<Event> events, int strokeWidth, int scratchState,
                           float completionPercentage, int width, int height) {
        this.itemId = itemId;
        // A copy, so touches the view adds later do not change the saved record.
        this.events = new ArrayList<>(events);
        this.strokeWidth = strokeWidth;
        this.scratchState = scratchState;
        this.completionPercentage = completionPercentage;
        this.width = width;
        this.height = height;
    }

    public String getItemId() {
        return itemId;
    }

    public List<Event> getEvents() {
        return events;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public float getCompletionPercentage() {
        return completionPercentage;
    }

    public boolean isFinished() {
        return scratchState == STATE_FINISHED;
    }

    /**
     * One touch: its position and MotionEvent action.
     */
    public static class Event implements Serializable {

        private static final long serialVersionUID = 1L;

        private final float x;
        private final float y;
        private final int action;

        public Event(float x, float y, int action) {
            this.x = x;
            this.y = y;
            this.action = action;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public int getAction() {
            return action;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Event event = (Event) o;
            // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
            // floatToIntBits in hashCode, so equal events always hash alike.
            return Float.compare(event.x, x) == 0 && Float.compare(event.y, y) == 0 && action == event.action;
        }

        @Override
        public int hashCode() {
            // Example: with x = 0, y = 0 and action 1, the hash is 31 * (31 * 0 + 0) + 1 = 1.
            int result = Float.floatToIntBits(x);
            result = 31 * result + Float.floatToIntBits(y);
            result = 31 * result + action;
            return result;
        }
    }
}
