// Stand-in for the achartengine charting library: the series a chart shows, in order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public void removeSeries(int index) {
        series.remove(index);
    }

    public int getSeriesCount() {
        return series.size();
    }
}
