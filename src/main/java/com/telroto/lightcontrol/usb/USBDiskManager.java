/*
 * Watches for USB mass-storage disks and hands their top-level files to listeners whose filename
 * key, used as a regular expression, matches the file name. Files arrive by two routes:
 * checkDevice, called from the receiver once permission is granted, asks for permission if needed
 * and otherwise reads each partition's root directory through libaums; a media-mounted broadcast
 * instead lists the mount directory on the normal file system. Text listeners are wrapped so the
 * stream is read into a string before they run. The constructor registers the receiver, and
 * release must be called to unregister it.
 */
package com.telroto.lightcontrol.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.partition.Partition;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USBDiskManager {

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private static final String TAG = "USBManager";

    // Filename pattern to file listeners map
    Map<String, List<Consumer<FileHelper.NamedInput>>> usbFileListenerMap =
            new HashMap<>();

    /**
     * Only the actions added in the constructor's filters reach this receiver.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case ACTION_USB_PERMISSION:
                    // The device rides along in the intent, so the grant can be tied back to the
                    // disk that checkDevice asked about.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing grant extra counts as a refusal, because the default is false.
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            //call method to set up device communication

                            try {
                                // Permission now holds, so checkDevice goes straight to readDevice
                                // instead of asking again.
                                checkDevice(device);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                LightControlApplication.uploadLog(context, e);
                            }
                        }
                        else {
                            Log.e(TAG, "USB device not available");
                        }
                    }
                    else {
                        Toast.makeText(context, R.string.usb_disk_no_permission, Toast.LENGTH_LONG).show();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice device1 = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(device1 != null){
                        checkDevice(device1);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    Toast.makeText(context, R.string.usb_disk_detached, Toast.LENGTH_SHORT).show();
                    break;
                case Intent.ACTION_MEDIA_MOUNTED:
                    Uri uri = intent.getData();
                    // The Uri's path is the directory where the volume is mounted, and it is used
                    // below as a plain file system path.
                    String mountPath = uri.getPath();
                    Log.i(TAG, "mountPath = " + mountPath);
                    // The application's own USB file listeners read the mounted files.
                    LightControlApplication.getApp(context).usbMounted(mountPath);
                    File mountDir = new File(mountPath);
                    String[] names = mountDir.list();
                    // File.list returns null when the path is not a readable directory, and then
                    // there is nothing to offer the listeners.
                    if (names == null) {
                        break;
                    }
                    // Only names directly under the mount point are checked; subdirectories are
                    // not walked.
                    for (String fileName : names) {
                        processUSBFileListeners(fileName, inputConsumer -> {
                            FileHelper.NamedInput namedInput = new FileHelper.NamedInput();
                            namedInput.setName(fileName);
                            try {
                                // A fresh FileInputStream is opened for each matching listener, so
                                // no two listeners share a read position.
                                namedInput.setStream(new FileInputStream(new File(mountDir, fileName).getPath()));
                                inputConsumer.accept(namedInput);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LightControlApplication.uploadLog(context, e);
                            }
                        });
                    }
                    break;
            }

        }
    };

    protected final Context context;
    protected final UsbManager usbManager;

    /**
     * Instances are made through createUSBDiskManager, and each one registers the shared receiver
     * twice, once for each filter.
     */
    protected USBDiskManager(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(broadcastReceiver, filter);
        // MEDIA_MOUNTED carries a file:// Uri, matched only by a filter with the file scheme; that
        // scheme would keep the action-only USB_PERMISSION intent out, hence a second filter.
        IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addDataScheme("file");
        context.registerReceiver(broadcastReceiver, mediaFilter);
    }

    public void release(){
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Returns the list stored under this exact key and creates and stores an empty list when there
     * is none, so even the remove methods leave an entry in the map.
     */
    private List<Consumer<FileHelper.NamedInput>> findUSBTextFileListener(String filename){
        final List<Consumer<FileHelper.NamedInput>> listeners;
        if(usbFileListenerMap.containsKey(filename)){
            listeners = usbFileListenerMap.get(filename);
        } else {
            listeners = new ArrayList<>();
            usbFileListenerMap.put(filename, listeners);
        }
        return listeners;
    }

    /**
     * Turns the raw stream into a name plus string content before passing it to the wrapped text
     * consumer, so text listeners never handle streams.
     */
    public class TextContentConsumer implements Consumer<FileHelper.NamedInput>{

        final Consumer<FileHelper.TextContent> textContentConsumer;

        public TextContentConsumer(Consumer<FileHelper.TextContent> textContentConsumer) {
            this.textContentConsumer = textContentConsumer;
        }

        @Override
        public void accept(FileHelper.NamedInput text) {
            FileHelper.TextContent textContent = new FileHelper.TextContent();
            textContent.setName(text.getName());
            // FileHelper.readString reads the stream before the consumer runs; failures thrown by
            // the consumer are logged and not passed to the caller.
            textContent.setContent(FileHelper.readString(text.getStream()));
            try {
                textContentConsumer.accept(textContent);
            } catch (Exception e) {
                e.printStackTrace();
                LightControlApplication.uploadLog(context, e);
            }
        }
    }

    public void addUSBTextFileListener(String filename, Consumer<FileHelper.TextContent> consumer) {
        // Each call wraps the consumer in a new TextContentConsumer, which does not override
        // equals, so adding the same text consumer twice registers it twice.
        addUSBFileListener(filename, new TextContentConsumer(consumer));
    }

    public void addUSBFileListener(String filename, Consumer<FileHelper.NamedInput> consumer) {
        List<Consumer<FileHelper.NamedInput>> listeners = findUSBTextFileListener(filename);
        // Duplicate check uses equals, so for plain stream listeners the same instance is stored
        // only once per key.
        if(!listeners.contains(consumer)){
            listeners.add(consumer);
        }
    }

    public void removeUSBTextFileListener(String filename, Consumer<FileHelper.TextContent> consumer){
        List<Consumer<FileHelper.NamedInput>> listeners = findUSBTextFileListener(filename);
        for (int i = 0; i < listeners.size(); i++) {
            Consumer<FileHelper.NamedInput> fileListener = listeners.get(i);
            if(fileListener instanceof TextContentConsumer){
                // Matches by identity of the wrapped consumer and removes only the first wrapper
                // found, so a consumer added twice needs two removals.
                if(((TextContentConsumer)fileListener).textContentConsumer == consumer){
                    listeners.remove(i);
                    break;
                }
            }
        }
    }

    public void removeUSBFileListener(String filename, Consumer<FileHelper.NamedInput> consumer) {
        List<Consumer<FileHelper.NamedInput>> listeners = findUSBTextFileListener(filename);
        listeners.remove(consumer);
    }

    private void processUSBFileListeners(String filename, Consumer<Consumer<FileHelper.NamedInput>> action) {
        for (Map.Entry<String, List<Consumer<FileHelper.NamedInput>>> entry : usbFileListenerMap.entrySet()) {
            // The key is a regular expression that must match the whole name, so key
            // "light.*\\.txt" matches "lights.txt" but not "lights.txt.bak". A name that matches
            // several keys reaches the listeners of each one.
            if (filename.matches(entry.getKey())) {
                for (Consumer<FileHelper.NamedInput> listener : entry.getValue()) {
                    action.accept(listener);
                }
            }
        }
    }

    private void checkUsbFile(UsbFile file) {
        // Directories are skipped, so only files at the root of a partition are offered.
        if (file.isDirectory()) {
            return;
        }
        processUSBFileListeners(file.getName(), inputConsumer -> {
            FileHelper.NamedInput namedInput = new FileHelper.NamedInput();
            namedInput.setName(file.getName());
            // The stream reads through the libaums device, which readDevice closes right after the
            // scan, so listeners must finish reading inside accept.
            namedInput.setStream(new UsbFileInputStream(file));
            try {
                inputConsumer.accept(namedInput);
            } catch (Exception e) {
                e.printStackTrace();
                LightControlApplication.uploadLog(context, e);
            }
        });
    }

    private void checkUsbFiles(UsbFile[] files){
        for (UsbFile file : files) {
            checkUsbFile(file);
        }
    }

    void checkDevice(UsbDevice device) {
        // Finds the libaums wrapper whose underlying UsbDevice equals the given one; devices that
        // are not mass storage never match.
        for(UsbMassStorageDevice usbDevice : UsbMassStorageDevice.getMassStorageDevices(context)){
            if(device.equals(usbDevice.getUsbDevice())){
                if(usbManager.hasPermission(device)) {
                    readDevice(usbDevice);
                }
                else {
                    // The answer comes back as an ACTION_USB_PERMISSION broadcast to this class's
                    // receiver, which then calls checkDevice again.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, mPermissionIntent);
                }

            }
        }

    }

    private void readDevice(UsbMassStorageDevice device) {
        try {
            //before interacting with a device you need to call init()!
            device.init();

            // Each partition is scanned in turn, and listeners run on every matching root file of
            // every partition.
            for (Partition partition : device.getPartitions()) {
                FileSystem currentFs = partition.getFileSystem();

                Log.d(TAG, "Capacity: " + currentFs.getCapacity());
                Log.d(TAG, "Occupied Space: " + currentFs.getOccupiedSpace());
                Log.d(TAG, "Free Space: " + currentFs.getFreeSpace());
                Log.d(TAG, "Chunk size: " + currentFs.getChunkSize());

                UsbFile root = currentFs.getRootDirectory();
                checkUsbFiles(root.listFiles());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens on both success and failure, after all listeners for every partition
            // have returned.
            device.close();
        }
    }

    public static USBDiskManager createUSBDiskManager(Context context){
        return new USBDiskManager(context);
    }
}
