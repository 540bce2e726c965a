// Stand-in for DecoView (not served by any registry): a timed change of one series (move or colour change).
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    /**
     * The library also has show, hide and effect events; only these two exist here.
     */
    public enum EventType { EVENT_MOVE, EVENT_COLOR_CHANGE }

    public final EventType eventType;
    public final float endPosition;
    public final int color, index;
    /** A negative duration means the series' spin duration. */
    public final long delay, duration;

    private DecoEvent(Builder b) {
        eventType = b.eventType;
        endPosition = b.endPosition;
        color = b.color;
        index = b.index;
        delay = b.delay;
        duration = b.duration;
    }

    public static class Builder {
        private final EventType eventType;
        private float endPosition;
        private int color, index;
        private long delay, duration = -1;

        public Builder(float endPosition) {
            eventType = EventType.EVENT_MOVE;
            this.endPosition = endPosition;
        }

        public Builder(EventType eventType, int color) {
            this.eventType = eventType;
            this.color = color;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
