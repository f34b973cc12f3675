/*
 * Flashes a loaded firmware file over Bluetooth LE to devices found near each queued lamp. addLamp
 * queues lamps and processLamp takes them one at a time: it sends the lamp a command, then scans
 * for ten seconds. The scan callback hands each device whose name matches to addDevice, which
 * queues it with the current package. processNextDevice connects to one device at a time over GATT
 * and writes the package in chunks of up to 20 bytes. Progress is kept in DeviceStatus.position,
 * and listeners are told of each change on the main looper; the next lamp starts only once the
 * scan has ended and the device queue is empty.
 */
package com.telroto.lightcontrol.ota;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.bluetooth.BleSppGattAttributes;
import com.telroto.lightcontrol.command.Status;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.NotificationHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtaService extends Service {
  private static final String TAG = "OtaService";
  public static final String OTA_MANAGER = "OtaManager";
  public static final String LAST_OTA_FILE_ITEM = "LastOtaFile";
  /**
   * Request code passed with the enable-Bluetooth intent started from the active activity; nothing
   * in this class reads the result.
   */
  private static final int REQUEST_ENABLE_BT = 1;


  /**
   * Main-looper handler. Scan results, listener notifications and the step to the next device are
   * all posted here, so the shared queues and current* fields are changed from one thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Created in onCreate but not held until a write characteristic is found. It is released when
   * the last chunk is acknowledged or when the first error is reported.
   */
  PowerManager.WakeLock wakeLock = null;

  /**
   * Starts the service first, then binds to it. Because it was started, the service keeps running
   * after the binding is dropped again in onServiceConnected. The consumer receives the instance
   * through the local binder cast, which only works when the caller is in the same process.
   */
  public static void createService(Context context, Consumer<OtaService> consumer) {
    final Intent intent = new Intent();
    intent.setClassName(context, OtaService.class.getCanonicalName());

    ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        OtaService otaService = ((OtaService.ServiceBinder) service).getService();
        consumer.accept(otaService);

        // A service started with startForegroundService must call startForeground soon afterwards
        // or Android stops it. This call satisfies that rule once the binding is ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Intent notificationIntent = new Intent(otaService, OtaService.class);
          PendingIntent pendingIntent = PendingIntent.getService(otaService, 0, notificationIntent,
              0);

          Notification notification = NotificationHelper.createNotification(otaService,
              "ota", R.string.ota, pendingIntent);
          otaService.startForeground(1, notification);
        }
        // The binding was only needed to reach the instance, so it is dropped right after the
        // consumer has run.
        context.unbindService(this);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }

    context.bindService(intent, connection, Service.BIND_AUTO_CREATE);
  }

  /**
   * Runs from onCreate and needs an activity that the application reports as active, since the
   * toasts and requests go through it. If there is no adapter it returns early and
   * bluetoothAdapter stays null.
   */
  private void checkSystem() {
    Activity activity = getActiveActivity();

    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
    }

    // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
    // BluetoothAdapter through BluetoothManager.
    final BluetoothManager bluetoothManager =
        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();

    if (bluetoothAdapter == null) {
      Toast.makeText(activity, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
      return;
    }

    // Only asks the user to turn Bluetooth on and does not wait for the answer; the service
    // carries on regardless.
    if (!bluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    mayRequestLocation(activity);
  }

  private Activity getActiveActivity() {
    LightControlApplication app = LightControlApplication.getApp(this);
    return app.getActiveActivity();
  }

  /**
   * On Android 6 and later, coarse location must be granted at runtime for LE scans to report
   * devices. A rationale toast is shown first when the system says one is due.
   */
  private void mayRequestLocation(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
          Toast.makeText(activity, R.string.ble_need_location, Toast.LENGTH_LONG).show();
        }
        activity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    checkSystem();

    PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
    // Wake lock tagged for OTA use; it is acquired in onServicesDiscovered before the first chunk
    // is written.
    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "gs:ota");
  }

  // Stops scanning after 10 seconds.
  private static final long SCAN_PERIOD = 10000;

  /**
   * Set by checkSystem and used to start and stop LE scans.
   */
  private BluetoothAdapter bluetoothAdapter;
  /**
   * True while a scan is running. processNextDevice checks it so the next lamp is not started
   * before the scan timeout fires.
   */
  private boolean scanning;
  // Device scan callback.
  private final BluetoothAdapter.LeScanCallback scanCallback =
      new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
          String name = device.getName();

          // Only devices whose advertised name has this prefix are taken; unnamed devices are
          // ignored.
          if (name != null && name.startsWith("GS2BWV")) {
            Log.i(TAG, "device found " + name + "(" + device.getAddress() + ")");
            // Posted to the main looper. The lambda reads currentPackage when it runs, not when
            // the scan result arrives, and that package's name is the key into packageMap.
            handler.post(() -> addDevice(device,
                currentPackage != null ? currentPackage.getName() : null, rssi));
          }
        }
      };

  /**
   * Takes four underscore-separated numbers after a V. For "LampV1_2_3_4_x.bin" the groups are 1,
   * 2, 3 and 4. Text is required both before the V and after the last underscore.
   */
  private static final Pattern otaFileNamePattern = Pattern.compile("" +
      ".+V" +
      "(\\d+)" + // major
      "_" +
      "(\\d+)" + // minor
      "_" +
      "(\\d+)" + // version
      "_" +
      "(\\d+)" + // release
      "_" +
      ".+"
  );


  ServiceBinder serviceBinder = new ServiceBinder();

  @Override
  public IBinder onBind(Intent intent) {
    return serviceBinder;
  }

  /**
   * Local binder that returns the service itself; createService casts the IBinder to this type.
   */
  class ServiceBinder extends Binder {
    OtaService getService() {
      return OtaService.this;
    }
  }

  public interface IDeviceStatus {
    /**
     * Call When some device of selected device is changed
     * @param device null when lamp is changed, otherwise device is provided
     */
    void deviceStatusChanged(BluetoothDevice device);
  }


  /**
   * Listener list that delivers a single argument by reflection rather than through a typed call,
   * so one class can serve any listener interface with one void one-argument method.
   */
  static class SingleParameterListeners<Interface, Type> {

    List<Interface> listeners = new ArrayList<>();

    /**
     * Register listener.
     */
    public void addListener(Interface listener) {
      // Duplicates are detected with equals, so registering the same listener twice has no effect.
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }

    /**
     * Unregister listener.
     */
    public void removeListener(Interface listener) {
      listeners.remove(listener);
    }


    private void callListener(Interface listener, Type arg) {
      // Only methods declared directly on the listener's concrete class are seen; inherited ones
      // are not.
      Method[] methods = listener.getClass().getDeclaredMethods();
      try {
        // A listener class declaring exactly one method gets it called directly. Otherwise the
        // first void one-argument method that accepts arg is used. A null arg matches a method
        // declared by one of this service's listener interfaces.
        if (methods.length == 1) {
          methods[0].invoke(listener, arg);
        } else {
          for (Method method : methods) {
            if (method.getReturnType().equals(void.class)) {

              Class<?>[] parameters = method.getParameterTypes();
              if (parameters.length == 1 && (arg == null
                  ? isListenerMethod(listener, method) : parameters[0].isInstance(arg))) {
                method.invoke(listener, arg);
                return;
              }
            }
          }
        }
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
        // An exception thrown by the listener itself becomes an Error. This stops notify from
        // reaching the remaining listeners, whereas an access failure is only printed.
        throw new Error("Invalid listener", e);
      }
    }

    /**
     * Looks only at interfaces the listener's class implements directly and that are nested in
     * OtaService. getMethod throws when the interface has no matching name and parameter types.
     */
    private static boolean isListenerMethod(Object listener, Method method) {
      for (Class<?> type : listener.getClass().getInterfaces()) {
        if (type.getEnclosingClass() == OtaService.class) {
          try {
            type.getMethod(method.getName(), method.getParameterTypes());
            return true;
          } catch (NoSuchMethodException e) {
            // Not declared by this interface.
          }
        }
      }
      return false;
    }

    public void notify(Type arg) {
      for (Interface listener : listeners) {
        callListener(listener, arg);
      }
    }
  }

  SingleParameterListeners<IDeviceStatus, BluetoothDevice> deviceStatusListeners =
      new SingleParameterListeners<>();

  public void addListener(IDeviceStatus listener) {
    deviceStatusListeners.addListener(listener);
  }

  public void removeListener(IDeviceStatus listener) {
    deviceStatusListeners.removeListener(listener);
  }

  /**
   * GATT callbacks call this from outside the main thread, so delivery is posted to keep listeners
   * on the main looper.
   */
  private void notifyListener(BluetoothDevice device) {
    handler.post(() -> deviceStatusListeners.notify(device));
  }

  /**
   * Loaded packages keyed by file name. Loading a file with the same name replaces the earlier
   * entry.
   */
  Map<String, FileHelper.BinaryContent> packageMap = new HashMap<>();

  /**
   * A null URI is ignored. Reading is handed to FileHelper, and addOtaFile runs with the content
   * once it has been read.
   */
  public void loadOtaFile(Uri selectedFileUri, Consumer<String> updated) {
    if (selectedFileUri != null) {
      FileHelper.readUri(
          this,
          selectedFileUri,
          FileHelper.createInputFromBinaryReader(this, content -> addOtaFile(content, updated)));
    }
  }


  private void addOtaFile(FileHelper.BinaryContent content, Consumer<String> updated) {
    String name = content.getName();
    packageMap.put(name, content);
    // The file loaded most recently becomes the one assigned to devices found from now on.
    currentPackage = content;
    if (updated != null) {
        updated.accept(name);
    }
    Log.i(TAG, "ota file loaded " + name);
  }


  public Lamp getCurrentLamp() {
    return currentLamp;
  }

  public BluetoothDevice getCurrentDevice() {
    return currentDevice != null ? currentDevice.device : null;
  }

  /**
   * Looks the device up by its address, so a device seen again in a later scan maps to the same
   * entry.
   */
  public DeviceStatus getDevice(BluetoothDevice device) {
    String address = device.getAddress();
    if (processedDevices.containsKey(address)) {
      return processedDevices.get(address);
    }
    return null;
  }

  public Collection<DeviceStatus> getDeviceList() {
    return processedDevices.values();
  }

  public void clearDeviceList() {
    processedDevices.clear();
    deviceQueue.clear();
  }

  /**
   * Maps position to a state. Negative values are error codes, 0 means waiting and the package
   * length means finished. Anything else, including the 1 set when connecting, counts as
   * processing. An entry with no package has position -5 and returns ERROR before the package
   * length is read.
   */
  public Status getDeviceStatus(BluetoothDevice device) {
    DeviceStatus deviceStatus = getDevice(device);
    if (deviceStatus != null) {
      int position = deviceStatus.position;
      if (position < 0) return Status.ERROR;
      if (position == 0) return Status.IDLE;
      if (position == deviceStatus.otaPackage.getContent().length) return Status.DONE;

      return Status.PROCESSING;
    } else {
      return Status.ERROR;
    }
  }

  public int getDeviceProgress(BluetoothDevice device) {
    DeviceStatus deviceStatus = getDevice(device);
    if (deviceStatus != null) {
      int position = deviceStatus.position;
      if (position <= 0) return 0;
      // The long multiply stops 100 × position from overflowing int on large packages. For
      // example, 512 of 2048 bytes gives 51200 / 2048 = 25.
      return (int)(100L * position / deviceStatus.otaPackage.getContent().length);
    } else {
      return 0;
    }
  }

  private void addDevice(BluetoothDevice device, String name, int rssi) {
    String address = device.getAddress();
    DeviceStatus deviceStatus;
    // A device seen for the first time gets the current lamp and the package for the given name.
    // Its position starts at -5 when no such package is loaded.
    if (!processedDevices.containsKey(address)) {
      deviceStatus = new DeviceStatus();
      deviceStatus.device = device;
      deviceStatus.lamp = currentLamp;
      deviceStatus.otaPackage = packageMap.get(name);
      deviceStatus.rssi = rssi;
      processedDevices.put(address, deviceStatus);

      if (deviceStatus.otaPackage == null) {
        deviceStatus.position = -5;
      } else {
        deviceStatus.position = 0;
      }

      notifyListener(device);
    } else {
      deviceStatus = processedDevices.get(address);
      // A device seen again after a failure is reset to 0 so it is tried once more. A device that
      // is in progress or done keeps its position and is not queued again.
      if (deviceStatus.position < 0) deviceStatus.position = 0;

      deviceStatus.rssi = rssi;
    }

    if (deviceStatus.position == 0) {
      deviceQueue.offer(deviceStatus);
      // Starts at once only when no device is being flashed. Otherwise the finishing device's
      // handler post reaches this queue.
      if (currentDevice == null) {
        processNextDevice();
      }
    }
  }

  private void processNextDevice() {
    if (!deviceQueue.isEmpty()) {
      DeviceStatus device = deviceQueue.remove();
      deviceOta(device);
    } else {
      // With no device left and the scan already over, the next lamp starts. While the scan is
      // still running, its timeout starts the next lamp instead.
      currentDevice = null;
      if (!scanning) {
        processNextLamp();
      }
    }
  }

  private void deviceOta(DeviceStatus deviceStatus) {

    currentDevice = deviceStatus;
    // Moving from 0 to 1 marks the device as processing and stops addDevice from queueing it again
    // while the connection is set up.
    deviceStatus.position = 1;

    BluetoothDevice device = deviceStatus.device;

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

      // Bytes acknowledged so far on this connection; it is copied into deviceStatus.position
      // after each successful write.
      int position = 0;
      final byte[] data = deviceStatus.otaPackage.getContent();
      final int size = data.length;

      private BluetoothGattCharacteristic writeCharacteristic;
      boolean noResponse = false;
      private int errNo = 0;

      // Only the first error on a connection records its code, notifies, closes GATT, releases the
      // wake lock and moves to the next device. Later errors just overwrite errNo, so the queue
      // advances only once.
      private void error(BluetoothGatt bluetoothGatt, int code) {
        if (errNo == 0) {
          deviceStatus.position = code;
          notifyListener(device);
          bluetoothGatt.close();
          if (wakeLock.isHeld()) {
            wakeLock.release();
          }
          handler.post(() -> processNextDevice());
        }
        errNo = code;
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, "onServicesDiscovered " + device.getName() + "(" + device.getAddress() + "): " +
            (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "Failed"));
        if (status == BluetoothGatt.GATT_SUCCESS) {

          UUID serviceID = UUID.fromString(BleSppGattAttributes.BLE_SPP_Service);
          BluetoothGattService service = gatt.getService(serviceID);
          if (service != null) {
            Log.i(TAG, "found BLE_SPP_Service" + device.getName() + "(" + device.getAddress() + ")");
            UUID characteristicUUID =
                UUID.fromString(BleSppGattAttributes.BLE_SPP_Write_Characteristic);
            writeCharacteristic = service.getCharacteristic(characteristicUUID);

            // If the device has no write characteristic, the notify characteristic is used as the
            // write target instead.
            if (writeCharacteristic == null) {
              characteristicUUID =
                  UUID.fromString(BleSppGattAttributes.BLE_SPP_Notify_Characteristic);
              writeCharacteristic = service.getCharacteristic(characteristicUUID);
            }

            if (writeCharacteristic != null) {
              int properties = writeCharacteristic.getProperties();

              noResponse =  (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
              // Held from the first chunk until completion or the first error, so the transfer
              // continues with the screen off.
              wakeLock.acquire();
              write(gatt);
            } else {
              error(gatt, DeviceStatus.SERVICE_NOT_FOUND);
            }
          } else {
            Log.i(TAG, "not found BLE_SPP_Service" + device.getName() + "(" + device.getAddress() + ")");
            error(gatt, DeviceStatus.SERVICE_NOT_FOUND);
          }

        } else {
          error(gatt, DeviceStatus.SERVICE_DISCOVER_FAILED);
        }
      }

      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "onConnectionStateChange " + device.getName() + "(" + device.getAddress() + "): " +
            (newState == BluetoothProfile.STATE_CONNECTED ? "Connected" : "Disconnected"));

        if (newState == BluetoothProfile.STATE_CONNECTED) {
          gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && size != position) {
          error(gatt, DeviceStatus.CONNECTION_LOST);
        }
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
          byte[] d = characteristic.getValue();
          // Advances by the length of the chunk just acknowledged, read back from the
          // characteristic.
          position += d.length;
          // Logs on every multiple of 256 bytes and at the end. With 20-byte chunks, multiples of
          // 256 fall only at 1280, 2560 and so on.
          if (position == size || (position & 0xFF) == 0) {
            Log.i(TAG, "onCharacteristicWrite " + device.getName() + "(" + device.getAddress() + "): " +
                position + "/" + size);
          }
          deviceStatus.position = position;
          notifyListener(device);

          // The next chunk is written only after the previous one is acknowledged, because GATT
          // allows one outstanding operation per connection.
          if (position < size) {
            write(gatt);
          } else {
            gatt.close();
            wakeLock.release();
            handler.post(() -> processNextDevice());
          }
        } else {
          Log.i(TAG, "onCharacteristicWrite " + device.getName() + "(" + device.getAddress() + "): failed");
          error(gatt, DeviceStatus.WRITE_FAILED);
        }
      }



      // Writes at most 20 bytes, the payload that fits the default 23-byte ATT MTU. A 45-byte
      // package goes out as chunks of 20, 20 and 5.
      private void write(BluetoothGatt gatt) {
        if (writeCharacteristic != null) {
          int length = size - position;
          if (length > 20) length = 20;
          byte[] data1 = Arrays.copyOfRange(data, position, position + length);
          writeCharacteristic.setValue(data1);
          gatt.writeCharacteristic(writeCharacteristic);
        }
      }

      @Override
      public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Log.i(TAG, "onReadRemoteRssi " + device.getName() + "(" + device.getAddress() + "):  rssi=" +
              rssi + " status=" + status);
          deviceStatus.rssi = rssi;
          notifyListener(device);
        }
      }

    };

    // autoConnect is false, so the connection is attempted now. On Android 6 and later, the LE
    // transport is forced for dual-mode devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      device.connectGatt(this, false, gattCallback,  BluetoothDevice.TRANSPORT_LE);
    } else {
      device.connectGatt(this, false, gattCallback);
    }
  }

  Queue<Lamp> lampQueue = new LinkedList<>();
  /**
   * Lamp addresses already queued. Each lamp is processed at most once for the life of the
   * service, even after it finishes.
   */
  Set<String> processedLamps = new HashSet<>();

  public void addLamp(Lamp lamp) {
    String address = lamp.getAddress().uuidToString();
    if (!processedLamps.contains(address)) {
      processedLamps.add(address);
      lampQueue.offer(lamp);
      // Processing starts only when no lamp is active; otherwise the lamp waits in the queue.
      if (currentLamp == null) {
        processNextLamp();
      }
    }
  }

  void processNextLamp() {
    if (!lampQueue.isEmpty()) {
      Lamp lamp = lampQueue.remove();
      processLamp(lamp);
    } else {
      // A null currentLamp marks the pipeline as idle, so the next addLamp call starts it again.
      currentLamp = null;
    }
  }

  void processLamp(Lamp lamp) {
    Log.i(TAG, "processing lamp " + lamp.getAddress().toString());
    currentLamp = lamp;
    // A null argument tells listeners that the lamp changed rather than a device.
    notifyListener(null);
    // The lamp is sent a one-byte command built from 15 and 1 before the scan for its devices
    // begins.
    LampManager.sendLampCommand(lamp, LampManager.createOneByteEntityCommand(15, 1));
    scanLeDevice();
  }

  private void scanLeDevice() {
    // Ends the scan after SCAN_PERIOD. The next lamp starts here only if no device is being
    // flashed; otherwise processNextDevice starts it when the device queue runs empty.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        scanning = false;
        bluetoothAdapter.stopLeScan(scanCallback);
        if (currentDevice == null) {
          processNextLamp();
        }
      }
    }, SCAN_PERIOD);

    scanning = true;
    bluetoothAdapter.startLeScan(scanCallback);
  }


  Lamp currentLamp;
  FileHelper.BinaryContent currentPackage;

  Queue<DeviceStatus> deviceQueue = new LinkedList<>();
  Map<String, DeviceStatus> processedDevices = new HashMap<>();

  DeviceStatus currentDevice;

  /**
   * Per-device progress. position holds bytes sent, a negative error code, or -5 when no package
   * matched.
   */
  static class DeviceStatus {
    static final int CONNECTION_LOST = -1;
    static final int SERVICE_DISCOVER_FAILED = -3;
    static final int SERVICE_NOT_FOUND = -2;
    static final int WRITE_FAILED = -4;

    Lamp lamp;
    BluetoothDevice device;
    FileHelper.BinaryContent otaPackage;
    int position;
    int rssi;
  }

  /**
   * Packs major, minor and version into one int; release is not included. For "LampV1_2_3_4_x.bin"
   * the result is (1 << 16) | (2 << 8) | 3 = 66051. A name that does not match returns 0.
   */
  public static int getOtaFileVersion(String currentFile) {
    Matcher matcher = otaFileNamePattern.matcher(currentFile);
    if (matcher.find()) {
      int major = Integer.parseInt(matcher.group(1));
      int minor = Integer.parseInt(matcher.group(2));
      int version = Integer.parseInt(matcher.group(3));
      int release = Integer.parseInt(matcher.group(4));
      return (major << 16) | (minor << 8) | version;
    }

    return 0;
  }


  public static int getLampVersion(Lamp lamp) {
    return lamp.getInfo().getVersion().getVersionInt();
  }
}
