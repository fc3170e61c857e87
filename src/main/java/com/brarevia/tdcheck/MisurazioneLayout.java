/*
 * Builds a tappable balloon for one glucose reading: init stores the reading and, inside this
 * vertical layout, adds a horizontal content row with a locator image beneath it. The row holds an
 * optional "N" marker, the glucose value in the unit chosen in preferences, an optional bolus, a
 * meal icon and a note icon. The row's background and the locator's colour follow the hypo and
 * hyper thresholds read from the shared preferences. A touch fades the view briefly, and a click
 * opens a dialog with the full details. Both handlers use fields that init filled, and callers
 * move the locator with setLocatorX.
 */
package com.brarevia.tdcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class MisurazioneLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Reading data kept by init so that onClick can rebuild the details dialog later.
	 */
	int miGlicemia;
	float mfBolo;
	int miCHOPasto;
	String msNota;
	String msOra;
	int miNeonatale;
	float mfPosizione;
	
	LinearLayout mllContenuto;
	LinearLayout mllIcone;
	TextView mtvGlicemia;
	TextView mtvBolo;
	TextView mtvNeonatale;
	ImageView mivNota;
	ImageView mivPasto;
	ImageView mivLocator;	
	FrameLayout mflContenutoFrame;
	/**
	 * Preferences fetched once in init and read again in onClick to pick the glucose unit.
	 */
	SharedPreferences mSP;
	
	/**
	 * The three framework constructors build an empty balloon with glucose 0 and no bolus, meal,
	 * note or neonatal marker, so only the value "0" appears, coloured by the thresholds.
	 */
	public MisurazioneLayout(Context context) {
		super(context);
		init(context, 0, 0, 0, 0, "", 0f, "", 0);
	}
	
	public MisurazioneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);     
        init(context, 0, 0, 0, 0, "", 0f, "", 0);
    }
 
    public MisurazioneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, 0, 0, 0, 0, "", 0f, "", 0);
    }
    
    /**
     * pasto 1 or 2 selects one of two meal icons, and any other value shows none. nota must not be
     * null, because init and onClick call equals on it; an empty string means no note icon and no
     * note line.
     */
    public MisurazioneLayout(Context context, int glicemia, int bolo, int pasto, int cho_pasto, String nota, float posizione, String ora, int neonatale)
	{		
		super(context);
		
		init(context, glicemia, bolo, pasto, cho_pasto, nota, posizione, ora, neonatale);
	}
	

	
	public void Setup()
    {

    }
	
	@Override
	public void onClick(View v)
    {
		// Rebuilds the glucose text the same way init does, then adds carbohydrate grams and the
		// formatted bolus. The unit suffix and its trailing newline are already part of
		// sGlucoseUnit.
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		String sGlucoseUnit = Integer.toString(miGlicemia) + " mg/dL\n";
    	if(mSP.getString("unitamisura", "mg").equals("mol"))
    		sGlucoseUnit = AppManager.getInstance().convertmgtomm(miGlicemia) + " mmol/L\n";
    	
    	// In Italian the decimal point becomes a comma, so a value such as "5.5" shows as "5,5".
    	if (Locale.getDefault().getLanguage().equals("it"))
    		sGlucoseUnit = sGlucoseUnit.replace('.', ',');
    	
    	String sMsg = this.getResources().getString(R.string.diario_alert_glicemia) + ": " + sGlucoseUnit + 
        		this.getResources().getString(R.string.diario_alert_chopasto) + ": " + Integer.toString(miCHOPasto) + " g\n" + 
        		this.getResources().getString(R.string.diario_alert_bolo) + ": " + AppManager.getInstance().FormatBolo(mfBolo, v.getContext()) + " U";
		
		
		// The note line is added only when a note was given.
		if (!msNota.equals(""))
			sMsg = sMsg + "\nNote: " + msNota;
		
        builder.setMessage(sMsg)
		       .setCancelable(false)
		       .setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           }
		       });
        // The dialog title is the time string passed to the constructor.
        builder.setTitle(msOra);
        builder.create().show();
    }
	
	private void init(Context context, int glicemia, int bolo, int pasto, int cho_pasto, String nota, float posizione, String ora, int neonatale)
	{	
		miGlicemia = glicemia;
		// The caller passes the bolus in tenths of a unit, so 35 becomes 3.5 here.
		mfBolo = bolo/10f;
		miCHOPasto = cho_pasto;
		msNota = nota;
		mfPosizione = posizione;
		msOra = ora;
		miNeonatale = neonatale;
		
		this.setOrientation(VERTICAL);
		
		this.getResources().getDimension(R.dimen.misurazione_contenuto_padding);
		int iPixelsGlicemiaPadding = (int)this.getResources().getDimension(R.dimen.misurazione_glicemia_padding);
		this.getResources().getDimension(R.dimen.misurazione_bolo_padding);
		int iPixelsImagePasto = (int)this.getResources().getDimension(R.dimen.misurazione_pasto_width);
		int iPixelsImageNota = (int)this.getResources().getDimension(R.dimen.misurazione_nota_width);
		
		mSP = AppManager.getInstance().getPreferences();
	    // Both thresholds must be stored as integer strings. With the empty default,
	    // Integer.valueOf throws NumberFormatException, so these preferences must exist before any
	    // balloon is built.
	    int iMinLevel = Integer.valueOf(mSP.getString("sogliaipoglicemia", ""));
	    int iMaxLevel = Integer.valueOf(mSP.getString("sogliaiperglicemia", ""));
	    
	    mllContenuto = new LinearLayout(context);
		mllContenuto.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mllContenuto.setOrientation(HORIZONTAL);
		mllContenuto.setGravity(Gravity.CENTER);
		
		// The balloon shows the bare number without a unit, converted and given an Italian comma
		// by the same rules as the dialog.
		String sGlucoseUnit = Integer.toString(glicemia);
		if(mSP.getString("unitamisura", "mg").equals("mol"))
			sGlucoseUnit = AppManager.getInstance().convertmgtomm(glicemia);
    	
    	if (Locale.getDefault().getLanguage().equals("it"))
    		sGlucoseUnit = sGlucoseUnit.replace('.', ',');
    	
		// The neonatal marker is added before the value, so it sits to its left.
		if (neonatale > 0)
		{
			mtvNeonatale = new TextView(context);
			mtvNeonatale.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			mtvNeonatale.setText("N");
			mtvNeonatale.setGravity(Gravity.TOP);
			mtvNeonatale.setTypeface(null, Typeface.ITALIC);
			mtvNeonatale.setTextColor(Color.WHITE);
			mllContenuto.addView(mtvNeonatale);
		}
		
    	mtvGlicemia = new TextView(context);
    	mtvGlicemia.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	mtvGlicemia.setText(sGlucoseUnit);
    	mtvGlicemia.setTextColor(Color.WHITE);
    	mtvGlicemia.setTextSize(20);
    	mtvGlicemia.setTypeface(null, Typeface.BOLD);
    	mllContenuto.addView(mtvGlicemia);
    	
    	// first and last views of the balloon get the outer padding
    	View vFirst = mtvGlicemia;
    	// vFirst and vLast track the outer views as optional ones are appended. Each later
    	// addition overrides vLast, so the fixed order bolus, meal, note decides which view ends
    	// the row.
    	if (neonatale > 0)
    		vFirst = mtvNeonatale;
    	
    	View vLast = mtvGlicemia;
    	
    	// The bolus text appears only for a positive value; 0 leaves it out.
    	if (bolo > 0)
		{
			mtvBolo = new TextView(context);
			mtvBolo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mtvBolo.setText(AppManager.getInstance().FormatBolo(mfBolo, context));
			mtvBolo.setGravity(Gravity.TOP);
			mtvBolo.setTypeface(null, Typeface.ITALIC);
			mtvBolo.setTextColor(Color.WHITE);
			mllContenuto.addView(mtvBolo);
			
			vLast = mtvBolo;
		}
		
		if (pasto == 1)
		{
			mivPasto = new ImageView(context);
			mivPasto.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.applediario));
			mivPasto.setLayoutParams(new LinearLayout.LayoutParams(iPixelsImagePasto, iPixelsImagePasto));
			mllContenuto.addView(mivPasto);
			
			vLast = mivPasto;
		}
		if (pasto == 2)
		{
			mivPasto = new ImageView(context);
			mivPasto.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.applecorediario));
			mivPasto.setLayoutParams(new LinearLayout.LayoutParams(iPixelsImagePasto, iPixelsImagePasto));
			mllContenuto.addView(mivPasto);
			
			vLast = mivPasto;
		}
		if (!nota.equals(""))
		{
			mivNota = new ImageView(context);
			mivNota.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.nota));
			mivNota.setLayoutParams(new LinearLayout.LayoutParams(iPixelsImageNota, iPixelsImageNota));
			mllContenuto.addView(mivNota);
			
			vLast = mivNota;
		}
		
		// With only the value present, the glucose text gets padding on both sides. Otherwise the
		// first view is padded on the left and the last on the right, so only the row's ends are
		// padded and the inner views touch.
		if (vFirst == vLast)
			vFirst.setPadding(iPixelsGlicemiaPadding, 0, iPixelsGlicemiaPadding, 0);
		else
		{
			vFirst.setPadding(iPixelsGlicemiaPadding, 0, 0, 0);
			vLast.setPadding(0, 0, iPixelsGlicemiaPadding, 0);
		}
		
		mivLocator = new ImageView(context);
		// Both comparisons are strict. With thresholds 70 and 180, a reading of 200 is yellow, 60
		// is red, and 70, 120 or 180 are green.
		if (glicemia > iMaxLevel)
		{
			mllContenuto.setBackgroundResource(R.drawable.misurazione_yellow_bg);
			mivLocator.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.locator_yellow));
		}
		else if (glicemia < iMinLevel)
		{
			mllContenuto.setBackgroundResource(R.drawable.misurazione_red_bg);
			mivLocator.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.locator_red));
		}
		else
		{
			mllContenuto.setBackgroundResource(R.drawable.misurazione_green_bg);
			mivLocator.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.locator_green));
		}
		
		
		// The content row goes above the locator because this layout is vertical.
		this.addView(mllContenuto);
		this.addView(mivLocator);
		this.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    this.setOnClickListener(this);
	    this.setOnTouchListener(this);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    final int action = event.getAction();
	    // On press the view fades from transparent to 0.6 opacity over 100 ms, after a 20 ms
	    // delay. Without fill-after, the view shows at full opacity again once the animation ends.
	    if (action == MotionEvent.ACTION_DOWN)
	    {
	    	/*Add Animating*/
	    	AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 0.6f);
	    	alphaAnimation.setDuration(100);
	    	alphaAnimation.setStartOffset(20);
	    	alphaAnimation.setRepeatMode(Animation.REVERSE);
	    	alphaAnimation.setRepeatCount(0);
	    	v.startAnimation(alphaAnimation); 
	    }
		// Returning false leaves the touch unconsumed, so click handling still runs and onClick
		// opens the dialog.
		return false;
	}
	
	/**
	 * Moves only the locator horizontally, in pixels relative to this layout. mivLocator exists
	 * once any constructor has returned, because every constructor runs init.
	 */
	public void setLocatorX(float x) {
		mivLocator.setX(x);
	}
}
