/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.data;

/** The data a BarChart draws: one data set and the bar width as a share of each slot. */
public class BarData {
    /**
     * Only one data set; the library's BarData holds a list.
     */
    private final BarDataSet dataSet;
    private float barWidth = 0.85f;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setBarWidth(float width) { barWidth = width; }

    public float getBarWidth() { return barWidth; }

    public BarDataSet getDataSet() { return dataSet; }
}
