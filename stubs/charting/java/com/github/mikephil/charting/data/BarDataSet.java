/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/** The bars of one series with their colours; colour i paints bar i, repeating when fewer. */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private boolean drawValues = true;
    /**
     * This default colour is not the library's.
     */
    private int[] colors = {0xFF1A237E};

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public void setColors(int... colors) { this.colors = colors; }

    public List<BarEntry> getEntries() { return entries; }

    public int getColor(int index) { return colors[index % colors.length]; }
}
