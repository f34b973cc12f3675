/*
 * Static helpers for networking and device identity. They look up a local IP, download a URL
 * asynchronously and hand the named stream to a Consumer, and read the Wi-Fi MAC with a sysfs
 * fallback. They also derive a cached eight-character device id from the MAC, the Android ID or a
 * generated instance id. Crash reports and heap-dump names use that id.
 */
package com.telroto.lightcontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telroto.lightcontrol.function.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkHelper {
    public static final String DEFAULT_WIFI_MAC_ADDRESS = "";
    /**
     * Filled on first getUniqueId call and reused for the rest of the process.
     */
    private static String uniqueId;

    /**
     * Returns the first non-loopback address whose text matches the pattern, or an empty result
     * when none does or the interfaces cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress=inetAddress.getHostAddress();
                        if(ipAddress.matches("")) {
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("localip", ex.toString());
        }
        return "";
    }

    /**
     * The callback runs on an OkHttp thread. A non-success status closes the response and passes
     * an "HTTP <code>" IOException to otherwise; a successful response with a null body calls
     * neither accept nor otherwise. The stream is closed as soon as accept returns, so the
     * processor must read it before returning.
     */
    public static void downloadFile(@NonNull Context context, @NonNull final String url, @NonNull final Consumer<FileHelper.NamedInput> processor) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (!response.isSuccessful()) {
                    response.close();
                    processor.otherwise(new IOException("HTTP " + response.code()));
                } else if (body != null) {
                    String filename = null;
                    String disposition = response.header("Content-Disposition");
                    if (disposition != null && !disposition.isEmpty()) {
                        // Only the exact "attachment;filename=" prefix is removed; any other
                        // disposition text is kept as part of the name.
                        filename = disposition.replace("attachment;filename=", "");
                    } else {
                        int lastPos = url.lastIndexOf('/');
                        if (lastPos < 0) {
                            filename = url;
                        } else {
                            filename = url.substring(lastPos + 1);
                        }
                    }
                    try (InputStream s = body.byteStream()) {
                        FileHelper.NamedInput ni = new FileHelper.NamedInput();
                        ni.setName(filename);
                        ni.setStream(s);
                        processor.accept(ni);
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Reported through the crash handler, which drops it if none has been constructed,
                // and then passed to the processor.
                CustomExceptionHandler.uploadLog("Download failed", e);
                processor.otherwise(e);
            }
        });
    }

    public static void downloadText(@NonNull Context context, @NonNull final String url, @NonNull final Consumer<FileHelper.TextContent> processor) {
        downloadFile(context, url, FileHelper.createInputFromTextReader(context, processor));
    }

    /**
     * When the platform returns no MAC or the default value, the fallback asks getprop for the
     * Wi-Fi interface name. The first non-blank trimmed line is used and stops the read, starting
     * from "wlan0", and that interface's sysfs address file is then read.
     */
    public static String getWifiMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        if(macAddr == null || macAddr.isEmpty() || macAddr.equals(DEFAULT_WIFI_MAC_ADDRESS)) {
            final String[] wlan = {"wlan0"};
            FileHelper.processCommandLineByLine("getprop wifi.interface", line -> {
                if (!(wlan[0] = line.trim()).isEmpty()) {
                    return false;
                }
                return true;
            });
            macAddr = FileHelper.readString(new File("/sys/class/net/" + wlan[0] + "/address"));
        }
        return macAddr;
    }

    /**
     * Parses pairs of hex digits, e.g. "a1b2" gives 0xA1, 0xB2. An odd trailing digit is ignored,
     * and a non-hex pair throws NumberFormatException.
     */
    public static byte[] getBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16);
        }
        return bytes;
    }

    /**
     * The source is tried in order: MAC address, then the first 12 characters of ANDROID_ID, then
     * a stored instance id. Each yields 12 hex digits, so six bytes, and six bytes Base64-encode
     * to exactly eight characters. '/' is replaced with '_'.
     */
    public static String getUniqueId(Context context) {
        if(uniqueId == null || uniqueId.isEmpty()) {
            String macId = getWifiMacAddress(context);
            byte[] buf;
            String prefix = "";
            if (macId != null && !macId.isEmpty()) {
                buf = getBytes(macId.replaceAll(":", "").trim());
            } else {
                String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (aid != null && !aid.isEmpty()) {
                    buf = getBytes(aid.substring(0, 12));
                } else {
                    prefix = "";
                    buf = getBytes(getInstanceId(context));
                }
            }
            for (int i = 0; i < buf.length; i++) {
                // Only the low 8 bits survive the byte cast, so byte i is XORed with 4i+1: for
                // i=1, 1024|5 becomes 5, and for i=5 the mask is 21.
                buf[i] = (byte) (buf[i] ^ (i << 2 << 8 | (i << 2) + 1));
            }
            uniqueId = "" + prefix + Base64.encodeToString(buf, 0).substring(0, 8).replaceAll("", "-").replaceAll("/", "_");
        }
        return uniqueId;
    }

    /**
     * Kept in the "Instance" preferences and regenerated whenever the stored value is not 12
     * characters long. A UUID without dashes has 32 hex digits, and characters 8 to 19 supply the
     * 12 used here. apply() persists asynchronously.
     */
    private static String getInstanceId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Instance", Context.MODE_PRIVATE);
        String value = pref.getString("", "");
        if(value.length() != 12) {
            value = UUID.randomUUID().toString().replaceAll("[{}-]", "").substring(8, 20);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("", value);
            editor.apply();
        }
        return value;
    }
}
