/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.components;

/** A part of the chart that can be switched off. */
public abstract class ComponentBase {
    private boolean enabled = true;

    /**
     * Only the x axis reads this; the other parts are never drawn, unlike MPAndroidChart.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }
}
