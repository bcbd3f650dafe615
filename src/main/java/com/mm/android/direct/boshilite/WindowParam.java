package com.mm.android.direct.boshilite;

/**
 * One channel icon on an e-map: its offset from the map centre as a fraction of the bitmap size,
 * and its top-left, centre and bottom-right on screen.
 */
public class WindowParam {
    /**
     * These are fractions, not pixels: 0.25 on an 800-pixel-wide bitmap is 200 pixels from the
     * centre.
     */
    public double xInParent;
    public double yInParent;
    public Point start;
    public Point center;
    public Point end;

    public WindowParam(double xInParent, double yInParent, Point start, Point center, Point end) {
        this.xInParent = xInParent;
        this.yInParent = yInParent;
        this.start = start;
        this.center = center;
        this.end = end;
    }
}
