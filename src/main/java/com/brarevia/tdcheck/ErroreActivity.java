/*
 * Turns the numeric code passed in the "ris" extra into one message and shows it full screen with
 * no title bar; the back image only finishes the activity.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows what the code in the "ris" extra means when an audio measurement ends without a reading,
 * or the value of a control-solution test.
 */
public class ErroreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_errore);

		String ris = getIntent().getStringExtra("ris");
		// The extra must hold an integer; a missing or non-numeric value makes parseInt throw.
		int codice = Integer.parseInt(ris);
		String testo;
		// Fixed codes are checked first, then the ranges: 20 or less, negatives included, is low,
		// and 550 to 800 is high. Any other code, e.g. 123 or 900, shows the control-solution text
		// with that code when the preference is control_on; otherwise it shows the generic
		// measurement error.
		if (codice == 9999)
			testo = getString(R.string.errore_nessun_segnale);
		else if (codice == 10000)
			testo = getString(R.string.errore_tempo_scaduto);
		else if (codice == 1014)
			testo = getString(R.string.errore_misurazione);
		else if (codice == 1011 || codice == 973)
			testo = getString(R.string.errore_striscia);
		else if (codice <= 20)
			testo = getString(R.string.errore_valore_basso);
		else if (codice >= 550 && codice <= 800)
			testo = getString(R.string.errore_valore_alto);
		else if (AppManager.getInstance().getPreferences().getString(PreMisurazioneActivity.CONTROLLOSOLUZIONE, "control_off").equals("control_on"))
			testo = getString(R.string.errore_soluzione_controllo, ris);
		else
			testo = getString(R.string.errore_misurazione);
		((TextView) findViewById(R.id.TVerrore)).setText(testo);

		findViewById(R.id.IVback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
