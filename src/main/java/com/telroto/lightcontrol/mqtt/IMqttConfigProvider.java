/*
 * Derives everything an MQTT client needs to reach the IoT broker from three credentials (product
 * key, device name, device secret) plus a timestamp and an app version, which together make up the
 * five abstract getters an implementation must supply. Default methods build the server URI,
 * topics, username and signed password from those values. getConnectOptions gathers them into one
 * MqttConnectOptions with a retained offline will and, when SSL is on, a socket factory built from
 * certificate files. isValid reports whether the three credentials are present.
 */
package com.telroto.lightcontrol.mqtt;

import android.util.Log;

import com.telroto.lightcontrol.utils.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public interface IMqttConfigProvider {
    /**
     * Payload of the last-will message the broker publishes if this client drops without a clean
     * disconnect.
     */
    String OFFLINE_MESSAGE = "Offline";
    String ANDROID = "android-";

    /**
     * 设备名称
     */
    String getDeviceName();

    /**
     * 设备密钥
     */
    String getDeviceSecret();

    /**
     * 设备所属的产品Key
     */
    String getProductKey();

    /**
     * region，默认cn-shanghai
     */
    default String getRegionId() {
        return "cn-shanghai";
    }

    /**
     * 目标服务器地址
     */
    default String getTargetServer() {
        return (isSSL() ? "ssl://" : "tcp://") + getDomain() + ":" + getPort();
    }

    /**
     * 服务器域名
     */
    default String getDomain() {
        // Plain string concatenation, so a null product key puts the text "null" into the host
        // name.
        return getProductKey() + ".iot-as-mqtt." + getRegionId() + ".aliyuncs.com";
    }

    /**
     * 端口
     */
    default int getPort() {
        return 1883;
    }

    /**
     * 是否启用SSL
     */
    default boolean isSSL() {
        return false;
    }

    /**
     * 客户端P12证书密码（未启用SSL时不需要设置）
     */
    default String getCertPassword() {
        return "";
    }

    /**
     * 证书文件完整路径：CA证书，之后为客户端P12证书，或客户端证书与私钥（未启用SSL时不需要设置）
     */
    default String[] getCertFiles() {
        return null;
    }

    /**
     * clientId
     * <p>
     * 由本机IP、应用版本和时间戳组成的扩展clientId
     */
    default String getClientId() {
        // Rebuilt on every call, so if getTimeStamp or the local IP changes between calls, the
        // clientId signed in getPassword differs from the one in getFullClientId.
        return ANDROID + NetworkHelper.getLocalIpAddress() + "-" + getAppVersion() + "-" + getTimeStamp();
    }


    String getTimeStamp();

    /**
     * 用户名
     */
    default String getUserName() {
        // For example, device "lamp1" in product "pk" gives "lamp1&pk".
        return getDeviceName() + "&" + getProductKey();
    }

    /**
     * 根据扩展clientId格式化
     */
    default String getFullClientId() {
        // Yields <clientId>|securemode=2,signmethod=hmacmd5,ext=1|, and the signmethod named here
        // matches the hmacmd5 used by getPassword.
        return getClientId() + "|securemode=2"
                + ",signmethod=hmacmd5"
                + ",ext=1|";
    }

    /**
     * 是否设置了有效的账号密码
     */
    default boolean isValid() {
        // Each credential must be non-null and non-empty; each getter is called twice, so it
        // should return a stable value.
        return getProductKey() != null && !getProductKey().isEmpty() && getDeviceName() != null && !getDeviceName().isEmpty() && getDeviceSecret() != null && !getDeviceSecret().isEmpty();
    }

    /**
     * 密码，由设备密钥对productKey、deviceName和clientId进行hmacmd5签名得到
     */
    default String getPassword() {
        // sign sorts the keys, so the signed text is always
        // clientId<id>deviceName<name>productKey<key>, whatever the insertion order.
        Map<String, String> params = new HashMap<>(4);
        params.put("productKey", getProductKey());
        params.put("deviceName", getDeviceName());
        params.put("clientId", getClientId());

        Log.i("productKey", getProductKey());
        Log.i("deviceName", getDeviceName());
        Log.i("clientId", getClientId());
        // The device secret is the HMAC key; the result is upper-case hex, and any HMAC failure is
        // rethrown as a RuntimeException.
        return AliyunIoTSignUtil.sign(params, getDeviceSecret(), "hmacmd5");
    }

    /**
     * 获取连接选项
     *
     * @return 连接选项
     */
    default MqttConnectOptions getConnectOptions() {
        MqttConnectOptions connectOptions = new MqttConnectOptions();
        //mqtt对应的版本，使用MQTT3.1.1对应数值为4，使用MQTT3.1对应数值为3
        connectOptions.setMqttVersion(4);
        //不自动重连
        connectOptions.setAutomaticReconnect(false);
        //每次连接都清除会话状态
        connectOptions.setCleanSession(true);
        connectOptions.setUserName(getUserName());
        Log.i("userName", getUserName());
        String pwd = getPassword();
        connectOptions.setPassword(pwd.toCharArray());
        //心跳间隔，这里设置为60秒
        connectOptions.setKeepAliveInterval(60);
        // last will message
        String message = OFFLINE_MESSAGE;
        // The no-argument overload is used, so the retained QoS 1 offline will goes to the user
        // update topic, not to an event topic.
        String topic = getPubTopic();
        int qos =
                1;
        boolean retained = true;


        connectOptions.setWill(topic, message.getBytes(), qos, retained);

        if (isSSL()) {
            SocketFactory.SocketFactoryOptions socketFactoryOptions = new SocketFactory.SocketFactoryOptions();
            try {
                socketFactoryOptions.withClientP12Password(getCertPassword());

                String[] certFiles = getCertFiles();
                // A null array or a single file leaves no socket factory set even with SSL on;
                // index 0 is always the CA certificate.
                if (certFiles != null && certFiles.length > 1) {
                    try (InputStream caCrtFile = new FileInputStream(new File(certFiles[0]))) {
                        socketFactoryOptions.withCaInputStream(caCrtFile);

                        // Two files means CA plus a client P12 bundle, for which the password was
                        // set above; three or more means CA, client certificate and private key,
                        // and any further entries are ignored.
                        if (certFiles.length == 2) {
                            try (InputStream clientP12File = new FileInputStream(new File(certFiles[1]))) {
                                socketFactoryOptions.withClientP12InputStream(clientP12File);

                                // The factory is built while the streams are still open, because
                                // try-with-resources closes them as each block exits.
                                SocketFactory socketFactory = new SocketFactory(socketFactoryOptions);
                                connectOptions.setSocketFactory(socketFactory);
                            }
                        } else {
                            try (InputStream crtFile = new FileInputStream(new File(certFiles[1]))) {
                                socketFactoryOptions.withClientCertInputStream(crtFile);

                                try (InputStream keyFile = new FileInputStream(new File(certFiles[2]))) {
                                    socketFactoryOptions.withClientKeyInputStream(keyFile);

                                    SocketFactory socketFactory = new SocketFactory(socketFactoryOptions);
                                    connectOptions.setSocketFactory(socketFactory);
                                }
                            }
                        }
                    }
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | IOException | KeyManagementException | CertificateException | UnrecoverableKeyException e) {
                // Certificate and I/O failures are only printed; the options are still returned,
                // possibly without a socket factory.
                e.printStackTrace();
            }
        }

        return connectOptions;
    }

    String getAppVersion();

    /**
     * 订阅topic
     *
     * @return topic
     */
    default String getSubTopic() {
        // Example: product "pk" and device "lamp1" give /pk/lamp1/user/get.
        return "/" + getProductKey() + "/" + getDeviceName() + "/user/get";
    }

    /**
     * 发布topic
     *
     * @return topic
     */
    default String getPubTopic() {
        return "/" + getProductKey() + "/" + getDeviceName() + "/user/update";
    }

    /**
     * 事件发布topic
     *
     * @return topic
     */
    default String getPubTopic(String event) {
        // Event "alarm" gives /sys/pk/lamp1/thing/event/alarm/post, and getPubMethod gives the
        // matching name thing.event.alarm.post.
        return "/sys/" + getProductKey() + "/" + getDeviceName() + "/thing/event/" + event + "/post";
    }

    default String getPubMethod(String event) {
        return "thing.event." + event + ".post";
    }

    /**
     * 获取client保存策略
     *
     * @return 保存策略
     */
    default MqttClientPersistence getClientPersistence() {
        // Returns a new in-memory store on each call, so nothing pending survives a process
        // restart.
        return new MemoryPersistence();
    }
}
