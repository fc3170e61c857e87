/*
 * Shows one blood-glucose result and lets the user attach meal timing, carbohydrates, a bolus and
 * a note before saving it. onCreate reads units, thresholds and SMS numbers from the AppManager
 * preferences. onResume displays the current reading from AppManager and, once per activity
 * instance, raises an out-of-range toast and SMS alerts. The save button either posts a JSON
 * record through the invio_ricezione AsyncTask or writes the diary locally straight away; in the
 * server case, onPostExecute checks the echoed value and then writes the diary. Both routes end by
 * starting MenuActivity, and the fields dati and result are written on the UI thread before the
 * task starts and read by it afterwards.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brarevia.tdcheck.BGDevice.BGDeviceMeasure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the meal rows, the note row, the bolus, IOB and save buttons,
 * and the first options-menu item; onClick dispatches on the view id.
 */
public class RisultatoActivity extends Activity implements OnClickListener, OnMenuItemClickListener {

	/**
	 * Glucose value in mg/dL read from the server reply's "valore"; onPostExecute compares it with
	 * result to decide whether the upload counts as saved.
	 */
	int valoreConfermato;
	long dataMisura;
	String periodo = "";
	/**
	 * Current reading in whole mg/dL as a string. onResume truncates the converted value into it,
	 * the save path overwrites it with AM.getGlicemiaAttualeMg(), and both the JSON "valore" and
	 * onPostExecute parse it back with Integer.parseInt.
	 */
	String result = "";
	String bolo = "";
	/**
	 * JSON text built on the save path and read by invio_ricezione.doInBackground, so it has to be
	 * assigned before the task is executed.
	 */
	String dati = "";
	String rispostaServer = "";
	String messaggioServer = "";
	String welcome_name = "";
	String lingua = "";
	String numsms = "";
	String numsms2 = "";
	String numsms3 = "";
	LabelledImageButton Bcalcolabolo;	
	LabelledImageButton addDB;
	LabelledImageButton mBtestglicemia;
	LinearLayout mLLannota;
	EditText mETcarboidrati;
	EditText mETbolo;
	TextView TVunitamisura;
	/**
	 * Upload flag handed to AM.SaveToDiary: it stays 0 unless onPostExecute sees the server echo
	 * the same value, and then becomes 1.
	 */
	int upload = 0;
	boolean allarmeInviato = false;
	ProgressDialog progDialog;
	/**
	 * Reading in mmol/L with one decimal and a dot separator, used in the mmol-based SMS texts.
	 */
	String risultatoArrotondato = "";
	int sogliamin; //mg
	int sogliamax; //mg
	String sogliaminmmol; //mmol
	String sogliamaxmmol; //mmol
	Button mBiob;
	
	TextView mTVglicemia;
	Spinner mSPevento;
	TextView mTVallarme;
	TextView risultato;
	String unitamisura = "", unita_misura = "";
	
	public static final String COGNOME_UTENTE = "cognome_utente";
	public static final String USERNAME = "username";
	public static final String USERNAME_OS = "usernameos";
	public static final String NOME_UTENTE = "nome_utente";
	public static final String SERVER = "server";
	public static final String UNITAMISURA = "unitamisura";
	public static final String UNITA_MISURA = "unita_misura";
	public static final String SMSGLIC_OS = "smsglicos";
	public static final String SMSGLIC = "smsglic";
	public static final String SMSGLIC2 = "smsglic2";
	public static final String SMSGLIC3 = "smsglic3";	
	public static final String OSPITE = "ospite";
	public static final String LINGUA = "lingua";
	public static final String SOGLIAGLICMAX = "sogliaglicmax";
	public static final String SOGLIAGLICMAX_OS = "sogliaglicmaxos";
	public static final String SOGLIAGLICMIN = "sogliaglicmin";	
	public static final String SOGLIAGLICMIN_OS = "sogliaglicminos";
	String nome_utente = "";
	String cognome_utente = "";
	SharedPreferences prefs;
	String mNotaText;
	SQLiteDatabase d_b;
	int ospite;
	int server;
	
	/**
	 * Registers this activity with the AppManager singleton and takes its preferences first, then
	 * requests the no-title feature before setContentView, because Android rejects that request
	 * once content has been set.
	 */
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		AM = AppManager.getInstance();
		AM.setActivity(this);
		prefs = AM.getPreferences();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		setContentView(R.layout.activity_risultato);
		
		mETcarboidrati = (EditText) findViewById(R.id.ET_carboidrati);
		mTVglicemia = (TextView) findViewById(R.id.TV_glicemia);
		mETbolo = (EditText) findViewById(R.id.ET_bolo);
		// The bolus field gets a TextWatcherNumericLimit built from the default_maxbolounits
		// integer resource.
		mETbolo.addTextChangedListener(new TextWatcherNumericLimit(getResources().getInteger(R.integer.default_maxbolounits)));
		mBiob = (Button) findViewById(R.id.B_iob);
		mBiob.setOnClickListener(this);
		

		mSPevento=(Spinner) findViewById(R.id.SP_evento);	
		
		unitamisura = prefs.getString(UNITAMISURA, "mg");
		unita_misura = prefs.getString(UNITA_MISURA, "mg");
		nome_utente = prefs.getString(NOME_UTENTE, "");
		cognome_utente = prefs.getString(COGNOME_UTENTE, "");

		// server defaults to 1, so without a stored value the save path tries the server whenever
		// the user is authenticated and online.
		server = prefs.getInt(SERVER, 1);

		//------------------- Usa neonatale se abilitato -----------------------
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		ImageView neonatale = (ImageView) findViewById(R.id.IV_neonatale);
		// usoneonatale is stored as the string "true" or "false"; any value other than "false"
		// keeps the icon visible, while the save path sends flagneonatale 1 only for "true".
		if (prefs.getString("usoneonatale", "false").equals("false"))
			neonatale.setVisibility(View.INVISIBLE);

		TextView mTVunitagli = (TextView)this.findViewById(R.id.TV_unitaglicemia);

		// Only "mg" and "mol" set the unit label; any other stored value leaves the layout's text.
		if (prefs.getString(UNITAMISURA, "mg").equals("mg")) {
			mTVunitagli.setText("mg/dL");
		}
		if (prefs.getString(UNITAMISURA, "mg").equals("mol")) {
			mTVunitagli.setText("mmol/L");
		}

		// check ospite/autenticato
		ospite = prefs.getInt(OSPITE, 1);

		// Both cases read the same threshold keys and differ in the greeting name and the SMS
		// numbers: authenticated users load three numbers, guests load one from SMSGLIC_OS and
		// have the other two cleared.
		switch(ospite){
			case 0: //autenticato
				welcome_name = prefs.getString(USERNAME, "");
				
				// Thresholds are stored in mg/dL as strings, defaulting to 0 and 600, and are
				// converted once here to mmol strings for the mmol-based toasts and SMS texts.
				// With the default 0, a reading has to be below 0 to count as low.
				sogliamin = Integer.valueOf(prefs.getString("sogliaipoglicemia", "0"));
				sogliaminmmol = AM.convertmgtomm(sogliamin);
				sogliamax = Integer.valueOf(prefs.getString("sogliaiperglicemia", "600"));
				sogliamaxmmol = AM.convertmgtomm(sogliamax);

				numsms = prefs.getString(SMSGLIC, "");
				numsms2 = prefs.getString(SMSGLIC2, "");
				numsms3 = prefs.getString(SMSGLIC3, "");
				break;
			
			case 1: //ospite
				welcome_name = prefs.getString(USERNAME_OS, "Ospite");
				
				sogliamin = Integer.valueOf(prefs.getString("sogliaipoglicemia", "0"));
				sogliaminmmol = AM.convertmgtomm(sogliamin);
				sogliamax = Integer.valueOf(prefs.getString("sogliaiperglicemia", "600"));
				sogliamaxmmol = AM.convertmgtomm(sogliamax);
				
				numsms = prefs.getString(SMSGLIC_OS, "");
				numsms2 = "";
				numsms3 = "";
				break;
		}
		
		// For the Italian locale the mmol thresholds use a decimal comma; for example 3.9 becomes
		// 3,9.
		if(Locale.getDefault().getLanguage().equals("it")){
			sogliaminmmol = sogliaminmmol.replace('.', ',');
			sogliamaxmmol = sogliamaxmmol.replace('.', ',');
		}
		
		
		
    	// Every clickable row and button shares this activity's onClick. The checkboxes are made
    	// unclickable, so only the row clicks change them and the pre-meal and post-meal rules in
    	// onClick stay in charge.
    	addDB = (LabelledImageButton) this.findViewById(R.id.LIB_salvadiario);
    	addDB.setOnClickListener(this);    	
    	Bcalcolabolo = (LabelledImageButton) this.findViewById(R.id.LIB_calcolabolo);
    	Bcalcolabolo.setOnClickListener(this);
    	
    	mLLannota = (LinearLayout) this.findViewById(R.id.LL_annota);
    	mLLannota.setOnClickListener(this);
    	
    	
        LinearLayout mLLprepasto = (LinearLayout)this.findViewById(R.id.LL_prepasto);
        mLLprepasto.setOnClickListener(this);
        
        CheckBox mCBprepasto = (CheckBox) this.findViewById(R.id.CB_prepasto);
        mCBprepasto.setClickable(false);

        LinearLayout mLLpostpasto = (LinearLayout)this.findViewById(R.id.LL_postpasto);
        mLLpostpasto.setOnClickListener(this);
        
        CheckBox mCBpostpasto = (CheckBox) this.findViewById(R.id.CB_postpasto);
        mCBpostpasto.setClickable(false);
        
    	
        // The measure passed by the caller preselects a meal checkbox before the user touches
        // anything.
        deviceMeasure = getIntent().getParcelableExtra("deviceMeasure");
        SetMeasureType(deviceMeasure);
        
        CheckBox mCBannota = (CheckBox) this.findViewById(R.id.CB_annota);
        mCBannota.setClickable(false);
        
        
        mNotaText = "";
        
        // Opened here and closed in onDestroy.
        d_b = new MioDB (this).getWritableDatabase();
		
        Typeface f = Typeface.createFromAsset(getAssets(), "fonts/CaeciliaLTStd-BoldItalic.otf");
		TextView titolo_risultato = (TextView)findViewById(R.id.TVtitolo_risultato);
		// The Slovak locale keeps the system typeface for the title and the labels below.
		if(!Locale.getDefault().getLanguage().equals("sk"))
			titolo_risultato.setTypeface(f);
		
		Typeface f2 = Typeface.createFromAsset(getAssets(), "fonts/CaeciliaLTStd-Roman.otf");
		if(!Locale.getDefault().getLanguage().equals("sk")){
			((TextView) findViewById(R.id.TV_unitaglicemia)).setTypeface(f2);
			((TextView) findViewById(R.id.TV_testoglicemia)).setTypeface(f2);
			((TextView) findViewById(R.id.TV_testobolo)).setTypeface(f2);
			((TextView) findViewById(R.id.TV_testocarboidrati)).setTypeface(f2);
			((TextView) findViewById(R.id.TV_unitaBolo)).setTypeface(f2);
			((TextView) findViewById(R.id.B_iob)).setTypeface(f2);
		}
		
		// quando premo la freccia gestisco il ritorno come con il tasto indietro
        ImageView back = (ImageView) this.findViewById(R.id.IVback);

        // The back arrow reuses onBackPressed, so it shows the same unsaved-data prompt.
        back.setOnClickListener(new OnClickListener()
        {
              @Override
              public void onClick(View v)
              {
                    onBackPressed();
              }
        });
	}
	AppManager AM;
	BGDeviceMeasure deviceMeasure;

	/**
	 * Checks the pre-meal or post-meal box and shows its coloured icon according to the device
	 * measure's type; any other type leaves both boxes as the layout defines them.
	 */
	private void SetMeasureType(BGDeviceMeasure measure)
	{
		switch(measure.GetMeasureType())
		{
			case BeforeMeal:
			{
				CheckBox mCBprepasto = (CheckBox) findViewById(R.id.CB_prepasto);
				ImageView IVprepasto = (ImageView) findViewById(R.id.IVprepasto);
				IVprepasto.setImageResource(R.drawable.apple);
				mCBprepasto.setChecked(true);
				break;
			}
			case AfterMeal:
			{
				CheckBox mCBpostpasto = (CheckBox) findViewById(R.id.CB_postpasto);
				ImageView IV_postpasto = (ImageView) findViewById(R.id.IV_postpasto);
				IV_postpasto.setImageResource(R.drawable.applecore);
				mCBpostpasto.setChecked(true);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The checkboxes, icons and network state are fetched up front for the cases that need them.
	 */
	@Override
	public void onClick(View v) {
		CheckBox mCBprepasto = (CheckBox) findViewById(R.id.CB_prepasto);	
		CheckBox mCBpostpasto = (CheckBox) findViewById(R.id.CB_postpasto);
		ImageView IVprepasto =  (ImageView) findViewById(R.id.IVprepasto);
	    ImageView IVpostpasto = (ImageView) findViewById(R.id.IV_postpasto);
	    NetworkInfo ni;
	    boolean connessione = false;
			

		switch (v.getId()) {
		case R.id.LL_prepasto:

			// Turning pre-meal on also turns post-meal off, so at most one is checked; turning it
			// off leaves post-meal as it is. The post-meal case mirrors this.
			if(mCBprepasto.isChecked()) {
				IVprepasto.setImageResource(R.drawable.applegray);	
				mCBprepasto.setChecked(false);
			}
			else {
				IVprepasto.setImageResource(R.drawable.apple);	
				mCBprepasto.setChecked(true);
				
				IVpostpasto.setImageResource(R.drawable.applecoregray);	
				mCBpostpasto.setChecked(false);
			}

			break;

		case R.id.LL_postpasto:

			if(mCBpostpasto.isChecked()) {
				IVpostpasto.setImageResource(R.drawable.applecoregray);	
				mCBpostpasto.setChecked(false);
			}
			else {
				IVprepasto.setImageResource(R.drawable.applegray);	
				mCBprepasto.setChecked(false);
				
				IVpostpasto.setImageResource(R.drawable.applecore);	
				mCBpostpasto.setChecked(true);
			}
			
			break;
		   
		// The note box is ticked as soon as the dialog opens. It is unticked again if the user
		// confirms an empty note or cancels.
		case R.id.LL_annota:
			final ImageView notepad = (ImageView) findViewById(R.id.IV_notepad);
			final CheckBox mCBannota = (CheckBox) findViewById(R.id.CB_annota);
			notepad.setImageResource(R.drawable.notepad);
			mCBannota.setChecked(true);
			LayoutInflater li = LayoutInflater.from(this);
		    View promptsView = li.inflate(R.layout.edittext_dialogue, null);
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		    alertDialogBuilder.setTitle("Scrivi nota");
		    alertDialogBuilder.setView(promptsView);
		    final EditText userInput = (EditText) promptsView
		    	.findViewById(R.id.userInput);	
		    // The dialog is prefilled with the last confirmed note, so editing keeps the earlier
		    // text.
		    userInput.setText(mNotaText);
		    // set dialog message
		    alertDialogBuilder
		    	.setPositiveButton("OK",
		    		new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog,int id) {
		    			mNotaText = userInput.getText().toString();
		    			if (mNotaText.equals("")){
		    				notepad.setImageResource(R.drawable.notepadgray);
		    				mCBannota.setChecked(false);
		    			}
		    		}
		    	  })
		    	.setNegativeButton("Cancel",
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog,int id) {
		    				// Cancel discards the stored note as well as the current edit.
		    				mNotaText = "";
		    				notepad.setImageResource(R.drawable.notepadgray);
		    				dialog.cancel();
		    				mCBannota.setChecked(false);
		    			}
		    	});
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		    alertDialog.show();
			
			break;
		
		case R.id.LIB_calcolabolo:
			// Bolus calculation needs a current reading; without one it shows an alert and stops.
			if (!AM.getGlicemiapresente()) {
				AM.AlertMessage(getString(R.string.risultato_errore),
						getString(R.string.risultato_messaggioglicemiaassente), this);
				return;
			}
			// The spinner position is passed as the bolus category, and an empty carbohydrate
			// field counts as 0 g.
			int catBolo = mSPevento.getSelectedItemPosition();
			String carbo = mETcarboidrati.getText().toString();
			int carbo_edit = 0;
			if (!carbo.equals("")) carbo_edit = Integer.valueOf(carbo);
			
			try {
				String bolo = AM.CalcolaBolo(catBolo, carbo_edit);
				// The comma is replaced with a dot so the save path's Float.valueOf can parse the
				// field; for example "2,5" becomes "2.5".
				mETbolo.setText(bolo.replace(',', '.'));
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale);
				mETbolo.clearAnimation();
				// clearAnimation before startAnimation restarts the scale effect if it is still
				// running from an earlier calculation.
				mETbolo.startAnimation(anim);				
			} catch (Exception e) {
				// Any exception from AM.CalcolaBolo leaves the bolus field unchanged and shows an
				// error alert.
				AM.AlertMessage(getString(R.string.risultato_errore),
						getString(R.string.risultato_calcoloboloinvalido), this);
				return;
			}
			
			
			
			break; 
		case R.id.B_iob:{
			AlertDialog.Builder iobDialogBuilder = new AlertDialog.Builder(this);
			iobDialogBuilder.setTitle("Insulina Attiva");
			iobDialogBuilder.setMessage(AM.getInsulinaAttiva() + " U");
			iobDialogBuilder.setPositiveButton("Ok", null);
			iobDialogBuilder.show();
		}
			break;
		case R.id.ET_bolo:
			break;
		
		case R.id.LIB_salvadiario:

			// With no reading there is nothing to save, so a toast is shown and the activity
			// finishes.
			if (!AM.getGlicemiapresente()) {
				metodopertoast(getString(R.string.risultato_nessun_dato_salvato), Toast.LENGTH_LONG);
				finish();
				return;
			}
			result = AM.getGlicemiaAttualeMg();
			periodo = AM.getPeriodoAttuale();
			// An empty bolus field is saved as 0 U.
			float boloAttuale = 0;
			if (!mETbolo.getText().toString().equals(""))
				boloAttuale = Float.valueOf(mETbolo.getText().toString());
			
			AM.setBoloAttuale(boloAttuale);
			// Disabled so a second tap cannot start another save; both paths below then move on to
			// the menu.
			addDB.setEnabled(false);
			
			//  controllo connessione di rete
			ni = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// With no active network, connessione stays false and the local path is taken.
			if (ni != null) connessione = ni.isConnectedOrConnecting();
			
			// The server is used only when the user is authenticated, the server option is on and
			// a network is present; every other combination saves locally with upload 0.
			if (ospite==0 && connessione && server == 1) {//autenticato ed attivo il server (e c'e' connessione)
				JSONObject json = new JSONObject();
				
				Calendar cal = Calendar.getInstance();
				dataMisura = cal.getTimeInMillis();
				try {
					json.put("username", welcome_name);
					// result is an mg/dL integer string, so "valore" is sent as an int, and
					// onPostExecute expects the same number back.
					json.put("valore", Integer.parseInt(result));
					if (AM.UseNewScript())
						json.put("periodo", "");
					else
						json.put("periodo", periodo);
					json.put("data", dataMisura);
					json.put("tipo", "glucosio");
					// The newer script receives the meal flag, carbohydrates, bolus, note and
					// neonatal flag along with an empty "periodo"; the older one receives only the
					// period.
					if (AM.UseNewScript()) {
						CheckBox cbPrepasto = (CheckBox) findViewById(R.id.CB_prepasto);
						CheckBox cbPostpasto = (CheckBox) findViewById(R.id.CB_postpasto);
						
						int pasto = cbPrepasto.isChecked() ? 1 : 0;
						// Post-meal overrides pre-meal, giving 0 for none, 1 for pre-meal and 2
						// for post-meal.
						pasto =  cbPostpasto.isChecked() ? 2 : pasto;

						carbo = mETcarboidrati.getText().toString();
						carbo_edit = 0;
						if (!carbo.equals("")) carbo_edit = Integer.valueOf(carbo);
						
						// The bolus is sent in tenths of a unit; for example 2.5 U goes as 25.0.
						json.put("bolo", boloAttuale * 10f);
						json.put("flagpasto", pasto);
						json.put("chopasto", carbo_edit);
						
						json.put("nota", mNotaText);
						
						String usoNeonatale = prefs.getString("usoneonatale", "false");
						if (usoNeonatale.equals("true"))
							json.put("flagneonatale", 1);
						else
							json.put("flagneonatale", 0);
					}
				} catch (JSONException e) {
					// A JSONException is only printed, and dati then holds whatever keys were
					// added before it.
					e.printStackTrace();
				}

				dati = json.toString();

				// Dismissed in onPostExecute once the reply has been handled.
				progDialog = ProgressDialog.show(this, "", getResources().getString(R.string.risultato_invio_dati_server));
				// Posts to the servlet under the AppManager server address; the rest of the save
				// finishes in onPostExecute.
				new invio_ricezione().execute(AM.getServerAddress() + "/TDCheck/NewServlet");

			} else {
				// Local save uses the same meal and carbohydrate encoding as the JSON, with upload
				// flag 0.
				carbo = mETcarboidrati.getText().toString();
				carbo_edit = 0;
				if (!carbo.equals("")) carbo_edit = Integer.valueOf(carbo);
				
				int pasto = mCBprepasto.isChecked() ? 1 : 0;
				pasto =  mCBpostpasto.isChecked() ? 2 : pasto;
					
				AM.SaveToDiary(pasto, carbo_edit, mNotaText, 0);
				metodopertoast(getResources().getString(R.string.risultato_salvataggio_locale_ok), Toast.LENGTH_LONG);
				
				// torno al menu
				GoBackToMenu();
			}
			break;
		}		
	}
	/**
	 * Closes the database opened in onCreate if it is still open.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (d_b.isOpen())
			d_b.close();
	}
	
	public void metodopertoast(String text, int duration){
		Toast toast = Toast.makeText(this, text, duration);
		toast.show();
	}
	
	//metodo per il singolo toast personalizzato
	public void metodopertoastcustom(String text, int duration){
		// Inflates custom_toast with the message and shows it centred vertically; onResume uses it
		// for threshold alerts.
		LayoutInflater inflater = getLayoutInflater();

		    View layout = inflater.inflate(R.layout.custom_toast,
		                                   (ViewGroup) findViewById(R.id.toast_layout_root));

		     TextView textv = (TextView) layout.findViewById(R.id.text);
		     textv.setText(text);

		     Toast toast = new Toast(getApplicationContext());
		     toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		     toast.setDuration(duration);
		     toast.setView(layout);
		     toast.show();
	}
	
	@Override
	public void onBackPressed() {
		// With a reading on screen, back asks before leaving, and "yes" goes to the menu. Without
		// a reading the press does nothing, since super.onBackPressed is not called.
		if (AM.getGlicemiapresente()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.risultato_datinonsalvati))
			.setPositiveButton(getString(R.string.si), (dialogInterface, i) -> {
				GoBackToMenu();
			})
			.setNegativeButton(getString(R.string.no), (dialogInterface, i) -> {
					
				});
			builder.setTitle(getString(R.string.attenzione));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume; an out-of-range reading shows the toast and sends the SMS only
		// on the first one, so returning to the screen does not repeat the alert.
		mTVglicemia.setTextColor(Color.BLACK);
		
		// The reading is shown as AppManager formats it, with a decimal comma for the Italian
		// locale.
		String testoGlicemia = AM.getGlicemiaAttuale();
		if(Locale.getDefault().getLanguage().equals("it")){
			testoGlicemia = testoGlicemia.replace('.', ',');
		}
		mTVglicemia.setText(testoGlicemia);
		
		
		// Without a reading the field shows AppManager's text and no threshold check runs.
		if (!AM.getGlicemiapresente()) return;

		// Thresholds are in mg/dL, so the reading is converted to mg before the comparison and
		// truncated for result; for example 126.9 becomes "126".
		float converted = Float.valueOf(AM.convertmmtomg(AM.getGlicemiaAttuale()));				
		result = Integer.toString((int) converted);

		// risultato in mmol
		float glicemiaMol= (float) (converted/18.0);
		// Dividing by 18 gives mmol/L; for example 100 mg/dL gives 5.555..., formatted as "5.6".
		DecimalFormat decimali = new DecimalFormat("0.0"); //inserire 0 nei decimali non significativi
		risultatoArrotondato = decimali.format(glicemiaMol);
		// DecimalFormat follows the default locale, so any comma is turned back into a dot here.
		risultatoArrotondato = risultatoArrotondato.replace(',', '.');


		
		if (allarmeInviato) return;
		allarmeInviato = true;

		// The low check runs first, and a reading exactly equal to a threshold triggers neither
		// branch. Each non-empty number among numsms, numsms2 and numsms3 gets its own SMS, and
		// empty ones are skipped.
		if (converted < sogliamin){
			SmsManager sms = SmsManager.getDefault();

			// In all four branches the toast follows unitamisura and the SMS text follows
			// unita_misura. For example, with mg and mol the toast shows the threshold in mg/dL,
			// while the SMS carries sogliaminmmol and the mmol/L reading.
			if(unitamisura.equals("mg") && unita_misura.equals("mg")) {
				metodopertoastcustom(getResources().getString(R.string.risultato_sottosoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + Integer.toString(sogliamin) + 
						getResources().getString(R.string.risultato_mg_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_sottosoglia_sms) +
							Integer.toString(sogliamin) + getResources().getString(R.string.risultato_mg_sms) +
							result + getResources().getString(R.string.risultato_mgdl_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + Integer.toString(sogliamin) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + Integer.toString(sogliamin) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}
			else if(unitamisura.equals("mg") && unita_misura.equals("mol")) {
				metodopertoastcustom(getResources().getString(R.string.risultato_sottosoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + Integer.toString(sogliamin) + 
						getResources().getString(R.string.risultato_mg_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_sottosoglia_sms) +
							sogliaminmmol + getResources().getString(R.string.risultato_mol_sms) +
							risultatoArrotondato + getResources().getString(R.string.risultato_mmol_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + sogliaminmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + sogliaminmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}
			else if(unitamisura.equals("mol") && unita_misura.equals("mg")) {
				metodopertoastcustom(getResources().getString(R.string.risultato_sottosoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + sogliaminmmol + 
						getResources().getString(R.string.risultato_mol_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_sottosoglia_sms) +
							Integer.toString(sogliamin) + getResources().getString(R.string.risultato_mg_sms) +
							result + getResources().getString(R.string.risultato_mgdl_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + Integer.toString(sogliamin) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + Integer.toString(sogliamin) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}
			else {
				metodopertoastcustom(getResources().getString(R.string.risultato_sottosoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + sogliaminmmol + 
						getResources().getString(R.string.risultato_mol_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_sottosoglia_sms) +
							sogliaminmmol + getResources().getString(R.string.risultato_mol_sms) +
							risultatoArrotondato + getResources().getString(R.string.risultato_mmol_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + sogliaminmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_sottosoglia_sms) + sogliaminmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}
		}
		else if (converted > sogliamax){
			// Uses the same four-way unit split as the low branch, with the high threshold and the
			// soprasoglia strings.
			SmsManager sms = SmsManager.getDefault();

			if(unitamisura.equals("mg") && unita_misura.equals("mg")) {
				metodopertoastcustom(getResources().getString(R.string.risultato_soprasoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + Integer.toString(sogliamax) + 
						getResources().getString(R.string.risultato_mg_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_soprasoglia_sms) +
							Integer.toString(sogliamax) + getResources().getString(R.string.risultato_mg_sms) +
							result + getResources().getString(R.string.risultato_mgdl_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + Integer.toString(sogliamax) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + Integer.toString(sogliamax) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}
			else if(unitamisura.equals("mg") && unita_misura.equals("mol")) {
				metodopertoastcustom(getResources().getString(R.string.risultato_soprasoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + Integer.toString(sogliamax) + 
						getResources().getString(R.string.risultato_mg_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_soprasoglia_sms) +
							sogliamaxmmol + getResources().getString(R.string.risultato_mol_sms) +
							risultatoArrotondato + getResources().getString(R.string.risultato_mmol_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + sogliamaxmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + sogliamaxmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}
			else if(unitamisura.equals("mol") && unita_misura.equals("mg")) {
				metodopertoastcustom(getResources().getString(R.string.risultato_soprasoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + sogliamaxmmol + 
						getResources().getString(R.string.risultato_mol_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_soprasoglia_sms) +
							Integer.toString(sogliamax) + getResources().getString(R.string.risultato_mg_sms) +
							result + getResources().getString(R.string.risultato_mgdl_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + Integer.toString(sogliamax) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + Integer.toString(sogliamax) 
							+ getResources().getString(R.string.risultato_mg_sms) + result 
							+ getResources().getString(R.string.risultato_mgdl_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}
			else {
				metodopertoastcustom(getResources().getString(R.string.risultato_soprasoglia)+ "\n" +
						getResources().getString(R.string.risultato_soglia) + sogliamaxmmol + 
						getResources().getString(R.string.risultato_mol_toast), Toast.LENGTH_LONG);
				if (!numsms.equals("")){
					sms.sendTextMessage(numsms, null, nome_utente + " " 
							+ cognome_utente + " (" + welcome_name + getResources().getString(R.string.risultato_soprasoglia_sms) +
							sogliamaxmmol + getResources().getString(R.string.risultato_mol_sms) +
							risultatoArrotondato + getResources().getString(R.string.risultato_mmol_sms), null, null);
				}
				if (!numsms2.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + sogliamaxmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms2, null, msg, null, null);
				}
				if (!numsms3.equals("")){			
					String  msg = nome_utente + " " + cognome_utente + " (" + welcome_name +
							getResources().getString(R.string.risultato_soprasoglia_sms) + sogliamaxmmol 
							+ getResources().getString(R.string.risultato_mol_sms) + risultatoArrotondato 
							+ getResources().getString(R.string.risultato_mmol_sms);
					sms.sendTextMessage(numsms3, null, msg, null, null);
				}

			}

		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the first menu item is given a listener, so it is the one that reaches
		// onMenuItemClick.
		getMenuInflater().inflate(R.menu.risultato_menu, menu);
		menu.getItem(0).setOnMenuItemClickListener(this);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Opens the SMS app with a prefilled summary of the reading, unit, bolus, IOB and
		// carbohydrates; without a reading it shows an alert instead.
		if (!AM.getGlicemiapresente()) {
			AM.AlertMessage("Attenzione", "Nessun dato da inviare.", this);
			return true;
		}
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		// The sms: URI carries no number, so the recipient is left to be filled in the SMS app.
		sendIntent.setData(Uri.parse("sms:"));
		String testoGlicemia = AM.getGlicemiaAttuale();
		if(Locale.getDefault().getLanguage().equals("it")){
			testoGlicemia = testoGlicemia.replace('.', ',');
		}
		sendIntent.putExtra("sms_body", "Glicemia: " + testoGlicemia + " " +
				AM.getUnitString() + "\nBolo: " + mETbolo.getText().toString() + " U\n" +
				"IOB: " + AM.getInsulinaAttiva() + " U\n" +
				"CHO: " + mETcarboidrati.getText().toString() + " g\n");
		startActivity(sendIntent);
		return true;
	}
	

	// classe che comunica con il server in un thread separato
	public class invio_ricezione extends AsyncTask<String, Integer, String> { // ultimo parametro: tipo risultato

		// comincia la connessione vera e propria
		@Override
		protected String doInBackground(String... urls) { 
			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			// controlla il progresso dell'operazione
			publishProgress(10);
			// Sends dati as the single form field "prova" in a URL-encoded POST and joins the
			// reply's lines without separators into rispostaServer. An empty reply or an
			// IOException leaves rispostaServer as it was, so the JSON parse below fails.
			HttpPost httppost = new HttpPost(urls[0]);
			publishProgress(20);
          
			try {
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			    publishProgress(30);
			    nameValuePairs.add(new BasicNameValuePair("prova", dati));
			    publishProgress(40);
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    publishProgress(50);
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    publishProgress(60);
			    publishProgress(70);
			    
			    StringBuilder s = new StringBuilder();
			    publishProgress(80);
			    BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			    String riga;
			    while ((riga = br.readLine()) != null) { 
			        s.append(riga);
			    }
			    publishProgress(90);
			    if ((s.toString()!=null) && !s.toString().equals("")){
			    	rispostaServer = s.toString();
			    	publishProgress(95);
			    }
			} catch (IOException e) {
				
			}
			//estraggo il valore dalla risposta ricevuta
			try {
				JSONObject json = new JSONObject(rispostaServer);
				// If "valore" is missing or the reply is not JSON, valoreConfermato keeps its earlier
				// value, and the comparison in onPostExecute decides the outcome on that value.
				valoreConfermato = json.getInt("valore");
				// The confirmation text follows the display unit: mg/dL directly, otherwise
				// converted to mmol with a decimal comma for the Italian locale.
				if (unitamisura.equals("mg")) messaggioServer = getResources().getString(R.string.risultato_salvataggio_server_ok) 
						+ Integer.toString(valoreConfermato) + getResources().getString(R.string.risultato_mgdl_sms);
				else {
					String convertito = AM.convertmgtomm(valoreConfermato);
					if(Locale.getDefault().getLanguage().equals("it")){
						convertito = convertito.replace('.', ',');
					}
					messaggioServer = getResources().getString(R.string.risultato_salvataggio_server_ok) 
							+ convertito + getResources().getString(R.string.risultato_mmol_sms);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			publishProgress(100);
			// Returns messaggioServer, which keeps its earlier value, initially empty, when
			// parsing failed.
			return messaggioServer;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Published percentages are only passed on to the superclass.
			super.onProgressUpdate(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progDialog.dismiss();
			// The parameter result shadows the field, so the outer reading is reached through
			// RisultatoActivity.this. A match sets upload to 1 and shows the server message;
			// anything else shows a not-saved toast.
			if (valoreConfermato == Integer.parseInt(RisultatoActivity.this.result))
			{
				upload = 1; //salvato sul server
				metodopertoast(result, Toast.LENGTH_LONG);
			}
			else metodopertoast(getResources().getString(R.string.risultato_no_salvataggio_server), Toast.LENGTH_LONG); 
			
			// The diary is written in either case, flagged by upload, so the reading is kept even
			// when the server did not confirm it.
			CheckBox mCBprepasto = (CheckBox) findViewById(R.id.CB_prepasto);
			CheckBox mCBpostpasto = (CheckBox) findViewById(R.id.CB_postpasto);
			
			int pasto = mCBprepasto.isChecked() ? 1 : 0;
			pasto = mCBpostpasto.isChecked() ? 2 : pasto;
			
			String carbo = mETcarboidrati.getText().toString();
			int carbo_edit = 0;
			if (!carbo.equals("")) carbo_edit = Integer.valueOf(carbo);
						
			AM.SaveToDiary(pasto, carbo_edit, mNotaText, upload);
			
			// torno al menu
			GoBackToMenu();
		}
	 }
	/**
	 * Starts MenuActivity; called by both save paths and by the back prompt.
	 */
	private void GoBackToMenu() {
		Intent menu  = new Intent(getApplicationContext(), MenuActivity.class); 
		startActivity(menu);
	}

}
