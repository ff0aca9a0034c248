/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.components;

/** The horizontal axis; this stand-in draws its labels under the bars. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private float granularity = 1f;
    private boolean drawGridLines = true;

    /**
     * Stored only: labels always sit below the bars here, unlike MPAndroidChart, which places them
     * by this.
     */
    public void setPosition(XAxisPosition pos) { position = pos; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
}
