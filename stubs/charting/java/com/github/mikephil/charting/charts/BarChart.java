/*
 * A small stand-in for the MPAndroidChart API that this app calls, written from the callers
 * (ui/dashboard/DashboardFragment.java). The real library is not reachable on this machine; this
 * file holds only what that caller uses.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * A view that keeps its BarData and draws one plain bar per entry, entry x as the slot index,
 * with the x axis labels under them. Touch, drag, zoom and animation settings are only stored.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private float extraBottomOffset = 0f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() { return data; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }

    /** No animation here: the bars are simply drawn again. */
    public void animateY(int durationMillis) { invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the bars, one base line and the x labels are drawn; MPAndroidChart also draws y
        // axis labels, grid lines, the legend and the description when they are enabled, which
        // this stub never does.
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) return;
        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getEntries();
        if (entries.isEmpty()) return;

        float density = getResources().getDisplayMetrics().density;
        boolean labels = xAxis.isEnabled() && xAxis.getValueFormatter() != null;
        float textPx = xAxis.getTextSize() * density;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float base = getHeight() - getPaddingBottom() - extraBottomOffset * density
                - (labels ? textPx * 1.6f : 0f);
        if (right <= left || base <= top) return;

        int slots = 0;
        float min = 0f, max = 0f;
        for (BarEntry e : entries) {
            slots = Math.max(slots, Math.round(e.getX()) + 1);
            min = Math.min(min, e.getY());
            max = Math.max(max, e.getY());
        }
        if (axisLeft.hasAxisMinimum()) min = axisLeft.getAxisMinimum();
        if (max <= min) max = min + 1f;
        float slot = (right - left) / slots;
        float half = slot * data.getBarWidth() / 2f;
        float zero = Math.max(min, 0f);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float cx = left + slot * (Math.round(e.getX()) + 0.5f);
            float y = Math.max(e.getY(), min);
            float yTop = base - (base - top) * (Math.max(y, zero) - min) / (max - min);
            float yBottom = base - (base - top) * (Math.min(y, zero) - min) / (max - min);
            paint.setColor(set.getColor(i));
            canvas.drawRect(cx - half, yTop, cx + half, yBottom, paint);
        }

        paint.setColor(xAxis.getAxisLineColor());
        canvas.drawLine(left, base, right, base, paint);

        if (labels) {
            ValueFormatter f = xAxis.getValueFormatter();
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(textPx);
            paint.setTextAlign(Paint.Align.CENTER);
            // A label is drawn under every slot index from 0, ignoring granularity and label
            // count, whereas MPAndroidChart spaces its labels by those settings.
            for (int i = 0; i < slots; i++) {
                canvas.drawText(f.getFormattedValue(i), left + slot * (i + 0.5f),
                        base + textPx * 1.3f, paint);
            }
        }
    }
}
