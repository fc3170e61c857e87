package com.brarevia.tdcheck;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Row of a diary day: each reading's balloon stands along the width at its time of day, with its
 * locator right under that time.
 */
public class GiornoLayout extends FrameLayout {

    public GiornoLayout(Context context) {
        super(context);
    }

    public GiornoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetupGiorno(GiornoListItem giorno, int width) {
        removeAllViews();
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (MisurazioneLayout misurazione : giorno.misurazioni) {
            // The list reuses rows, so a balloon may still sit in another day's row.
            if (misurazione.getParent() != null)
                ((ViewGroup) misurazione.getParent()).removeView(misurazione);
            misurazione.measure(unspecified, unspecified);
            float x = misurazione.mfPosizione * width;
            float left = Math.max(0, Math.min(x - misurazione.getMeasuredWidth() / 2f, width - misurazione.getMeasuredWidth()));
            misurazione.setX(left);
            misurazione.setLocatorX(x - left - misurazione.mivLocator.getMeasuredWidth() / 2f);
            addView(misurazione);
        }
    }
}
