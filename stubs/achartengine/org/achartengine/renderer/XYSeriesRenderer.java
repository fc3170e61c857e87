// Stand-in for the achartengine charting library: how one series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

    int color;
    PointStyle pointStyle;
    boolean fillPoints;
    float lineWidth = 1;

    public void setColor(int color) { this.color = color; }
    public void setPointStyle(PointStyle style) { pointStyle = style; }
    public void setFillPoints(boolean fill) { fillPoints = fill; }
    public void setLineWidth(float width) { lineWidth = width; }
}
