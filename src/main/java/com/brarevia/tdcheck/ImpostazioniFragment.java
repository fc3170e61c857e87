/*
 * Builds a settings hierarchy in code: a root screen with seven navigation entries, each opening a
 * sub-screen of value preferences, most of them repeated once per numbered slot whose count is the
 * stored int "fasce". onCreate creates every screen up front. onPreferenceClick swaps which screen
 * the fragment shows, and it also adds or removes the last slot across the four per-slot screens,
 * copying stored values and updating "fasce". onPreferenceChange rebuilds summaries after edits
 * and converts one family of values before storing it. The AppManager preferences and the screen
 * fields are shared by all three methods, so onCreate must run before either callback.
 */
package com.brarevia.tdcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

public class ImpostazioniFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Top-level screen holding only the seven navigation entries; the sub-screens below are never
	 * added to it and are shown by passing them to setPreferenceScreen.
	 */
	PreferenceScreen root;
	PreferenceScreen fasceOrariePrefScreen;
	PreferenceScreen sensibilitaInsulinicaPrefScreen;
	PreferenceScreen rapportoCHOPrefScreen;
	PreferenceScreen intervalloObiettivoPrefScreen;
	PreferenceScreen soglieAllarmePrefScreen;
	PreferenceScreen insulinaAttivaPrefScreen;
	PreferenceScreen eventiSalutePrefScreen;
	/**
	 * Preferences obtained from AppManager; slot counts, copied slot values and summaries are all
	 * read from and written to this object.
	 */
	SharedPreferences prefs;
	AppManager AM;
	/**
	 * True only when the stored int "ospite" equals 1; every value preference built in onCreate
	 * takes this as its enabled state.
	 */
	boolean prefEnabled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		AM = AppManager.getInstance();
		AM.setActivity(this.getActivity());
		// The file name and mode are set before any preference is created, so values saved by the
		// widgets go to a private file named after AM.getUserName().
		getPreferenceManager().setSharedPreferencesName(AM.getUserName());
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
		String userName = getPreferenceManager().getSharedPreferencesName();
		System.out.print(userName);
		getActivity().setTitle(getResources().getString(R.string.impostazioni_titolo));
		
		prefs = AM.getPreferences();
		
		int account = prefs.getInt("ospite", 0);
		// Any stored value other than 1, including the missing-key default of 0, leaves every
		// value preference disabled.
		if ( account == 1) prefEnabled = true;
		
		root = this.getPreferenceManager().createPreferenceScreen(
				this.getActivity());
		this.setPreferenceScreen(root);

		// add first button to root screen
		Preference soglieAllarmiPref = new Preference(this.getActivity());
		soglieAllarmiPref.setTitle(R.string.impostazioni_soglieallarmi);
		soglieAllarmiPref.setKey("setsoglieallarmiprefscreen");
		soglieAllarmiPref.setOnPreferenceClickListener(this);
		root.addPreference(soglieAllarmiPref);
		
		// add second button to root screen
		Preference fasceOrariePref = new Preference(this.getActivity());
		fasceOrariePref.setTitle(R.string.impostazioni_fasceorarie);
		fasceOrariePref.setKey("setfasceorarieprefscreen");
		fasceOrariePref.setOnPreferenceClickListener(this);
		root.addPreference(fasceOrariePref);
		
		// add third button to root screen
		Preference sensibilitaInsulinicaPref = new Preference(this.getActivity());
		sensibilitaInsulinicaPref.setTitle(R.string.impostazioni_sensibilitainsulina);
		sensibilitaInsulinicaPref.setKey("setsensibilitainsulinicaprefscreen");
		sensibilitaInsulinicaPref.setOnPreferenceClickListener(this);
		root.addPreference(sensibilitaInsulinicaPref);
		
		// add fourth button to root screen
		Preference rapportoCHOPref = new Preference(this.getActivity());
		rapportoCHOPref.setTitle(R.string.impostazioni_rapportoinsulinacho);
		rapportoCHOPref.setKey("setrapportochoinsulinaprefscreen");
		rapportoCHOPref.setOnPreferenceClickListener(this);
		root.addPreference(rapportoCHOPref);
			
		// add fifth button to root screen
		Preference intervalloObiettivoPref = new Preference(this.getActivity());
		intervalloObiettivoPref.setTitle(R.string.impostazioni_targetglicemico);
		intervalloObiettivoPref.setKey("settargetglicemicoprefscreen");
		intervalloObiettivoPref.setOnPreferenceClickListener(this);
		root.addPreference(intervalloObiettivoPref);
		
		// add sixth button to root screen
		Preference insulinaAttivaPref = new Preference(this.getActivity());
		insulinaAttivaPref.setTitle(R.string.impostazioni_insulinaattiva);
		insulinaAttivaPref.setKey("setinsulinaattivaprefscreen");
		insulinaAttivaPref.setOnPreferenceClickListener(this);
		root.addPreference(insulinaAttivaPref);
		
		// add seventh button to root screen
		Preference eventiSalutePref = new Preference(this.getActivity());
		eventiSalutePref.setTitle(R.string.impostazioni_eventisalute);
		eventiSalutePref.setKey("seteventisaluteprefscreen");
		eventiSalutePref.setOnPreferenceClickListener(this);
		root.addPreference(eventiSalutePref);
				
		// create preference screens
		fasceOrariePrefScreen = this.getPreferenceManager()
				.createPreferenceScreen(this.getActivity());
		fasceOrariePrefScreen.setTitle(getString(R.string.impostazioni_fasceorarie));
		fasceOrariePrefScreen.setKey("fasceorariescreen");
		sensibilitaInsulinicaPrefScreen = this.getPreferenceManager()
				.createPreferenceScreen(this.getActivity());
		sensibilitaInsulinicaPrefScreen.setTitle(R.string.impostazioni_sensibilitainsulina);
		sensibilitaInsulinicaPrefScreen.setKey("sensibilitainsulinicascreen");
		rapportoCHOPrefScreen = this.getPreferenceManager()
				.createPreferenceScreen(this.getActivity());
		rapportoCHOPrefScreen.setTitle(R.string.impostazioni_rapportoinsulinacho);
		rapportoCHOPrefScreen.setKey("rapportochoinsulinascreen");
		intervalloObiettivoPrefScreen = this.getPreferenceManager()
				.createPreferenceScreen(this.getActivity());
		intervalloObiettivoPrefScreen.setTitle(R.string.impostazioni_targetglicemico);
		intervalloObiettivoPrefScreen.setKey("targetglicemicoscreen");
		soglieAllarmePrefScreen = this.getPreferenceManager()
				.createPreferenceScreen(this.getActivity());
		soglieAllarmePrefScreen.setTitle(R.string.impostazioni_soglieallarmi);
		soglieAllarmePrefScreen.setKey("soglieallarmiscreen");
		insulinaAttivaPrefScreen = this.getPreferenceManager()
				.createPreferenceScreen(this.getActivity());
		insulinaAttivaPrefScreen.setTitle(R.string.impostazioni_insulinaattiva);
		insulinaAttivaPrefScreen.setKey("insulinaattivascreen");
		eventiSalutePrefScreen = this.getPreferenceManager()
				.createPreferenceScreen(this.getActivity());
		eventiSalutePrefScreen.setTitle(R.string.impostazioni_eventisalute);
		eventiSalutePrefScreen.setKey("eventisalutescreen");

		// add first screen
		// read number of fasce
		
		int fasce = prefs.getInt("fasce", 1);
		String[] fasceStrings = getResources().getStringArray(R.array.fasceorarie);
		
		// create a time preference instance for each of the number of fasce
		for (int i = 1; i <= fasce; i++) {

			TimePreference t = new TimePreference(this.getActivity(), null);
			// Only when there are exactly seven slots are titles taken from the fasceorarie array
			// at index i-1, so that array needs at least seven entries; any other count gets the
			// generic label followed by the slot number.
			if(fasce == 7){
				t.setTitle(fasceStrings[i-1]);
			} else {
				t.setTitle(getResources().getString(R.string.impostazioni_fascia) + " "
					+ String.valueOf(i));
			}
			t.setKey("fascia " + String.valueOf(i));
			t.setSummary(getFasciaSummary(i));
			fasceOrariePrefScreen.addPreference(t);
			t.setEnabled(prefEnabled);
		}

		// add button to add a new fascia
		if ( prefs.getInt("ospite", 0) == 1) {
			if (fasce != 7){
				Preference p2 = new Preference(this.getActivity());
				p2.setTitle(getResources().getString(R.string.impostazioni_aggiungifascia));
				p2.setKey("aggiungifasciaoraria");
				p2.setOnPreferenceClickListener(this);
				fasceOrariePrefScreen.addPreference(p2);
				// add button to remove fascia
				Preference p3 = new Preference(this.getActivity());
				p3.setTitle(getResources()
						.getString(R.string.impostazioni_rimuovifascia));
				p3.setKey("rimuovifasciaoraria");
				p3.setOnPreferenceClickListener(this);
				fasceOrariePrefScreen.addPreference(p3);
			}
		}

		// Second screen sensibilitaInsulinica
		// create a preference instance for each of the number of fasce
		for (int i = 1; i <= fasce; i++) {

			GlicemiaPreference p4 = new GlicemiaPreference(this.getActivity());
			// The appendix text is handed to the preference class itself; onPreferenceChange
			// rebuilds the same text after an edit.
			p4.setSummaryAppendix(" " + getString(R.string.impostazioni_sensibilitainsulinasummary));
			if(fasce == 7){
				p4.setTitle(fasceStrings[i-1]);
			} else {
				p4.setTitle(getResources().getString(R.string.impostazioni_fascia) + " " + String.valueOf(i));
			}
			p4.setKey("sensibilitainsulina " + String.valueOf(i));
			sensibilitaInsulinicaPrefScreen.addPreference(p4);
			p4.setEnabled(prefEnabled);
		}

		// Third screen rapportoCHO
		// create a preference instance for each of the number of fasce
		for (int i = 1; i <= fasce; i++) {

			// Slot n here uses key "rapportochoinsulina n", the key onPreferenceChange recognises
			// by its first space-separated token.
			CHOInsulinePreference p4 = new CHOInsulinePreference(this
					.getActivity());
			p4.setSummaryAppendix(" " + getString(R.string.impostazioni_rapportoinsulinachosummary));
			if(fasce == 7){
				p4.setTitle(fasceStrings[i-1]);
			} else {
				p4.setTitle(getResources().getString(R.string.impostazioni_fascia) + " "
						+ String.valueOf(i));
			}
			p4.setKey("rapportochoinsulina " + String.valueOf(i));
			rapportoCHOPrefScreen.addPreference(p4);
			p4.setEnabled(prefEnabled);
		}

		// Fourth screen intervalloObiettivo
		// create a preference instance for each of the number of fasce
		for (int i = 1; i <= fasce; i++) {

			// Target entries use keys "targetglicemia n"; onPreferenceChange has no branch for
			// them, so their summaries are not rewritten there.
			IntervalPreference intp = new IntervalPreference(this.getActivity(), null);
			if(fasce == 7){
				intp.setTitle(fasceStrings[i-1]);
			} else {
				intp.setTitle(getResources().getString(R.string.impostazioni_fascia) + " " + String.valueOf(i));
			}
			intp.setKey("targetglicemia " + String.valueOf(i));
			intervalloObiettivoPrefScreen.addPreference(intp);
			intp.setEnabled(prefEnabled);
		}

		// Fifth screen soglieAllarme
		GlicemiaPreference ip = new GlicemiaPreference(this.getActivity());
		ip.setKey("sogliaipoglicemia");
		ip.setTitle(R.string.impostazioni_sogliaipoglicemia);
		soglieAllarmePrefScreen.addPreference(ip);
		ip.setEnabled(prefEnabled);
		
		GlicemiaPreference hp = new GlicemiaPreference(this.getActivity());
		hp.setKey("sogliaiperglicemia");
		hp.setTitle(R.string.impostazioni_sogliaiperglicemia);
		soglieAllarmePrefScreen.addPreference(hp);
		hp.setEnabled(prefEnabled);
		
		// Sixth screen insulinaAttiva
		String ss = " " + getString(R.string.impostazioni_stringafinetempodazione);
		TimePreference diaz = new TimePreference(this.getActivity(), null);
		diaz.setTitle(R.string.impostazioni_tempodiazione);
		diaz.setKey("tempodiazione");
		diaz.setSummary(prefs.getString("tempodiazione", "") + ss);
		insulinaAttivaPrefScreen.addPreference(diaz);
		diaz.setEnabled(prefEnabled);
		
		TimePreference lat = new TimePreference(this.getActivity(), null);
		lat.setTitle(R.string.impostazioni_tempodilatenza);
		lat.setKey("tempodilatenza");
		lat.setSummary(prefs.getString("tempodilatenza", "") + ss);
		insulinaAttivaPrefScreen.addPreference(lat);
		lat.setEnabled(prefEnabled);
		
		// Seventh screen eventiSalute
		EventPreference ev1 = new EventPreference(this.getActivity());
		ev1.setTitle(R.string.impostazioni_eventosalute1);
		ev1.setKey("eventosalute1");
		ev1.setSummaryPrefix(getString(R.string.impostazioni_eventosalute1_iniziosummary) + " - ");
		ev1.setSummaryAppendix(" " + getString(R.string.impostazioni_unitasottratte));
		eventiSalutePrefScreen.addPreference(ev1);
		ev1.setEnabled(prefEnabled);
		
		EventPreference ev2 = new EventPreference(this.getActivity());
		ev2.setTitle(R.string.impostazioni_eventosalute2);
		ev2.setKey("eventosalute2");
		ev2.setSummaryPrefix(getString(R.string.impostazioni_eventosalute2_iniziosummary) + " - ");
		ev2.setSummaryAppendix(" " + getString(R.string.impostazioni_unitasottratte));
		ev2.setOnPreferenceChangeListener(this);
		eventiSalutePrefScreen.addPreference(ev2);
		ev2.setEnabled(prefEnabled);
		
		EventPreference ev3 = new EventPreference(this.getActivity());
		ev3.setTitle(R.string.impostazioni_eventosalute3);
		ev3.setKey("eventosalute3");
		ev3.setSummaryPrefix(getString(R.string.impostazioni_eventosalute3_iniziosummary) + " - ");
		ev3.setSummaryAppendix(" " + getString(R.string.impostazioni_unitasottratte));
		ev3.setOnPreferenceChangeListener(this);
		eventiSalutePrefScreen.addPreference(ev3);
		ev3.setEnabled(prefEnabled);

		EventPreference ev4 = new EventPreference(this.getActivity());
		ev4.setTitle(R.string.impostazioni_eventosalute4);
		ev4.setKey("eventosalute4");
		ev4.setSummaryAppendix(" " + getString(R.string.impostazioni_unitaaggiunte));
		ev4.setOnPreferenceChangeListener(this);
		eventiSalutePrefScreen.addPreference(ev4);
		ev4.setEnabled(prefEnabled);
		
		EventPreference ev5 = new EventPreference(this.getActivity());
		ev5.setTitle(R.string.impostazioni_eventosalute5);
		ev5.setKey("eventosalute5");
		ev5.setSummaryAppendix(" " + getString(R.string.impostazioni_unitaaggiunte));
		ev5.setOnPreferenceChangeListener(this);
		eventiSalutePrefScreen.addPreference(ev5);
		ev5.setEnabled(prefEnabled);
		
		EventPreference ev6 = new EventPreference(this.getActivity());
		ev6.setTitle(R.string.impostazioni_eventosalute6);
		ev6.setKey("eventosalute6");
		ev6.setSummaryAppendix(" " + getString(R.string.impostazioni_unitaaggiunte));
		ev6.setOnPreferenceChangeListener(this);
		eventiSalutePrefScreen.addPreference(ev6);
		ev6.setEnabled(prefEnabled);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String argomento = preference.getKey();
		SharedPreferences pref = AM.getPreferences();
		String unita = AM.getUnitString();
		
		// if the key is "sensibilitaInsulina" convert decimal in mg/dL if necessary
		if (argomento.split(" ")[0].equals("sensibilitainsulina")) {
			String valoremg = AM.convertmmtomg(newValue.toString());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(preference.getKey(), valoremg);
			editor.commit();
			preference.setSummary(valoremg + " " + unita + " " + getString(R.string.impostazioni_sensibilitainsulinasummary));
		}

		if (argomento.split(" ")[0].equals("rapportochoinsulina")) {
			preference.setSummary(newValue.toString() + " " + getString(R.string.impostazioni_rapportoinsulinachosummary));
		}
		
		// Only one of these event branches can match, since each compares the whole key.
		if (argomento.equals("eventosalute1")) {
			preference.setSummary(getString(R.string.impostazioni_eventosalute1_iniziosummary) + " - " + newValue.toString() + " " + getString(R.string.impostazioni_unitasottratte));
		}else if (argomento.equals("eventosalute2")) {
			preference.setSummary(getString(R.string.impostazioni_eventosalute2_iniziosummary) + " - " + newValue.toString() + " " + getString(R.string.impostazioni_unitasottratte));
		}else if (argomento.equals("eventosalute3")) {
			preference.setSummary(getString(R.string.impostazioni_eventosalute3_iniziosummary) + " - " + newValue.toString() + " " + getString(R.string.impostazioni_unitasottratte));
		}else if (argomento.equals("eventosalute4") || argomento.equals("eventosalute5") || argomento.equals("eventosalute6")) {
			preference.setSummary(newValue.toString() + " " + getString(R.string.impostazioni_unitaaggiunte));
		}
		
		if (argomento.equals("risoluzioneinsulina")) {
			preference.setSummary(newValue.toString() + " U");
		}

		// "true" selects entry 0 and "false" entry 1 of neonatale_entries; any other text leaves
		// the summary as it was.
		if (argomento.equals("usoneonatale")) {
			if (newValue.toString().equals("true")) {
				preference.setSummary(getResources().getStringArray(
						R.array.neonatale_entries)[0]);
			}if (newValue.toString().equals("false")) {
				preference.setSummary(getResources().getStringArray(
						R.array.neonatale_entries)[1]);
			}
		}
		
		// The summary is first set to the current unit string and then replaced by entry 0 for
		// "mg" or entry 1 for "mol"; other values keep the first text.
		if (argomento.equals("unitamisura")) {
			preference.setSummary(AM.getUnitString());
			
			if (newValue.toString().equals("mg")) {
				preference.setSummary(getResources().getStringArray(
						R.array.unitamisura_entries)[0]);
			}
			
			if (newValue.toString().equals("mol")) {
				preference.setSummary(getResources().getStringArray(
						R.array.unitamisura_entries)[1]);
			}
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals("setfasceorarieprefscreen")) {
			this.setPreferenceScreen(fasceOrariePrefScreen);
			this.getActivity().setTitle(R.string.impostazioni_fasceorarie);
			int fasce = prefs.getInt("fasce", 1);
			// With one slot, its time entry is disabled every time the screen is opened, whatever
			// prefEnabled set in onCreate; adding a slot re-enables it.
			if(fasce == 1){
				TimePreference me = (TimePreference) this.getPreferenceManager().findPreference("fascia 1");
				me.setEnabled(false);
			}
		}

		if (preference.getKey().equals("setsensibilitainsulinicaprefscreen")) {
			this.setPreferenceScreen(sensibilitaInsulinicaPrefScreen);
			this.getActivity().setTitle(R.string.impostazioni_sensibilitainsulina);
		}

		if (preference.getKey().equals("setrapportochoinsulinaprefscreen")) {
			this.setPreferenceScreen(rapportoCHOPrefScreen);
			this.getActivity().setTitle(R.string.impostazioni_rapportoinsulinacho);
		}

		if (preference.getKey().equals("settargetglicemicoprefscreen")) {
			this.setPreferenceScreen(intervalloObiettivoPrefScreen);
			this.getActivity().setTitle(R.string.impostazioni_targetglicemico);
		}

		if (preference.getKey().equals("setsoglieallarmiprefscreen")) {
			this.setPreferenceScreen(soglieAllarmePrefScreen);
			this.getActivity().setTitle(R.string.impostazioni_soglieallarmi);
		}

		if (preference.getKey().equals("setinsulinaattivaprefscreen")) {
			this.setPreferenceScreen(insulinaAttivaPrefScreen);
			this.getActivity().setTitle(R.string.impostazioni_insulinaattiva);
		}
		
		if (preference.getKey().equals("seteventisaluteprefscreen")) {
			this.setPreferenceScreen(eventiSalutePrefScreen);
			this.getActivity().setTitle(R.string.impostazioni_eventisalute);
		}
		
		// Adding slot n+1 copies the stored values of slot n for time, sensitivity, ratio and
		// target, so with 2 slots, "fascia 2" is copied to "fascia 3" and so on, then the count is
		// stored as 3.
		if (preference.getKey().equals("aggiungifasciaoraria")) {

			int fasce = prefs.getInt("fasce", 1);
			fasce++;
			
			// insert a new screen with time preference
			TimePreference p = new TimePreference(this.getActivity(), null);
			p.setTitle(getString(R.string.impostazioni_fascia) + " " + String.valueOf(fasce));
			p.setKey("fascia " + String.valueOf(fasce));

			SharedPreferences.Editor editor2 = prefs.edit();
			// The copy is written before the new entry is added to its screen, so the value the
			// entry loads under its new key is the one just committed.
			String val = prefs.getString("fascia "
					+ String.valueOf(fasce - 1), "");
			editor2.putString("fascia " + String.valueOf(fasce),
					val);
			editor2.commit();
			fasceOrariePrefScreen.addPreference(p);
			// The clicked add entry is passed in as preference, so the new time entry gets an
			// order one below it and sits ahead of the add and remove entries.
			p.setOrder(preference.getOrder() - 1);
			
			// update number of fasce into shared preferences
			editor2 = prefs.edit();
			editor2.putInt("fasce", fasce);
			editor2.commit();
			
			// update summary with the stored start of the new fascia
			p.setSummary(getFasciaSummary(fasce));

			// enabling the first fascia
			Preference primaFascia = this.getPreferenceManager().findPreference("fascia 1");
			primaFascia.setEnabled(true);
			
			// insert new sensibilita insulinica preference
			val = prefs.getString("sensibilitainsulina "
					+ String.valueOf(fasce - 1), "");
			editor2 = prefs.edit();
			editor2.putString("sensibilitainsulina " + String.valueOf(fasce),
					val);
			editor2.commit();
			
			GlicemiaPreference el = new GlicemiaPreference(this.getActivity());
			el.setTitle(getString(R.string.impostazioni_fascia) + " " + String.valueOf(fasce));
			el.setKey("sensibilitainsulina " + String.valueOf(fasce));
			el.setSummaryAppendix(" " + getString(R.string.impostazioni_sensibilitainsulinasummary));
			sensibilitaInsulinicaPrefScreen.addPreference(el);
			// The ratio entry added here is a plain EditTextPreference with numeric input, given a
			// summary and this fragment as change listener so later edits rebuild that summary.
			EditTextPreference e3 = new EditTextPreference(this.getActivity());
			e3.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
			
			// insert a new CHO preference
			e3.setTitle(getString(R.string.impostazioni_fascia) + " " + String.valueOf(fasce));
			e3.setKey("rapportochoinsulina " + String.valueOf(fasce));

			val = prefs.getString("rapportochoinsulina "
					+ String.valueOf(fasce - 1), "");
			editor2 = prefs.edit();
			editor2.putString(
					"rapportochoinsulina " + String.valueOf(fasce), val);
			editor2.commit();
			
			e3.setSummary(val + " " + getString(R.string.impostazioni_rapportoinsulinachosummary));
			e3.setOnPreferenceChangeListener(this);
			rapportoCHOPrefScreen.addPreference(e3);
			
			val = prefs.getString("targetglicemia "
					+ String.valueOf(fasce - 1), "");
			editor2 = prefs.edit();
			editor2.putString("targetglicemia " + String.valueOf(fasce), val);
			editor2.commit();
			
			IntervalPreference il = new IntervalPreference(this.getActivity(),
					null);
			il.setTitle(getString(R.string.impostazioni_fascia) + " " + String.valueOf(fasce));
			il.setKey("targetglicemia " + String.valueOf(fasce));

			intervalloObiettivoPrefScreen.addPreference(il);
		}

		// Removes the highest-numbered slot from all four per-slot screens and lowers the stored
		// count by one.
		if (preference.getKey().equals("rimuovifasciaoraria")) {
			
			int fasce = prefs.getInt("fasce", 1);
			// At least one slot always remains; returning false here changes nothing.
			if (fasce == 1)
				return false;

			// remove last fascia
			String s = String.valueOf(fasce);
			TimePreference p = (TimePreference) this.getPreferenceManager()
					.findPreference("fascia " + s);
			fasceOrariePrefScreen.removePreference(p);
			
			// remove sensibilita info
			this.setPreferenceScreen(sensibilitaInsulinicaPrefScreen);
			EditTextPreference p2 = (EditTextPreference) this
					.getPreferenceManager().findPreference(
							"sensibilitainsulina " + s);
			sensibilitaInsulinicaPrefScreen.removePreference(p2);
			this.setPreferenceScreen(fasceOrariePrefScreen);
			
			// remove CHO pref 
			this.setPreferenceScreen(rapportoCHOPrefScreen);
			EditTextPreference p3 = (EditTextPreference) this
					.getPreferenceManager().findPreference(
							"rapportochoinsulina " + s);
			rapportoCHOPrefScreen.removePreference(p3);
			this.setPreferenceScreen(fasceOrariePrefScreen);
			
			// remove target
			this.setPreferenceScreen(intervalloObiettivoPrefScreen);
			IntervalPreference p4 = (IntervalPreference) this
					.getPreferenceManager().findPreference(
							"targetglicemia " + s);
			intervalloObiettivoPrefScreen.removePreference(p4);
			this.setPreferenceScreen(fasceOrariePrefScreen);
			
			// store number of fasce
			SharedPreferences.Editor editor2 = prefs.edit();
			// Only the count is rewritten; values stored under the removed keys stay in the file,
			// and a later add overwrites them with copies from the slot before.
			editor2.putInt("fasce", fasce - 1);
			editor2.commit();

			// disabling the first fascia when it is the only one left
			if (fasce == 2) {
				Preference primaFascia = this.getPreferenceManager().findPreference(
						"fascia 1");
				primaFascia.setEnabled(false);
			}
		}

		return true;
	}
	
	/**
	 * Joins the start label and the stored string for "fascia n"; if that key is missing the
	 * result is the label followed by a single space.
	 */
	public String getFasciaSummary(int fascia){
		return getResources().getString(R.string.impostazioni_fasciainiziosummary) + " " + prefs.getString("fascia " + String.valueOf(fascia), "");
	}

}
