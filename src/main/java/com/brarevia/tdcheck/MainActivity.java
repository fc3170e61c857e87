/*
 * Login screen of the app, offering a server login, an offline login against credentials saved by
 * an earlier server login, and a guest entry; each of these, on success, opens MenuActivity. A
 * login click builds a JSON string from the username and password. invio_ricezione then posts it
 * in the background and turns the reply's "controllo" code into either a toast or values written
 * to the per-user preferences that AppManager returns after setUserName. A network failure becomes
 * code 4, which falls back to the offline check. On creation the screen also asks for fine
 * location permission through MainActivityPermissionsDispatcher and then prompts the user to turn
 * Bluetooth on.
 */
package com.brarevia.tdcheck;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarevia.tdcheck.utility.BleUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Public preference keys. USERNAME and PASSWORD are also the field names of the login JSON.
     * OSPITE is both the key of the guest flag (1 for guest, 0 for a user) and the guest username
     * value. REMEMBER, USERNAME_ET and PASSWORD_ET live in the default preferences, not in the
     * per-user ones.
     */
    final static public String USERNAME = "username";
    final static public String PASSWORD = "password";
    final static public String PASSWORD_ET = "passwordet";
    final static public String USERNAME_ET = "usernameet";
    final static public String REMEMBER = "remember";
    final static public String SERVER = "server";
    final static public String OSPITE = "ospite";
    final static public String SOGLIAGLICMIN = "sogliaglicmin";
    final static public String SOGLIAGLICMAX = "sogliaglicmax";
    final static public String SMSGLIC = "smsglic";
    final static public String SMSGLIC2 = "smsglic2";
    final static public String SMSGLIC3 = "smsglic3";
    final static public String USERNAME_OS = "usernameos";
    final static public String PASSWORD_OS = "passwordos";
    final static public String SOGLIAGLICMIN_OS = "sogliaglicminos";
    final static public String SOGLIAGLICMAX_OS = "sogliaglicmaxos";
    final static public String SMSGLIC_OS = "smsglicos";
    final static public String STRINGA_OSPITE = "Ospite";
    final static public String LINGUA = "lingua";
    final static public String UNITA_MISURA = "unita_misura";
    final static public String NOME_UTENTE = "nome_utente";
    final static public String COGNOME_UTENTE = "cognome_utente";

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code sent with the enable-Bluetooth intent in prepareForScan.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    EditText username, password;
    CheckBox ricordami;
    SharedPreferences prefs, defPrefs;
    AppManager AM;
    /**
     * Parsed login reply, set in onPostExecute and read by case 1 for the user's data.
     */
    JSONObject Jresult;
    ProgressBar pb;

    /**
     * Login JSON string; onClick must set it before starting invio_ricezione, because
     * doInBackground reads this field rather than a parameter.
     */
    String dati = "";
    Boolean flag_ricordami;
    boolean isConnected;
    /**
     * Written by doInBackground and returned from it; onPostExecute receives the returned value
     * through its own parameter of the same name.
     */
    String result = "";
    /**
     * Reply code from the server. The value 99 matches no case in onPostExecute, so an unparseable
     * reply only hides the progress bar.
     */
    int controllo = 99;

    /**
     * nomeutente and pass hold the credentials as typed at click time. Case 1 stores these values,
     * not the current text of the fields, so edits made during the request are not saved. user_os
     * is non-empty once a guest entry has been set up.
     */
    String nomeutente = "", pass = "", user = "", pas = "", user_os = "", pas_os = "", lingua = "",
            unita_misura = "", nome_utente = "", cognome_utente = "";


    private static final int REQUEST_PERMISSION_LOCATION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the BluetoothScanService receiver for "downloadingData" local broadcasts;
        // onDestroy unregisters the same object, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                BluetoothScanService.mMessageReceiver,
                new IntentFilter("downloadingData"));

        AM = AppManager.getInstance();
        AM.setActivity(this);

        defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spedit = defPrefs.edit();
        // Every creation overwrites the default preference "unitamisuraglicemia" with "mg/dL",
        // discarding any other value saved there.
        spedit.putString("unitamisuraglicemia", "mg/dL");
        spedit.commit();
        /***** Set TDCheck fullscreen, senza barra del titolo*/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before content is added, so requestWindowFeature and
        // the fullscreen flag come before setContentView; requesting a feature afterwards throws.
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ricordami = (CheckBox) this.findViewById(R.id.CBlogin);

        //Ottieni i parametri del login dell'utente
        flag_ricordami = defPrefs.getBoolean(REMEMBER, false);
        // Saved credentials for later comparison; an empty user_os tells onClick that the guest
        // preferences have never been initialised.
        user = defPrefs.getString(USERNAME, "");
        pas = defPrefs.getString(PASSWORD, "");
        user_os = defPrefs.getString(USERNAME_OS, "");
        pas_os = defPrefs.getString(PASSWORD_OS, "");

        username = (EditText) findViewById(R.id.ETusername);
        password = (EditText) findViewById(R.id.ETpassword);

        ImageView loginbutton = (ImageView) findViewById(R.id.Blogin);

        pb = (ProgressBar) findViewById(R.id.progressBar);



        loginbutton.setOnClickListener(this);
        ImageView ospitebutton = (ImageView) findViewById(R.id.Bospite);
        ospitebutton.setOnClickListener(this);


        /***** se il checkbox per ricordater il login era stato premuto*/
        if (flag_ricordami == true) {
            // When remember was checked at the last login, the fields are refilled from
            // USERNAME_ET and PASSWORD_ET, which onClick writes only while the box is checked.
            ricordami.setChecked(true);
            username.setText(defPrefs.getString(USERNAME_ET, ""));
            password.setText(defPrefs.getString(PASSWORD_ET, ""));
        } else {
            ricordami.setChecked(false);
        }
        // The bundled typefaces are applied for every default language except "sk", where the
        // system fonts stay.
        if (!Locale.getDefault().getLanguage().equals("sk")) {
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/CaeciliaLTStd-Roman.otf");
            ((TextView) findViewById(R.id.TVusername)).setTypeface(tf);
            ((TextView) findViewById(R.id.TVpassword)).setTypeface(tf);
            ricordami.setTypeface(tf);
            Typeface boldItalic = Typeface.createFromAsset(getAssets(), "fonts/CaeciliaLTStd-BoldItalic.otf");
            ((TextView) findViewById(R.id.TVm)).setTypeface(boldItalic);
        }
        // If fine location is already granted, prepareForScan runs now; otherwise the system
        // dialog is shown and the answer comes back through onRequestPermissionsResult.
        MainActivityPermissionsDispatcher.prepareForScanWithPermissionCheck(MainActivity.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can run prepareForScan when its request code comes
        // back granted.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG,"CLICKED SOMETHING...");
        // Guest entry: selects the OSPITE preferences through AppManager, initialises them on the
        // first guest visit, marks the session as guest and opens the menu without any network
        // call.
        if (v.getId() == R.id.Bospite) {
            AM = AppManager.getInstance();
            AM.setActivity(this);
            AM.setUserName(OSPITE); // Chiamo il setUserName() da AppManager passando la stringa "ospite", così da poter prendere le shared preferences corrette
            prefs = AM.getPreferences(); // Prendo il riferimento alle shared preferences

            // First guest visit. The USERNAME_OS marker goes to the default preferences, and
            // user_os is updated in memory so later clicks skip this block. The guest preferences
            // get the display name STRINGA_OSPITE and an empty SMSGLIC_OS.
            if (user_os.equals("")) { // Se in SharedPreferences per l'ospite non ho il suo username
                AM.setEmptyDefaultParameters(); // Resetto i parametri medici per l'ospite
                SharedPreferences.Editor editdefault = defPrefs.edit();
                editdefault.putString(USERNAME_OS, OSPITE);
                editdefault.commit();
                user_os = OSPITE;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(USERNAME_OS, STRINGA_OSPITE);
                editor.putString(SMSGLIC_OS, "");
                editor.commit();
            }

            SharedPreferences.Editor edit = prefs.edit();
            // OSPITE = 1 flags a guest session in these preferences; both login paths write 0
            // instead.
            edit.putInt(OSPITE, 1);
            edit.commit();
            Intent intentAccesso = new Intent(this, MenuActivity.class);
            MainActivity.this.startActivity(intentAccesso);


        } else if (v.getId() == R.id.Blogin) {
            ConnectivityManager cm =
                    (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null active network counts as no connection; isConnectedOrConnecting also treats a
            // connection still being set up as connected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isConnected = activeNetwork.isConnectedOrConnecting();
            } else {
                isConnected = false;
            }

            // The typed text is saved only while remember is checked; unchecking only sets
            // REMEMBER to false and leaves the previously saved text in place.
            if (ricordami.isChecked()) {
                SharedPreferences.Editor edit = defPrefs.edit();
                edit.putString(USERNAME_ET, username.getText().toString());
                edit.putString(PASSWORD_ET, password.getText().toString());
                edit.putBoolean(REMEMBER, true);
                edit.commit();
            } else {
                SharedPreferences.Editor edit = defPrefs.edit();
                edit.putBoolean(REMEMBER, false);
                edit.commit();
            }

            nomeutente = username.getText().toString();
            pass = password.getText().toString();
            // setUserName must come before getPreferences so that prefs belongs to the user just
            // typed; onPostExecute later writes to this same prefs object.
            AM.setUserName(nomeutente);
            prefs = AM.getPreferences(); // Prendo il riferimento alle shared preferences
            JSONObject Jlogin = new JSONObject();
            try {
                Jlogin.put(USERNAME, nomeutente); //così chiamo il campo username del JSON
                Jlogin.put(PASSWORD, pass); //così chiamo il campo password del JSON
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // dati holds both fields as one JSON string, which doInBackground posts under the form
            // key "login".
            dati = Jlogin.toString();
            //aggiungo l'oggetto stringato al campo Key che verrà letto dalla servlet

            if (isConnected) {
                // Empty fields stop the request before anything is sent; the target URL is
                // AppManager's server address plus "/TDCheck/ServletLogin".
                if (nomeutente.equals("") || pass.equals(""))
                    metodopertoast(getResources().getString(R.string.login_riempire_campi), Toast.LENGTH_LONG);
                else {//Se si e' connessi a Internet e i campi sono riempiti
                    invio_ricezione auth = new invio_ricezione();
                    auth.execute(AM.getServerAddress() + "/TDCheck/ServletLogin");
                    // The bar starts at 0; doInBackground advances it and onPostExecute hides it.
                    pb.setProgress(0);
                    pb.setVisibility(View.VISIBLE);

                } // else



                //confronto username e password esistenti
            } else {//Se non e' connesso a Internet
                // Offline: the typed password must be non-empty and equal the PASSWORD stored in
                // this user's preferences by a previous case 1 login. The typed username matters
                // here only through the preferences it selected.
                boolean usernamecontrollo;
                if (pass.equals(prefs.getString(PASSWORD, "")) && !pass.equals(""))
                    usernamecontrollo = true;
                else
                    usernamecontrollo = false;
                if (usernamecontrollo == true) {//controlla se la password e' gia' in memoria ed e' corretta
                    metodopertoast(getResources().getString(R.string.login_modalita_non_connesso), Toast.LENGTH_LONG);
                    SharedPreferences.Editor edit = prefs.edit();
                    // OSPITE = 0 marks a registered-user session before the menu opens.
                    edit.putInt(OSPITE, 0);
                    edit.commit();
                    Intent intentAccesso = new Intent(this, MenuActivity.class);
                    MainActivity.this.startActivity(intentAccesso);
                } else
                    metodopertoast(getResources().getString(R.string.login_credeziali_errate), Toast.LENGTH_LONG);
            } // else

        }
    }

    /**
     * Runs only once fine location is held, via the dispatcher. When BleUtil.isBLESupported is
     * true it asks the user to enable a disabled adapter; otherwise it only shows a toast.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void prepareForScan() {

        if (BleUtil.isBLESupported(this)) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        } else {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_LONG).show();
        }

    }

    //invio delle credenziali alla servlet di login e gestione della risposta
    public class invio_ricezione extends AsyncTask<String, Integer, String> {
        /**
         * Posts dati as the URL-encoded form field "login" to urls[0] and returns the whole reply
         * body as one string, stepping the progress bar from 10 to 100. An IOException, which
         * includes timeouts, yields {"controllo":"4"}. A ClientProtocolException or an empty body
         * leaves result empty, which onPostExecute reads as code 99.
         */
        protected String doInBackground(String... urls) {
            // A failed or empty reply must not leave the previous attempt's answer in place.
            result = "";

            HttpParams httpParams = new BasicHttpParams();
            // 15000 ms is the socket read timeout, the longest wait for data once connected.
            HttpConnectionParams.setSoTimeout(httpParams, 15000); //Imposto il timeout a 15 secondi
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            publishProgress(10);
            HttpPost httppost = new HttpPost(urls[0]);
            publishProgress(20);

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                publishProgress(30);
                nameValuePairs.add(new BasicNameValuePair("login", dati));
                publishProgress(40);
                // UTF-8 form encoding, so the JSON text travels percent-encoded under the key
                // "login".
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                publishProgress(50);

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                publishProgress(60);

                publishProgress(70);

                // Read the contents of an entity and return it as a String.
                StringBuilder content = new StringBuilder();
                publishProgress(80);
                // readLine drops line breaks, so a multi-line reply is concatenated into one
                // string before parsing.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = null;
                while ((line = rd.readLine())!= null) {
                    content.append(line);
                }

                publishProgress(90);

                if ((content != null) && (!content.toString().equals(""))) {
                    result = content.toString();
                    publishProgress(95);
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so it must be caught
                // first; it leaves result empty instead of producing code 4.
                e.printStackTrace();
            } catch (IOException e) {
                // getInt in onPostExecute converts the numeric string "4" to 4, so a network
                // failure takes case 4's offline check.
                result = "{\"controllo\":\"4\"}";
                e.printStackTrace();

            }
            publishProgress(100);

            return result;
        }

        /**
         * Runs on the UI thread for each publishProgress call, which is why the bar is updated
         * here and not from doInBackground.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress[0]);

            // You have access to the progressbar widget here
            // you can call, setProgress, setMax, setVisibility etc.
            pb.setProgress(progress[0]);
        }

        /**
         * Runs on the UI thread with doInBackground's return value. For example, "" or non-JSON
         * text throws in the JSONObject constructor and sets controllo to 99, matching no case;
         * {"controllo":2} shows the login_password_errata toast.
         */
        protected void onPostExecute(String result) {
            pb.setVisibility(View.GONE);
            try {
                Jresult = new JSONObject(result);
                controllo = Jresult.getInt("controllo");
            } catch (JSONException e) {
                controllo = 99;
                e.printStackTrace();
            }


            switch (controllo) {
                case 0: {
                    // Codes 0, 2 and 3 only show a toast and leave the user on this screen.
                    metodopertoast(getResources().getString(R.string.login_username_inesistente), Toast.LENGTH_SHORT);
                    break;
                }
                case 1: { // Il cliente è già attivato e può accedere.
                    // Each reply field has its own try, so a missing or mistyped key skips only
                    // that entry and the rest are still written; all edits go out in one commit
                    // below.
                    SharedPreferences.Editor edit = prefs.edit();
                    try {
                        edit.putString(NOME_UTENTE, Jresult.getString("nome_utente"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } // Putto il nome dell'utente
                    try {
                        edit.putString(COGNOME_UTENTE, Jresult.getString("cognome_utente"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } // Putto il cognome dell'utente


                    // Putto tutte le informazioni rioguardanti il paziente
                    try {
                        // The thresholds are read as numbers and stored as strings, e.g. 70
                        // becomes "70"; a non-numeric value throws and the key is not written.
                        edit.putString("sogliaipoglicemia", String.valueOf(Jresult.getInt("sogliaglicmin")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        edit.putString("sogliaiperglicemia", String.valueOf(Jresult.getInt("sogliaglicmax")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        edit.putString(SMSGLIC, Jresult.getString("smsglic"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        edit.putString(SMSGLIC2, Jresult.getString("smsglic2"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        edit.putString(SMSGLIC3, Jresult.getString("smsglic3"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        edit.putString(UNITA_MISURA, Jresult.getString("unita_misura"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Stores the credentials typed at click time, which later offline logins in
                    // onClick and case 4 compare against.
                    edit.putString(USERNAME, nomeutente);
                    edit.putString(PASSWORD, pass);

                    edit.putInt(OSPITE, 0);


                    // AM.UseNewScript() decides between storing the timing, event and time-band
                    // fields below and committing only the fields above.
                    if(AM.UseNewScript())
                    {

                        try {
                            edit.putString("tempodilatenza", Jresult.getString("tempo_latenza")); // Putto il tempo di latenza che poi devo passare allo script
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            edit.putString("tempodiazione", Jresult.getString("tempo_azione")); // Putto il tempo d'azione che poi devo passare allo script
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String stringval = Jresult.getString("evento_esercizio_1");
                            stringval=stringval.replace(',', '.');   // Sostituisco la virgola decimale con il punto
                            edit.putString("eventosalute1", stringval); // Evento Esercizio
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String stringval = Jresult.getString("evento_esercizio_2");
                            stringval=stringval.replace(',', '.');   // Sostituisco la virgola decimale con il punto
                            edit.putString("eventosalute2", stringval); // Evento Esercizio
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String stringval = Jresult.getString("evento_esercizio_3");
                            stringval=stringval.replace(',', '.');   // Sostituisco la virgola decimale con il punto
                            edit.putString("eventosalute3", stringval); // Evento Esercizio
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String stringval = Jresult.getString("evento_stress");
                            stringval=stringval.replace(',', '.');   // Sostituisco la virgola decimale con il punto
                            edit.putString("eventosalute4", stringval); // Evento Stress
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String stringval = Jresult.getString("evento_malattia");
                            stringval=stringval.replace(',', '.');   // Sostituisco la virgola decimale con il punto
                            edit.putString("eventosalute5", stringval); // Evento Malattia
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String stringval = Jresult.getString("evento_premestruale");
                            stringval=stringval.replace(',', '.');   // Sostituisco la virgola decimale con il punto
                            edit.putString("eventosalute6", stringval); // Evento Premestruale
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Fasce orarie separate da ';', campi di ogni fascia separati da ','
                            String fasce = Jresult.getString("fasce_orarie");
                            // Example: "08:00,x,40,10,90,130;12:00" gives fasce = 2. Band 1 gets
                            // "fascia 1" = "08:00", sensibilitainsulina "40", rapportochoinsulina
                            // "10" and targetglicemia "90-130" when AppManager.isInteger accepts
                            // those parts. Band 2 has one part, so it gets empty strings for all
                            // three. split drops trailing empty entries, and an empty value still
                            // gives one band.
                            String[] fasceorarie = fasce.split(";");
                            edit.putInt("fasce", fasceorarie.length);
                            for (int i = 0; i < fasceorarie.length; i++) {
                                String[] campi = fasceorarie[i].split(",");
                                int j = i + 1;
                                edit.putString("fascia " + j, campi[0]);
                                // Index 1 of each band is never read. Indexes 2 and 3 need at
                                // least 3 and 4 parts; the target needs both index 4 and index 5
                                // before they are joined with "-".
                                if ((campi.length >= 3) && (AppManager.isInteger(campi[2])))
                                    edit.putString("sensibilitainsulina " + j, campi[2]);
                                else
                                    edit.putString("sensibilitainsulina " + j, ""); //se nullo, stringa vuota
                                if ((campi.length >= 4) && (AppManager.isInteger(campi[3])))
                                    edit.putString("rapportochoinsulina " + j, campi[3]);
                                else
                                    edit.putString("rapportochoinsulina " + j, "");
                                if ((campi.length >= 6) && (AppManager.isInteger(campi[4]) && (AppManager.isInteger(campi[5]))))
                                    edit.putString("targetglicemia " + j, campi[4] + "-" + campi[5]);
                                else
                                    edit.putString("targetglicemia " + j, "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            String datanascita= Jresult.getString("data_nascita");
                            // "0", an empty value and a missing key all store the same fixed
                            // fallback date.
                            if (datanascita.equals("0") || datanascita.equals(""))
                                datanascita="1/1/1970";
                            edit.putString("datadinascita", datanascita);
                        } catch (JSONException e) {
                            edit.putString("datadinascita", "1/1/1970");
                            e.printStackTrace();
                        }

                        //Impostazioni automatiche
                        edit.putString("unitamisura",prefs.getString("unitamisura","mg"));
                        // unitamisura, this key and usoneonatale are rewritten with their current
                        // value, so a saved choice survives and only missing keys get the defaults
                        // "mg", "0.5" and "false".
                        edit.putString("risoluzioneinsulina",prefs.getString("risoluzioneinsulina","0.5"));
                        edit.putString("usoneonatale",prefs.getString("usoneonatale","false"));
                        // commit writes synchronously, so every case 1 value is stored before
                        // MenuActivity is started below.
                        edit.commit();



                    }
                    else
                    {
                        // Commits the fields above, then calls
                        // AppManager.setEmptyDefaultParameters instead of storing the fields of
                        // the other branch.
                        edit.commit();
                        AM.setEmptyDefaultParameters();

                    }


                    Intent intentAccesso = new Intent(MainActivity.this, MenuActivity.class);
                    MainActivity.this.startActivity(intentAccesso);

                    break;
                } // Case 1
                case 2: {
                    metodopertoast(getResources().getString(R.string.login_password_errata), Toast.LENGTH_SHORT);
                    break;
                }
                case 3: {
                    metodopertoast(getResources().getString(R.string.login_effettuare_attivazione), Toast.LENGTH_SHORT);
                    break;
                }
                case 4: {
                    // Offline fallback after a failed request. With no stored password the user is
                    // told to log in via the server first; otherwise both the typed username and
                    // password must equal those stored by case 1.
                    if (nomeutente.equals("") || pass.equals("")) { //controlla se gli i due campi sono stati riempiti completamente
                        metodopertoast(getResources().getString(R.string.login_riempire_campi), Toast.LENGTH_LONG);
                    } else {
                        boolean usernamecontrollo, passwordcontrollo;
                        if (prefs.getString(PASSWORD, "").equals(""))
                            metodopertoast(getResources().getString(R.string.login_primo_login_via_server), Toast.LENGTH_LONG);
                        else {
                            if (nomeutente.equals(prefs.getString(USERNAME, "")) && !nomeutente.equals(""))
                                usernamecontrollo = true;
                            else
                                usernamecontrollo = false;
                            if (pass.equals(prefs.getString(PASSWORD, "")) && !pass.equals(""))
                                passwordcontrollo = true;
                            else
                                passwordcontrollo = false;
                            if (usernamecontrollo == true && passwordcontrollo == true) {//controlla se i dati sono gia' in memoria e se sono corrette username e password
                                metodopertoast(getResources().getString(R.string.login_modalita_non_connesso), Toast.LENGTH_LONG);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putInt(OSPITE, 0);
                                // This class sets SERVER to 0 only here; the offline path in
                                // onClick leaves it unchanged.
                                edit.putInt(SERVER, 0);
                                edit.commit();
                                Intent intentAccesso = new Intent(MainActivity.this, MenuActivity.class);
                                MainActivity.this.startActivity(intentAccesso);
                            } else
                                metodopertoast(getResources().getString(R.string.login_credeziali_errate), Toast.LENGTH_LONG);
                        }
                    }

                    break;
                } //Case 4
            }
        } // onPostExecute()
    } //invio_ricezione

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(BluetoothScanService.mMessageReceiver);
    }

    /**
     * Shows a toast on this activity; durata is a Toast length such as LENGTH_SHORT or
     * LENGTH_LONG.
     */
    public void metodopertoast(String contenuto, int durata) {
        Toast.makeText(this, contenuto, durata).show();
    }
}
