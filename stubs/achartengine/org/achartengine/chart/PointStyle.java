// Stand-in for the achartengine charting library: the point styles ListaActivity uses.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE, POINT
}
