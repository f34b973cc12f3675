package com.telroto.lightcontrol.mqtt;

import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds Aliyun IoT request signatures: the sorted key+value string is signed with HMAC and
 * returned as upper-case hex.
 */
public class AliyunIoTSignUtil {

    /**
     * Signs the parameters, sorted by key and concatenated as key+value (skipping "sign"),
     * with the given HMAC method and the device secret.
     */
    public static String sign(Map<String, String> params, String deviceSecret, String signMethod) {

        String[] sortedKeys = params.keySet().toArray(new String[]{});

        // The sort is case-sensitive natural String order, so clientId, deviceName, productKey are
        // joined as "clientId" + id + "deviceName" + name + "productKey" + key.
        Arrays.sort(sortedKeys);

        StringBuilder canonicalizedQueryString = new StringBuilder();

        for (String key : sortedKeys) {
            // "sign" in any casing is left out of the signed string.
            if ("sign".equalsIgnoreCase(key)) {
                continue;
            }
            canonicalizedQueryString.append(key)
                    .append(params.get(key));

        }

        try {
            return encryptHMAC(signMethod, canonicalizedQueryString.toString(), deviceSecret);
        } catch (Exception e) {
            // Checked crypto failures reach callers as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

    }

    /**
     * Computes the HMAC of the string and returns it as upper-case hex.
     */
    public static String encryptHMAC(String encryptionType, String string, String secretKey)
            throws Exception {
        // One algorithm name, for example "hmacmd5", picks both the key type and the Mac, and JCA
        // matches it case-insensitively. getBytes uses the platform default charset.
        SecretKey secret = new SecretKeySpec(secretKey.getBytes(), encryptionType);
        Mac mac = Mac.getInstance(secret.getAlgorithm());
        mac.init(secret);

        byte[] bytes = mac.doFinal(string.getBytes());

        return bytesToHexString(bytes);
    }

    /**
     * Converts bytes to an upper-case hex string.
     */
    public static String bytesToHexString(byte[] bytes) {

        StringBuilder stringBuilder = new StringBuilder(bytes.length);

        for (byte b : bytes) {

            // Masking with 0xFF stops sign extension, so -1 becomes "FF". Every byte gives exactly
            // two digits, so a 16-byte MD5 result is 32 characters.
            stringBuilder.append(String.format("%02X", b & 0xFF));

        }

        return stringBuilder.toString();
    }

}
