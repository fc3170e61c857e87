/*
 * Runs one Bluetooth LE download session with the glucose meter passed in the launching intent,
 * then hands the results to the rest of the app. On resume, the activity connects over GATT and
 * wraps the device in an OGDevice or a BGDevice, depending on its advertised name. Service
 * discovery picks the matching characteristics. Notifications or indications are enabled by
 * reading a descriptor and then writing it, and the first request is sent after a short delay.
 * Incoming bytes go to the wrapper's ReceivedData; the activity registers as the wrapper's
 * listener, and those listener methods send each next request. At the end, measures that are
 * already stored or invalid are dropped, the rest go to the diary or the result screen through
 * AppManager, and a disconnect closes GATT and finishes the activity.
 */
package com.brarevia.tdcheck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.brarevia.tdcheck.BGDevice.BGDevice;
import com.brarevia.tdcheck.BGDevice.BGDeviceMeasure;
import com.brarevia.tdcheck.BGDevice.BGDeviceUuidInfo;
import com.brarevia.tdcheck.BGDevice.OGCareProtocol;
import com.brarevia.tdcheck.BGDevice.OGDevice;
import com.brarevia.tdcheck.BGDevice.OGDeviceUuidInfo;
import com.brarevia.tdcheck.BGDevice.OnBGDeviceDownloadEventListener;
import com.brarevia.tdcheck.utility.BleUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadDataActivity extends Activity implements OnBGDeviceDownloadEventListener {

    private static final String TAG = DownloadDataActivity.class.getSimpleName();
    /**
     * Key under which the launching intent must carry the BluetoothDevice parcelable; without it
     * init finishes the activity.
     */
    public static final String EXTRA_BLUETOOTH_DEVICE = "BT_DEVICE";
    private Context context = this;
    AppManager AM;
    private String downloadingDialogText = "Downloading Data...";
    /**
     * Set once a download begins; the 2-second watchdog scheduled on connection drops the link
     * while this is still false.
     */
    private boolean downloadStarted = false;
    private String preparingDialogText = "Preparing Device...";

    private BGDevice mBGDevice;
    private OGDevice mOGDevice;
    private BluetoothGatt mConnGatt;
    private BluetoothDevice mDevice;
    private BluetoothAdapter mBTAdapter;
    /**
     * Mirrors the BluetoothProfile connection state: set to CONNECTING when init starts a
     * connection and updated by onConnectionStateChange; init and onDestroy read it to decide
     * whether to connect, reconnect or disconnect.
     */
    private int mStatus;
    private ProgressDialog progressDialog;
    /**
     * For a BGDevice this is the communications characteristic, and for an OGDevice the access
     * control point; every SendMessage call in the session writes to it.
     */
    private BluetoothGattCharacteristic communicationsCharacteristic;
    /**
     * Set only for an OGDevice, to the measurement characteristic whose notifications carry the
     * records.
     */
    private BluetoothGattCharacteristic notificationsCharacteristic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Set up the UI, etc.
        setContentView(R.layout.activity_bledatadownload);
        // Keeps a touch outside the window from finishing the activity in the middle of a session.
        setFinishOnTouchOutside(false);

        AM = AppManager.getInstance();
        mStatus = BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init runs on every resume, not only the first, so returning to the activity reuses the
        // existing GATT object instead of opening a second connection.
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        if (mConnGatt != null) {
            // disconnect is skipped when the link is already down or going down, but close always
            // runs so the GATT client is released.
            if (mStatus != BluetoothProfile.STATE_DISCONNECTING && mStatus != BluetoothProfile.STATE_DISCONNECTED)
                mConnGatt.disconnect();
            mConnGatt.close();
            Log.d(TAG, "Destroying!");
        }
    }

    /**
     * GATT callbacks and Timer tasks call these helpers from threads other than the UI thread, so
     * every dialog change is posted with runOnUiThread. One dialog is created lazily and reused,
     * and each call resets its title and maximum.
     */
    private void showProgressDialog(CharSequence title, int maxValue) {
        this.runOnUiThread(() -> {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(title);
            progressDialog.setMax(maxValue);
            progressDialog.show();
        });
    }

    /**
     * Does nothing until showProgressDialog has created the dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            this.runOnUiThread(() -> progressDialog.dismiss());
        }
    }

    private void changeProgressDialogTitle(String text) {
        if (progressDialog != null) {
            this.runOnUiThread(() -> progressDialog.setTitle(text));
        }
    }

    /**
     * Finishes the activity when BLE or an adapter is missing or the intent has no device.
     * Otherwise it starts a connection with autoConnect false on the first pass, or reconnects and
     * rediscovers services on later resumes.
     */
    private void init() {
        if (!BleUtil.isBLESupported(this)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        BluetoothManager manager = BleUtil.getManager(this);
        if (manager != null) {
            mBTAdapter = manager.getAdapter();
        }
        if (mBTAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (mDevice == null) {
            mDevice = getBTDeviceExtra();
            if (mDevice == null) {
                finish();
                return;
            }
        }

        // First pass: no GATT object yet and no connection attempt recorded.
        if (mConnGatt == null && mStatus == BluetoothProfile.STATE_DISCONNECTED) {

            mConnGatt = mDevice.connectGatt(this, false, mGattcallback);
            // The advertised name alone picks the protocol: names containing either string get an
            // OGDevice, every other device, unnamed ones too, gets a BGDevice. Only one of the two
            // fields is ever set, and the callbacks branch on which one is non-null.
            if (mDevice.getName() != null && (mDevice.getName().contains("Empecs Glucose") || mDevice.getName().contains("OGcare"))) {
                mOGDevice = new OGDevice(mDevice);
            } else {
                mBGDevice = new BGDevice(mDevice);
            }

            mStatus = BluetoothProfile.STATE_CONNECTING;
        } else if (mConnGatt == null) {
            Log.e(TAG, "state error");
            finish();
            return;
        } else {
            // Later resumes issue connect and discoverServices back to back on the same object,
            // and onServicesDiscovered then starts the session again.
            mConnGatt.connect();
            mConnGatt.discoverServices();
        }

    }

    /**
     * Drives the session from the stack's callbacks: connection state, service discovery,
     * descriptor reads and incoming notifications.
     */
    private final BluetoothGattCallback mGattcallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mStatus = newState;
                // Only the BGDevice path shows the preparing dialog here; the OGDevice path shows
                // its dialog in onOGCareDownloadStarted.
                if (mBGDevice != null) {
                    showProgressDialog(preparingDialogText, 1);
                }
                mConnGatt.discoverServices();

                // Watchdog: if no wrapper has reported the start of a download within 2000 ms, the
                // link is dropped, which then closes GATT and finishes the activity in the branch
                // below.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!downloadStarted)
                            mConnGatt.disconnect();
                    }
                }, 2000);

                // This second timer disconnects after 10000 ms whenever a GATT object is held,
                // regardless of downloadStarted.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mConnGatt != null)
                            mConnGatt.disconnect();
                    }
                }, 10000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, whether from a watchdog, onDeviceTurnedOff or the device itself,
                // closes GATT and finishes the activity; mConnGatt is not cleared here.
                mStatus = newState;
                try {
                    gatt.close();
                    finish();
                } catch (Exception ignore) {
                    Log.d(TAG, "close ignoring: " + ignore);
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Only the service that matches the chosen wrapper starts a session; null services and
            // null UUIDs are skipped.
            for (BluetoothGattService service : gatt.getServices()) {
                if (service == null || service.getUuid() == null) {
                    continue;
                }

                if (mBGDevice != null) {
                    if (BGDeviceUuidInfo.SERVICE_COMMUNICATIONS.equals(service.getUuid())) {
                        communicationsCharacteristic = service.getCharacteristic(BGDeviceUuidInfo.CHAR_COMMUNICATIONS);
                        StartBGDownloadDataSession(service);
                    }
                } else if (mOGDevice != null) {
                    // For an OGDevice the access control point becomes
                    // communicationsCharacteristic, so SendMessage writes protocol commands there,
                    // while the measurement characteristic receives the records.
                    if (OGDeviceUuidInfo.GLUCOSE_SERVICE_UUID.equals(service.getUuid())) {
                        communicationsCharacteristic = service.getCharacteristic(OGDeviceUuidInfo.ACCESS_CONTROL_POINT_CHAR_UUID);
                        notificationsCharacteristic = service.getCharacteristic(OGDeviceUuidInfo.MEASUREMENT_CHAR_UUID);
                        StartOGDownloadDataSession(service);
                    }
                }
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Successful reads are only logged; nothing here stores or forwards the values.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BGDeviceUuidInfo.CHAR_MANUFACTURER_NAME_STRING.equals(characteristic.getUuid())) {
                    characteristic.getStringValue(0);
                    Log.d(TAG, "RECEIVED SOMETHING FROM COMMUNICATIONS CHARACTERISTIC: " + characteristic.getStringValue(0));
                } else if (BGDeviceUuidInfo.CHAR_SERIAL_NUMBER_STRING.equals(characteristic.getUuid())) {
                    characteristic.getStringValue(0);
                } else if (BGDeviceUuidInfo.CHAR_COMMUNICATIONS.equals(characteristic.getUuid()) || OGDeviceUuidInfo.GLUCOSE_SERVICE_UUID.equals(characteristic.getUuid())) {
                    Log.d(TAG, "RECEIVED SOMETHING FROM COMMUNICATIONS CHARACTERISTIC: " + characteristic.getStringValue(0));
                } else if(OGDeviceUuidInfo.GLUCOSE_SERVICE_UUID.equals(characteristic.getUuid())) {
                    Log.d(TAG, "HIII! I'm an OG device!");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Second half of each enable step: a descriptor read started elsewhere completes here,
            // and the handler turns on local notification and writes the enable value, so the
            // write starts only after the read has finished. For a BGDevice any descriptor gets
            // the notification value; for an OGDevice the measurement characteristic gets
            // notifications and the access control point gets indications.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            if (mBGDevice != null || characteristic == notificationsCharacteristic) {
                if (gatt.setCharacteristicNotification(characteristic, true)) {
                    Log.d(TAG, "Descriptor on notificationsCharacteristic read");
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else if (mOGDevice != null) {
                if (characteristic == communicationsCharacteristic) {
                    if (gatt.setCharacteristicNotification(characteristic, true)) {
                        Log.d(TAG, "Descriptor on communicationsCharacteristic read");
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "RECEIVED SOMETHING FROM COMMUNICATIONS CHARACTERISTIC IN 'onCharacteristicChanged': " + BleUtil.bytesToHex(characteristic.getValue()));
            // The raw bytes go to whichever wrapper was created, and parsing is left to that
            // wrapper.
            if (mBGDevice != null) {
                mBGDevice.ReceivedData(characteristic.getValue());
            } else if (mOGDevice != null) {
                mOGDevice.ReceivedData(characteristic.getValue());
            }
        }
    };

    /**
     * Registers this activity for the wrapper's events, then reads each descriptor of the
     * communications characteristic so onDescriptorRead enables notifications. After 200 ms it
     * writes the measures-count request.
     */
    void StartBGDownloadDataSession(BluetoothGattService service) {
        Log.d(TAG, "Starting Download for mBGDevice");
        mBGDevice.registerOnBGDeviceDownloadEventListener(this);
        for (BluetoothGattDescriptor desc : communicationsCharacteristic.getDescriptors()) {
            mConnGatt.readDescriptor(desc);
        }

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                SendMessage(mConnGatt, communicationsCharacteristic, mBGDevice.AskMeasuresCount());
            }
        }, 200);
    }

    /**
     * Reads only the client configuration descriptor of the access control point, which
     * onDescriptorRead answers by enabling indications; 500 ms later the data storage count
     * command is written.
     */
    void StartOGDownloadDataSession(BluetoothGattService service) {
        Log.d(TAG, "Starting Download for mOGDevice");
        mOGDevice.registerOnBGDeviceDownloadEventListener(this);

        BluetoothGattDescriptor desc = communicationsCharacteristic.getDescriptor(OGDeviceUuidInfo.CLIENT_CHARACTERISTIC_CONFIG_UUID);
        mConnGatt.readDescriptor(desc);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Sending message");
                SendMessage(mConnGatt, communicationsCharacteristic, OGCareProtocol.getDataStorageCount());
            }
        }, 500);
    }

    /**
     * Writes at once on the caller's thread; the boolean result of writeCharacteristic is not
     * checked.
     */
    void SendMessage(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] message) {
        characteristic.setValue(message);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Delayed variant: each call creates a new Timer, whose thread performs the write after
     * duration milliseconds.
     */
    void SendMessage(final BluetoothGatt _gattConn, final BluetoothGattCharacteristic _characteristic, final byte[] _message, int duration) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                _characteristic.setValue(_message);
                _gattConn.writeCharacteristic(_characteristic);
            }
        }, duration);
    }

    /**
     * Turns on local notification, then writes ENABLE_NOTIFICATION_VALUE to every descriptor of
     * the characteristic in a loop; the name argument is not used.
     */
    void EnableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String name) {
        gatt.setCharacteristicNotification(characteristic, true);
        for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(desc);
        }

    }

    /**
     * Returns null when the intent, its extras or the keyed parcelable is missing, and init then
     * finishes the activity.
     */
    private BluetoothDevice getBTDeviceExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        return (BluetoothDevice) extras.getParcelable(EXTRA_BLUETOOTH_DEVICE);
    }

    @Override
    public void onDownloadStarted(int measuresCount) {
        // BGDevice path: setting downloadStarted disarms the 2-second watchdog. The maximum is
        // half of measuresCount, matching chunk indexes that step by two per measure; a count of
        // 40 gives a maximum of 20. The first request, AskMeasureChunkWithIndex(0, 1), is sent 100
        // ms later.
        downloadStarted = true;
        changeProgressDialogTitle(downloadingDialogText);
        progressDialog.setMax(measuresCount / 2);
        Log.d(TAG, "DOWNLOAD OF " + measuresCount / 2 + " MEASURES STARTED.");
        byte[] bArray = mBGDevice.AskMeasureChunkWithIndex(0, 1);
        Log.d(TAG, "DOWNLOAD REQUEST MESSAGE: " + BleUtil.bytesToHex(bArray));
        SendMessage(mConnGatt, communicationsCharacteristic, bArray, 100);
    }

    @Override
    public void onOGCareDownloadStarted(int measuresCount) {
        // OGDevice path: disarms the watchdog and shows the dialog with the full count as maximum.
        // It then reads the measurement characteristic's configuration descriptor so
        // onDescriptorRead enables its notifications, and 500 ms later writes the request for all
        // measures.
        downloadStarted = true;
        showProgressDialog(downloadingDialogText, measuresCount);
        Log.d(TAG, "DOWNLOAD OF " + measuresCount + " MEASURES STARTED.");

        BluetoothGattDescriptor desc = notificationsCharacteristic.getDescriptor(OGDeviceUuidInfo.CLIENT_CHARACTERISTIC_CONFIG_UUID);
        mConnGatt.readDescriptor(desc);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "asking for all measures");
                SendMessage(mConnGatt, communicationsCharacteristic, OGCareProtocol.getAllMeasures());
            }
        }, 500);
    }

    @Override
    public void onDownloadProgress(int currentProgress, ArrayList<BGDeviceMeasure> downloadedMeasures) {
        // Progress is the size of the list received so far; currentProgress is not used.
        this.runOnUiThread(() -> {
            if (progressDialog != null)
                progressDialog.setProgress(downloadedMeasures.size());
        });
    }

    @Override
    public void onDownloadFinish(final ArrayList<BGDeviceMeasure> downloadedMeasures) {
        // The device command goes first: TurnOff for a BGDevice, deleteAllMeasures for an
        // OGDevice, each sent after 100 ms. The list is processed on a separate Timer, also after
        // 100 ms.
        if (mBGDevice != null) {
            Log.d(TAG, "TURNING OFF DEVICE");
            SendMessage(mConnGatt, communicationsCharacteristic, mBGDevice.TurnOff(), 100);
        }

        if(mOGDevice != null) {
            Log.d(TAG, "Deleting data");
            SendMessage(mConnGatt, communicationsCharacteristic, OGCareProtocol.deleteAllMeasures(), 100);
        }

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                // Walks backwards so that removing an element does not shift elements still to be
                // visited. A measure is dropped if AppManager already holds its time in
                // milliseconds as a string key, or if IsValid is false; for example, 4 measures
                // with index 1 stored and index 3 invalid leave indexes 0 and 2, edited in place.
                for(int i = downloadedMeasures.size() - 1; i >= 0; i--) {
                    BGDeviceMeasure measure = downloadedMeasures.get(i);
                    if(!AM.isMeasureInDB(Long.toString(measure.GetTimeMillis()))) {
                        if(!measure.IsValid())
                            downloadedMeasures.remove(measure);
                    } else {
                        downloadedMeasures.remove(measure);
                    }
                }

                BGDeviceMeasure measureToReturn = !downloadedMeasures.isEmpty() ? downloadedMeasures.get(0) : null;

                if (measureToReturn != null) {

                    // With more than one measure: if isPriorThan(10) is false for the first, that
                    // measure goes to the result screen and the others go to the diary; otherwise
                    // all are saved and the menu opens. A single measure only goes to the result
                    // screen and is not saved here, and an empty list opens the menu.
                    if (downloadedMeasures.size() > 1) {
                        if(!measureToReturn.isPriorThan(10)) {
                            downloadedMeasures.remove(measureToReturn);
                            SaveAllMeasuresToDiary(downloadedMeasures);
                            StartResultActivity(measureToReturn);
                        } else {
                            SaveAllMeasuresToDiary(downloadedMeasures);
                            GoBackToMenu();
                            return;
                        }
                    } else {
                        StartResultActivity(measureToReturn);
                    }
                } else {
                    GoBackToMenu();
                }
            }
        }, 100);
    }

    @Override
    public void onDeviceModelReceived(String deviceModel) {
        Log.d(TAG, "DEVICE MODEL RECEIVED: " + deviceModel);
    }

    @Override
    public void onFirstMeasureChunkReceived(ArrayList<BGDeviceMeasure> firstMeasures) {
        byte[] bArray;
        // BGDevice chunk loop, first half: the next request passes 2 with an index of two per
        // measure received, so 5 measures give index 10; a null or empty chunk restarts at index
        // 0.
        if (firstMeasures != null && !firstMeasures.isEmpty()) {
            int newIndex = firstMeasures.size() * 2;
            bArray = mBGDevice.AskMeasureChunkWithIndex(newIndex, 2);
            Log.d(TAG, "ASKING FOR SECOND MEASURE CHUNK WITH INDEX: " + newIndex);
        } else {
            bArray = mBGDevice.AskMeasureChunkWithIndex(0, 2);
            Log.d(TAG, "ASKING FOR SECOND MEASURE CHUNK WITH INDEX: " + 0);
        }

        Log.d(TAG, "ASKING FOR SECOND MEASURE CHUNK WITH INDEX: " + BleUtil.bytesToHex(bArray));
        SendMessage(mConnGatt, communicationsCharacteristic, bArray, 100);
    }

    @Override
    public void onSecondMeasureChunkReceived(ArrayList<BGDeviceMeasure> secondMeasures) {
        // Second half: asks again with 1 at two per measure received, so 3 measures give index 6;
        // an empty chunk gives index 2 rather than 0.
        int newIndex = secondMeasures.size() * 2;
        if (newIndex == 0)
            newIndex = 2;
        byte[] bArray = mBGDevice.AskMeasureChunkWithIndex(newIndex, 1);
        Log.d(TAG, "ASKING FOR FIRST MEASURE CHUNK WITH INDEX: " + newIndex);
        SendMessage(mConnGatt, communicationsCharacteristic, bArray, 100);
    }

    @Override
    public void onDeviceTurnedOff() {
        // Disconnecting leads to STATE_DISCONNECTED in onConnectionStateChange, which closes GATT
        // and finishes the activity.
        mConnGatt.disconnect();
        dismissProgressDialog();
    }

    @Override
    public void onMemoryCleared() {
        // Writes TurnOff at once, without the 100 ms delay that other commands use.
        SendMessage(mConnGatt, communicationsCharacteristic, mBGDevice.TurnOff());
    }

    /**
     * Opens the menu without finishing this activity.
     */
    private void GoBackToMenu() {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the glucose value as a string under "ris", for example 112 as "112", and the measure
     * object itself under "deviceMeasure", besides setting it on AppManager.
     */
    private void StartResultActivity(BGDeviceMeasure measureToReturn) {
        Bundle extras = new Bundle();
        extras.putString("ris", Integer.toString(measureToReturn.GetBloodGlucose()));
        AM.setGlicemiaAttuale(measureToReturn.GetBloodGlucose());
        AM.setTimemillis(measureToReturn.GetTimeMillis());

        // il valore glicemia attuale va salvato in appManager
        Intent intent = new Intent(this, RisultatoActivity.class);
        intent.putExtras(extras);
        intent.putExtra("deviceMeasure", measureToReturn);
        startActivity(intent);
    }

    /**
     * For each measure, AppManager's current glucose and time are set just before SaveToDiary is
     * called with the measure type as an int and the fixed arguments 0, an empty string and 0.
     */
    private void SaveAllMeasuresToDiary(ArrayList<BGDeviceMeasure> list) {
        for (BGDeviceMeasure measure : list) {
            AM.setGlicemiaAttuale(measure.GetBloodGlucose());
            AM.setTimemillis(measure.GetTimeMillis());
            int tipoInt = measure.GetMeasureType().toInt();
            AM.SaveToDiary(tipoInt, 0, "", 0);
        }
    }
}
