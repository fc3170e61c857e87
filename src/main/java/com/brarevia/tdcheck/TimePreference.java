/*
 * Stores a time of day, picked in a 24-hour CustomTimePicker, as an "H:MM" string preference.
 * onSetInitialValue seeds the last valid hour and minute, and onBindDialogView shows them.
 * onDialogClosed validates a confirmed choice by key: "tempodiazione" must stay later than
 * "tempodilatenza", and "fascia N" keys must fall strictly between their neighbouring bands on a
 * circular day unless there are exactly two bands. A rejected choice shows an alert and reverts to
 * the last valid values. The static helpers convert "H:MM" strings to minutes for these checks.
 */
package com.brarevia.tdcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

public class TimePreference extends DialogPreference {
	/**
	 * lastHour and lastMinute hold the confirmed choice. The lastValid pair is what the dialog
	 * reopens with and what a rejected choice falls back to.
	 */
	private int lastHour=0;
	private int lastMinute=0;
	private int lastValidHour = 0;
	private int lastValidMinute = 0;
	
	private CustomTimePicker picker=null;

	/**
	 * getHour and getMinute expect a colon-separated "H:MM" string. A string without a colon makes
	 * pieces[1] fail in getMinute, and non-digits throw NumberFormatException.
	 */
	public static int getHour(String time) {
		String[] pieces=time.split(":");
		return(Integer.parseInt(pieces[0]));
	}
	
	public static int getMinute(String time) {
		String[] pieces=time.split(":");
		return(Integer.parseInt(pieces[1]));
	}
	
	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		
		setPositiveButtonText(R.string.salva);
		setNegativeButtonText(R.string.cancella);
	}
	
	@Override
	protected View onCreateDialogView() {		
		// A new picker is created each time the dialog opens, and onBindDialogView relies on this
		// field being set.
		picker = new CustomTimePicker(getContext());
		picker.setIs24HourView(true);
		return(picker);
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// se faccio cancella e riapro devo vedere sempre l'ultimo valore valido e non quello provato prima
		picker.setCurrentHour(lastValidHour);
		picker.setCurrentMinute(lastValidMinute);
	}
	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Suffix appended to the summaries of the action and latency times.
		String stempofine = " " + getContext().getString(R.string.impostazioni_stringafinetempodazione);
	    super.onDialogClosed(positiveResult);
	    if (positiveResult) {
	    	lastHour=picker.getCurrentHour();
			lastMinute=picker.getCurrentMinute();
			
			final SharedPreferences prefs = AppManager.getInstance().getPreferences();
			String time= null;
			// Only the minutes are zero-padded, so 7:05 is stored as "7:05" and 19:30 as "19:30".
			if (lastMinute<10)
				time=String.valueOf(lastHour)+":0"+String.valueOf(lastMinute);
			else
				time=String.valueOf(lastHour)+":"+String.valueOf(lastMinute);
			// The action time must exceed the stored latency. With latency 0:30 (30 min), an
			// action time of 2:00 (120 min) is accepted and 0:20 is rejected.
			if (this.getKey().equals("tempodiazione"))
			{
				if (!prefs.getString("tempodilatenza", "").equals("")) {
					if (TimeToMinutes(prefs.getString("tempodilatenza", "")) < TimeToMinutes(time)) {
						persistString(time);
						setSummary(time+stempofine);
					}
					else {
						AlertMessageLatenzaAzione();
						lastHour=lastValidHour;
						lastMinute=lastValidMinute;
					}
				}
				else
				{
					if (callChangeListener(time)) {
				    	persistString(time);
				    	setSummary(time+stempofine);
				    }
				}

			} else
			if (this.getKey().equals("tempodilatenza"))
			{
				// The latency must stay below any stored action time. When no action time is
				// stored, only the change listener decides.
				if (!prefs.getString("tempodiazione", "").equals("")) {
					if (TimeToMinutes(prefs.getString("tempodiazione", "")) > TimeToMinutes(time)) {
						persistString(time);
						setSummary(time + stempofine);
					} else {
						AlertMessageLatenzaAzione();
						lastHour=lastValidHour;
						lastMinute=lastValidMinute;
					}
				}
				else
				{
					if (callChangeListener(time)) {
						persistString(time);
						setSummary(time+stempofine);
				    }
				}
			}
			else
			{
				int iFasce = prefs.getInt("fasce", 1);
				// Keys look like "fascia 3", and the number after the space is the band index,
				// from 1 to fasce.
				int iIndex = Integer.valueOf(this.getKey().split(" ")[1]);
				// With exactly two bands, any time is accepted.
				if (iFasce == 2)
				{
					if (callChangeListener(time)) {
				    	persistString(time);
				    	setSummary(getFasciaSummary(iIndex));
				    }
				}
				else
				{					
					// Neighbours wrap around. With 4 bands, index 1 has previous 4 and next 2, and
					// index 4 has previous 3 and next 1.
					int iPrevIndex = 0;
					if (iIndex == 1)
						iPrevIndex = iFasce;
					else
						iPrevIndex = iIndex - 1;
					
					int iNextIndex = 0;
					if (iIndex == iFasce)
						iNextIndex = 1;
					else
						iNextIndex = iIndex + 1;
					
					// Both neighbouring bands must already be stored as "H:MM", because
					// TimeToMinutes throws NumberFormatException on an empty string.
					String sNextTime = prefs.getString("fascia " + String.valueOf(iNextIndex), "");
					String sPrevTime = prefs.getString("fascia " + String.valueOf(iPrevIndex), "");
					
					if (IsTimeValid(time, sPrevTime, sNextTime))
					{
						if (callChangeListener(time)) {
					    	persistString(time);
					    	setSummary(getFasciaSummary(iIndex));
					    }
					}
					else
					{						
						AlertMessage();
						lastHour=lastValidHour;
						lastMinute=lastValidMinute;
					}
				}
			}
			
			// On rejection, lastHour and lastMinute were reset above, so the previous valid time
			// is kept; otherwise the new choice becomes the value the dialog reopens with.
			lastValidHour=lastHour;
			lastValidMinute=lastMinute;
	    }
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {		
		return(a.getString(index));
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time = null;
		
		// With restoreValue, the stored string wins and falls back to the default or "00:00".
		// Without it, defaultValue must be non-null and hold an "H:MM" time.
		if (restoreValue) {
			if (defaultValue==null) {
				time = getPersistedString("00:00");
			}
			else {
				time = getPersistedString(defaultValue.toString());
			}
		}
		else {
			time = defaultValue.toString();
		}
		
		lastValidHour=getHour(time);
		lastValidMinute = getMinute(time);
	}
	
	private void AlertMessage()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.impostazioni_tempononvalido)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void AlertMessageLatenzaAzione() 
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.impostazioni_latenzaazionenonvalidi)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Checks that a band start lies strictly inside the span from the previous band to the next,
	 * wrapping past midnight when from is later than to. From 6:00 to 12:00, 8:00 passes while
	 * 6:00 and 12:00 fail. From 22:00 to 6:00, 23:00 and 3:00 pass while 12:00 fails. Equal bounds
	 * reject every time.
	 */
	private boolean IsTimeValid(String testtime, String from, String to)
	{
		int itesttime = TimeToMinutes(testtime);
		int ifrom = TimeToMinutes(from);
		int ito = TimeToMinutes(to);
		if (ifrom < ito)
		{
			if (itesttime <= ifrom || itesttime >= ito)
				return false;
			else
				return true;
		}
		else if (ifrom > ito)
		{
			if (itesttime >= ito && itesttime <= ifrom)
				return false;
			else
				return true;
		}
		else
			return false;
		
	}
	
	/**
	 * Returns minutes since midnight, so "7:05" gives 425. The hour is not limited to 0–23 here.
	 */
	public static Integer TimeToMinutes(String time)
	{
		int ihour = Integer.parseInt(time.split(":")[0]);
		int iminutes = Integer.parseInt(time.split(":")[1]);
		return (ihour*60) + iminutes;
	}
	
	/**
	 * Applies the same circular rule as IsTimeValid but takes the tested time already in minutes.
	 */
	public static boolean IsMinuteBetween(int testtime, String from, String to)
	{
		int ifrom = TimeToMinutes(from);
		int ito = TimeToMinutes(to);
		if (ifrom < ito)
		{
			if (testtime <= ifrom || testtime >= ito)
				return false;
			else
				return true;
		}
		else if (ifrom > ito)
		{
			if (testtime >= ito && testtime <= ifrom)
				return false;
			else
				return true;
		}
		else
			return false;
	}
	
	/**
	 * Builds a band summary from the label and the stored start time of band i. An unset band
	 * gives only the label followed by a space.
	 */
	public String getFasciaSummary(int i)
	{
		final SharedPreferences prefs = AppManager.getInstance().getPreferences();
		
		String sTime = prefs.getString("fascia " + String.valueOf(i), "");
		
		return getContext().getString(R.string.impostazioni_fasciainiziosummary) + " " + sTime;
	}
}
