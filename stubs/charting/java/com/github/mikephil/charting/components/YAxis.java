/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.components;

/** A vertical axis; its minimum, when set, is the lowest value the chart shows. */
public class YAxis extends AxisBase {
    private boolean hasMinimum = false;
    private float axisMinimum;

    public void setAxisMinimum(float min) {
        hasMinimum = true;
        axisMinimum = min;
    }

    public boolean hasAxisMinimum() { return hasMinimum; }

    /**
     * Zero until set here; MPAndroidChart returns the minimum computed from the data.
     */
    public float getAxisMinimum() { return axisMinimum; }
}
