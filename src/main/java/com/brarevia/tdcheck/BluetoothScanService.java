package com.brarevia.tdcheck;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.brarevia.tdcheck.utility.BleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Started service that scans for BLE devices. The first device whose name contains an entry of
 * DEVICE_NAMES stops the scan, and DownloadDataActivity is opened for it. Scanning follows the app
 * going to foreground or background.
 */
public class BluetoothScanService extends Service implements ApplicationLifecycleEventListener {
    //Riferimento alla singola istanza dell'applicazione
    private AppManager AM;
    private ApplicationLifecycleManager applicationLifecycleManager;
    private static final String TAG = "BluetoothScanService";
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    /**
     * Every scanLeDevice(true) resets scanEnabled to false. Devices found in the next 5000 ms are
     * ignored; scanCount lets only the newest scan's delayed task end the cooldown.
     */
    private long scanCooldownMs = 5000; //cooldown dopo l'avvio della scansione prima di accettare i device trovati
    private boolean scanEnabled; //indica se i risultati dello scan vengono presi in considerazione
    private int scanCount;
    Context context = this;

    //manager BLE andorid
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothLeScannerCompat btScanner;
    //elenco device bluetooth
    private ArrayList <BluetoothDevice> mLeDevices = new ArrayList<>();

    // classe utilizzata per ricevere messaggi broadcast da altre attività
    public static BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(context.getClass().getName(), "BROADCAST MESSAGE RECEIVED");
        }
    };

    //flag indicatore di scan (quindi si è avviata la scansione di device BT)
    private boolean mScanning;

    /*
    Listone con i nomi degli apparecchi che tdcheck sa gestire (per i quali sa decodificare tutti i protocolli che li riguardano e quindi conosce commnads e strutture dati)
    Gli apparecchi abilitati vengono riconosciuti dal loro nome a bluetooth.
    Un apparecchio con nome magari simile, ma non in questatabella, non verrà preso in considerazione da tdcheck.
     */
    public final List<String> DEVICE_NAMES = Arrays.asList("TAIDOC TD4279", "FORA", "td", "Empecs Glucose", "OGcare");

    //callback di scansione LE questa callback viene eseguita quando viene trovato un device bluetooth - viene usata una sola callback quindi di tipo onScanResult
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results that arrive during the cooldown, or null results, are dropped.
            if (scanEnabled && result != null) {
                //ottiene device LE trovato
                final BluetoothDevice device = result.getDevice();

                // The scan is stopped before the launch so that later results stop arriving. The
                // activity starts 500 ms later on a Timer thread, not on the scan callback.
                if (BluetoothScanService.this.IsDeviceAllowed(device)) {
                    //Arresta la scansione una volta trovato un device abilitato
                    scanLeDevice(false);

                    //go to download measures
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d(TAG, "asking for all measures");
                            connectToDevice(device);
                        }
                    }, 500);
                }
            }
        }
        @Override
        public void onBatchScanResults(List<ScanResult> scanResults) {}
        @Override
        public void onScanFailed(int errorCode) {}
    };

    @Override
    public void onAppWentToForeground() {
        // Scanning resumes on foreground unless the current activity is MainActivity, or no
        // scanner was set up yet (no BLE, or the start request has not run).
        if(btScanner != null && !AM.getActivity().getLocalClassName().equals(MainActivity.class.getSimpleName())) {
            scanLeDevice(true);
        }
    }
    @Override
    public void onAppWentToBackground() {
        //stop scanning on app backgrounded to avoid connection while user closed the app
        scanLeDevice(false);
    }
    //metodo eseguito alla creazione
    @Override
    public void onCreate() {
        // Results stay ignored until a scan is started and its cooldown expires.
        scanEnabled = false;
        //Ottiene il riferimento ai dati applicazione
        AM = AppManager.getInstance();

        // We spawn our own thread for the IPC, since the main thread is not recommended for this
        // purpose.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        //il lifecycle manager permette di far scattare eventi quando l'app che ha richiesto l'avvio del servizio va in background o forg.
        applicationLifecycleManager = (ApplicationLifecycleManager) getApplicationContext();
        // The Application object must implement ApplicationLifecycleManager, or this cast throws
        // when the service is created.
        applicationLifecycleManager.registerApplicationLifecycleEventListener(this);
    }

    //binding non supportato, il servizio viene avviato con start
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Runs on the background HandlerThread once for each start request.
            try {
                Log.d(TAG,"SERVICE STARTED...");
                //verifica supporto BLE al telefono
                if(!BleUtil.isBLESupported(context)) {
                    // Without BLE the method exits here and no scan is started.
                    throw new InterruptedException();
                }
                //ottiene dal sistema il manager per le operazioni BLE
                btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                //ottiene handler operazioni BLE
                btAdapter = btManager.getAdapter();
                //ottiene scanner compatibile BLE (ne reperisce una qualsiasi che sia compatibile)
                btScanner = BluetoothLeScannerCompat.getScanner();
                //abilita BL del telefono
                btAdapter.enable();
                // BluetoothAdapter.enable() is asynchronous, so isEnabled() can still be false
                // here. In that case this start request starts no scan.
                if(btAdapter.isEnabled())
                    scanLeDevice(true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For each start request, send a message to start a job and deliver the start ID
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // START_STICKY lets the system recreate the service, possibly with a null intent. The
        // intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the scan, stops following the app and ends the handler thread.
        scanLeDevice(false);
        applicationLifecycleManager.unregisterApplicationLifecycleEventListener(this);
        mServiceLooper.quit();
        Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
    }

    /************************************
     * Bluetooth scan methods
     *************************************/

    private void scanLeDevice(final boolean enable) {
        // mScanning makes repeated start or stop calls no-ops, so startScan is never called twice
        // with the same callback.
        if (enable) {
            if (!mScanning) {
                scanEnabled = false;
                //Avvia scansione BLE
                btScanner.startScan(mScanCallback);
                // The delayed re-enable posts to a Handler of the calling thread, so
                // scanLeDevice(true) must run on a thread with a Looper.
                mScanning = true;

                //Accetta i risultati dello scan solo dopo alcuni millisecondi
                final int scan = ++scanCount;
                new Handler().postDelayed(() -> {
                    if (scan == scanCount)
                        scanEnabled = true;
                }, scanCooldownMs);
            }
        } else {
            if(mScanning) {
                //Arresta scansione BLE
                btScanner.stopScan(mScanCallback);
                mScanning = false;
            }
        }
    }

    private void connectToDevice(BluetoothDevice bdevice) {
        //chiama attività con il nuovo device selezionato
        Intent intent = new Intent(this, DownloadDataActivity.class);
        // The activity is started from a service, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(DownloadDataActivity.EXTRA_BLUETOOTH_DEVICE, bdevice);
        startActivity(intent);
    }

    //usando questo metodo posso filtare i soli device "abili" - device che ho deciso di gestire in tdcheck
    private boolean IsDeviceAllowed(@NonNull BluetoothDevice newDevice) {
        //estrae nome del device in esame
        String dName = newDevice.getName();
        if (dName != null) {
            //verifico se abilitato il device name proposto
            for (String dn : DEVICE_NAMES) {
                // Case-sensitive substring match. Any name containing "td", such as "xtd1", is
                // accepted. Devices with a null name are never accepted.
                if (dName.contains(dn)) {
                    Log.d(TAG, "DEVICE ALLOWED");
                    return true;
                }
            }
        }
        return false;
    }
}
