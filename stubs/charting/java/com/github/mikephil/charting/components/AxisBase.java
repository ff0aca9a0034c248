/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/** What both axes keep: label formatter, label colour and size (dp), grid and axis line colours. */
public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter;
    private int textColor = 0xFF000000;
    private float textSize = 10f;
    private int gridColor = 0xFFEEEEEE;
    private int axisLineColor = 0xFF999999;

    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }

    /**
     * Null until set in this stub, so BarChart draws no x labels; MPAndroidChart falls back to a
     * default number formatter instead.
     */
    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setTextColor(int color) { textColor = color; }

    public int getTextColor() { return textColor; }

    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }

    public void setGridColor(int color) { gridColor = color; }

    public void setAxisLineColor(int color) { axisLineColor = color; }

    public int getAxisLineColor() { return axisLineColor; }
}
