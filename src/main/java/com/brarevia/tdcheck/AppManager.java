/*
 * Holds one process-wide set of session state (current user, glucose reading and its time,
 * computed bolus, host Activity) and turns it into insulin dose suggestions and diary rows.
 * setActivity must run before setUserName, because the per-user preferences are opened through the
 * Activity, and nearly every other method reads those preferences. A reading enters through
 * setGlicemiaAttuale. CalcolaBolo then combines it with the time-band factors from getFactors and
 * the active insulin summed from the misurazioni table. SaveToDiary writes the reading and dose to
 * that table and resets them, while the unit conversion and decimal-mark helpers follow the same
 * preferences.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//classe singleton che mantiene i dati dell'applicazione
public class AppManager {

	/**
	 * Eagerly created single instance; the private constructor keeps other code from creating
	 * more.
	 */
	private static final AppManager appmanager  = new AppManager();
	/**
	 * Per-user preferences, assigned in setUserName and null until then, so methods that read
	 * preferences need a user set first.
	 */
	SharedPreferences prefs;
	/**
	 * Shared handle reused by isMeasureInDB and SaveToDiary; each call opens it and closes it
	 * before returning.
	 */
	SQLiteDatabase d_b;

    private final boolean newscript = true; //FLAG area web/admin
    private final String serveraddress = "http://203.0.113.10"; //area web/admin
    /**
     * -1 means no value. SaveToDiary does nothing while glicemiaattuale is -1, and ClearValues
     * restores that state.
     */
    private float glicemiaattuale = -1, boloattuale = -1;
    String periodoattuale = "";
	private Activity mActivity = null;
	private Cursor mCursor = null;
	private String welcome_name = "ospite";
	/**
	 * Epoch milliseconds of the current reading; -1 until set, which makes GlicemiaValida return
	 * false.
	 */
	private long timemillis = -1;
	private int hour = -1, minute = -1;
	/**
	 * Written to the periodo column of each diary row and returned by getPeriodoAttuale.
	 */
	private String periodo = "altro";
	/**
	 * Cached copy of the "ospite" preference, reloaded before each query or insert; 0 selects
	 * registered-user rows, any other value selects guest rows.
	 */
	int ospite = 1;
	private boolean glicemiapresente = false;
	
	private AppManager(){		
	}
	
	public static AppManager getInstance() {
		return appmanager;
	}
	
	/**
	 * Also switches prefs to the SharedPreferences file named after the user, so each user keeps
	 * separate settings; mActivity must already be set.
	 */
	public void setUserName(String name){
		welcome_name = name;
        prefs = mActivity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public String getUserName(){
		return welcome_name;
	}
	public SharedPreferences getPreferences() {
		return prefs;
	}
	public void setCursor(Cursor c){
		mCursor = c;
	}
	public Cursor getCursor(){
		return mCursor;
	}
	public void setGlicemiaPresente(boolean value){
		glicemiapresente = value;
	}
	public boolean getGlicemiapresente(){
		return glicemiapresente;
	}
	public void setActivity(Activity a){
		mActivity = a;
	}
	public Activity getActivity(){
		return mActivity;
	}
	
	/**
	 * Returns the suggested bolus as a rounded string, or "0" when glucose is below the upper
	 * target and no carbs were entered. A meal dose is carbs / carb ratio plus a correction of
	 * (glucose - (target midpoint + active insulin * sensitivity)) / sensitivity. Example: glucose
	 * 200, target 80-120 (midpoint 100), sensitivity 50, ratio 10, 60 g carbs and no active
	 * insulin give 6 + 100/50 = 8 units. The unrounded, capped value is kept in boloattuale.
	 */
	public String CalcolaBolo(int haeventosalute,int choinserito)
	{
		String boloString = "";
        String risoluzione;

        // Factors for the time band of timemillis: sensitivity, carb ratio, target max, target
        // min.
        float[] parameters = getFactors();
        float sensibilitaAttuale = parameters[0];
        float rapportochoAttuale = parameters[1];
		float targetGlicemiaMax = parameters[2];
		float targetGlicemiaMin = parameters[3];
		
		// Below the upper target with no meal there is nothing to correct; this early return
		// leaves boloattuale unchanged.
		if (glicemiaattuale < targetGlicemiaMax && choinserito == 0)
			return "0";
		
		float eventoSalute = 0;
		String interventoprefs;
		
		// Cases 1-3 subtract the stored health-event amount and 4-6 add it; 0, 7 and any other
		// value add nothing. An empty or non-numeric stored string makes Float.valueOf throw
		// NumberFormatException.
		switch(haeventosalute)
		{
		case 0: eventoSalute = 0.0f; break;
		case 1: interventoprefs = prefs.getString("eventosalute1", "");eventoSalute = 0 - Float.valueOf(interventoprefs.replace(',','.')); break;
		case 2: interventoprefs = prefs.getString("eventosalute2", "");eventoSalute = 0 - Float.valueOf(interventoprefs.replace(',','.'));   break;
		case 3: interventoprefs = prefs.getString("eventosalute3", "");eventoSalute = 0 -  Float.valueOf(interventoprefs.replace(',','.')); break;
		case 4: interventoprefs = prefs.getString("eventosalute4", "");eventoSalute = Float.valueOf(interventoprefs.replace(',','.'));  break;
		case 5: interventoprefs = prefs.getString("eventosalute5", "");eventoSalute = Float.valueOf(interventoprefs.replace(',','.'));	break;
		case 6: interventoprefs = prefs.getString("eventosalute6", "");eventoSalute = Float.valueOf(interventoprefs.replace(',','.'));break;
		case 7: eventoSalute = 0.0f; break; //SCHEDA
		}

		float boloImmediato = eventoSalute;              //bolo immediato
		float insulinaAttiva = InsulinaAttiva();                //insulina attiva
		float targetGlicemia = (targetGlicemiaMin+targetGlicemiaMax) / 2.0f;
			
		// Active insulin is turned into its glucose-lowering effect (units * sensitivity) and
		// added to the target, so insulin that is still acting shrinks the correction.
		if (choinserito > 0)
        {
            //bolo pasto
            boloImmediato += choinserito / rapportochoAttuale + (glicemiaattuale - (targetGlicemia + insulinaAttiva * sensibilitaAttuale)) / sensibilitaAttuale;
		}
		else
        {
            // Without carbs, only a reading above the upper target adds a correction; the
            // health-event amount is applied in either case.
            if (glicemiaattuale > targetGlicemiaMax)
                boloImmediato += (glicemiaattuale - (targetGlicemia + insulinaAttiva * sensibilitaAttuale)) / sensibilitaAttuale;
        }
			
		// A negative total, for example from large active insulin or a subtracting health event,
		// is floored at zero.
		if (boloImmediato < 0)
			boloImmediato = 0.0f;
			
		boloattuale = boloImmediato;

        //riduzione sicurezza
        int maxbolo = mActivity.getResources().getInteger(R.integer.default_maxbolounits);

        // Caps the dose at the resource maximum before rounding, so the stored value is also
        // capped.
        if (boloattuale > maxbolo)
        {
            boloattuale = maxbolo;
        }

        // Falls back to a 0.5-unit step when the preference is missing.
        risoluzione = prefs.getString("risoluzioneinsulina", "0.5");

        // Rounds the dose, capped at default_maxbolounits, to the nearest step, e.g. 7.3 at step 0.5 gives round(14.6)*0.5 = 7.5.
        // String.format uses the default locale's decimal mark. Any other resolution value returns
        // "".
        if (risoluzione.equals("0.1"))
            boloString = String.format("%.1f",(float)(((float)Math.round((float)(boloattuale / 0.1)))*0.1));
        else if (risoluzione.equals("0.5"))
            boloString = String.format("%.1f",((float)Math.round(boloattuale / 0.5f))*0.5f);
        else if (risoluzione.equals("1"))
            boloString = String.format("%d",Math.round(boloattuale));
        return boloString;
    }
	
	public void setBoloAttuale(float value){
		boloattuale = value;
	}
	public float getBoloAttuale(){
		return boloattuale;
	}
	public void setTimemillis(long value){
		timemillis = value;
	}
	/**
	 * Records a new reading stamped with the current time and scales it by 1.2 when the neonatal
	 * preference is "true" (100 becomes 120). It then marks the reading present and resets the
	 * bolus to 0. prefs must be set.
	 */
	public void setGlicemiaAttuale(int value){
		glicemiaattuale = value;
		setTimemillis(Calendar.getInstance().getTimeInMillis());

		//uso neonatale
		double fattoreneonatale = (prefs.getString("usoneonatale", "false").equals("true")) ? 1.2 : 1.0;
		glicemiaattuale = glicemiaattuale * (float)fattoreneonatale;

		glicemiapresente = true;
		boloattuale = 0;
	}
	/**
	 * The reading is truncated to an int first, then returned as mg/dL digits or, when unitamisura
	 * is "mol", as mmol/L with one decimal.
	 */
	public String getGlicemiaAttuale(){
		if (prefs.getString("unitamisura", "mg").equals("mol"))
			return convertmgtomm((int)glicemiaattuale);

		return Integer.toString((int) glicemiaattuale);
	}
	/**
	 * The Italian locale turns the decimal point into a comma, e.g. "6.7" becomes "6,7".
	 */
	public String getGlicemiaAttualeLocalized(){
		String str = getGlicemiaAttuale();

		if (Locale.getDefault().getLanguage().equals("it"))
			return str.replace('.', ',');
		else
			return str;
	}

	/**
	 * Same point-to-comma rule as getGlicemiaAttualeLocalized, applied to any string.
	 */
	public String DecimalLocalize (String str) {
		if (Locale.getDefault().getLanguage().equals("it"))
			return str.replace('.', ',');
		else
			return str;
	}

	/**
	 * Always mg/dL, whatever the unit preference says.
	 */
	public String getGlicemiaAttualeMg(){
		return Integer.toString((int) glicemiaattuale);
	}
	public String getPeriodoAttuale(){
		return periodo;
	}
	/**
	 * A reading stays valid for less than ten minutes. delta counts whole 10-minute blocks, so 9
	 * min 59 s gives 0 (valid) and 10 min gives 1 (invalid).
	 */
	public boolean GlicemiaValida()
	{
		if(timemillis == -1)
			return false;
		
		Calendar now = Calendar.getInstance();

		long delta = (now.getTimeInMillis() - timemillis)/(1000 * 60 * 10);
		
		if (delta<1)
			return true;
		else
			return false;
	}

    /**
     * Parses "H:MM" into milliseconds, e.g. "4:30" is 270 minutes, or 16200000 ms. Text without a
     * colon throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public long TimeToMillis(String stringa)
    {
        int minuti = Integer.parseInt(stringa.split(":")[0]) * 60 + Integer.parseInt(stringa.split(":")[1]);
        return minuti * 60000L;
    }
	
	/**
	 * Sums the insulin still acting from doses logged within the action time. A dose younger than
	 * the latency counts in full; after that it decays linearly to zero at the action time.
	 * Example: action 4:00, latency 0:30 and 6 units given 2:15 ago give a ratio of
	 * (135-30)/(240-30) = 0.5, adding 3 units.
	 */
	public float InsulinaAttiva()
	{
		String DIA = prefs.getString ("tempodiazione", "");
        long actingTime = TimeToMillis(DIA);
        String TDL = prefs.getString("tempodilatenza", "");
        long latencyTime = TimeToMillis(TDL);
		MioDB db = new MioDB(mActivity);
		SQLiteDatabase rdb = db.getReadableDatabase();
        String SelectionString = "data >= ?";
        String SelectionArray[] = {"",""};
        // Only rows dated at or after now minus the action time are read, so older doses
        // contribute nothing.
        long limit = Calendar.getInstance().getTimeInMillis() - actingTime;
        SelectionArray[1] = Long.toString(limit);
        ospite = prefs.getInt("ospite", 1);
        // Registered users see only their own rows by username; guests see all rows saved in guest
        // mode.
        if(ospite==0)
        {
            SelectionString = "username = ? AND " + SelectionString;
            SelectionArray[0] = welcome_name;
        }
        else
        {
            SelectionString = "modo = ? AND " + SelectionString;
            SelectionArray[0] = "ospite";
        }
		Cursor c = rdb.query("misurazioni", null, SelectionString,
                SelectionArray, null, null, "data DESC");
        c.moveToFirst();
        long actualTime = Calendar.getInstance().getTimeInMillis();
        double formula = 0.0;
        double currentbolo = 0.0;

        // The loop also stops at once when the query returned no rows.
        while(!c.isAfterLast() && c.getCount() > 0)
        {
            // Column 8 is read as the stored bolus and column 4 as its time, so these indexes
            // depend on the table's column order. The bolus is stored in tenths of a unit and
            // "---" counts as none.
            if(c.getString(8).equals("---"))
                currentbolo = 0.0;
            else
                currentbolo = Double.valueOf(c.getString(8)) / 10.0;

            long timemillis = c.getLong(4);
            long deltatime = actualTime - timemillis;

            if(deltatime < latencyTime)
                formula = formula + currentbolo;
            else
            {
                double actualTimeRatio = deltatime - latencyTime;
                actualTimeRatio = actualTimeRatio / (actingTime - latencyTime);
                double freeInsulinRatio = 1 - actualTimeRatio;
                formula = formula + currentbolo * freeInsulinRatio;
            }
            c.moveToNext();
        }
        c.close();
        db.close();

        return  (float)formula;
	}

    public String getInsulinaAttiva() {
        return FormatBolo(InsulinaAttiva(), mActivity);
    }

    /**
     * Shows a dialog that cannot be cancelled by back or outside taps; its only button just
     * dismisses it. context must be one that can show a dialog.
     */
    public void AlertMessage(String title,String message, Context context)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton(context.getString(R.string.chiudi), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		            //DO NOTHING
		           }
		       });
    	builder.setTitle(title);
    	AlertDialog alert = builder.create();
    	alert.show();
    }

	public void getIdFasciaOraria()
	{
        int ora = hour;
        int minuti = minute;
	}

    /**
     * Reports whether any row has exactly this data value; the query reads at most getQueryLimit()
     * rows.
     */
    public boolean isMeasureInDB(String data)
    {
        boolean presente = false;
        MioDB db = new MioDB(mActivity);
        d_b = db.getReadableDatabase();
        String[] SELECTIONARGS = {data};
        Log.d("SELECTIONARGS",data);
        Cursor cursor = d_b.query("misurazioni", null, "data =?",
                SELECTIONARGS, null, null, "data DESC", getQueryLimit());
        int count = cursor.getCount();
        Log.d("CURSOR COUNT",Integer.toString(count));
        if(count > 0)
            presente = true;
        cursor.close();
        d_b.close();
        return presente;
    }
	
	/**
	 * Inserts the held reading with the user, mode, bolus, meal flag, carbs and note, then clears
	 * it so the same reading cannot be saved twice. Does nothing if no reading is held.
	 */
	public void SaveToDiary(int pasto, int choPasto,String notaText, int upload)
	{
        if(glicemiaattuale == -1)
            return;

		d_b = (new MioDB(mActivity)).getWritableDatabase();

        ContentValues cv = new ContentValues();
		cv.put("username", welcome_name);
		// The stored value already includes the neonatal factor applied in setGlicemiaAttuale.
		cv.put("valore", Math.round(glicemiaattuale));
        cv.put("periodo", periodo);
		cv.put("data", timemillis);
        ospite = prefs.getInt("ospite", 1);
        if(ospite == 0)
            cv.put("modo", "registrato");
        else
            cv.put("modo", "ospite");
        cv.put("upload", upload);
        cv.put("tipo", "glucosio");
        // Bolus is stored in tenths of a unit and truncated, e.g. 2.55 becomes 25; InsulinaAttiva
        // divides by 10 to reverse this.
        cv.put("bolo", (int)(boloattuale * 10));
        cv.put("flagpasto", pasto);
        cv.put("nota", notaText);
        cv.put("chopasto", choPasto);

        //uso neonatale
        if (prefs.getString("usoneonatale", "false").equals("true")) {
            cv.put("flagneonatale", 1);
        } else {
            cv.put("flagneonatale", 0);
        }

        d_b.insert("misurazioni", null, cv);
        d_b.close();
		ClearValues();
	}
	
	private void ClearValues(){
		glicemiaattuale = -1;
		boloattuale = 0;
	}

	/**
	 * Maps a timestamp to its numbered time band through the local clock time.
	 */
	public int MillisToFascia(long millis)
	{
        int minuti = MillisToMinutes(millis);
		return MinuteToFascia(minuti);
	}
	
	/**
	 * Formats millis as local "HH:mm" and converts that to minutes past midnight with
	 * TimePreference.TimeToMinutes.
	 */
	public static int MillisToMinutes(long millis)
	{
		Date data = new Date(millis);		
		SimpleDateFormat formattatore = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String stringa = formattatore.format(data);
        return TimePreference.TimeToMinutes(stringa);
	}

    /**
     * Bands are numbered from 1, and band i runs from "fascia i" to "fascia i+1" as judged by
     * TimePreference.IsMinuteBetween. A minute matching no pair, such as one after the last
     * boundary, falls into the last band. With a single band, every minute is band 1.
     */
    public int MinuteToFascia(int minuto)
    {
        if(prefs.getInt("fasce", 1)==1)
            return 1;

        //CICLO FINO ALLA PREFERENZA DESIDERATA
        for(int i = 1; i < prefs.getInt("fasce", 1); i++)
            if(TimePreference.IsMinuteBetween(minuto, prefs.getString("fascia "+String.valueOf(i), ""),prefs.getString("fascia "+String.valueOf(i+1), "")))
                return i;

        //valore di fallback
        return prefs.getInt("fasce", 1);
    }

	
	/**
	 * Writes a full default profile to the current user's preferences: seven bands from 6:00 to
	 * 22:00, health-event and timing values from resources, and the same sensitivity, carb ratio
	 * and target in every band.
	 */
	public void setDefaultParameters()
	{  
        SharedPreferences.Editor ed = prefs.edit();
        
        //RESET NUMERO FASCE
        int fasce = 7; 
        ed.putInt("fasce", fasce);
        
        //LIMITI FASCE
        ed.putString("fascia 1", "6:00");
        ed.putString("fascia 2", "8:00");
        ed.putString("fascia 3", "10:00");
        ed.putString("fascia 4", "12:00");
        ed.putString("fascia 5", "14:00");
        ed.putString("fascia 6", "20:00");
        ed.putString("fascia 7", "22:00");
        
        //EVENTI SALUTE
        ed.putString("eventosalute1", mActivity.getString(R.string.default_eventosalute1));
        ed.putString("eventosalute2", mActivity.getString(R.string.default_eventosalute2));
        ed.putString("eventosalute3", mActivity.getString(R.string.default_eventosalute3));
        ed.putString("eventosalute4", mActivity.getString(R.string.default_eventosalute4)); 
        ed.putString("eventosalute5", mActivity.getString(R.string.default_eventosalute5)); 
        ed.putString("eventosalute6", mActivity.getString(R.string.default_eventosalute6)); 
        
		//TEMPO DI AZIONE,LATENZA
        ed.putString("tempodiazione", mActivity.getString(R.string.default_tempodiazione));
        ed.putString("tempodilatenza", mActivity.getString(R.string.default_tempodilatenza));
        
		for(int i = 1; i <= fasce; i++) //CICLO PP
		{
    		ed.putString("sensibilitainsulina "+Integer.toString(i), mActivity.getString(R.string.default_sensibilitainsulina));
    		ed.putString("rapportochoinsulina "+Integer.toString(i),mActivity.getString(R.string.default_rapportochoinsulina));
    		// The target is stored as "min-max", the format getFactors splits on '-'.
    		ed.putString("targetglicemia "+Integer.toString(i), mActivity.getString(R.string.default_targetglicemiamin)+"-"+mActivity.getString(R.string.default_targetglicemiamax));
		}
		
		ed.putString("sogliaipoglicemia", mActivity.getString(R.string.default_sogliaipoglicemia));
		ed.putString("sogliaiperglicemia", mActivity.getString(R.string.default_sogliaiperglicemia));
		ed.putString("unitadimisuraglicemia", mActivity.getString(R.string.default_unitadimisuraglicemia));

        ed.putString("risoluzioneinsulina", "0.5");
        
		//DATA DI NASCITA
		ed.putString("datadinascita", "1/1/1970");  

		//USO NEONATALE
        ed.putString("usoneonatale", "false");

        //UNITA di misura
        ed.putString("unitamisura", "mg");
		
		// commit writes synchronously, so the defaults are readable as soon as this returns.
		ed.commit();
	}
	
	/**
	 * Same layout as setDefaultParameters, but health events are "0" and the per-band factors are
	 * empty strings. getFactors throws NumberFormatException on those empty values until they are
	 * filled in.
	 */
	public void setEmptyDefaultParameters()
	{  
        SharedPreferences.Editor ed = prefs.edit();
        
        //RESET NUMERO FASCE
        int fasce = 7; 
        ed.putInt("fasce", fasce);
        
        //LIMITI FASCE
        ed.putString("fascia 1", "6:00");
        ed.putString("fascia 2", "8:00");
        ed.putString("fascia 3", "10:00");
        ed.putString("fascia 4", "12:00");
        ed.putString("fascia 5", "14:00");
        ed.putString("fascia 6", "20:00");
        ed.putString("fascia 7", "22:00");
        
        //EVENTI SALUTE
        ed.putString("eventosalute1", "0");
        ed.putString("eventosalute2", "0");
        ed.putString("eventosalute3", "0");
        ed.putString("eventosalute4", "0"); 
        ed.putString("eventosalute5", "0"); 
        ed.putString("eventosalute6", "0"); 
        
		//TEMPO DI AZIONE,LATENZA
        ed.putString("tempodiazione", mActivity.getString(R.string.default_tempodiazione));
        ed.putString("tempodilatenza", mActivity.getString(R.string.default_tempodilatenza));
        
		for(int i = 1; i <= fasce; i++) //CICLO PP
		{
    		ed.putString("sensibilitainsulina "+Integer.toString(i), "");
    		ed.putString("rapportochoinsulina "+Integer.toString(i), "");
    		ed.putString("targetglicemia "+Integer.toString(i), "");	    			    		
		}			
		ed.putString("sogliaipoglicemia", mActivity.getString(R.string.default_sogliaipoglicemia));
		ed.putString("sogliaiperglicemia", mActivity.getString(R.string.default_sogliaiperglicemia));
		ed.putString("unitadimisuraglicemia", mActivity.getString(R.string.default_unitadimisuraglicemia));

        ed.putString("risoluzioneinsulina", "0.5");
        
		//DATA DI NASCITA
		ed.putString("datadinascita", "1/1/1970");  

		//USO NEONATALE
        ed.putString("usoneonatale", "false");

        //UNITA di misura
        ed.putString("unitamisura", "mg");
		
		ed.commit();
	}
	
	/**
	 * Returns sensitivity, carb ratio, target max and target min for the band of timemillis. A
	 * target of "80-120" yields 120 at index 2 and 80 at index 3.
	 */
	public float[] getFactors()
	{
		int i = MillisToFascia(timemillis);
		float sensibilitafascia = Float.valueOf(prefs.getString ("sensibilitainsulina "+ String.valueOf(i), ""));
		float rapportofascia = Float.valueOf(prefs.getString ("rapportochoinsulina "+ String.valueOf(i), ""));
		String targetfascia = prefs.getString ("targetglicemia "+ String.valueOf(i), "");
		float[] parameters = new float[4];
		
		parameters[0] = sensibilitafascia;
		parameters[1] = rapportofascia;
		parameters[2] = Float.valueOf(targetfascia.split("-")[1]);
		parameters[3] = Float.valueOf(targetfascia.split("-")[0]);
		
		return parameters;
	}
	
	/**
	 * Formats with exactly one decimal, e.g. 3 becomes "3.0", then applies the Italian comma rule.
	 */
	public String FormatBolo(float bolo, Context context)
	{
        DecimalFormat format = new DecimalFormat("0.0");

		return DecimalLocalize(format.format(bolo));
	}
        

    /**
     * When the unit is "mol", divides by 18 with one decimal, e.g. 120 becomes "6.7". A comma from
     * the locale's format is turned back into a point.
     */
    public String convertmgtomm(int mg)
    {
        String mm = Integer.toString(mg);

        if (prefs.getString("unitamisura", "mg").equals("mol"))
            mm = new DecimalFormat("0.0").format((float)((double)mg / 18.0)).replace(',','.');

        return mm;
    }

    public String convertmgtomm(String str)
    {
       return convertmgtomm(Integer.valueOf(str));
    }

    /**
     * Inverse of convertmgtomm, accepting either decimal mark. "6,7" gives 6.7 * 18 = 120.6,
     * truncated to "120", so a round trip can lose a unit.
     */
    public String convertmmtomg(String str)
    {
        String mg = str;

        if (prefs.getString("unitamisura", "mg").equals("mol"))
            mg = Integer.toString((int)((Float.valueOf(str.replace(',','.'))) * 18.0f));

        return mg;
    }

    /**
     * Display label that matches the active unit preference.
     */
    public String getUnitString()
    {
        String unit = "mg/dL";

        if (prefs.getString("unitamisura", "mg").equals("mol"))
            unit = "mmol/L";

        return unit;
    }


	/**
	 * True only for strings Integer.parseInt accepts; null also gives false, because parseInt
	 * throws NumberFormatException for it.
	 */
	public static boolean isInteger(String input)
	{  
	   try  
	   {  
	      Integer.parseInt(input);  
	      return true;  
	   }  
	   catch(NumberFormatException e)  
	   {
	      return false;  
	   }  
	} 
	
	/**
	 * Returns the resource maximum for the first listed name contained in key, so per-band keys
	 * such as "sensibilitainsulina 3" match. Unknown keys give 0.
	 */
	public float getParameterMax(String key)
	{
		float val = 0.0f;
		Resources res = mActivity.getResources();
	      
	      if(key.contains("sensibilitainsulina"))
	      {
              val = res.getInteger(R.integer.sensibilitainsulina_max);
	      }
	      else if(key.contains("rapportochoinsulina"))
	      {
              val = res.getInteger(R.integer.rapportochoinsulina_max);
	      }
	      else if(key.contains("targetglicemia"))
	      {
              val = res.getInteger(R.integer.targetglicemia_max);
	      }
	      else if(key.contains("sogliaipoglicemia"))
	      {
              val = res.getInteger(R.integer.sogliaipoglicemia_max);
	      }
	      else if(key.contains("sogliaiperglicemia"))
	      {
              val = res.getInteger(R.integer.sogliaiperglicemia_max);
	      }
	      else if(key.contains("eventosalute"))
	      {
              val = res.getInteger(R.integer.eventosalute_max);
	      }			
		
		return val;
	}
	
	/**
	 * Resource minimum, matched the same way as getParameterMax; unknown keys give 0.
	 */
	public float getParameterMin(String key)
	{
		float val = 0.0f;
		Resources res = mActivity.getResources();
	      
	      if(key.contains("sensibilitainsulina"))
	      {
              val = res.getInteger(R.integer.sensibilitainsulina_min);
	      }
	      else if(key.contains("rapportochoinsulina"))
	      {
              val = res.getInteger(R.integer.rapportochoinsulina_min);
	      }
	      else if(key.contains("targetglicemia"))
	      {
              val = res.getInteger(R.integer.targetglicemia_min);
	      }
	      else if(key.contains("sogliaipoglicemia"))
	      {
              val = res.getInteger(R.integer.sogliaipoglicemia_min);
	      }
	      else if(key.contains("sogliaiperglicemia"))
	      {
              val = res.getInteger(R.integer.sogliaiperglicemia_min);
	      }
	      else if(key.contains("eventosalute"))
	      {
              val = res.getInteger(R.integer.eventosalute_min);
	      }			
		
		return val;
	}


    public boolean UseNewScript() {
        return newscript;
    }

    /**
     * Passed as the LIMIT clause of isMeasureInDB's query.
     */
    public String getQueryLimit() {
        return "1000";
    }

    /**
     * The "serveraddress" setting of the default preferences, or the given address without it.
     */
    public String getServerAddress() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity).getString("serveraddress", serveraddress);
    }

	
}
