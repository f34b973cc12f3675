/*
 * Pushes a loaded firmware image to Bluetooth LE devices and tracks each transfer in a list. In
 * manual mode the checked lamps are queued, and in auto mode lamps reported later by LampManager
 * are queued; only lamps older than the file's version are kept. For each lamp, processLamp sends
 * a command three times and starts a 10-second LE scan. Scanned devices whose names match are
 * queued, and deviceOta streams the image to each one over GATT. Its progress callbacks, posted to
 * the main handler, update the rows through the static ViewHolder map and call processNextDevice.
 * When no device is left and the scan is over, processNextDevice moves on to processNextLamp. The
 * queues, currentDevice, currentLamp and processedDevices are shared by these steps, and hasJobs
 * reads them to block leaving while work remains.
 */
package com.telroto.lightcontrol.toolbox.ota;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.activity.EmptyActivity;
import com.telroto.lightcontrol.bluetooth.BleSppGattAttributes;
import com.telroto.lightcontrol.command.Status;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.ota.OtaService;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.view.ActionHeaderHolder;
import com.telroto.lightcontrol.widget.LampAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class OtaActivity extends AppCompatActivity {
    /**
     * Folder under FileHelper.RELATIVE_PATH where firmware .bin files are listed for the picker,
     * looked up for the last-used file and copied to when loaded from elsewhere.
     */
    public static final String OTA_RELATIVE_PATH = new File(FileHelper.RELATIVE_PATH, "Ota").getPath();
    /**
     * Gets the bytes acknowledged so far and the total size, with position == size meaning done. A
     * negative position is a failure code: -1 disconnected early, -2 service or characteristic
     * missing, -3 discovery failed, -4 a write failed.
     */
    interface ProgressListener {
        void progress( int position, int size );
    }

    private static final String TAG = "OTA";

    @BindView(R.id.btn_load_ota_file)
    Button btnLoad;

    @BindView(R.id.tv_ota_file)
    TextView textViewOtaFile;

    @BindView(R.id.tv_ota_status)
    TextView textViewOtaStatus;

    @BindView(R.id.btn_ota)
    Button btnOta;

    /**
     * Supplies the checked lamps that onOta walks through processCheckedLamps.
     */
    ActionHeaderHolder header = new ActionHeaderHolder( );
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        ButterKnife.bind( this );
        // The screen flag and the full wake lock acquired at the end of onCreate keep the device
        // awake through long transfers; the lock is released in onDestroy.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK, "gs:ota" );
        header.attachView( R.string.ota, this , false);
        header.showCheck();
        View btnBack = findViewById( R.id.btn_back_home );
        if( btnBack != null ){
            btnBack.setOnClickListener( v-> {
                if( checkExit() )
                    startActivity( new Intent( this, MainActivity.class ) );
            } );
        }

        // Must run before the adapter test below because it is what assigns mBluetoothAdapter.
        checkSystem();

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        mReceive = (ListView) findViewById(R.id.ble_rcv);
        mReceive.setAdapter(mLeDeviceListAdapter);

        // A file opened into this activity through an intent's data URI is loaded right away;
        // onNewIntent does the same for later intents.
        processIntent( getIntent() );
        wakeLock.acquire();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent( intent );
    }

    private void processIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            loadOtaFile(uri);
        }
    }

    /**
     * Shared by the back button and the home button, so neither can leave while a transfer or
     * queued work remains.
     */
    private boolean checkExit() {
        if( hasJobs()){
            Toast.makeText(this, R.string.ota_inprogress, Toast.LENGTH_LONG ).show();
            return false;
        }
        return true;
    }

    private boolean hasJobs() {
        // True while either queue holds work or a lamp or device is being handled; all four must
        // be empty or null to exit.
        return !deviceQueue.isEmpty() || currentDevice != null || !lampQueue.isEmpty() || currentLamp != null;
    }

    @Override
    public void onBackPressed() {
        if( checkExit())
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LampManager.removeLampFieldChangedListener( "new", newLampListener );
        // The map is static, so it is emptied here to drop rows that belong to this destroyed
        // activity.
        ViewHolder.viewHolderMap.clear();
        header.detach();
        wakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Offers to reload the file name saved by loadOtaFile, but only when no image is loaded
        // yet and that name still resolves to a URI in the OTA folder.
        if (otaData == null) {
            String lastOtaFile = getSharedPreferences("OtaManager", 0).getString("LastOtaFile", "");
            if (!lastOtaFile.isEmpty()) {
                Uri uri = FileHelper.getExternalFileUri(this, lastOtaFile, OTA_RELATIVE_PATH);
                if (uri != null) {
                    String content = getString(R.string.load_last_ota_file, lastOtaFile);
                    new MaterialDialog.Builder(this).
                            title(R.string.confirm_title).
                            content( content ).
                            positiveText(R.string.yes).
                            negativeText(R.string.no).
                            onPositive((dialog, which) -> loadOtaFile(uri)).
                            show();
                }
            }
        }
    }

    private void deviceOta(BluetoothDevice device){
        if( otaData == null){
            Toast.makeText(this, R.string.no_ota_file, Toast.LENGTH_LONG).show();
            return;
        }

        // Set before the transfer starts so that hasJobs and addDevice see a device in progress
        // and do not start a second one.
        currentDevice = device;
        this.updateDeviceStatus( currentDevice, Status.PROCESSING );
        int position = mLeDeviceListAdapter.findDevice( device );
        if( position >= 0)
            mReceive.smoothScrollToPosition( position );
        // GATT callbacks run off the main thread, so every progress report is posted to mHandler
        // before it touches views or the queues.
        deviceOta(this, currentDevice, otaData, (p, s) -> mHandler.post(() -> {
            ViewHolder holder = ViewHolder.findViewHolder( device );
            // On failure the device is marked ERROR and the next device starts. addDevice accepts
            // an ERROR device again if a later scan finds it.
            if( p < 0 ){
                updateDeviceStatus( device, Status.ERROR );
                Log.i(TAG, "Ota failed " + device.getName() +"(" + device.getAddress() + ")" );
                processNextDevice();
                return;
            }

            // Percent of bytes acknowledged; for example, p = 40 and s = 200 gives a progress of
            // 20.
            if( holder != null )
                holder.progressUpgrade.setProgress(100 * p / s);
            // Completion counts toward the finished total shown in the status text; that total is
            // reset by onCountReset.
            if( p == s ) {
                updateDeviceStatus( device, Status.DONE );
                Log.i(TAG, "Upgrade done " + device.getName() +"(" + device.getAddress() + ")" );
                processNextDevice();
                finished ++;
                textViewOtaStatus.setText(  getString( R.string.ota_count, finished ));
            }
        }));
    }

    private void updateDeviceStatus(BluetoothDevice device, Status status) {
        // Stored by address so getView can restore the status when a recycled row is bound to this
        // device again.
        processedDevices.put( device.getAddress(), status );
        ViewHolder holder = ViewHolder.findViewHolder( device );
        if( holder != null )
            holder.updateStatus( status );
    }

    /**
     * Connects to the device and writes data in chunks of at most 20 bytes. Each next chunk is
     * sent only from onCharacteristicWrite after the previous one succeeds, so only one write is
     * pending at a time.
     */
    private static void deviceOta(Context context, BluetoothDevice device, byte data[], ProgressListener progressListener ){
        Log.i(TAG, "connectGatt " + device.getName() + "(" + device.getAddress() + ")" );
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            // Bytes the device has acknowledged so far; compared with size to decide whether to
            // write more, close, or treat a disconnect as an error.
            int position = 0;
            final int size = data.length;
            private BluetoothGattCharacteristic writeCharacteristic;
            boolean noResponse = false;
            // Holds the first error code so that the listener is told, and the connection closed,
            // only once.
            private int errNo = 0;

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                Log.i(TAG, "onConnectionStateChange " + device.getName() + "(" + device.getAddress() + "): " + (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));
                if( newState == BluetoothProfile.STATE_CONNECTED)
                    gatt.discoverServices();
                else if( newState == BluetoothProfile.STATE_DISCONNECTED ){
                    // A disconnect after every byte was acknowledged is normal, because the code
                    // closes the connection itself on completion; an earlier disconnect reports
                    // -1.
                    if( size != position){
                        error(gatt, -1 );
                    }
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BluetoothRssi", String.format("BluetoothGat ReadRssi[%d]", rssi));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                Log.i(TAG, "onServicesDiscovered " + device.getName() + "(" + device.getAddress() + "): " + ( status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed" ));

                if(status == BluetoothGatt.GATT_SUCCESS){
                    // Looks up the write characteristic and falls back to the notify
                    // characteristic. Writing starts only when one of them exists; otherwise the
                    // result is -2.
                    BluetoothGattService service = gatt.getService( UUID.fromString( BleSppGattAttributes.BLE_SPP_Service ));
                    if( service != null ){
                        Log.i(TAG, "found BLE_SPP_Service" + device.getName() + "(" + device.getAddress() + ")" );
                        writeCharacteristic = service.getCharacteristic( UUID.fromString( BleSppGattAttributes.BLE_SPP_Write_Characteristic ));
                        if( writeCharacteristic == null )
                            writeCharacteristic = service.getCharacteristic( UUID.fromString( BleSppGattAttributes.BLE_SPP_Notify_Characteristic ));
                        if( writeCharacteristic != null ){
                            int flag = writeCharacteristic.getProperties();
                            noResponse = (flag & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                            write(gatt);
                        } else {
                            error( gatt , -2 );
                        }
                    } else {
                        Log.i(TAG, "not found BLE_SPP_Service" + device.getName() + "(" + device.getAddress() + ")" );
                        error( gatt , -2 );
                    }
                } else {
                    error( gatt, -3 );
                }
            }

            // The listener call and gatt.close happen only while errNo is still 0. Later errors
            // just overwrite errNo.
            private void error(BluetoothGatt gatt, int error) {
                if( errNo == 0 ) {
                    if( progressListener != null )
                        progressListener.progress(error, size);
                    gatt.close();
                }
                errNo =  error;
            }

            private void write(BluetoothGatt gatt) {
                if( writeCharacteristic != null ) {
                    // Send the next chunk of at most 20 bytes
                    int len = size - position;
                    if ( len > 20 )
                        len = 20;
                    // The end index of copyOfRange is exclusive, so this copies bytes position
                    // through position + len - 1.
                    byte temp[] = Arrays.copyOfRange( data, position, len + position );
                    writeCharacteristic.setValue( temp );
                    gatt.writeCharacteristic( writeCharacteristic);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status ) {
                if( status == BluetoothGatt.GATT_SUCCESS){
                    // Moves forward by the length of the value just written, which is the chunk
                    // set in write.
                    position += characteristic.getValue().length;
                    // Positions are multiples of 20 until the last chunk, so besides the final
                    // line a log line appears only when the position is a multiple of 1280, the
                    // smallest multiple of both 20 and 256.
                    if( position == size || (position & 0xff) == 0)
                        Log.i(TAG, "onCharacteristicWrite " + device.getName() + "(" + device.getAddress() + "): " + position + "/" + size);
                    if( progressListener != null )
                        progressListener.progress( position, size );
                    // Sends the next chunk while bytes remain; otherwise it closes the connection,
                    // and that later disconnect reports no error because position equals size.
                    if( position < size )
                        write( gatt );
                    else
                        gatt.close();
                }
                else {
                    Log.i(TAG, "onCharacteristicWrite " + device.getName() + "(" + device.getAddress() + "): " + "failed");
                    error(  gatt, -4 );
                }
            }
        };

        // From API 23 the transport is forced to LE so that dual-mode devices connect over LE.
        if (Build.VERSION.SDK_INT >= 23) {
            device.connectGatt( context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else
            device.connectGatt( context, false, callback );
    }

    /**
     * Finishes the activity when BLE or an adapter is missing; otherwise it asks for coarse
     * location, which LE scanning needs from Android M on.
     */
    private void checkSystem(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else
            mayRequestLocation();
    }

    private void mayRequestLocation() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, R.string.ble_need_location, Toast.LENGTH_LONG).show();
            }
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @OnClick(R.id.btn_ota)
    void onOta(View view){
        if( otaData == null){
            Toast.makeText(this, R.string.no_ota_file, Toast.LENGTH_LONG).show();
            return;
        }
        clearDeviceList();
        header.processCheckedLamps( this::addLamp );
    }

    /**
     * Queues a device only if it has never been seen or its last attempt failed; devices that are
     * IDLE, PROCESSING or DONE are ignored when a scan finds them again. Starts the transfer at
     * once when no device is being handled.
     */
    private void addDevice(BluetoothDevice device) {
        String addr = device.getAddress();
        if( !processedDevices.containsKey( addr ) || processedDevices.get( addr ) == Status.ERROR ) {
            mLeDeviceListAdapter.addDevice(device);
            processedDevices.put( addr, Status.IDLE );
            deviceQueue.offer( device );
            if( currentDevice == null )
                processNextDevice();
        }
    }

    /**
     * When the queue is empty it clears currentDevice and moves to the next lamp only if the scan
     * has ended; during a scan, the scan-timeout task moves on instead.
     */
    private void processNextDevice() {
        if( !deviceQueue.isEmpty())
            deviceOta( deviceQueue.remove() );
        else {
            currentDevice = null;
            if (!mScanning)
                processNextLamp();
        }
    }

    private void addLamp( Lamp lamp, String key, LampManager.ILampFieldChangedListener.From from ){
        addLamp( lamp );
    }

    private void addLamp( Lamp lamp ) {
        // Only lamps whose version is below the file's version are queued. The uuid string in
        // processedLamps keeps a lamp from being queued twice until clearDeviceList resets the
        // set.
        if(OtaService.getLampVersion(lamp) < otaVersion) {
            String uuid = lamp.getAddress().uuidToString();
            if( !processedLamps.contains( uuid )) {
                processedLamps.add( uuid );
                lampQueue.offer( lamp );
                if( currentLamp == null )
                    processNextLamp();
            }
        }
    }

    /**
     * Clearing currentLamp when the queue is empty lets the next addLamp start processing again at
     * once.
     */
    void processNextLamp() {
        if( !lampQueue.isEmpty() )
            processLamp( lampQueue.remove() );
        else
            currentLamp = null;
    }

    /**
     * Starts the 10-second scan, then sends the same one-byte command now and again after 1 and 2
     * seconds. Matching devices that appear during the scan are queued by the scan callback.
     */
    void processLamp( Lamp lamp ){
        Log.i(TAG, "processing lamp " + lamp.getAddress().toString() );
        currentLamp = lamp;
        scanLeDevice( true );
        Runnable task = () -> LampManager.sendLampCommand( lamp, LampManager.createOneByteEntityCommand(0xf, 1 ));
        task.run();
        mHandler.postDelayed( task, 1000 );
        mHandler.postDelayed( task, 2000 );
    }

    /**
     * Disables both buttons and subscribes newLampListener under the key "new", so lamps that
     * LampManager reports later go through addLamp until stopAutoOta.
     */
    void startAutoOta(){
        if( otaData == null){
            Toast.makeText(this, R.string.no_ota_file, Toast.LENGTH_LONG).show();
            return;
        }
        if( autoProcessing )
            return;
        autoProcessing = true;
        btnLoad.setEnabled( false );
        btnOta.setEnabled( false );
        clearDeviceList();
        LampManager.addLampFieldChangedListener("new", newLampListener );
    }

    /**
     * The visible list keeps the device in progress and the queued devices. processedDevices is
     * kept, so devices already done are still skipped, while processedLamps is emptied so lamps
     * can be queued again.
     */
    private void clearDeviceList() {
        mLeDeviceListAdapter.clear();
        BluetoothDevice device = currentDevice;
        if( device != null )
            mLeDeviceListAdapter.addDevice( device );
        for( BluetoothDevice device1 : deviceQueue ){
            mLeDeviceListAdapter.addDevice( device1 );
        }
        processedLamps.clear();
    }

    @OnClick( R.id.btn_auto_ota )
    void onAutoOta( View view ){
        if( autoProcessing )
            stopAutoOta();
        else
            startAutoOta();
    }

    /**
     * Unsubscribes and drops pending lamps and devices, but the lamp or device already in progress
     * is left to finish.
     */
    private void stopAutoOta() {
        autoProcessing = false;
        LampManager.removeLampFieldChangedListener( "new", newLampListener );
        lampQueue.clear();
        deviceQueue.clear();
        btnLoad.setEnabled( true );
        btnOta.setEnabled( true );
    }

    @OnClick( R.id.btn_load_ota_file )
    void onLoadOtaFile( View view ){
        // Lists the .bin files in the OTA folder for picking, with an option to open another file;
        // when there are none, the file picker opens directly with request code 100.
        String[] listFiles = FileHelper.listExternalFiles(this,
                OTA_RELATIVE_PATH,
                ".bin");
        if (listFiles != null && listFiles.length > 0) {
            new MaterialDialog.Builder(this).
                    title(R.string.load_ota_title).
                    items(listFiles)
                    .itemsCallback((dialog, itemView, position, text) -> {
                        Uri uri = FileHelper.getExternalFileUri(OtaActivity.this, listFiles[position], OTA_RELATIVE_PATH);
                        loadOtaFile(uri);
                    }).
                    neutralText(R.string.open_other_file).
                    onNeutral((dialog, which) -> EmptyActivity.openForResult(this, 100, (requestCode, uri) -> loadOtaFile(uri))).
                    negativeText(R.string.cancel).
                    show();
        } else
            EmptyActivity.openForResult(this, 100, (requestCode, uri) -> loadOtaFile(uri));
    }

    @OnClick( R.id.btn_count_reset )
    void onCountReset( View view ){
        finished = 0;
        textViewOtaStatus.setText(  getString( R.string.ota_count, finished ));
    }

    /**
     * Reads the bytes through FileHelper and takes the version from the file name through
     * OtaService. It copies the file into the OTA folder and saves its name as LastOtaFile only
     * when the source URI differs from that folder's URI for the same name, so reloading the saved
     * copy does not rewrite it.
     */
    private void loadOtaFile(Uri uri) {
            try {
                if (uri != null) {
                    FileHelper.readUri(OtaActivity.this, uri, FileHelper.createInputFromBinaryReader(OtaActivity.this, (content) -> {
                        otaData = content.getContent();
                        otaFile = content.getName();
                        otaVersion = OtaService.getOtaFileVersion( otaFile );
                        textViewOtaFile.setText( otaFile );
                        Log.i(TAG, "ota file loaded " + otaFile);
                        if( !uri.equals( FileHelper.getExternalFileUri( OtaActivity.this, otaFile, OTA_RELATIVE_PATH))) {
                            FileHelper.writeExternalFile(OtaActivity.this, otaFile, OTA_RELATIVE_PATH, (outputStream) -> {
                                outputStream.write(otaData);
                            });
                            SharedPreferences preferences = OtaActivity.this.getSharedPreferences("OtaManager", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("LastOtaFile", otaFile);
                            editor.apply();
                        }
                    }));
                }
            } catch (Exception e) {
                // On failure the error is only printed and any image loaded earlier stays in use.
                e.printStackTrace();
            }
    }

    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True during the 10-second scan; processNextDevice checks it so that it does not start the
     * next lamp while the scan can still find devices.
     */
    private boolean mScanning;
    /**
     * Runs on the main looper, for progress updates, the repeated lamp commands and the scan
     * timeout.
     */
    private Handler mHandler = new Handler( Looper.getMainLooper() );
    private ListView mReceive;
    private LeDeviceListAdapter mLeDeviceListAdapter;


    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // On timeout it stops the scan and moves to the next lamp only if no transfer is
            // running; otherwise processNextDevice moves on once the device queue drains.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    invalidateOptionsMenu();
                    if( currentDevice == null )
                        processNextLamp();
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            // Only devices with this fixed name prefix are taken. addDevice runs on the UI thread
            // because it changes the adapter and the queues.
            if( name != null && name.startsWith( "GS2BWV" ) ){
                Log.i(TAG, "device found " + name + "(" + device.getAddress() + ")" );
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addDevice( device );
                    }
                });
            }
        }
    };

      /**
       * Holds the devices shown in the list. contains and indexOf use BluetoothDevice equality,
       * which compares addresses, so each address appears only once.
       */
      private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflater;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflater = OtaActivity.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                notifyDataSetChanged();
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rebinding a recycled row resets it to IDLE through attach. The status saved in
         * processedDevices is then applied so the row shows the real state of its device.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_ble, null);
                viewHolder = new ViewHolder( view );
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);

            viewHolder.attach(device);
            String address = device.getAddress();
            if( processedDevices.containsKey( address ))
                viewHolder.updateStatus( processedDevices.get( address ));
            return view;
        }


        public int findDevice(BluetoothDevice device) {
            return mLeDevices.indexOf( device );
        }
    }

    /**
     * The static map from address to bound row lets progress callbacks update the row of a device
     * without searching the list; the lookup returns null when no row is bound to that address.
     */
    static class ViewHolder {
        static Map<String, ViewHolder> viewHolderMap = new HashMap<>();
        static ViewHolder findViewHolder( BluetoothDevice device ) {
            String address = device.getAddress();
            if( viewHolderMap.containsKey( address ))
                return viewHolderMap.get( address );
            return null;
        }

        final View itemView;
        BluetoothDevice device;
        TextView textViewDeviceAddress;
        TextView textViewDeviceName;
        ProgressBar progressUpgrade;
        ImageView upgradeStatus;
        ViewHolder( View view ){
            this.itemView = view;
            textViewDeviceAddress = (TextView) view.findViewById(R.id.device_address);
            textViewDeviceName  = (TextView) view.findViewById(R.id.device_name);
            progressUpgrade  = (ProgressBar) view.findViewById(R.id.progress_bar);
            upgradeStatus  = view.findViewById(R.id.upgrade_status);
        }

        public void attach( BluetoothDevice device ){
            // The old address is unmapped only if it still points to this holder, because another
            // recycled holder may have claimed that address since.
            if( this.device != null && viewHolderMap.get( this.device.getAddress() ) == this )
                viewHolderMap.remove( this.device.getAddress() );
            this.device = device;
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0)
                textViewDeviceName.setText( deviceName );
            else
                textViewDeviceName.setText( R.string.unknown_device);
            String address = device.getAddress();
            viewHolderMap.put( address, this );
            textViewDeviceAddress.setText( address );
            updateStatus( Status.IDLE);
        }

        /**
         * Maps status to a pair of view states, selected and activated: PROCESSING is (false,
         * true), DONE is (true, true), ERROR is (true, false), and anything else is (false,
         * false). The icon drawable is then animated.
         */
        void updateStatus(Status status) {
            boolean selected;
            boolean activated;

            switch( status ){
                case PROCESSING:
                    selected = false;
                    activated = true;
                    break;
                case DONE:
                    selected = true;
                    activated = true;
                    break;
                case ERROR:
                    selected = true;
                    activated = false;
                    break;
                default:
                    selected = false;
                    activated = false;
                    break;
            }
            upgradeStatus.setActivated( activated );
            upgradeStatus.setSelected( selected );
            LampAdapter.animateDrawable( upgradeStatus.getDrawable() );
        }
    }

    /**
     * Non-null while a transfer to this device is running; hasJobs, addDevice and
     * processNextDevice read it.
     */
    BluetoothDevice currentDevice;
    /**
     * Non-null from processLamp until the lamp queue runs empty, which keeps addLamp from starting
     * a second lamp.
     */
    Lamp currentLamp;

    byte[] otaData;
    private String otaFile;
    /**
     * Version taken from the loaded file's name; addLamp queues only lamps reporting less than
     * this.
     */
    private int otaVersion;
    PowerManager.WakeLock wakeLock = null;
    /**
     * Number of devices finished since the last reset by onCountReset.
     */
    private int finished = 0;
    boolean autoProcessing = false;

     LampManager.ILampFieldChangedListener newLampListener = (lamp, key, from) -> addLamp( lamp, key, from );
    Queue<Lamp> lampQueue = new LinkedList<>();
    /**
     * Uuid strings of lamps already queued, emptied by clearDeviceList.
     */
    Set<String> processedLamps = new HashSet<>();
    Queue<BluetoothDevice> deviceQueue = new LinkedList<>();
    /**
     * Last status of each device address, which drives whether addDevice re-queues it and what
     * getView shows.
     */
    Map<String, Status> processedDevices = new HashMap<>();
    }
