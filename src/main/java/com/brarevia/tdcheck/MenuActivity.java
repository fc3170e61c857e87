/*
 * The main menu routes four buttons to the measurement screen, the diary, the settings screen (its
 * result can switch locale) and exit. On the first onResume of an instance, a user whose OSPITE
 * flag is 0 is offered to move rows stored with modo "ospite" to their username, if any exist.
 * When the device is online and the SERVER preference is 1, it then counts that user's rows with
 * upload 0 and offers to post them one at a time to the server. The inner AsyncTasks share the
 * fields cursor, d_b and dlog. QueryControlloSincro must fill and position cursor before
 * Sincronizzazione reads it.
 */
package com.brarevia.tdcheck;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class MenuActivity extends Activity implements View.OnClickListener {
    /**
     * Value echoed back by the server for the row being sent; reset to -1 before each post.
     */
    int valoreConfermato;
    public static final String LINGUA="lingua";
    public static final String USERNAME="username";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult.
     */
    public static final int IMPOSTAZIONI=1;
    /**
     * Hides Activity.RESULT_OK (-1), so onActivityResult reacts only when the settings screen
     * returns the code 2.
     */
    public static final int RESULT_OK=2;
    public static final String SERVER="server";

    public static final String USERNAME_OS="usernameos";
	public static final String OSPITE="ospite";
    /**
     * Shared by the guest-row check, the pending-upload query and the upload loop; each new query
     * closes or replaces it, and onDestroy closes it.
     */
    Cursor cursor=null;
    /**
     * Writable database opened on the first onResume and used from background threads by the
     * tasks; closed in onDestroy.
     */
    SQLiteDatabase d_b;
    /**
     * Single progress-dialog slot; each show overwrites it, and each task's onPostExecute
     * dismisses whatever it holds.
     */
    ProgressDialog dlog;
    String risposta;
    String lingua="";
    TextView misurazioni_menu;
    TextView diario_menu;
    TextView esci_menu;
    TextView impostazioni_menu;
    boolean isConnected=false;
    SharedPreferences prefs;
    /**
     * True from onCreate until the end of the first onResume, so the connectivity check and
     * transfer prompts run once per activity instance.
     */
    boolean primoavvio;
    private View mLayout;
    AppManager AM;
    /**
     * Copied from preferences with default 1; server work starts only when it is 1, and the exit
     * button writes 1 back.
     */
    int server;

    String welcome_name="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering with the AppManager singleton lets OfflineToUserDBTransfer build its dialog
        // on AM.getActivity(); onResume re-registers after returning from other screens.
        AM=AppManager.getInstance();
        AM.setActivity(this);
        primoavvio=true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mLayout=findViewById(R.id.menulinearlayout);
	}

	@Override
	public void onClick(View v) {

        switch(v.getId())
        {
            case R.id.LIB_misurazione:
                startActivity(new Intent(this, PreMisurazioneActivity.class));
                break;

            case R.id.LIB_diario:

                // Opening through the helper runs onCreate or onUpgrade first; the diary opens
                // only when the version read back equals MioDB.DB_VERSION.
                MioDB mdb =new MioDB(MenuActivity.this);
                SQLiteDatabase db=mdb.getReadableDatabase();
                int versione=db.getVersion();
                db.close();
                if (versione!=MioDB.DB_VERSION ){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);

                    builder.setTitle("Database Error");
                    builder.setMessage("Wrong database version!\nPlease uninstall and reinstall application");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
                else{
                Intent intent = new Intent(this, ListaActivity.class);
                startActivity(intent);
                }
                break;

       case R.id.LIB_esci:
           // SERVER is reset to 1 before finishAffinity closes every activity in the task, so the
           // next launch syncs again.
           SharedPreferences.Editor ed= prefs.edit();
           ed.putInt(SERVER,1);
           ed.commit();

           finishAffinity();
       break;	
       
       case R.id.LIB_impostazioni:

           Intent intents=new Intent(this, ImpostazioniActivity.class);
           startActivityForResult(intents,IMPOSTAZIONI);

           break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMPOSTAZIONI && resultCode == RESULT_OK) {
               // Defaults to "ita"; any value other than "ita" or "eng" leaves the locale alone
               // but still shows the toast.
               lingua=prefs.getString(LINGUA,"ita");

            if (lingua.equals("ita")){
                Locale locale = new Locale("it");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                // Updating the base context's resources makes the toast below, and the layout
                // rebuilt by the following onResume, use the new language.
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            }
            else if (lingua.equals("eng")){
                Locale locale = new Locale("en");
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

            }
                Toast.makeText(this, this.getResources().getString(R.string.home_impostazioni_salvate), Toast.LENGTH_SHORT).show();

        }
    }
    
    @Override
    protected void onStart() {
            super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scan service starts only when fine location permission is already granted; otherwise
        // nothing is started or requested here.
        StartBluetoothService();
        AM.setActivity(this);
        // prefs is first set here, so onClick and onActivityResult rely on onResume having run.
        prefs=AM.getPreferences();
        // The layout is inflated on every resume, so listeners are bound again and a locale change
        // shows at once.
        setContentView(R.layout.activity_menu);
        final LabelledImageButton misurazionebutton=(LabelledImageButton)findViewById(R.id.LIB_misurazione);
        final LabelledImageButton diariobutton=(LabelledImageButton)findViewById(R.id.LIB_diario);
        final LabelledImageButton escibutton=(LabelledImageButton)findViewById(R.id.LIB_esci);
        final LabelledImageButton impostazioniButton=(LabelledImageButton)findViewById(R.id.LIB_impostazioni);
        final TextView welcome_tv=(TextView)findViewById(R.id.TVwelcome);
        // The custom font is skipped for the Slovak locale.
        if (!Locale.getDefault().getLanguage().equals("sk")) {
            welcome_tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/CaeciliaLTStd-BoldItalic.otf"));
        }

            server= prefs.getInt(SERVER,1);
            // OSPITE defaults to 1, which shows the guest label; 0 shows the stored username
            // instead.
            int flag =prefs.getInt(OSPITE,1);
            welcome_name= prefs.getString(USERNAME, "");


            if (flag==1){
                welcome_tv.setText(R.string.ospite);
            }
            else welcome_tv.setText(welcome_name);

        misurazionebutton.setOnClickListener(this);
        diariobutton.setOnClickListener(this);
        escibutton.setOnClickListener(this);
        impostazioniButton.setOnClickListener(this);
        // Runs only on the first resume of this instance; later returns from other screens skip
        // the checks below.
        if ( primoavvio ){
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isConnected = activeNetwork.isConnectedOrConnecting();
            }
            else isConnected = false;

            d_b=new MioDB (this).getWritableDatabase();
            // Only when the OSPITE flag is 0 are rows whose modo is "ospite" looked for; with flag
            // 1 no query is made.
            if (flag==0){
                String[] selezione = new String[]{"ospite"};
                // Capped by AM.getQueryLimit(), so the count in the prompt can be at most that
                // limit even when more rows exist.
                cursor= d_b.query(  "misurazioni", null, "modo = ?", selezione, null ,
                        null, null, AM.getQueryLimit());
                if (cursor.getCount()>0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                    builder.setTitle(getResources().getString(R.string.home_titolo_richiesta_trasferimento_dati_da_offline));
                    builder.setMessage(String.format(getResources().getString(R.string.home_richiesta_trasferimento_dati_da_offline),cursor.getCount()  ));
                    builder.setPositiveButton(this.getResources().getString(R.string.home_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        cursor.close();

                            new OfflineToUserDBTransfer().execute();
                        }
                    });
                    builder.setNegativeButton(this.getResources().getString(R.string.home_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        // Declining the transfer still leads to the pending-upload check when
                        // online and SERVER is 1.
                        if(isConnected && server==1){
                            QueryControlloSincro query= new QueryControlloSincro();
                            query.execute();}
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                else {

        // No rows with modo "ospite": go straight to the pending-upload check under the same
        // conditions.
        if (isConnected && server==1){
        QueryControlloSincro query= new QueryControlloSincro();
        query.execute();}}
        }

          }  if (primoavvio) {primoavvio=false;}

    }
   /**
    * Reassigns every row with modo "ospite" (not just the limited count) to welcome_name with modo
    * "registrato"; upload is untouched, so those rows then appear in the pending-upload query.
    */
   public class OfflineToUserDBTransfer extends AsyncTask<Void, Integer, Void>  {
        @Override
        protected void onPreExecute() {

            // Built on the activity stored in AppManager rather than on the task's outer instance.
            dlog=new ProgressDialog( AM.getActivity(), 0);
            dlog.setMessage(getResources().getString(R.string.home_trasferimento_dati_da_offline));
            dlog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ContentValues values=new ContentValues();
            values.put("username", welcome_name);
            values.put("modo", "registrato");
            String[] selezione=new String[]{"ospite"};
            d_b.update("misurazioni", values, "modo=?", selezione);
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            dlog.dismiss();
            // After the rewrite, the pending-upload check runs when online and SERVER is 1, as in
            // the no-transfer path.
            if (isConnected && server==1) {
                QueryControlloSincro query = new QueryControlloSincro();
                query.execute();
            }
            super.onPostExecute(o);
        }





    }

    /**
     * Posts the rows of cursor one at a time, marks each confirmed row as uploaded, and stops at
     * the first unconfirmed row, leaving the rest with upload 0 for a later run.
     */
    public class Sincronizzazione extends AsyncTask<Void, Void,Void>{
		
		
		
		@Override
		protected void onPreExecute() {
			// mostra la classica finestrella di "attendere" che appare agli utenti quando l'applicazione sta lavorando in background.
			mostraDialog(getResources().getString(R.string.home_sincronizzazione));
		}




		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... params) {
			// The loop bound is the row count, but the cursor advances only after a confirmation;
			// any failure breaks out.
			for(int i=0;i<cursor.getCount();i++)//con questo ciclo l'applicazione scorre le misurazioni non ancora trasferite al DB e le invia al server una per una
			{
			
				JSONObject jobj=new JSONObject();
					try {
						// Indices follow MioDB's column order: 1 username, 2 valore, 3 periodo, 4
						// data, 7 tipo, then 8 bolo through 12 flagneonatale.
						jobj.put("username", cursor.getString(1));
						jobj.put("valore", (cursor.getInt(2)));
						jobj.put("periodo", cursor.getString(3));
						jobj.put("data",(cursor.getLong(4)));
						jobj.put("tipo",(cursor.getString(7)));
                        // The extra columns are sent only when AM.UseNewScript() is true.
                        if (AM.UseNewScript()){
                            jobj.put("bolo",  (cursor.getInt(8) ));
                            jobj.put("flagpasto", (cursor.getInt(9)));
                            jobj.put("chopasto",(cursor.getInt(10)));
                            jobj.put("nota", (cursor.getString(11)));
                            jobj.put("flagneonatale", (cursor.getInt(12)));
                        }
						
					} catch (JSONException e1) {
						// On a JSON error the object is sent with whatever fields were added
						// before the failure.
						e1.printStackTrace();
					}
					String datiJson=jobj.toString();
					// Each row starts with no reply, so a failed post or a reply without valore
					// never confirms it with the previous row's answer.
					risposta = "";
					valoreConfermato = -1;
					HttpClient httpClient = new DefaultHttpClient();
		            // A new client per row posts to the server address with this fixed path
		            // appended.
		            HttpPost httpPost = new HttpPost(AM.getServerAddress()+"/TDCheck/NewServlet");
		    		  try {
		                  List<NameValuePair> params1 = new ArrayList<NameValuePair>(1);
		                  // The whole row travels as one URL-encoded UTF-8 form field named
		                  // "prova".
		                  params1.add(new BasicNameValuePair("prova", datiJson));
		                  httpPost.setEntity(new UrlEncodedFormEntity(params1, "utf-8"));
		                  
		                  HttpResponse response = httpClient.execute(httpPost);
		                  
		                  StringBuilder sb = new StringBuilder();
		                  String line;
		                  BufferedReader reader = new BufferedReader(new InputStreamReader(
		                          response.getEntity().getContent()));
		                  // Lines are joined without separators; only the JSON content matters.
		                  while ((line = reader.readLine()) != null) {                          
		                      sb.append(line);
		                  }
		                  // risposta is overwritten only by a non-empty response body.
		                  if (sb.toString()!=null&& !sb.toString().equals(""))
			                   risposta= sb.toString();  
		                  
		              } catch (IOException e) {   
		              }
		    		  
		    		  try {
							// An empty or non-JSON reply, or one without "valore", throws here and
							// leaves valoreConfermato at -1.
							JSONObject jobjresponse= new JSONObject(risposta);
							valoreConfermato=jobjresponse.getInt("valore");//controllo sull'effettivo trasferimento del dato grazie al valore passato di ritorno dopo la scrittura nel DB
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
		    		  // Example: a row with valore 120 is marked only if the reply is
		    		  // {"valore":120}; any other number ends the loop.
		    		  if (valoreConfermato==cursor.getInt(2)){
		    		  ContentValues values=new ContentValues();
		            		values.put("upload", "1");//se la scrittura ha dato esito positivo scrivo il valore "1" al posto di "0" nel campo upload
		            		// The row is matched by its data timestamp, so every row sharing that
		            		// timestamp is marked uploaded.
		            		String[] sel=new String[]{Long.toString(cursor.getLong(4))};//il valore in stringa di long deve essere nel vettore che indica gli argomenti da selezionare
		            		int righe = d_b.update("misurazioni", values, "data = ?",sel );
		            		if (righe<0) break;
		    		  cursor.moveToNext();}
		    		  else break;
		    		 
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			
			// Only closes the progress dialog; nothing reports how many rows were sent.
			dlog.dismiss();
			
		}
			}
    public class QueryControlloSincro extends AsyncTask<Void, Void,Void>{

        @Override
        protected void onPreExecute() {
            mostraDialog(getResources().getString(R.string.home_controllo_sincronizzazione));
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Selects the current user's rows with upload 0, oldest data first, with no row limit.
            String[] selezione=new String[]{welcome_name,"0"};
            // The previous cursor, if any, is closed before the field is replaced.
            if (cursor != null) cursor.close();
               cursor= d_b.query(  "misurazioni", null, "username = ? AND upload = ?", selezione, null ,
                        null, "data ASC");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // moveToFirst both tests for rows and puts the cursor on the first row, where
            // Sincronizzazione starts reading.
            if(cursor.moveToFirst()){dlog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setMessage(getResources().getString(R.string.home_ci_sono)+" "+Integer.toString(cursor.getCount()) +" "+getResources().getString(R.string.home_effettuare_sincronizzazione));
                builder.setTitle(getResources().getString(R.string.home_titolo_sincronizzazione));
                builder.setPositiveButton( getResources().getString(R.string.home_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The upload reuses the same cursor, already on its first row.
                        Sincronizzazione sinc = new Sincronizzazione();
                        sinc.execute();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.home_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
            else {
                // No pending rows: dismiss the dialog and show a short toast.
                dlog.dismiss();
                metodopertoast(getResources().getString(R.string.home_nessun_elemento),Toast.LENGTH_SHORT);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared cursor and database opened during the first resume.
        if (cursor!=null)
        cursor.close();

        if (d_b.isOpen()) d_b.close();


    }



    /**
     * Empty on purpose in effect: the back key does nothing here, leaving the exit button as the
     * way out.
     */
    @Override
    public void onBackPressed() {

    }
    /**
     * Toast.
     * @param testo
     * @param tempo
     */
    public void metodopertoast(String testo, int tempo){
        Toast.makeText(this, testo, tempo).show();
    }
    public void mostraDialog(String s){
    	// Stores the new dialog in dlog so a task's onPostExecute can dismiss it.
    	dlog=ProgressDialog.show(this, "", s);
    	
    }
    
    private void StartBluetoothService()

    {
             if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                     == PackageManager.PERMISSION_GRANTED)
             {
                 Intent bluetoothService = new Intent(this, BluetoothScanService.class);
                 startService(bluetoothService);
             }
     }
}
