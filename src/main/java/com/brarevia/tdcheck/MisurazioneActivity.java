/*
 * Runs one glucose-meter reading by listening through the microphone for tone bursts sent over the
 * headset jack, and moves the screen through its steps as codes arrive. MioThread2 records
 * 16-sample blocks at 16 kHz and estimates each block's frequency. It turns 1 kHz and 2 kHz blocks
 * into a 72-character bit string and posts it to mHandler on the main thread. The handler folds
 * each pair of strings into a 16-bit code, uses the codes to step through strip, blood and result,
 * then opens RisultatoActivity or ErroreActivity. A 6-second timer, the back image, a
 * headset-unplug broadcast, onStop and sound completion all end the run by clearing flag, which
 * stops the recording loop.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarevia.tdcheck.BGDevice.BGDeviceMeasure;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MisurazioneActivity extends Activity implements View.OnClickListener  {

	TextView instruzione_misurazione, misurazioneincorso;
	ImageView batteria, img_istruzioni;
	/**
	 * Counts decoded codes since the last step change; the outcome checks run only when it reaches
	 * 2, and each step change resets it to 1.
	 */
	int stop_analisi = 0, stopAnalisiExtra = 0;
	String codice = "";
	/**
	 * flag keeps the recording loop alive. The other four are decoder phases: waiting for a
	 * trigger window, decoding, waiting for the start pattern, and collecting bits.
	 */
	Boolean flag = true, attesaSegnale = true, inCodifica = false, attesaStart = false, leggeDati = false;
	/**
	 * Number of characters in codice; at 72 the string is posted to the handler.
	 */
	int contatore = 0;
	/**
	 * Message codes for mHandler: message carries a 72-character bit string, and tempo signals the
	 * start-up timeout.
	 */
	static final int message = 5;
	static final int tempo = 6;
	int[] msg = new int[72];
	String risultato = "";
	int[] submess = new int[8];
	/**
	 * Strings received so far in the current pair; two strings form one 16-bit code.
	 */
	int controllo = 0;
	MediaPlayer mp = null;
	int delay = 0, delay2 = 0, new_delay = 0, controllore = 0;
	String risultato2 = "";
	int inizio_analisi = 0;
	static final String HEXES = "0123456789ABCDEF";
	String dati = "", testoTemp = "";
	/**
	 * Width, in 16-sample blocks, of each bit group the handler reduces to one bit.
	 */
	public static final int BITCHECK = 8;
	/**
	 * Reads to skip before trigger analysis; by then the 8-block (128-sample) window is full.
	 */
	public static final int DELAYBIT = 11;
	public static final int ATTRAVERSAMENTI = 35;
	MediaRecorder mRecorder;
	int amplitude;
	short amp;
	/**
	 * Absolute sample level below which three consecutive samples mark the window as noise.
	 */
	public static final int SOGLIA_RUMORE=3000;
	ToneGenerator tone;
	ToneGenerator toneSecondario;
	String logAttuale = "";
	boolean new_flag;

	/**
	 * Step flags: flag_cinesi stays true until code 2012 or 2015 arrives, then strip_inserita,
	 * sangue_ok and step_finale are set in turn as later codes arrive.
	 */
	boolean flag_cinesi = true;
	/**
	 * Set after the first pair of messages; it makes the recording loop count delay2 before
	 * listening for a new trigger.
	 */
	boolean secondaFase = false;
	boolean strip_inserita = false;
	boolean sangue_ok = false;
	boolean step_finale = false;
	Timer myTimer = null;
	HeadsetConnectionReceiver2 receiver = null;
	String lingua = "";
	String controllo_sol = "";
	public final static String LINGUA = "lingua";
	public final static String CONTROLLOSOLUZIONE = "controllosoluzione";
	AudioRecord audioRecord;
	byte[] bytes;
	int sdkVersion;
	Handler mHandler;
	SharedPreferences prefs;
	AppManager AM;

	/**
	 * Samples that WriteData dumps to a file; msgCount gives each dump file a distinct name.
	 */
	ArrayList<Short> TotalBuffer = new ArrayList<Short>(); 
	int msgCount = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AM = AppManager.getInstance();
		prefs = AM.getPreferences();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.activity_misurazione);
		controllo_sol = prefs.getString(CONTROLLOSOLUZIONE, "control_off");
		TextView tvtitolomisurazione = (TextView) findViewById(R.id.TVtitolo_misurazione);
		Typeface tf2  = Typeface.createFromAsset(getAssets(), "fonts/CaeciliaLTStd-BoldItalic.otf");	
		if (Locale.getDefault().getLanguage().equals("sk"))           
		{
		} else{
			tvtitolomisurazione.setTypeface(tf2);
		}

		instruzione_misurazione = (TextView)findViewById(R.id.TVistruzione_misurazione);
		batteria = (ImageView)findViewById(R.id.IVbatteria_misurazione);
		img_istruzioni = (ImageView) findViewById(R.id.IVistruzioni);
		misurazioneincorso = (TextView) findViewById(R.id.TVmisurazioneincorso);

		if (Locale.getDefault().getLanguage().equals("sk"))           
		{
		} else{
			Typeface tf3  = Typeface.createFromAsset(getAssets(), "fonts/CaeciliaLTStd-BoldItalic.otf");
			instruzione_misurazione.setTypeface(tf3);
			misurazioneincorso.setTypeface(tf3);
		}

		ImageView IV_mis_neonatale = (ImageView)findViewById(R.id.IV_mis_neonatale);
		// The newborn-use icon stays visible unless the preference is exactly "false".
		final String usoNeonatale = prefs.getString("usoneonatale", "false");
		if(usoNeonatale.equals("false"))
			IV_mis_neonatale.setVisibility(View.INVISIBLE);

		receiver = new HeadsetConnectionReceiver2();
		sdkVersion = Build.VERSION.SDK_INT;

		ImageView back = (ImageView)findViewById(R.id.IVback);

		back.setOnClickListener(this);

		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int	maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Sets STREAM_MUSIC to its maximum, which is the stream MediaPlayer.create plays on by
		// default.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		MyTimerTask myTask = new MyTimerTask();

		myTimer = new Timer();

		// Times out after 6 s with code 9999 unless a 2012 or 2015 code cancels the timer first.
		myTimer.schedule(myTask, 6000);


		// Created on the main thread, so handleMessage runs there even though the recorder and
		// timer threads post to it.
		mHandler = new Handler() {
			public void handleMessage(Message msgh) {
				
				if (msgh.what == message) {
					String messaggio = (String)msgh.obj;

					// Skips the first 8 characters, then reads 8 groups of 8 (i = 8, 16, …, 64); a
					// group means 0 if it holds five consecutive 1 kHz blocks, otherwise 1.
					for (int i = 8; i < 65; i = i + BITCHECK) {
						String bit = messaggio.substring(i, i + BITCHECK);
						if(bit.contains("00000")) 
							risultato = risultato + "0";
						else
							risultato = risultato + "1";
					}
					// Each message's bits are reversed, and the first message becomes the high
					// byte. Example: groups 1,1,1,0,0,0,0,0 then 0,0,1,1,1,0,1,1 give 00000111
					// 11011100, which is 7·256+220 = 2012.
					risultato2 = risultato2 + new StringBuffer(risultato).reverse().toString();

					risultato = "";
					controllo ++;
					if(controllo == 2) {

						int conv = Integer.parseInt(risultato2, 2);


						// 2012 and 2015 both move to strip insertion; they differ only in the
						// battery icon shown.
						if(flag_cinesi){
							if(conv == 2012 ){
								//avvio la misura
								if (myTimer != null) {
									myTimer.cancel();
									myTimer = null;
								}
								instruzione_misurazione.setText(getResources().getString(R.string.misurazione_inserire_striscia)); 
								img_istruzioni.setImageDrawable(getResources().getDrawable(R.drawable.inserimento_strip));
								batteria.setImageDrawable(getResources().getDrawable(R.drawable.batteriacarica));
								flag_cinesi = false;
								strip_inserita = true;
							}

							if(conv == 2015){
								//avvio la misura
								if (myTimer != null) {
								    myTimer.cancel();
								    myTimer = null;
								}
								instruzione_misurazione.setText(getResources().getString(R.string.misurazione_inserire_striscia));    
								img_istruzioni.setImageDrawable(getResources().getDrawable(R.drawable.inserimento_strip));
								batteria.setImageDrawable(getResources().getDrawable(R.drawable.batteriamezzacarica));
								flag_cinesi = false;
								strip_inserita = true;
							}  
						}

						controllo = 0;
						risultato2 = "";
						// The increment comes before the step checks, so a code that changes step
						// leaves the counter at 1 and skips the outcome dispatch this round.
						stop_analisi ++;

						if(strip_inserita){
							// Only reached after the strip step; 1012 or 977 moves on to the
							// finger-prick prompt.
							if(conv == 1012 || conv == 977){
								instruzione_misurazione.setText(getResources().getString(R.string.misurazione_pungersi_dito)); 
								img_istruzioni.setImageDrawable(getResources().getDrawable(R.drawable.inserimento_sangue));
								stop_analisi = 1;
								strip_inserita = false;
								sangue_ok = true;
							}
						}

						if(sangue_ok){
							if(conv == 1013){
								//faccio preparare per la misurazione
								instruzione_misurazione.setText(getResources().getString(R.string.misurazione_attesa_risultato)); 
								misurazioneincorso.setText(getResources().getString(R.string.misurazione_incorso));
								stop_analisi = 1;
								sangue_ok = false;
								step_finale = true;
							}
						}
						
						// Reached only when a code arrives with no step change while the counter
						// was 1; any code matching no branch sets it back to 1 to wait for the
						// next code.
						if(stop_analisi == 2 ) {
							Bundle bundle = new Bundle();
							bundle.putString("ris", Integer.toString(conv));
							// With the control-solution setting on, every outcome goes to
							// ErroreActivity with the raw code in "ris"; none reaches
							// RisultatoActivity.
							if (controllo_sol.equals("control_on")) {
								if(conv == 1014 && step_finale){
									stop_analisi = 2;
									flag = false;
									Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
									myIntent.putExtras(bundle);
									MisurazioneActivity.this.startActivity(myIntent);
								} else if((conv == 1011 || conv == 973) && strip_inserita){
									stop_analisi = 2;
									flag = false;
									Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
									myIntent.putExtras(bundle);
									MisurazioneActivity.this.startActivity(myIntent);						
								} else if(conv > 20 && conv < 550 && step_finale){
									stop_analisi = 2;
									flag = false;
									Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
									myIntent.putExtras(bundle);
									MisurazioneActivity.this.startActivity(myIntent);	
								} else if(conv <= 20 && step_finale){
									stop_analisi = 2;
									flag = false;
									Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
									myIntent.putExtras(bundle);
									MisurazioneActivity.this.startActivity(myIntent);	
								} else if (conv >= 550 && conv <=800 && step_finale){
									stop_analisi = 2;
									flag = false;
									Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
									myIntent.putExtras(bundle);
									MisurazioneActivity.this.startActivity(myIntent);	
								} else {
									stop_analisi = 1;
								}
							} else if(conv == 1014 && step_finale){
								stop_analisi = 2;
								flag = false;
								Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
								myIntent.putExtras(bundle);
								MisurazioneActivity.this.startActivity(myIntent);
							} else if((conv == 1011 || conv == 973) && strip_inserita){
								stop_analisi = 2;
								flag = false;
								Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
								myIntent.putExtras(bundle);
								MisurazioneActivity.this.startActivity(myIntent);						
							} else if(conv > 20 && conv <= 600 && step_finale){
								stop_analisi = 2;
								flag = false;
								
								// The value is stored in AppManager before RisultatoActivity
								// opens, and passed as text in "ris" as well.
								AM.setGlicemiaAttuale(conv);
								
								Intent myIntent = new Intent(MisurazioneActivity.this, RisultatoActivity.class);
								myIntent.putExtras(bundle);
								BGDeviceMeasure measure = new BGDeviceMeasure();
								measure.SetMeasureType(BGDeviceMeasure.MeasureType.Generic);
								myIntent.putExtra("deviceMeasure", measure);
								MisurazioneActivity.this.startActivity(myIntent);	
							} else if(conv <= 20 && step_finale){
								stop_analisi = 2;
								flag = false;
								Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
								myIntent.putExtras(bundle);
								MisurazioneActivity.this.startActivity(myIntent);	
							} else if (conv >= 550 && conv <=800 && step_finale){
								stop_analisi = 2;
								flag = false;
								Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
								myIntent.putExtras(bundle);
								MisurazioneActivity.this.startActivity(myIntent);	
							} else {
								stop_analisi = 1;
							}
						}

					}
				}

				// Sent by MyTimerTask on the timer thread; clearing flag ends the recording loop
				// before the error screen opens.
				if (msgh.what == tempo) {
					flag = false;
					Bundle bundle = new Bundle();
					bundle.putString("ris", "9999");
					Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
					myIntent.putExtras(bundle);
					MisurazioneActivity.this.startActivity(myIntent);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The sound thread and the recording thread start on every resume. onPause finishes the
		// activity, so each instance goes through this once.
		new MioThread3().start();
		new MioThread2().start();

		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
		// as soon as it is registered.
		registerReceiver(receiver, filter);
	}


	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);

		// The activity does not survive losing the foreground; the next reading needs a fresh
		// instance.
		finish();

	}

	/**
	 * Writes every TotalBuffer sample except the last, one per line, to
	 * data/bsicaredata<count>_<msgCount>.csv on external storage, replacing any file of that name.
	 */
	void WriteData(int count_message) {
		File SDPath = Environment.getExternalStorageDirectory();
		String folderPath = SDPath.toString()+"/data";
		File sd = new File(folderPath);
		if (!sd.exists()) {
			sd.mkdirs();
		}
		String string_name = "bsicaredata"+Integer.toString(count_message)+"_"+Integer.toString(msgCount)+".csv";
		msgCount++;

		File dati = new File(sd,string_name);

		if(dati.exists())
			dati.delete();

		FileWriter fwDati;

		try
		{
			fwDati = new FileWriter(dati);
			// Stops at size-1, so an empty or single-element buffer writes an empty file.
			for(int i=0; i<(TotalBuffer.size()-1); i++)
			{
				fwDati.write( Short.toString(TotalBuffer.get(i).shortValue()) + "\n");
			}
			fwDati.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Appends one line to data/LoggaStringhe.csv, creating the file first if it does not exist; IO
	 * errors are only printed.
	 */
	void LoggaStringa(String stringa){
		
		File SDPath = Environment.getExternalStorageDirectory();
		String folderPath = SDPath.toString()+"/data";
		File sd = new File(folderPath);
		if (!sd.exists()) {
			sd.mkdirs();
		}
		String string_name = "LoggaStringhe.csv";

		File dati = new File(sd,string_name);

		if(dati.exists()){
			FileWriter fwdati = null;
			try {
				fwdati = new FileWriter(dati,true);

				fwdati.write(stringa+"\n");

				fwdati.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		} else {
			FileWriter fwDati;

			try
			{
				fwDati = new FileWriter(dati);
				fwDati.write(stringa+"\n");

				fwDati.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Overwrites data/freezeinnesco.csv with the first 128 samples; sbuffer must hold at least
	 * 128.
	 */
	void FreezeFinestra(short[] sbuffer) {
		File SDPath = Environment.getExternalStorageDirectory();
		String folderPath = SDPath.toString()+"/data";
		File sd = new File(folderPath);
		if (!sd.exists()) {
			sd.mkdirs();
		}
		String string_name = "freezeinnesco.csv";

		File dati = new File(sd,string_name);

		if(dati.exists())
			dati.delete();

		FileWriter fwDati;

		try
		{
			fwDati = new FileWriter(dati);
			for(int i=0; i<128; i++)
			{
				fwDati.write( Short.toString(sbuffer[i]) + "\n");
			}
			fwDati.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for a 128-sample window that has no noise run and 34 to 37 zero crossings.
	 * At 16 kHz that is about 17–18.5 cycles in 8 ms, roughly 2.1–2.3 kHz.
	 */
	boolean	AnalisiCollezionista(short[] sbuffer) {

		boolean find_trigger = false;

		// Three consecutive samples below the threshold anywhere in indices 0–126 reject the
		// window at once.
		for(int i=0; i<125;i++){
			if(Math.abs(sbuffer[i])<SOGLIA_RUMORE && Math.abs(sbuffer[i+1])<SOGLIA_RUMORE && Math.abs(sbuffer[i+2]) < SOGLIA_RUMORE) {
				return false;
			}
		}

		int counterZero=0;
		for(int n=0;n<127;n++){
			// Touching zero counts as a crossing: 5 then 0 counts, and 0 then -5 does not.
			if(sbuffer[n]>0 && sbuffer[n+1] <=0)	counterZero++;
			if(sbuffer[n]<0 && sbuffer[n+1] >=0)	counterZero++;
		}
		
		if (counterZero>=34 && counterZero<=37) 
			return true;
		return find_trigger;
	}

	/**
	 * Estimates frequency from zero crossings: crossings/2 cycles divided by the clip length in
	 * seconds.
	 */
	public static int calculate(int sampleRate, short [] audioData){


		int numSamples = audioData.length;
		int numCrossing = 0;
		for (int p = 0; p < numSamples-1; p++)
		{    
			if ((audioData[p] > 0 && audioData[p + 1] <= 0) || 
					(audioData[p] < 0 && audioData[p + 1] >= 0))
			{
				numCrossing++;
			}
		}

		float numSecondsRecorded = (float)numSamples/(float)sampleRate;
		// Integer division happens before the float conversion. For a 16-sample block at 16 kHz (1
		// ms), 4 or 5 crossings give 2000 and 2 or 3 give 1000, so results come in 1000 Hz steps.
		float numCycles = numCrossing/2;
		float frequency = numCycles/numSecondsRecorded;

		return (int)frequency;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();


	}

	/**
	 * Releases any earlier player and plays the resource for "20"; when it finishes, the run ends
	 * with code 10000. Only "20" creates a player, and MioThread3 passes "20".
	 */
	protected void managerOfSound(String s) {

		if(mp != null) {
			mp.reset();
			mp.release();
		}
		if(s.equals("20")){
			mp = MediaPlayer.create(this, R.raw.harvesting20_130);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					flag = false;
					Bundle bundle = new Bundle();
					bundle.putString("ris", "10000");
					Intent myIntent = new Intent(MisurazioneActivity.this, ErroreActivity.class);
					myIntent.putExtras(bundle);
					MisurazioneActivity.this.startActivity(myIntent);
				}
			});

		}
		mp.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing flag lets MioThread2 leave its loop and release the recorder.
		flag = false;

		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
	}

	/**
	 * The back image is the only exit the user has, because onBackPressed does nothing.
	 */
	public void onClick(View v) {
		flag = false;
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
		finish();
	}

	public void metodopertoast(String button, int length) {
		Toast.makeText(this, button, length).show();
	}


	/**
	 * Returns false for the listed protocol codes or any value up to 800, and true otherwise; for
	 * example 977 gives false, 650 gives false and 900 gives true.
	 */
	boolean bIsWrongDecripted(int iCode) {
		boolean bIsWrong = true;
		switch(iCode) {

		case 1011:
		case 1012:
		case 1013:
		case 1014: 
		case 2012: 
		case 2015:
		case 977:
		case 973:
			bIsWrong = false;
		}

		if(iCode<=800)
			bIsWrong = false;

		return bIsWrong;

	}

	/**
	 * Records and decodes until flag is false, then releases the recorder and stops the player.
	 */
	class MioThread2 extends Thread {

		public void run() {

			int bufferSize;

			int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
			int sampleRateInHz = 16000;
			int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;


			bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
			// API 14 and later use the voice-recognition source; older versions use the plain
			// microphone.
			if(sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSize);
			else
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSize);

			short[] sBuffer = new short[16];
			// This local 128-sample window hides the int[] field of the same name.
			short msg[] = new short[128];

			for(int i = 0; i<128; i++)
				msg[i] = 0;

			audioRecord.startRecording();

			int i = 0;
			while(flag) 
			{

				if(audioRecord != null) {

					audioRecord.read(sBuffer, 0, 16);

					// finestra scorrevole di 128 campioni
					if(i<8){
						for(int p=0; p<16; p++)
							msg[(i*16)+p] = sBuffer[p];
						i++;
					} else {
						// Once full, the window slides by one block: blocks 1–7 move down, and the
						// new block goes into slots 112–127.
						for(int lvl = 0; lvl<7; lvl++){
							for(int j = 0; j<16; j++){
								msg[(lvl*16)+j] = msg[((lvl+1)*16)+j];
							}
						}
						for(int a = 0; a<16; a++)
							msg[a+112] = sBuffer[a];
					}

					// delay passes DELAYBIT-1 on the 11th read, after the window has filled.
					if(delay < DELAYBIT)
						delay = delay + 1;

					// After the first two messages, 399 reads (6384 samples, about 0.4 s) pass
					// before attesaSegnale is set and a trigger is looked for again.
					if(secondaFase){
						if(delay2 < 400){
							delay2 = delay2 + 1;
							if(delay2 == 399)
								attesaSegnale = true;
						}	
					}


					if (attesaSegnale == true && delay > (DELAYBIT-1)){
						if(AnalisiCollezionista(msg)){
							inCodifica = true;
							attesaStart = true;
							attesaSegnale = false;
						}
					}

					if(inCodifica){

						// Frequency of the newest 16-sample block only, not of the whole window.
						int result2 = calculate(sampleRateInHz, sBuffer);

						if(attesaStart){
							if(result2 > 700 && result2 < 1700){
								codice = codice + "0";
								contatore = contatore + 1;

							} else {
								codice = codice + "1";
								contatore = contatore + 1;

							}

							// The start pattern is two 1 kHz blocks; any other block in the pair
							// discards both. On success one "0" is kept, and the leggeDati step
							// below adds the second in the same pass.
							if(codice.length() == 2 && codice.contains("1")){
								codice = "";
								contatore = 0;
							} else if(codice.length() == 2){

								codice = codice.substring(0, 1);
								contatore = contatore -1;
								leggeDati = true;
								attesaStart = false;	
							}	
						}

						// 2000 Hz appends "1", 1000 Hz appends "0", and any other frequency
						// appends nothing.
						if(leggeDati){
							if(result2 > 1700 && result2 < 2700){
								codice = codice + "1";
								contatore = contatore + 1;

							} else if(result2 > 700 && result2 < 1700 ){
								codice = codice + "0";
								contatore = contatore + 1;

							} 
						} 

						if(contatore==72){

							mHandler.obtainMessage(message, codice).sendToTarget();

							attesaStart = true;
							leggeDati = false;

							contatore = 0;

							codice = "";

							controllore ++;
							// After the second message decoding stops and secondaFase re-arms the
							// trigger; the handler pairs messages with its own counter.
							if(controllore == 2){
								delay = 0;
								delay2 = 0;

								secondaFase = true;
								inCodifica = false;
								attesaStart = false;
								leggeDati = false;
								controllore = 0;
							}
						}
					}
				}
			}

			if (audioRecord != null)
			{
				audioRecord.stop();
				audioRecord.release();
				if(mp != null)
					mp.stop();	
			}

		}
	}

	/**
	 * Starts playback off the main thread.
	 */
	class MioThread3 extends Thread {
		public void run() {
			managerOfSound("20");
		}

	}

	/**
	 * Runs on the Timer thread and only posts tempo to the main thread.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			mHandler.obtainMessage(tempo).sendToTarget();
		}
	}

	public class HeadsetConnectionReceiver2 extends BroadcastReceiver {
		int jack;
		public void onReceive(Context context, Intent intent) {
			// jack stays 0, so a state of 0 ends the run, and so does a missing "state" extra,
			// which also reads as 0.
			if(jack == intent.getIntExtra("state", 0)){
				flag = false;
				if (myTimer != null) {
					myTimer.cancel();
					myTimer = null;
				}
				finish();
			}
		}
	}
	/**
	 * Back key is ignored.
	 */
	@Override
	public void onBackPressed() {

	}

}
