/*
 * Plain mutable holder for one filter's offset, scale, baseline, bias, calibration flag and
 * timestamp. Every setter stores its value unchecked, and every getter returns it unchanged.
 */
package net.pelvevik.android.ips;

final class FilterState {
    private double offset;
    private double scale;

    private double baseline;
    private double bias;

    /**
     * Starts false and changes only through setCalibrated; numeric fields that were never set read
     * as 0.
     */
    private boolean calibrated = false;

    /**
     * Only stored and returned here; its unit is whatever callers of setTimestamp use.
     */
    private long timestamp;

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setBias(double bias) {
        this.bias = bias;
    }

    /**
     * Returns the current offset
     */
    public double getOffset() {
        return offset;
    }

    /**
     * Returns the current bias
     */
    public double getBias() {
        return bias;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setBaseline(double baseline) {
        this.baseline = baseline;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    /**
     * Returns the current scale
     */
    public double getScale() {
        return scale;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    /**
     * Returns true if the state is calibrated
     */
    public boolean isCalibrated() {
        return calibrated;
    }

    /**
     * Returns the baseline.
     */
    public double getBaseline() {
        return baseline;
    }
}
