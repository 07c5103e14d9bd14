package bratavo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

// USB comms adapter class
//   inherits from RBASDKAdapter
public class USBAdapter extends RBASDKAdapter {

    // constants
    public final static String ACTION_REQUEST_USB_PERMISSION = "RBA_SDK.REQUEST_USB_PERMISSION";

    // vendor id for ingenico devices
    private static final int IngenicoVendorId  = 0xB00; //!< Ingenico USB Vendor Id
    /**
     * With DeviceMatchId 1, a device with either of these two vendor ids is accepted and the
     * product id is ignored.
     */
    private static final int IngenicoVendorId2 = 0x1000; //!< Ingenico USB Vendor Id

    // setup the USB interface based on vendor and product ids
    // DeviceMatchId: 1 = match any Ingenico vendor id, 0 = match the given vendor and product id
    public int Connect(int VendorId, int ProductId, int DeviceMatchId)
    {
        // Returns success only once interface 0 is claimed. Every other path returns an error
        // code, including the one that only asks the user for permission.
        Log.i("USBAdapter::Connect...","-->");

        // verify existence of context
        if (null == m_ctx) {
            Log.e("USBAdapter::Connect ... ", "Application Contect is not available");
            Log.e("USBAdapter::Connect ... ", "Set Context by RBASDKAdapter.SetApplicationContext(Context ctx)");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
        }

        // Find the USB service
        UsbManager usbManager = (UsbManager)m_ctx.getSystemService(Context.USB_SERVICE);
        if (null == usbManager) {
            Log.e("USBAdapter::Connect ... ", "Context.USB_SERVICE is not available");
            Log.e("USBAdapter::Connect ... ", "Try to include a <uses-feature> in manifest");
            Log.e("USBAdapter::Connect ... ", "<uses-feature android:name=\"android.hardware.usb.host\" />");
            Log.e("USBAdapter::Connect ... ", "<uses-sdk android:minSdkVersion=\"12\" />");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
        }

        // set up device list
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (null == deviceList) {
            Log.e("USBAdapter::Connect ... ", "USB Device List is null");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
        }

        // scan connected devices, forgetting any device found by an earlier Connect
        m_device = null;
        for (UsbDevice d : deviceList.values()) {
            Log.i("USBAdapter::Connect ... ", "device=" + d);
            // The first matching device ends the scan. HashMap order is not defined, so with
            // several matching devices any of them may be picked. A DeviceMatchId other than 0 or
            // 1 matches nothing.
            if(DeviceMatchId == 1 && ((d.getVendorId()==IngenicoVendorId)||(d.getVendorId()==IngenicoVendorId2)))
            {
                m_device = d;
                break;
            }
            if (DeviceMatchId == 0 && d.getVendorId()==VendorId && d.getProductId()==ProductId)
            {
                m_device = d;
                break;
            }
        }

        // device found
        if (null != m_device) {

            // get interface 0
            UsbInterface iface = m_device.getInterface(0);

            // verify that endpoint is interruptible
            if (iface.getEndpoint(0).getType()!=UsbConstants.USB_ENDPOINT_XFER_INT) {
                // Endpoint 0 must be an interrupt endpoint, because Send writes to endpoint 0 and
                // Receive reads from endpoint 1.
                Log.w("USBAdapter::Connect...", "End point is not interruptible.");
                return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
            }

            // if we have permission to use the USB, start connection
            if (usbManager.hasPermission(m_device)) {
                // openDevice returns null on failure, which is why the null check comes before
                // claimInterface. With m_forceClaim true, a kernel driver holding the interface is
                // detached.
                m_connection = usbManager.openDevice(m_device);
                // claim interface
                if (null != m_connection && m_connection.claimInterface(iface, m_forceClaim)) {
                    Log.i("USBAdapter::Connect...", "Claim device success");
                    return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
                } else { // couldnt claim interface
                    Log.e("USBAdapter::Connect...", "Claim device error");
                    if (null != m_connection) m_connection.close();
                    return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
                }
            } else // device not available, request permission (pop up to user)
            {
                Log.e("USBAdapter::Connect...", "Request permition for USB");
                
                // verify existence of activity
                if (null == m_act) {
                    Log.e("USBAdapter::Connect ... ", "Application Activity is not available");
                    Log.e("USBAdapter::Connect ... ", "Set Activity by RBASDKAdapter.SetActivity(Activity act)");
                    return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
                }

                // create pending broadcast
                PendingIntent pi = PendingIntent.getBroadcast(m_act, 0, new Intent(ACTION_REQUEST_USB_PERMISSION), 0);
                // The permission result arrives later as a broadcast with
                // ACTION_REQUEST_USB_PERMISSION. This call still returns not-available, so Connect
                // has to be called again after permission is granted.
                usbManager.requestPermission(m_device, pi);
            }
        }

        Log.e("USBAdapter::Connect...", "Error: resources not available");
        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
    }

    // close usb connection
    public int Disconnect()
    {
        // Requires a successful Connect, since both m_connection and m_device are used without
        // checks.
        m_connection.releaseInterface(m_device.getInterface(0));
        m_connection.close();
        m_device = null;
        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
    }

    // send single byte
    public int SendByte(byte b)
    {
        byte[] ph_buf = new byte[1];
        ph_buf[0] = b;
        return Send(ph_buf);
    }

    // repeatedly send MTU-size blocks until whole buffer has been sent
    public int Send(byte[] ph_buf)
    {
        // get interface and endpoint 0
        UsbInterface iface = m_device.getInterface(0);
        UsbEndpoint ep = iface.getEndpoint(0);

        // make sure endpoint is outgoing
        if (ep.getDirection()!=UsbConstants.USB_DIR_OUT) {
            Log.i("USBAdapter::Send ... ", "ep.GetDirection() != UsbConstants.USB_DIR_OUT");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
        }

        // create packet
        int mtu = ep.getMaxPacketSize();
        // Each packet is 0x02, a length byte, then up to mtu-2 payload bytes. For example, with
        // mtu 64 a 100-byte buffer goes out as 62 bytes, then 38. An empty buffer sends nothing
        // and returns 0.
        int bytes_to_send=ph_buf.length;
        int sent_ph_bytes = 0;
        byte[] pkt = new byte[mtu];
        while(bytes_to_send>sent_ph_bytes)
        {
            // create message and set data
            int send_bytes;
            if(bytes_to_send-sent_ph_bytes<mtu-2)
                send_bytes=bytes_to_send-sent_ph_bytes;
            else
                send_bytes=mtu-2;
            pkt[0] = (byte)0x02;
            pkt[1] = (byte)send_bytes;
            // The full mtu-sized packet is always transferred. Bytes after the payload are not
            // cleared between chunks, so a receiver must rely on the length byte.
            System.arraycopy(ph_buf, sent_ph_bytes, pkt, 2, send_bytes);

            // send data
            int bytes_tx = m_connection.bulkTransfer(ep, pkt, mtu,1000);
            // A failed transfer returns the negative result at once. Chunks already sent are not
            // reported.
            if (bytes_tx < 0) return bytes_tx;
            sent_ph_bytes+=send_bytes;
        }
        // Counts payload bytes only, excluding the two header bytes per packet.
        return sent_ph_bytes;
    }

    // retrieve data from commms channel
    public int Receive()
    {
        // get interface and endpoint
        UsbInterface iface = m_device.getInterface(0);
        UsbEndpoint ep = iface.getEndpoint(1);

        // check for incoming data
        if (ep.getDirection()!=UsbConstants.USB_DIR_IN)
        {
            Log.e("USBAdapter::Receive ... ", "ep.GetDirection() != UsbConstants.USB_DIR_IN");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
        }

        // set up buffers
        int mtu = ep.getMaxPacketSize();
        ByteBuffer recv_buf = ByteBuffer.allocate(mtu);
        UsbRequest request = new UsbRequest();

        // initialise sync request
        if(!request.initialize(m_connection, ep))
        {
            Log.e("USBAdapter::Receive ... ", "<-- UsbRequest initialize error");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
        }

        // perform sync request and read return data
        byte dataLength;
        request.queue(recv_buf, mtu);
        // requestWait blocks until some queued request completes. Only a match with this request
        // is treated as success.
        if (m_connection.requestWait() == request) {
            // Byte 1 is the payload length, as in Send framing. Byte 0 is not checked.
            dataLength = recv_buf.get(1);
            // A length that reads as zero or negative as a signed byte leaves m_recvdData from the
            // previous call in place, and that value is returned as is.
            if (dataLength > 0) {
                m_recvdData = new byte[dataLength];
                for (int idx = 0; idx < dataLength; idx++)
                {
                    m_recvdData[idx] = recv_buf.get(2 + idx);
                }
            }
            request.close();

        } else {
            Log.e("USBAdapter::Receive...", "requestWait failed");
            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
        }

        // return num bytes received, or -1 if requestWait failed
        return dataLength;
    }

    // return data retrieved from comms channel
    public byte[] GetReceivedData()
    {
        // The same array stays here until Receive next reads a positive length.
        return m_recvdData;
    }

    // member variables
    private boolean m_forceClaim = true;
    private UsbDevice m_device = null;
    private UsbDeviceConnection m_connection;
    private byte[] m_recvdData;
};
