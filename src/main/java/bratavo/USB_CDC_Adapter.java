package bratavo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

// USB_CDC comms adapter class
//   inherits from RBASDKAdapter
public class USB_CDC_Adapter extends RBASDKAdapter {

	// constants
	    public final static String ACTION_REQUEST_USB_PERMISSION = "RBA_SDK.REQUEST_USB_PERMISSION";
	    
	    /**
	     * Both streams below wrap this one descriptor.
	     */
	    ParcelFileDescriptor m_fileDescriptor;
	    FileInputStream m_inputStream;
	    FileOutputStream m_outputStream;
	    
	 // set up the connection to an attached USB accessory
	    public int Connect()
	    {
	        Log.i("USB_CDC_Adapter::Connect...","-->");

	        // verify existence of context
	        if (null == m_ctx) {
	            Log.e("USB_CDC_Adapter::Connect ... ", "Application Contect is not available");
	            Log.e("USB_CDC_Adapter::Connect ... ", "Set Context by RBASDKAdapter.SetApplicationContext(Context ctx)");
	            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
	        }

	        // Find the USB service
	        UsbManager usbManager = (UsbManager)m_ctx.getSystemService(Context.USB_SERVICE);
	        if (null == usbManager) {
	            Log.e("USB_CDC_Adapter::Connect ... ", "Context.USB_SERVICE is not available");
	            Log.e("USB_CDC_Adapter::Connect ... ", "Try to include a <uses-feature> in manifest");
	            Log.e("USB_CDC_Adapter::Connect ... ", "<uses-feature android:name=\"android.hardware.usb.host\" />");
	            Log.e("USB_CDC_Adapter::Connect ... ", "<uses-sdk android:minSdkVersion=\"12\" />");
	            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
	        }

	        // set up accessory list
	        // getAccessoryList returns null when no accessory is attached.
	        UsbAccessory[] accessoryList =  usbManager.getAccessoryList();
	        if (null == accessoryList) {
	            Log.e("USB_CDC_Adapter::Connect ... ", "USB Device List is null");
	            return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
	        }

	        // use the last element of the list
	        for(UsbAccessory a : accessoryList)
	        {
	        	// Each pass overwrites m_device, so the last entry of the list is used.
	        	m_device = a;
	        	Log.i("USB_CDC_Adapter::Connect ... ", "device=" + m_device);
	        }

	        // device found
	        if (null != m_device) {

	            // if we have permission to use the USB, start connection
	            if (usbManager.hasPermission(m_device)) {
	            	// openAccessory returns null on failure, which leads to the error branch.
	            	m_fileDescriptor = usbManager.openAccessory(m_device);
	            	
	            	if (m_fileDescriptor != null){
	            		FileDescriptor fd = m_fileDescriptor.getFileDescriptor();
	            		m_inputStream = new FileInputStream(fd);
	            		m_outputStream = new FileOutputStream(fd);
	            		
	            		Log.i("USB_CDC_Adapter::Connect...", "Open Accessory success");
	            		return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
	            	}
	            	
	            	else{
	            		Log.e("USB_CDC_Adapter::Connect...", "Open Accessory error");
	            		return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR);
	            	}


	            } else // device not available, request permission (pop up to user)
	            {
	                Log.e("USB_CDC_Adapter::Connect...", "Request permition for USB");
	                
	                // verify existence of activity
	                if (null == m_act) {
	                    Log.e("USB_CDC_Adapter::Connect ... ", "Application Activity is not available");
	                    Log.e("USB_CDC_Adapter::Connect ... ", "Set Activity by RBASDKAdapter.SetActivity(Activity act)");
	                    return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
	                }

	                // create pending broadcast
	                PendingIntent pi = PendingIntent.getBroadcast(m_act, 0, new Intent(ACTION_REQUEST_USB_PERMISSION), 0);
	                // The permission result arrives later as a broadcast. Connect must be called
	                // again once it is granted.
	                usbManager.requestPermission(m_device, pi);
	            }
	        }

	        Log.e("USB_CDC_Adapter::Connect...", "Error: resources not available");
	        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_NOT_AVAILABLE);
	    }


	    // close usb connection
	    public int Disconnect()
	    {
	    	try {
	    		// Requires a successful Connect. Null streams raise NullPointerException, which
	    		// this catch does not cover.
	    		m_inputStream.close();
	    		m_outputStream.close();
			} catch (IOException e) {
				// close errors are ignored
			} finally {
				// the streams leave the descriptor open, and closing it closes both of them
				try { m_fileDescriptor.close(); } catch (IOException e) { }
			}
	        return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_SUCCESS);
	    }



	    // send single byte
	    public int SendByte(byte b)
	    {
	    	try {
				// Only the low 8 bits are written. On success the count is always 1.
				m_outputStream.write(b);
			} catch (IOException e) {
				return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
			}
	    	
	        return 1;
	    }



	    // send the whole buffer
	    public int Send(byte[] ph_buf)
	    {
	    	try {
	    		// write either writes the whole buffer or throws, so the full length is returned
	    		// on success.
	    		m_outputStream.write(ph_buf);
	    	} catch (IOException e) {
				return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
			}
	    	return ph_buf.length;
	    }

	    // retrieve data from commms channel
	    public int Receive()
	    {
	         try {
	        	 // available() does not block. With nothing buffered, 0 is returned and
	        	 // m_recvdData keeps its previous contents.
	        	 int num_bytes = m_inputStream.available();
				if(num_bytes>0){
					byte[] data = new byte[num_bytes];
					// read may return fewer bytes than available() reported
					num_bytes = m_inputStream.read(data, 0, num_bytes);
					m_recvdData = Arrays.copyOf(data, num_bytes);
				}
			
			return num_bytes;
			
			}
		catch (Exception ioe) {
				// Any exception, not only IOException, maps to the I/O error code.
				return ERROR_ID_AD.toInteger(ERROR_ID_AD.RESULT_ERROR_IO_COMMUNICATION);
			}
	    }

	    // return data retrieved from comms channel
	    public byte[] GetReceivedData()
	    {
	        return m_recvdData;
	    }

	    // member variables
	    private UsbAccessory m_device;
	    private byte[] m_recvdData;



}
