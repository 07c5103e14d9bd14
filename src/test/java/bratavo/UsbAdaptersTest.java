/*
 * Tests the two USB adapters under Robolectric's UsbManager shadow. USBAdapter finds an attached
 * device by vendor and product id and exchanges framed packets over its interrupt endpoints.
 * USB_CDC_Adapter opens an attached accessory and reads and writes its stream. setUp sets the
 * static RBASDKAdapter context and clears its activity before each test, because the adapters read
 * them from there and some tests change them. Permission is either granted through the shadow or
 * confirmed by finding the pending broadcast that a Connect set up when it asked.
 */
package bratavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsbAdaptersTest {

    /**
     * Maximum packet size of both endpoints; each packet carries two header bytes, so 62 payload
     * bytes fit per packet.
     */
    private static final int MTU = 64;

    private Context app;
    private UsbManager usb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        RBASDKAdapter.SetApplicationContext(app);
        RBASDKAdapter.SetActivity(null);
    }

    /** A terminal whose interface 0 has an interrupt OUT endpoint 0 and an IN endpoint 1. */
    private static UsbDevice terminal(int vendorId, int productId) {
        UsbInterface iface = new UsbInterface(0, 0, "terminal", 3, 0, 0);
        // Under the USB standard, the 0x80 bit of an endpoint address marks an IN endpoint, so
        // 0x01 and 0x81 form the OUT and IN pair.
        iface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, 3, MTU, 1), new UsbEndpoint(0x81, 3, MTU, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[] {iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "terminal", "1.0", new UsbConfiguration[] {config}, "1234",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Whether a Connect asked for permission, through the broadcast it set up for the answer. */
    private static boolean permissionRequested(Context context, String action) {
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null and never creates one,
        // so the check itself registers nothing.
        return null != PendingIntent.getBroadcast(context, 0, new Intent(action),
                PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void hostAdapterFramesPacketsBothWays() throws Exception {
        // Passing true grants permission, so Connect can open the device without asking.
        shadowOf(usb).addOrUpdateUsbDevice(terminal(0x1234, 0x5678), true);
        USBAdapter adapter = new USBAdapter();
        assertEquals(0, adapter.Connect(0x1234, 0x5678, 0));

        byte[] payload = new byte[100];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i + 1);
        // Send returns the 100 payload bytes, not the 128 bytes of the two packets.
        assertEquals(100, adapter.Send(payload));

        // The shadow of the private connection records every outgoing write as one stream of whole
        // packets.
        UsbDeviceConnection connection = ReflectionHelpers.getField(adapter, "m_connection");
        final ShadowUsbDeviceConnection device = shadowOf(connection);
        DataInputStream sent = new DataInputStream(device.getOutgoingDataStream());
        // Each packet starts with 0x02 and a length byte: 100 bytes split into 62 in the first
        // packet and the remaining 38 in the second, whose zero padding after byte 40 is not
        // checked.
        byte[] packet = new byte[MTU];
        sent.readFully(packet);
        assertEquals(0x02, packet[0]);
        assertEquals(62, packet[1]);
        assertArrayEquals(Arrays.copyOfRange(payload, 0, 62), Arrays.copyOfRange(packet, 2, 64));
        sent.readFully(packet);
        assertEquals(0x02, packet[0]);
        assertEquals(38, packet[1]);
        assertArrayEquals(Arrays.copyOfRange(payload, 62, 100), Arrays.copyOfRange(packet, 2, 40));

        // The reply uses the same framing: 0x02, length 3, three data bytes, then zeros to fill a
        // whole packet.
        final byte[] reply = new byte[MTU];
        reply[0] = 0x02;
        reply[1] = 3;
        reply[2] = 0x06;
        reply[3] = 0x41;
        reply[4] = 0x42;
        // The thread retries every 5 ms while writeIncomingData throws IllegalStateException, so
        // the reply arrives once Receive is ready for it, whichever thread runs first.
        Thread terminalSide = new Thread() {
            public void run() {
                while (true) {
                    try {
                        device.writeIncomingData(reply);
                        return;
                    } catch (IllegalStateException notYetQueued) {
                        try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                    }
                }
            }
        };
        terminalSide.start();
        // Receive reads the length from the second byte and returns only the three data bytes.
        assertEquals(3, adapter.Receive());
        assertArrayEquals(new byte[] {0x06, 0x41, 0x42}, adapter.GetReceivedData());
        // The bounded join keeps a stuck thread from hanging the test.
        terminalSide.join(5000);
        assertEquals(0, adapter.Disconnect());
    }

    @Test
    public void hostAdapterDeviceMatching() {
        shadowOf(usb).addOrUpdateUsbDevice(terminal(0xB00, 0x0081), true);
        assertEquals(0, new USBAdapter().Connect(0x1234, 0x5678, 1)); // vendor id alone
        // With a third argument of 0, a matching vendor id with a different product id (0x0082
        // against 0x0081) gives -2.
        assertEquals(-2, new USBAdapter().Connect(0xB00, 0x0082, 0));
        RBASDKAdapter.SetApplicationContext(null);
        // Without an application context, even a matching device gives -2.
        assertEquals(-2, new USBAdapter().Connect(0xB00, 0x0081, 0));
    }

    @Test
    public void hostAdapterAsksForPermission() {
        // Passing false leaves permission ungranted.
        shadowOf(usb).addOrUpdateUsbDevice(terminal(0x1234, 0x5678), false);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Without an activity, Connect gives -2 and requests no permission.
        assertEquals(-2, new USBAdapter().Connect(0x1234, 0x5678, 0));
        assertFalse(permissionRequested(activity, USBAdapter.ACTION_REQUEST_USB_PERMISSION));

        RBASDKAdapter.SetActivity(activity);
        // With an activity set, Connect requests permission but still returns -2.
        assertEquals(-2, new USBAdapter().Connect(0x1234, 0x5678, 0));
        assertTrue(permissionRequested(activity, USBAdapter.ACTION_REQUEST_USB_PERMISSION));
    }

    @Test
    public void accessoryAdapterExchangesBytes() throws Exception {
        UsbAccessory accessory = new UsbAccessory("maker", "terminal", "desc", "1.0", "uri", "1");
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        // Granting permission up front lets Connect open the accessory without a request.
        shadowOf(usb).grantPermission(accessory);
        // what the accessory holds: the shadow's openAccessory opens this file
        Path held = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file");
        // The file starts with the two bytes that Receive should return; later writes land after
        // them.
        Files.write(held, new byte[] {0x06, 0x15});

        USB_CDC_Adapter adapter = new USB_CDC_Adapter();
        assertEquals(0, adapter.Connect());
        assertEquals(2, adapter.Receive());
        assertArrayEquals(new byte[] {0x06, 0x15}, adapter.GetReceivedData());
        assertEquals(1, adapter.SendByte((byte) 0x02));
        assertEquals(2, adapter.Send(new byte[] {0x41, 0x03}));
        assertEquals(0, adapter.Disconnect());
        // the accessory's descriptor is closed, so that it can be opened again
        assertThrows(IllegalStateException.class, () -> adapter.m_fileDescriptor.getFd());
        // The file ends with the received bytes followed by the sent ones in call order.
        assertArrayEquals(new byte[] {0x06, 0x15, 0x02, 0x41, 0x03}, Files.readAllBytes(held));
    }

    @Test
    public void accessoryAdapterNeedsAnAccessoryAndPermission() {
        // With no accessory attached, Connect gives -2.
        assertEquals(-2, new USB_CDC_Adapter().Connect());

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        RBASDKAdapter.SetActivity(activity);
        shadowOf(usb).setAttachedUsbAccessory(
                new UsbAccessory("maker", "terminal", "desc", "1.0", "uri", "1"));
        // An accessory without permission gives -2 too, and since an activity is set, Connect asks
        // for permission through the broadcast checked next.
        assertEquals(-2, new USB_CDC_Adapter().Connect());
        assertTrue(permissionRequested(activity, USB_CDC_Adapter.ACTION_REQUEST_USB_PERMISSION));
    }
}
