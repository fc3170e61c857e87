package com.brarevia.tdcheck;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.WindowManager;

/**
 * Settings screen that hosts ImpostazioniFragment and accepts every preference change.
 */
public class ImpostazioniActivity extends Activity implements Preference.OnPreferenceChangeListener
{
	ImpostazioniFragment fragment;
	
	public static final String USERNAME = "username";
	/**
	 * Same key that GlicemiaPreference reads to pick the unit and the input type.
	 */
	public static final String UNITAMISURA = "unitamisura";
	public static final String LINGUA = "lingua";
	public static final String USERNAME_OS = "usernameos";
	
	String user;

	SharedPreferences prefs;
	/*=============================================================================
	 * 							METODI DEL CICLO DI VITA 
	 *============================================================================*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Nasconde la barra di stato
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		//Esegue la costruzione del fragment
		fragment = new ImpostazioniFragment();
		// The fragment replaces the whole content area, so it is the only view shown.
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Back from a nested preference screen returns to the root screen and restores the title. Only
	 * back from the root leaves the activity.
	 */
	@Override
	public void onBackPressed()
	{
		//Se tutte le preference sono mostrate (inizialmente oppure dopo essere uscito premendo il
		//tasto indietro una prima volta) allora si torna indietro nella gerarchia (ovvero all'activity
		//che ha lanciato ImpostazioniActivity
		if (fragment.getPreferenceScreen() == fragment.root)
			super.onBackPressed();
		else
		{
			//Altrimenti si torna a mostrare tutte le preference
			fragment.setPreferenceScreen(fragment.root);
			//Viene ripristinato il titolo
			setTitle(getResources().getString(R.string.impostazioni_titolo));
		}
	}
	
	/*=============================================================================
	 * 							METODI DI CUI LA FACCIO IMPLEMENTARE
	 *============================================================================*/
	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue)
	{
		// Returning true accepts and stores every new value with no checks here.
		return true;
	}
}
