/*
 * A plain TCP client. Connect opens a socket with a connect timeout and wraps its streams;
 * SendByte and Send write to the output stream, and Receive reads one burst into recvdData for
 * GetReceivedData. Results are ERROR_ID_AD codes or byte counts, and Connect must succeed first
 * because the other methods use the fields it sets.
 */
package bratavo;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkAdapter extends RBASDKAdapter {

    //Declaring sockets for communication
    private Socket socket;
    /**
     * Null until Connect succeeds; the write methods need it set.
     */
    private DataOutputStream ostream;
    private DataInputStream istream;

    private byte[] recvdData;

    /**
     * Builds a new Socket on every call and waits at most timeout milliseconds for the connection;
     * by java.net.Socket rules 0 means no limit. The InetSocketAddress is built outside the try,
     * so an out-of-range port or null host throws IllegalArgumentException to the caller. Failures
     * inside the try return -100 for I/O and main-thread errors, including an unresolved host or
     * timeout, and -1 for the rest.
     */
    public int Connect(String host, int port, int timeout) {
        Log.i("NetworkAdapter", "Connect");
        //Creating socket
        socket = new Socket();


        //Create inet socket address from host and port
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);

        Log.i("NetworkAdapter", "Connect to IP="+host);

        try {
            socket.connect(socketAddress, timeout);

            ostream = new DataOutputStream(socket.getOutputStream());
            istream = new DataInputStream(socket.getInputStream());

        } catch (Exception e) {
            Log.e("NetworkAdapter", "Exception=" + e.toString());
            // NetworkOnMainThreadException is a RuntimeException, not an IOException, so it needs
            // its own check to give -100 instead of -1.
            if( e instanceof NetworkOnMainThreadException){
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            }

            if (e instanceof IOException) {
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
            } else {
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
            }
        }


        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
    }

    /**
     * Needs a prior Connect: socket is null before it, and only IOException is caught here.
     */
    public int Disconnect() {
        try {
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
     * Blocks for one byte, sleeps 10 ms, then reads what available() reports. Example: three bytes
     * waiting after the first gives a 4-byte array and a return of 4. Any exception, an
     * interrupted sleep included, returns -100 and leaves recvdData unchanged.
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
     * Returns the array Receive last filled, or null if none succeeded.
     */
    public byte[] GetReceivedData() {
        return recvdData;
    }

};
