/*
 * A horizontal LinearLayout holding an icon and a label, configured from the LabelledImageButton
 * styleable attributes. It listens to its own touches to swap the icon between an "off" and an
 * "on" drawable as the finger goes down and up. The touch listener never consumes events, so
 * normal click handling still runs.
 */
package com.brarevia.tdcheck;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class LabelledImageButton extends LinearLayout implements View.OnTouchListener {

    private TextView mTextView;
    private ImageView mImageView;
    private int mImageOffRes = R.drawable.homea;
    private int mImageOnRes;

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read by their position in the styleable array (indices 0 to 5). The
        // array is recycled in finally even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabelledImageButton, 0, 0);

        String text = "";
        int textcolor = R.color.nero;
        int imagewidth = 50;

        try {
            text = a.getString(4);
            textcolor = a.getColor(5, context.getResources().getColor(R.color.nero));
            a.getDimensionPixelSize(0, 50);
            imagewidth = a.getDimensionPixelSize(3, 50);
            mImageOffRes = a.getResourceId(1, R.drawable.homea);
            mImageOnRes = a.getResourceId(2,  R.drawable.homeb);
        } finally {
            a.recycle();
        }


        mImageView = new ImageView(context);
        mImageView.setImageResource(mImageOffRes);
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(imagewidth, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(mImageView);

        mTextView = new TextView(context);
        mTextView.setText(text);
        mTextView.setTextColor(textcolor);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A 7dp left margin converted to pixels; at density 2.0 this is 14 px.
        textParams.setMargins((int)(7 * context.getResources().getDisplayMetrics().density), 0,0,0);
        mTextView.setLayoutParams(textParams);
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        // The bundled font is loaded for every language except Slovak ("sk"), which keeps the
        // default typeface.
        if (!Locale.getDefault().getLanguage().equals("sk"))
            mTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/CaeciliaLTStd-Bold.otf"));
        // setTextSize with a bare float uses scaled pixels, so the label is 20sp.
        mTextView.setTextSize(20);
        addView(mTextView);




        this.setOnTouchListener(this);

    }


    @Override
    public boolean onTouch(View v,final MotionEvent ev) {
        // ACTION_DOWN shows the pressed image; any other action, such as move, up or cancel,
        // restores the normal image.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            mImageView.setImageResource(mImageOnRes);
        else
            mImageView.setImageResource(mImageOffRes);
        // Returning false leaves the event unconsumed, so the view's click listeners still fire.
        return false;
    }

}
