// Stand-in for DecoView (not served by any registry): one arc series: colour, width, range, start position.
package com.hookedonplay.decoviewlib.charts;

public class SeriesItem {

    public final int color;
    public final float minValue, maxValue, initialValue, lineWidth;
    public final boolean initialVisibility;
    public final long spinDuration;

    private SeriesItem(Builder b) {
        color = b.color;
        minValue = b.minValue;
        maxValue = b.maxValue;
        initialValue = b.initialValue;
        lineWidth = b.lineWidth;
        initialVisibility = b.initialVisibility;
        spinDuration = b.spinDuration;
    }

    /**
     * The library's builder also offers options such as rounded caps and insets; only these
     * settings exist here.
     */
    public static class Builder {
        private final int color;
        private float minValue = 0, maxValue = 100, initialValue = 0, lineWidth = 30;
        private boolean initialVisibility = true;
        private long spinDuration = 1000;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setInitialVisibility(boolean initialVisibility) {
            this.initialVisibility = initialVisibility;
            return this;
        }

        public Builder setSpinDuration(long spinDuration) {
            this.spinDuration = spinDuration;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
