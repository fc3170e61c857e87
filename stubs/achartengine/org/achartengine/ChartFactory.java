// Stand-in for the achartengine charting library (no registry serves it): a plain placeholder
// renderer that keeps the data and settings it is given. Only what ListaActivity calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    /**
     * types pairs a chart type ("Scatter", "Line") with each series of the dataset by position.
     */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, dataset, renderer, types);
    }
}
