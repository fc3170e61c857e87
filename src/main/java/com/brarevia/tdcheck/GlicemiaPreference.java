package com.brarevia.tdcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preference that stores a glucose threshold as an integer string in mg/dL and shows and edits it
 * in the unit chosen under "unitamisura".
 */
@SuppressWarnings("deprecation")
public class GlicemiaPreference extends EditTextPreference
{	
	//Variabile private per la gestione delle preferenze
	private SharedPreferences sp = AppManager.getInstance().getPreferences();
	
	String summaryAppendix = ""; //Stringa da aggiungere alla fine del valore per definire l'unità di misura
	/**
	 * Last value read from storage. Every rejected input writes it back, so the stored threshold
	 * stays as it was.
	 */
	String persistedValue = "changeit";
	
	public GlicemiaPreference(Context context) {
		super(context);
	}
	
	public GlicemiaPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public GlicemiaPreference(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	/**************************************************************
	 * 			METODI DI CONFIGURAZIONE DELLA PREFERENCE
	 **************************************************************/
	
	public void setSummaryAppendix (String summaryAppendix)
	{
		this.summaryAppendix = summaryAppendix;
	}
	
	
	@Override
	/*
	 * Questo override modifica il metodo utilizzato per creare la View sostituendo il normale
	 * testo inferiore (summary) con il valore della variabile SharedPreference corrispondente.
	 */
	protected View onCreateView(ViewGroup parent)
	{
		View view = super.onCreateView(parent);
		
		// An empty default means no value has been saved yet, which selects the prompt summary
		// below.
		persistedValue = getPersistedString("");
		AppManager appmanager = AppManager.getInstance();
		
		//Se la stringa persistente è vuota, viene mostrato l'invito ad inserire un valore
		if (persistedValue.equals(""))
		{
			setSummary( getContext().getString(R.string.impostazioni_inserirevalore) + " " + appmanager.getUnitString() + summaryAppendix );
		}
		else
		{
			//Invece, se la stringa persistente non è vuota (ovvero è già stato inserito un valore)
			//viene eseguita questa parte del codice
			setSummary( appmanager.DecimalLocalize(appmanager.convertmgtomm(persistedValue)) 
					+ " " + appmanager.getUnitString() + summaryAppendix);
		}
		
		return view;
	}
	
	
	
	/*
	 * Questo override viene utilizzato per modificare la proprietà InputType dell'EditField visualizzato
	 * quando l'utente seleziona la preference corrispondente.
	 * Se l'unità di misura in uso è "mol" il campo di input accetta numeri decimali,
	 * altrimenti accetta soltanto numeri interi.
	 */
	@Override
	protected View onCreateDialogView()
	{
		View view = super.onCreateDialogView();
		int inputType;
		
		//Ottengo l'unità di misura in uso dalle preferenze
		String unit = sp.getString("unitamisura", "mg");
		
		if (unit.equals("mol")) {
			// Only mmol/L needs a decimal point. mg/dL input is limited to digits.
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		} else {
			inputType = InputType.TYPE_CLASS_NUMBER;
		}
		
		//Infine setto l'InputType del Field
		getEditText().setInputType(inputType);
		// At most four characters, e.g. "12.5" in mmol/L or "9999" in mg/dL.
		getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
		
		return view;
	}
	
	
	
	/*
	 * Override del metodo utilizzato per inizializzare il contenuto della finestra di dialog.
	 * La stringa persistente viene convertita, ove necessario, in mmol/L e inserita all'interno
	 * dell'EditField.
	 */
	@Override
	protected void onBindDialogView(View view) 
	{
		// The stored mg/dL value is shown in the current unit. Any comma from the conversion
		// becomes a dot so Float.valueOf can parse the text again on close.
		super.onBindDialogView(view);
        
        //Si ottiene la stringa corrispondente al valore persistente corrispondente alla preference
        persistedValue = getPersistedString("");
        //Infine si inizializza il contenuto del campo di input
        if (persistedValue.equals(""))
        	getEditText().setText("");
        else
        	getEditText().setText( AppManager.getInstance().convertmgtomm( persistedValue ).replace(',', '.'));
        
        //Infine la stringa da visualizzare è settata e si pone il cursore alla fine della stringa
        getEditText().setSelection( getEditText().getText().length() );
	}
	
	
	
	
	/*
	 * Override del metodo utilizzato per salvare il valore inserito al termine della visualizzazione
	 * della finestra di dialog.
	 * Gli input sono validati e, se l'unità di misura in uso non è mg/dL l'input viene convertito
	 * in mg/dL prima che il valore venga salvato come preference.
	 *
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		//Si procede solo se l'utente ha cliccato il pulsante OK
		if (positiveResult)
		{
			final AppManager appmanager = AppManager.getInstance();
		
			//Ottengo il valore dall'EditField
			String valore = getEditText().getText().toString();
				
			//Se la stringa è vuota la preference non viene aggiornata
			//e viene visualizzato un messaggio di errore
			if (valore.equals("") || valore.equals("."))
			{
				// Empty input, or a lone decimal point, is rejected by restoring the previous value.
				persistString(persistedValue); 
				AlertMessage( getContext().getString(R.string.impostazioni_inputnonvalido));
			}
			else
			{
				//Altrimenti la stringa viene convertita in mg/dL (se utile) e infine salvata nella corrispondente preference
				valore = appmanager.convertmmtomg(valore);
				
				//Converto la stringa valore nel valore convertito in un numero di tipo float
				float valueFloat = Float.valueOf(valore);
							
				//Prima di tutto controllo che la soglia ipoglicemia resti inferiore a quella iperglicemia
				if ( getKey().equals("sogliaipoglicemia") )
				{
					//Se l'utente prova ad inserire una soglia ipoglicemia superiore a quella iperglicemia
					//viene visualizzato un messaggio di errore
					String sogliaiperglicemia = sp.getString("sogliaiperglicemia", "");
					// An unset upper threshold skips the check. Equal values are rejected, so the
					// lower threshold stays strictly below the upper one.
					if ( (!sogliaiperglicemia.equals("")) && (valueFloat >= Float.valueOf(sogliaiperglicemia)) )
					{
						persistString(persistedValue); 
						AlertMessage(getContext().getString(R.string.impostazioni_sogliatroppoalta));
						return;
					}
				}
				if ( getKey().equals("sogliaiperglicemia") )
				{
					//Se l'utente prova ad inserire una soglia iperglicemia inferiore a quella ipoglicemia
					//viene visualizzato un messaggio di errore
					String sogliaipoglicemia = sp.getString("sogliaipoglicemia", "0");
					if ( (!sogliaipoglicemia.equals("")) && (valueFloat <= Float.valueOf(sogliaipoglicemia)) )
					{
						persistString(persistedValue); 
						AlertMessage(getContext().getString(R.string.impostazioni_sogliatroppobassa));
						return;
					}
				}
				
				
				//Controllo che il valore sia compreso nell'intervallo permesso in mg/dL.
				//Se non è compreso nell'intervallo viene visualizzato un messaggio di errore.
				float valoremax = appmanager.getParameterMax( getKey() );
				// The order checks run before the range checks, and all comparisons use the value
				// already converted to mg/dL against per-key limits.
				float valoremin = appmanager.getParameterMin( getKey() );
				
				if (valueFloat < valoremin)
				{
					persistString(persistedValue);
					AlertMessage( getContext().getString(R.string.impostazioni_valorebasso));
					return;
				}
				
				if (valueFloat > valoremax)
				{
					persistString(persistedValue);
					AlertMessage(getContext().getString(R.string.impostazioni_valorealto));
					return;
				}
				
				//Nel caso in cui il valore sia corretto si può procedere al salvataggio
				//del valore intero normalizzato
				valore = Integer.toString(Integer.valueOf(valore)); 
				// The value is always stored in mg/dL, whatever unit is on screen.
				persistString(valore);
				
				//Infine si visualizza come summary della preference il valore corrispondente
				//nell'unità di misura in uso
				setSummary(appmanager.DecimalLocalize(appmanager.convertmgtomm(valore)) + " " + appmanager.getUnitString() + summaryAppendix);
			}
		}
	}
	
	
	//Metodo che visualizza un messaggio di allerta all'utente
	private void AlertMessage(String text)
	{
		// This error dialog can only be closed with OK, which just dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.errore_titolo);
		builder.setMessage(text)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Non deve fare nulla quando l'utente clicca OK
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
