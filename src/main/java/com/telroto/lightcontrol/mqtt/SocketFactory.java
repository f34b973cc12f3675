/*
 * Builds one TLS SSLContext from caller-supplied streams and hands out sockets from its factory.
 * SocketFactoryOptions collects the streams and the password through chained setters, and the
 * constructor reads them once. CA certificates go into a fresh in-memory key store that backs the
 * trust managers. The client identity is either loaded from a PKCS#12 stream or assembled from an
 * X.509 chain plus a PEM key parsed by readPrivateKey, which uses rsaToPkcs8 and writeDer to
 * re-encode PKCS#1 keys. Every SSLSocketFactory method then delegates to the context's socket
 * factory.
 */
package com.telroto.lightcontrol.mqtt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory for an ssl:// broker: the CA certificate decides which servers are trusted,
 * the client identity comes from a PKCS#12 file or from a certificate plus a PEM key
 * (PKCS#8 "PRIVATE KEY" or PKCS#1 "RSA PRIVATE KEY"). Every socket comes from the SSLContext built
 * once in the constructor.
 */
public class SocketFactory extends SSLSocketFactory {
    /**
     * Group 1 is the label, and the backreference \1 makes the END label match the BEGIN label.
     * Group 2 is the body up to the next '-', so a body cannot contain '-'. Text between blocks is
     * skipped by find().
     */
    private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");
    /**
     * The alias of the only entry in the key store built from a certificate and a PEM key, so the
     * key manager has a single identity to offer.
     */
    private static final String CLIENT_ALIAS = "client";

    /**
     * Set once at the end of the constructor; every override below delegates to it.
     */
    private final SSLSocketFactory factory;

    /**
     * Nothing is checked when the setters are called; the streams are only read in the
     * SocketFactory constructor, which does not close them.
     */
    public static class SocketFactoryOptions {
        private InputStream caInputStream;
        private InputStream clientP12InputStream;
        private InputStream clientCertInputStream;
        private InputStream clientKeyInputStream;
        private String clientP12Password;

        public SocketFactoryOptions withCaInputStream(InputStream stream) {
            caInputStream = stream;
            return this;
        }

        public SocketFactoryOptions withClientP12InputStream(InputStream stream) {
            clientP12InputStream = stream;
            return this;
        }

        public SocketFactoryOptions withClientCertInputStream(InputStream stream) {
            clientCertInputStream = stream;
            return this;
        }

        public SocketFactoryOptions withClientKeyInputStream(InputStream stream) {
            clientKeyInputStream = stream;
            return this;
        }

        /**
         * Password of the P12 file; null is taken as empty.
         */
        public SocketFactoryOptions withClientP12Password(String password) {
            clientP12Password = password;
            return this;
        }

        /**
         * Returns a new array on each call. The same password unlocks a P12 file and also protects
         * the key entry built from a PEM key.
         */
        char[] getPassword() {
            return clientP12Password == null ? new char[0] : clientP12Password.toCharArray();
        }
    }

    /**
     * Reads the streams of the options; they must still be open. Without a CA the platform's
     * trusted certificates are used; without a client identity no client certificate is sent.
     */
    public SocketFactory(SocketFactoryOptions options) throws KeyStoreException, NoSuchAlgorithmException,
            IOException, KeyManagementException, CertificateException, UnrecoverableKeyException {
        // Read once and used three times: to load the P12, to store the PEM key entry, and to
        // initialise the KeyManagerFactory.
        char[] password = options.getPassword();
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore caKeyStore = null;
        // With no CA stream, caKeyStore stays null, and trustManagerFactory.init(null) falls back
        // to the platform's default trust store.
        if (options.caInputStream != null) {
            caKeyStore = createKeyStore();
            // Each certificate in the stream gets its own alias (ca0, ca1, ...).
            // setCertificateEntry replaces an entry with the same alias, so a fixed alias would
            // keep only the last CA.
            int i = 0;
            for (Certificate certificate : certificateFactory.generateCertificates(options.caInputStream)) {
                caKeyStore.setCertificateEntry("ca" + i++, certificate);
            }
        }
        trustManagerFactory.init(caKeyStore);

        KeyStore clientKeyStore = null;
        // A P12 stream takes precedence over a certificate and key. If only one of the certificate
        // or key streams is given, no client identity is built.
        if (options.clientP12InputStream != null) {
            clientKeyStore = KeyStore.getInstance("PKCS12");
            clientKeyStore.load(options.clientP12InputStream, password);
        } else if (options.clientCertInputStream != null && options.clientKeyInputStream != null) {
            // All certificates in the stream, in order, become the chain stored with the key; the
            // first is taken as the key's own certificate.
            Certificate[] chain = certificateFactory.generateCertificates(options.clientCertInputStream).toArray(new Certificate[0]);
            clientKeyStore = createKeyStore();
            // The entry is protected with the same password that keyManagerFactory.init receives
            // below; with a different one, the key could not be recovered.
            clientKeyStore.setKeyEntry(CLIENT_ALIAS, readPrivateKey(options.clientKeyInputStream), password, chain);
        }

        SSLContext context = SSLContext.getInstance("TLS");
        if (clientKeyStore != null) {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(clientKeyStore, password);
            // A null SecureRandom lets the context use its default source of randomness.
            context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        } else {
            // With no key managers, the context offers no client certificate when the server asks
            // for one.
            context.init(null, trustManagerFactory.getTrustManagers(), null);
        }
        factory = context.getSocketFactory();
    }

    /**
     * KeyStore.load(null, null) initialises an empty store. A key store that was never loaded
     * throws KeyStoreException on setCertificateEntry or setKeyEntry.
     */
    private static KeyStore createKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        return keyStore;
    }

    /**
     * Reads the whole stream into memory, then parses the first PEM block labelled "PRIVATE KEY"
     * or "RSA PRIVATE KEY".
     */
    private static PrivateKey readPrivateKey(InputStream inputStream) throws IOException, KeyStoreException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The loop ends when read returns -1 at end of stream.
        while ((n = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, n);
        }
        Matcher matcher = PEM.matcher(new String(outputStream.toByteArray(), StandardCharsets.US_ASCII));
        // Blocks with other labels, such as a CERTIFICATE placed in the same file, are skipped by
        // the continue. The first key block that matches decides the result.
        while (matcher.find()) {
            String type = matcher.group(1);
            byte[] der = Base64.decode(matcher.group(2), Base64.DEFAULT);
            // PKCS8EncodedKeySpec only accepts PKCS#8, so a PKCS#1 body is wrapped first.
            if ("RSA PRIVATE KEY".equals(type)) {
                der = rsaToPkcs8(der);
            } else if (!"PRIVATE KEY".equals(type)) {
                continue;
            }
            // The key factory must be chosen before the spec is parsed, so RSA is tried first and
            // then EC; the first that accepts the bytes wins.
            for (String algorithm : new String[]{"RSA", "EC"}) {
                try {
                    return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    // try the next algorithm
                }
            }
            // Thrown at the first key block that neither algorithm can parse; later blocks in the
            // stream are not tried.
            throw new KeyStoreException("Unsupported private key");
        }
        // Reached when the text contains no block with either key label, including when the stream
        // is empty.
        throw new KeyStoreException("No PEM private key");
    }

    /**
     * Wraps a PKCS#1 RSAPrivateKey into a PKCS#8 PrivateKeyInfo: version 0, rsaEncryption, key.
     */
    private static byte[] rsaToPkcs8(byte[] pkcs1) {
        // These fixed bytes are copied verbatim ahead of the key inside the outer SEQUENCE.
        byte[] header = {0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(header, 0, header.length);
        // The PKCS#1 bytes go in as an OCTET STRING (tag 0x04) after the header. The whole body is
        // then wrapped in a SEQUENCE (tag 0x30), whose length covers the inner tag and length
        // bytes.
        writeDer(body, 0x04, pkcs1);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeDer(info, 0x30, body.toByteArray());
        return info.toByteArray();
    }

    /**
     * Writes the tag, the DER length and the content. Lengths below 0x80 take one byte. Longer
     * ones use 0x80 plus a count, followed by big-endian bytes: for 300 bytes that is 0x82 0x01
     * 0x2C. Lengths above 0xffff use three length bytes.
     */
    private static void writeDer(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so shifting alone
                // picks each byte.
                out.write(length >> (8 * i));
            }
        }
        out.write(content, 0, content.length);
    }

    /**
     * The cipher-suite lists come from the context's factory, so they match what its sockets
     * offer.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Paho creates an unconnected socket and connects it itself.
     */
    @Override
    public Socket createSocket() throws IOException {
        // The base javax.net.SocketFactory version of this method throws, so it is overridden to
        // return an unconnected SSL socket from the context.
        return factory.createSocket();
    }

    /**
     * Layers TLS over an already connected socket. With autoClose, closing the TLS socket also
     * closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    /**
     * Creates a socket that is already connected and uses the context's trust and key managers.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
