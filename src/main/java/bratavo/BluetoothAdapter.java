/*
 * Connects to a paired Bluetooth device over an RFCOMM socket with the Serial Port Profile UUID
 * and exchanges raw bytes through data streams wrapped around that socket. If the first socket
 * fails to connect, it tries again through the hidden createRfcommSocket method on channel 1.
 * Connect must succeed before SendByte, Send or Receive, because only Connect sets the streams.
 * Receive stores each burst in recvdData, which GetReceivedData hands back. Methods return
 * ERROR_ID_AD codes on failure and byte counts or 0 on success.
 */
package bratavo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BluetoothAdapter extends RBASDKAdapter {

    /**
     * Assigned on every loop pass, so after the loop it holds the matched device, or the last
     * bonded device checked when none matched.
     */
    private BluetoothDevice ourDevice;
    private BluetoothSocket socket;

    private DataOutputStream ostream;
    private DataInputStream istream;

    /**
     * Null until the first successful Receive; each later Receive replaces it.
     */
    private byte[] recvdData;

    /**
     * With a null or empty name it takes the first bonded device; otherwise it needs an exact,
     * case-sensitive name match. It returns 0 on success, -2 without an adapter, -102 when no
     * bonded device matches, and -100 when both connect attempts fail.
     */
    public int Connect(String deviceName) {
        Log.i("BluetoothAdapter", "Connecting with '" + deviceName + "'");

        boolean deviceFound = false;

        android.bluetooth.BluetoothAdapter btAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (null == btAdapter) {
            Log.e("BluetoothAdapter", "btAdapter is null - return RESULT_ERROR_NOT_AVAILABLE");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
        }

        int status = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
        // With no bonded devices the loop body never runs, deviceFound stays false, and the result
        // is -102.
        Set<BluetoothDevice> btDevices = btAdapter.getBondedDevices();
        for(BluetoothDevice device : btDevices){
            ourDevice = device;
            Log.i("BluetoothAdapter","Available Device Name:" + ourDevice.getName());
            if (deviceName == null || deviceName.length() == 0) {
                Log.i("BluetoothAdapter","Try to connect to first available device " + ourDevice.getName());
                deviceFound = true;
                break;
            }
            if (deviceName.contentEquals(ourDevice.getName())) {
                Log.i("BluetoothAdapter","Found " + deviceName);
                deviceFound = true;
                break;
            }
        }

        if(deviceFound) {

            try {
                final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
                socket = ourDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));

                // The streams are taken before connect(), and they carry data only once connect()
                // has returned.
                ostream = new DataOutputStream(socket.getOutputStream());
                istream = new DataInputStream(socket.getInputStream());

                // Blocks until the link is up or throws IOException, which starts the fallback
                // below.
                socket.connect();
                Log.i("BluetoothAdapter","Connected");

            } catch (IOException e) {
                Log.e("BluetoothAdapter","Connect error: IOException=",e);
                Disconnect(); // the first socket is not used again
                try {
                    Log.i("BluetoothAdapter","Try to connect with fallback...");

                    // fall back to the hidden createRfcommSocket(int) on channel 1
                    Class<?> clazz = ourDevice.getClass();
                    Class<?>[] paramTypes = new Class<?>[] {Integer.TYPE};
                    // If the method does not exist, getMethod throws NoSuchMethodException, which
                    // the general Exception branch turns into -100.
                    Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                    Object[] params = new Object[] {Integer.valueOf(1)};
                    socket = (BluetoothSocket) m.invoke(ourDevice, params);

                    ostream = new DataOutputStream(socket.getOutputStream());
                    istream = new DataInputStream(socket.getInputStream());

                    socket.connect();
                    Log.i("BluetoothAdapter","Connected");

                } catch (IOException e1) {
                    Log.e("BluetoothAdapter","Connect with falback error: IOException=",e1);
                    Disconnect();
                    status = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);

                } catch (Exception e2) {
                    Log.e("BluetoothAdapter","Connect with falback error: Exception=",e2);
                    Disconnect();
                    status = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
                }

            }

        } else {
            Log.e("BluetoothAdapter","Not found available devices, probably device not paired");
            status = ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_PAIRED);
        }

        return status;

    }

    /**
     * Returns 0 even when close() throws, and is harmless before Connect because of the null
     * check. The stream fields keep their old values.
     */
    public int Disconnect() {
        Log.i("BluetoothAdapter", "Disconnect ...");
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
            Log.e("Disconnect", ex.toString());
        }

        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
    }

    /**
     * Catching Exception also covers a NullPointerException when Connect never set ostream, so
     * that case returns -100 as well.
     */
    public int SendByte(byte b) {

        try { ostream.write(b); }
        catch (Exception e) { return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION); }

        return 1; // bytes sent
    }

    public int Send(byte[] b) {

        try { ostream.write(b); }
        catch (Exception e) { return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION); }

        // A null array makes write throw, which is caught and returns -100 before b.length is
        // read.
        return b.length; // bytes sent
    }

    /**
     * Blocks until one byte arrives, waits 10 ms so more of the same response can arrive, then
     * reads what available() reports. Example: five bytes arrive, readByte takes one, available()
     * reports 4, a 5-byte array is filled, and 5 is returned. Bytes that arrive after the 10 ms
     * wait are left for the next call.
     */
    public int Receive() {

        byte by;
        int bytes;

        try {
            // read first byte (blocking)
            by = istream.readByte();

            // wait for complete response
            Thread.sleep(10);

            // the number of available bytes
            bytes = istream.available();

            // +1 for first byte read bytes
            recvdData = new byte[bytes + 1];

            // add first read byte
            recvdData[0] = by;

            // read the bytes already available after the first one
            if (bytes > 0) {
                istream.read(recvdData, 1, bytes);
            }

        } catch (Exception e) { return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION); }

        // The count includes the first byte taken by readByte.
        return bytes + 1;
    }

    /**
     * Returns the field itself, so the caller sees the same array until the next Receive replaces
     * it.
     */
    public byte[] GetReceivedData() {
        return recvdData;
    }

};
