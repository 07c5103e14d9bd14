/*
 * Tests SslNetworkAdapter against a TLS server on loopback that requires a client certificate. The
 * adapter takes its settings from static RBASDKAdapter state: the application context, the CA
 * certificate stream, and the client key store with its password. settings() sets these before
 * each Connect, so every test depends on that call coming first and on the state it leaves behind.
 * The server thread reports the client certificate's subject and the bytes it read, which checks
 * both mutual authentication and data exchange. Other tests check the codes returned for default
 * trust, missing settings and a wrong store password.
 */
package bratavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stores under src/test/resources/tls were made with keytool (BKS through the bcprov-jdk18on
 * jar, validity 36500 days): a CA "CN=Test CA" (ca.pem), server.bks with the CA-signed key
 * "CN=127.0.0.1" (password serverpass) and the CA, and client.bks with the CA-signed key
 * "CN=Test Terminal Client" (store password clientpass, key password KEY_PASSWORD_PLACEHOLDER).
 */
@RunWith(RobolectricTestRunner.class)
public class SslNetworkAdapterTest {

    private static InputStream resource(String name) {
        // Loads from the test classpath under /tls and returns null if the resource is missing.
        return SslNetworkAdapterTest.class.getResourceAsStream("/tls/" + name);
    }

    /**
     * Passing false gives no application context, and a null store or password passes null, so a
     * test can leave out each setting in turn; the CA stream is always set here.
     */
    private static void settings(boolean context, String clientStore, String storePassword) {
        RBASDKAdapter.SetApplicationContext(context ? RuntimeEnvironment.getApplication() : null);
        RBASDKAdapter.SetCaCerticicate(resource("ca.pem"));
        RBASDKAdapter.SetLocalCerticicate(clientStore == null ? null : resource(clientStore),
                storePassword == null ? null : storePassword.toCharArray());
    }

    /** A TLS server on 127.0.0.1 with the certificate "CN=127.0.0.1", asking for a client's. */
    private static SSLServerSocket server() throws Exception {
        KeyStore serverStore = KeyStore.getInstance("BKS");
        // The server's store holds both its key and the CA, so one store serves as key material
        // and as trust for the client's certificate.
        serverStore.load(resource("server.bks"), "serverpass".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverStore, "serverpass".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(serverStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Requiring client authentication makes the handshake fail unless the adapter presents a
        // certificate signed by the CA.
        server.setNeedClientAuth(true);
        return server;
    }

    @Test
    public void exchangesBytesWithClientCertificate() throws Exception {
        final SSLServerSocket server = server();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<String> seen = pool.submit(new Callable<String>() {
            public String call() throws Exception {
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    // The explicit handshake makes the peer principal available before any data is
                    // read.
                    peer.startHandshake();
                    String subject = peer.getSession().getPeerPrincipal().getName();
                    InputStream in = peer.getInputStream();
                    byte[] got = new byte[3];
                    for (int i = 0; i < got.length; i++) got[i] = (byte) in.read();
                    // Echoes the second received byte after 0x06, so the reply depends on what the
                    // adapter sent: for 2, 7, 3 the reply is {0x06, 7}.
                    peer.getOutputStream().write(new byte[] {0x06, got[1]});
                    in.read(); // waits for the adapter to disconnect
                    // The three bytes are joined as decimal text, so 2, 7, 3 become "273" after
                    // the subject.
                    return subject + " " + got[0] + got[1] + got[2];
                }
            }
        });

        settings(true, "client.bks", "clientpass");
        SslNetworkAdapter adapter = new SslNetworkAdapter();
        assertEquals(0, adapter.Connect("127.0.0.1", server.getLocalPort(), 5000));
        assertEquals(1, adapter.SendByte((byte) 2));
        assertEquals(2, adapter.Send(new byte[] {7, 3}));
        assertEquals(2, adapter.Receive());
        assertArrayEquals(new byte[] {0x06, 7}, adapter.GetReceivedData());
        assertEquals(0, adapter.Disconnect());

        assertEquals("CN=Test Terminal Client 273", seen.get(5, TimeUnit.SECONDS));
        server.close();
        pool.shutdown();
    }

    @Test
    public void defaultTrustNeedsTheHostName() throws Exception {
        final SSLServerSocket server = server();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.submit(new Callable<Void>() {
            public Void call() throws Exception {
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    peer.startHandshake();
                }
                return null;
            }
        });

        // the default trust here holds the test CA, whose server certificate names 127.0.0.1
        System.setProperty("javax.net.ssl.trustStore", SslNetworkAdapterTest.class.getResource("/tls/server.bks").getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "BKS");
        System.setProperty("javax.net.ssl.trustStorePassword", "serverpass");
        try {
            settings(true, "client.bks", "clientpass");
            RBASDKAdapter.SetCaCerticicate(null);
            assertEquals(-100, new SslNetworkAdapter().Connect("localhost", server.getLocalPort(), 5000));
        } finally {
            // The properties are process-wide, so they are cleared in finally to keep them out of
            // later tests in the same JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStoreType");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.close();
            pool.shutdown();
        }
    }

    @Test
    public void missingSettingsAreNotAvailable() throws Exception {
        // nothing listens on port 1, so a socket that was opened would give -100 instead
        settings(false, "client.bks", "clientpass");
        // Without an application context, Connect gives -2.
        assertEquals(-2, new SslNetworkAdapter().Connect("127.0.0.1", 1, 5000));
        settings(true, null, "clientpass");
        // Without a client store, Connect gives -2 as well.
        assertEquals(-2, new SslNetworkAdapter().Connect("127.0.0.1", 1, 5000));
        // Disconnect on an adapter that never connected still returns 0.
        assertEquals(0, new SslNetworkAdapter().Disconnect());
    }

    @Test
    public void wrongStorePasswordIsAnIoError() {
        settings(true, "client.bks", "wrong");
        // A wrong store password yields -100, not the -2 given for missing settings.
        assertEquals(-100, new SslNetworkAdapter().Connect("127.0.0.1", 1, 5000));
    }
}
