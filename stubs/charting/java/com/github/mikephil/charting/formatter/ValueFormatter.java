/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.formatter;

/** Turns an axis value into the label drawn for it. */
public abstract class ValueFormatter {
    /**
     * Abstract here; library default is String.valueOf(value).
     */
    public abstract String getFormattedValue(float value);
}
