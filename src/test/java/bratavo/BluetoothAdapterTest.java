/*
 * Tests BluetoothAdapter under Robolectric's Bluetooth shadows. Each test first pairs two named
 * devices on an enabled default adapter, then connects by name and checks which device was chosen,
 * the bytes that pass through the shadow socket and the result codes. The adapter's private fields
 * are read by reflection to see which device and socket it picked.
 */
package bratavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAdapterTest {

    private BluetoothDevice terminal;
    private BluetoothDevice other;

    /**
     * Creates the device through the shadow and gives it the name that Connect matches against.
     */
    private static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Before
    public void pairTwoDevices() {
        terminal = bonded("00:11:22:33:44:55", "Terminal");
        other = bonded("00:11:22:33:44:66", "Headset");
        android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        // The bonded set is a HashSet, so its iteration order is not fixed; when no name is given,
        // a test can only check that some device was picked.
        shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(other, terminal)));
    }

    /** The socket that the shadow hands out for every device's service record. */
    private BluetoothSocket serviceSocket() throws IOException {
        // A random UUID still reaches the one socket the adapter connected through, so the test
        // can read what it wrote and feed its input.
        return terminal.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static byte[] read(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        // Reads one byte per call; a -1 at end of stream becomes (byte) -1 rather than an error,
        // so a short write shows up as a mismatched array.
        for (int i = 0; i < count; i++) bytes[i] = (byte) in.read();
        return bytes;
    }

    @Test
    public void connectsToTheNamedDeviceAndExchangesBytes() throws Exception {
        BluetoothAdapter adapter = new BluetoothAdapter();
        assertEquals(0, adapter.Connect("Terminal"));
        assertEquals(terminal, ReflectionHelpers.getField(adapter, "ourDevice"));

        ShadowBluetoothSocket socket = shadowOf(serviceSocket());
        // SendByte and Send return the count written, and both land in one sink in call order, so
        // the three bytes read back prove nothing was reordered or lost.
        assertEquals(1, adapter.SendByte((byte) 0x02));
        assertEquals(2, adapter.Send(new byte[] {0x41, 0x03}));
        assertArrayEquals(new byte[] {0x02, 0x41, 0x03}, read(socket.getOutputStreamSink(), 3));

        // Bytes written to the feeder become the socket's input; Receive returns how many it read,
        // and GetReceivedData returns the bytes themselves.
        socket.getInputStreamFeeder().write(new byte[] {0x06, 0x15});
        assertEquals(2, adapter.Receive());
        assertArrayEquals(new byte[] {0x06, 0x15}, adapter.GetReceivedData());
        assertEquals(0, adapter.Disconnect());
    }

    @Test
    public void deviceChoiceByName() {
        BluetoothAdapter named = new BluetoothAdapter();
        assertEquals(0, named.Connect("Headset"));
        assertEquals(other, ReflectionHelpers.getField(named, "ourDevice"));
        // A name that matches no bonded device makes Connect return -102.
        assertEquals(-102, new BluetoothAdapter().Connect("Printer"));

        // Both null and the empty string connect to some bonded device; which one is not asserted,
        // because the set has no order.
        for (String anyDevice : new String[] {null, ""}) {
            BluetoothAdapter adapter = new BluetoothAdapter();
            assertEquals(0, adapter.Connect(anyDevice));
            assertNotNull(ReflectionHelpers.getField(adapter, "ourDevice"));
        }
    }

    @Test
    public void fallsBackToChannelOneWhenConnectFails() throws Exception {
        BluetoothSocket service = serviceSocket();
        service.close(); // the shadow's connect throws once its socket is closed

        BluetoothAdapter adapter = new BluetoothAdapter();
        // Connect still returns 0 because the adapter moves on to another socket after the service
        // socket fails.
        assertEquals(0, adapter.Connect("Terminal"));
        assertEquals(2, adapter.Send(new byte[] {0x05, 0x04}));

        BluetoothSocket fallback = ReflectionHelpers.getField(adapter, "socket");
        // The socket field must hold a different socket, and the sent bytes are read from that
        // socket's own sink.
        assertNotSame(service, fallback);
        assertArrayEquals(new byte[] {0x05, 0x04}, read(shadowOf(fallback).getOutputStreamSink(), 2));
    }
}
