// Stand-in for the achartengine charting library: a View that holds the chart's dataset,
// renderer and types and draws a plain background; repaint() invalidates it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

    final XYMultipleSeriesDataset dataset;
    final XYMultipleSeriesRenderer renderer;
    final String[] types;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (renderer.applyBackgroundColor)
            canvas.drawColor(renderer.backgroundColor);
    }

    public void repaint() {
        postInvalidate();
    }
}
