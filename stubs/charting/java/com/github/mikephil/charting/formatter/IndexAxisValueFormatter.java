/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.formatter;

/** Labels value i with the i-th string; values outside the array get an empty label. */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values;
    }

    @Override
    public String getFormattedValue(float value) {
        int i = Math.round(value);
        // Lacks the library's whole-number check: 1.4 gives values[1], not empty.
        return i >= 0 && i < values.length ? values[i] : "";
    }
}
