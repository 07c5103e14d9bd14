/*
 * A TLS client. Connect checks the shared settings, loads the local BKS keystore, and when a CA
 * stream is set adds that certificate and builds trust managers from the keystore. It then builds
 * key managers and a TLS context, opens a socket limited to TLSv1.2, completes the handshake and
 * takes the streams. SendByte, Send and Receive then use those streams exactly as the plain TCP
 * client does. Any failure in Connect closes the socket and returns an ERROR_ID_AD code.
 */
package bratavo;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslNetworkAdapter extends RBASDKAdapter {

    private final String strTAG = "SslNetworkAdapter";

    /**
     * Null until Connect creates it, and kept, closed, after a failed Connect.
     */
    private SSLSocket socket = null;
    private DataOutputStream ostream = null;
    private DataInputStream istream = null;
    private byte[] recvdData = null;

    /**
     * Checks the context, then the keystore stream and password, before any I/O, returning -2 if
     * one is missing. Later failures return -100 for IOException, which includes handshake and
     * host-name errors, and -1 for other failures such as an unreadable certificate or an
     * unrecoverable key.
     */
    public int Connect(String host, int port, int timeout) {

        Log.i(strTAG,"Connect to IP="+host);

        if (m_ctx == null) {
            Log.e(strTAG, "Application Context is not available");
            Log.e(strTAG, "Set Context by RBASDKAdapter.SetApplicationContext(Context ctx)");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
        }
        if (m_LocalCertKeyFile == null || m_keystorepass == null){
            Log.e(strTAG, "KeyStore for SSL connection is not available");
            Log.e(strTAG, "Set SSL Certificates");
            Log.e(strTAG, "  InputStream caCertFile            = getAssets().open(\"CA_SERVER_CERT.PEM\");");
            Log.e(strTAG, "  char keystorepass[]               = \"passphrase\".toCharArray();");
            Log.e(strTAG, "  InputStream clientCertFile        = getAssets().open(\"CLIENT.bks\");");
            Log.e(strTAG, "  RBASDKAdapter.SetLocalCerticicate(clientCertFile, keystorepass);");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
        }

        try {
            Log.i(strTAG,"Create Key Store with Local Certificate");

            KeyStore ks = KeyStore.getInstance("BKS");
            // A wrong password or corrupt keystore makes load throw IOException, so Connect
            // returns -100.
            ks.load(m_LocalCertKeyFile, m_keystorepass);

            TrustManager[] trustManagers = null; // null selects the default trust managers

            if(m_caCertFile!= null) {
                Log.i(strTAG,"Add CA certificate to Key Store");

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(m_caCertFile);
                // The trust managers are built from this same keystore, so they trust this ca
                // entry and any other trusted certificate entries it already holds.
                ks.setCertificateEntry("ca", ca);

                Log.i(strTAG,"Create Trust Manager Factory");

                TrustManagerFactory tmfact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmfact.init(ks);
                trustManagers = tmfact.getTrustManagers();
            }

            Log.i(strTAG,"Create Key Manager Factory");

            KeyManagerFactory kmfact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // This array, not m_keystorepass, unlocks the private key entries. A key under another
            // password makes init throw UnrecoverableKeyException, which is not an IOException, so
            // Connect returns -1.
            char[] keystorePassword = "KEY_PASSWORD_PLACEHOLDER".toCharArray();
            kmfact.init(ks, keystorePassword);

            SSLContext sc = null;

            Log.i(strTAG,"Create SSL Context");
            sc = SSLContext.getInstance("TLS");
            Log.i(strTAG,"Initialize SSL Context");
            // A null SecureRandom makes the context use its default source of randomness.
            sc.init(kmfact.getKeyManagers(), trustManagers, null);

            Log.i(strTAG,"Get Socket Factory");

            SSLSocketFactory factory = sc.getSocketFactory();

            Log.i(strTAG,"Create SSL Socket");

            // This overload connects the TCP socket right away, before any protocol limit is
            // applied.
            socket = (SSLSocket) factory.createSocket(host, port);

            // Only TLSv1.2 is offered, so a server without it fails the handshake with an
            // SSLHandshakeException, an IOException, and Connect returns -100.
            socket.setEnabledProtocols(new String[] {"TLSv1.2"});

            Log.i(strTAG,"Start Handshake");

            socket.startHandshake(); // this is blocking until handshake completed

            // The default trust accepts a certificate for any host, so it must name this host.
            if (m_caCertFile == null && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
                throw new SSLPeerUnverifiedException("Certificate is not for " + host);

            Log.i(strTAG,"Get Streams from SSL Socket");

            // The streams are taken only after the handshake and host check pass, so a failed
            // Connect leaves them as they were.
            ostream = new DataOutputStream(socket.getOutputStream());
            istream = new DataInputStream(socket.getInputStream());

        } catch (Exception e) {
            Log.e(strTAG,"Exception=" + e.toString());
            e.printStackTrace();
            // Closes the socket if it was created before the failure, so no half-open connection
            // is left.
            Disconnect(); // the socket of a failed handshake is not used
            if( e instanceof NetworkOnMainThreadException){
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }
            // SSLPeerUnverifiedException from the host check is an IOException, so a wrong host
            // name returns -100.
            if( e instanceof IOException){
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            } else {
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
            }
        }

        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
    }

    /**
     * Safe before Connect because of the null check; a failing close returns -100.
     */
    public int Disconnect() {
        try {
            if( socket != null )
                socket.close();
        } catch (IOException e) {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
    }

    /**
     * Only IOException is caught, so calling this before Connect lets a NullPointerException reach
     * the caller.
     */
    public int SendByte(byte b) {

        try {
            ostream.write(b);
        } catch (IOException e) {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
        return 1;
    }

    public int Send(byte[] b) {

        try {
            ostream.write(b);
        } catch (IOException e) {
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
        }
        return b.length; // bytes sent
    }

    /**
     * Blocks for one byte, waits 10 ms, then reads what available() reports. Example: a 6-byte
     * record that is ready gives available() 5, a 6-byte array and a return of 6. Any exception
     * returns -100 and leaves recvdData as it was.
     */
    public int Receive() {
        int bytes_read;

        try{
            // read first byte (blocking)
            byte b;

            b = istream.readByte();

            // wait for complete response
            Thread.sleep(10);

            // the number of available bytes
            bytes_read = istream.available();

            // +1 for first byte
            recvdData = new byte[bytes_read + 1];

            // add first read bytes
            recvdData[0] = b;

            // read the bytes already available after the first one
            if (bytes_read > 0)
                istream.read(recvdData, 1, bytes_read);

        } catch (Exception e) { return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION); }
        // bytes received
        return bytes_read + 1;
    }

    /**
     * Returns the field itself, not a copy, and null until a Receive succeeds.
     */
    public byte[] GetReceivedData() {
        return recvdData;
    }
}
