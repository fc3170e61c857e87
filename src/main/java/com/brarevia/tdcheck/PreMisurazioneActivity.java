/*
 * Shows the pre-measurement screen and waits for the add-on to be plugged into the headset jack.
 * onCreate checks whether a wired headset is already connected and, if so, asks the user to unplug
 * it first. The inner receiver is registered only while the activity is resumed. It reacts to
 * HEADSET_PLUG broadcasts by showing the insert instruction on unplug and starting
 * MisurazioneActivity on plug. onPause saves the control-solution checkbox to preferences and
 * finishes the activity, so this screen never stays behind the measurement screen.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class PreMisurazioneActivity extends Activity 
{
	/**
	 * Preference key that onPause sets to "control_on" or "control_off".
	 */
	public static final String CONTROLLOSOLUZIONE = "controllosoluzione";
	public static final String LINGUA = "lingua";
	AppManager AM;
	SharedPreferences prefs;
	String lingua = "";
	CheckBox cbcontrollo;
	TextView instruzioni;
	HeadsetConnectionReceiver2 receiver = null;
	ImageView in_out;
	
	/**
	 * True when a wired headset was already connected during onCreate.
	 */
	boolean plug = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AM = AppManager.getInstance();
		AM.setActivity(this);
		prefs = AM.getPreferences();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_premisurazione);

		ImageView neonatale = (ImageView) findViewById(R.id.IV_premis_neonatale);
		// Any value other than "false" shows the icon. INVISIBLE hides it but keeps its space in
		// the layout.
		if (prefs.getString("usoneonatale", "false").equals("false"))
			neonatale.setVisibility(View.INVISIBLE);
		
		TextView tvtitolo= (TextView) findViewById(R.id.TVtitolo_premisurazione);
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/CaeciliaLTStd-BoldItalic.otf");
	    if(!Locale.getDefault().getLanguage().equals("sk")) { //Slovacco solo normale
	    	tvtitolo.setTypeface(tf);
	    }
	    cbcontrollo=(CheckBox) findViewById(R.id.CBcontrollo_premis);
	    instruzioni=(TextView) findViewById(R.id.TVpremisurazione);
		tf = Typeface.createFromAsset(getAssets(),"fonts/CaeciliaLTStd-BoldItalic.otf");
	    if(!Locale.getDefault().getLanguage().equals("sk")) { //Slovacco solo normale
		    cbcontrollo.setTypeface(tf);
		    instruzioni.setTypeface(tf);
	    }
	    
	    in_out=(ImageView) findViewById(R.id.IVinout);
	    receiver = new HeadsetConnectionReceiver2();
	    
	    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// When the jack is already in use at start, the user is told to remove the add-on, because
		// only a live plug event starts the measurement.
		plug = audio.isWiredHeadsetOn();
		if (plug)
		{
			instruzioni.setText(getResources().getString(R.string.premisurazione_scollegare_bsicare));
			in_out.setImageDrawable(getResources().getDrawable(R.drawable.addon_out));
		}
		
	    
	    
		ImageView back = (ImageView) findViewById(R.id.IVback);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    AM.setActivity(this);
	    // HEADSET_PLUG is a sticky broadcast, so registering delivers the current state at once;
	    // the receiver ignores that first delivery.
	    registerReceiver(receiver,new IntentFilter("android.intent.action.HEADSET_PLUG"));
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		unregisterReceiver(receiver);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (cbcontrollo.isChecked())
			editor.putString(CONTROLLOSOLUZIONE, "control_on");
		else
			editor.putString(CONTROLLOSOLUZIONE, "control_off");
		// commit writes synchronously, so the choice is stored before the activity finishes.
		editor.commit();
		// Every pause ends this screen, including the one caused by starting MisurazioneActivity,
		// so going back from the measurement does not return here.
		finish();				
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	public class HeadsetConnectionReceiver2 extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{			
			int state=intent.getIntExtra("state", 0);
			// Skips the sticky replay sent on registration, so an already connected jack does not
			// start a measurement. Only live changes act: state 0 means unplugged and 1 means
			// plugged, and any other value is ignored.
			if(!isInitialStickyBroadcast()) 
			{
				if(state==0)
				{
					instruzioni.setText(getResources().getString(R.string.premisurazione_inserire_bsicare));
				   	in_out.setImageDrawable(getResources().getDrawable(R.drawable.addon_in));
				}
					
				if(state==1) 
				{
					Intent i = new Intent(context, MisurazioneActivity.class);
				   	context.startActivity(i);
				}
			}
		}
	}
}
