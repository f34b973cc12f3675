/*
 * Checks that SocketFactory builds TLS sockets that complete a mutual-auth handshake, given a CA
 * certificate and either a PKCS#12 client store or a PEM certificate and key. createCertificates
 * runs keytool before each test to make a fresh key pair and export its certificate.
 * assertHandshake runs a local TLS server that trusts that certificate and requires a client
 * certificate, and passes only if the server sees CN=client. options builds the CA part that both
 * tests share, and each test adds the client credentials.
 */
package com.telroto.lightcontrol.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocketFactoryTest {
    private static final String PASSWORD = "secret";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File p12;
    private File ca;

    private void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Uses the keytool of the running JVM, so none is needed on PATH; a nonzero exit fails the
        // test.
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /**
     * A self-signed client identity; its certificate also serves as the CA of both ends.
     */
    @Before
    public void createCertificates() throws Exception {
        p12 = new File(folder.getRoot(), "client.p12");
        ca = new File(folder.getRoot(), "ca.crt");
        // The certificate is valid for two days, and the store and the key share one password.
        keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=client",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", PASSWORD,
                "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "client", "-keystore", p12.getPath(), "-storepass", PASSWORD,
                "-file", ca.getPath());
    }

    /**
     * Handshakes with a local server that requires a client certificate signed by the CA.
     */
    private void assertHandshake(SocketFactory factory) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        // The server presents the same key and trusts the same store, so one certificate serves as
        // server identity, client identity and CA.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        try (SSLServerSocket serverSocket = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0)) {
            // Requiring client auth makes the handshake fail unless the factory sends the client
            // certificate.
            serverSocket.setNeedClientAuth(true);
            // accept runs on another thread because createSocket and the handshake block this one;
            // an IOException comes back as text so the assert shows it.
            CompletableFuture<String> peer = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket accepted = (SSLSocket) serverSocket.accept()) {
                    accepted.startHandshake();
                    return accepted.getSession().getPeerPrincipal().getName();
                } catch (IOException e) {
                    return e.toString();
                }
            });
            try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", serverSocket.getLocalPort())) {
                socket.startHandshake();
            }
            // get waits for the server side; only a finished handshake that carried the client
            // certificate yields CN=client.
            assertEquals("CN=client", peer.get());
        }
    }

    private SocketFactory.SocketFactoryOptions options(String password) throws IOException {
        // A new FileInputStream is opened on each call, so every factory reads the CA from the
        // start.
        return new SocketFactory.SocketFactoryOptions().withClientP12Password(password)
                .withCaInputStream(new FileInputStream(ca));
    }

    @Test
    public void caAndP12Connect() throws Exception {
        assertHandshake(new SocketFactory(options(PASSWORD).withClientP12InputStream(new FileInputStream(p12))));
        // A wrong store password makes the constructor throw IOException.
        assertThrows(IOException.class, () ->
                new SocketFactory(options("wrong").withClientP12InputStream(new FileInputStream(p12))));
    }

    @Test
    public void caCertificateAndPemKeyConnect() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        // getEncoded on the RSA private key gives its PKCS#8 encoding.
        byte[] pkcs8 = keyStore.getKey("client", PASSWORD.toCharArray()).getEncoded();
        // PKCS#8 ("PRIVATE KEY") and the PKCS#1 key it wraps after a 26-byte header ("RSA PRIVATE KEY")
        String[][] keys = {{"PRIVATE KEY", Base64.getMimeEncoder().encodeToString(pkcs8)},
                {"RSA PRIVATE KEY", Base64.getMimeEncoder().encodeToString(Arrays.copyOfRange(pkcs8, 26, pkcs8.length))}};
        // Each PEM form is tried with no P12 password, and the CA certificate file also serves as
        // the client certificate.
        for (String[] key : keys) {
            // The MIME encoder wraps the base64 into lines of at most 76 characters, which PEM
            // readers accept.
            String pem = "-----BEGIN " + key[0] + "-----\n" + key[1] + "\n-----END " + key[0] + "-----\n";
            assertHandshake(new SocketFactory(options(null).withClientCertInputStream(Files.newInputStream(ca.toPath()))
                    .withClientKeyInputStream(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))));
        }
    }
}
