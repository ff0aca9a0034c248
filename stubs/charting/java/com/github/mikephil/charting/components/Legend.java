/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.components;

/** The chart's legend; only its on/off switch is kept. */
public class Legend extends ComponentBase {
}
