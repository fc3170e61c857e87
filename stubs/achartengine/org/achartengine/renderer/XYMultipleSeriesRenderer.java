// Stand-in for the achartengine charting library: the chart's axes, labels, colours and margins,
// and one XYSeriesRenderer per series.
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Every setter here only stores its value, and of these fields GraphicalView reads just the
 * background colour and its flag, so the stub paints a plain background where achartengine draws
 * axes, labels, grid and series from these settings.
 */
public class XYMultipleSeriesRenderer {

    public int backgroundColor;
    public boolean applyBackgroundColor;
    int marginsColor, axesColor, labelsColor, xLabelsColor, gridColor, xLabels;
    int[] yLabelsColor = new int[1];
    Align yLabelsAlign;
    double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
    float axisTitleTextSize, chartTitleTextSize, labelsTextSize, pointSize;
    int[] margins;
    boolean showGridX, showLegend = true, zoomEnabled = true, zoomX = true, zoomY = true, panEnabled = true;
    String xTitle = "";
    final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

    public void setBackgroundColor(int color) { backgroundColor = color; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setAxesColor(int color) { axesColor = color; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
    public void setYLabelsAlign(Align align) { yLabelsAlign = align; }
    public void setXLabels(int count) { xLabels = count; }
    public void setGridColor(int color) { gridColor = color; }
    public void setXAxisMin(double min) { xAxisMin = min; }
    public void setXAxisMax(double max) { xAxisMax = max; }
    public void setYAxisMin(double min) { yAxisMin = min; }
    public void setYAxisMax(double max) { yAxisMax = max; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setPointSize(float size) { pointSize = size; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public void setShowGridX(boolean show) { showGridX = show; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setPanEnabled(boolean enabled) { panEnabled = enabled; }
    public void setXTitle(String title) { xTitle = title; }
    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public void clearXTextLabels() { xTextLabels.clear(); }
    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public void removeAllRenderers() { renderers.clear(); }
}
