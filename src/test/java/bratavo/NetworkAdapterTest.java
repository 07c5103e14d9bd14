/*
 * Tests NetworkAdapter against a real TCP server on the loopback interface. A one-thread pool
 * plays the server: it accepts one connection, collects the four bytes the adapter sends, answers
 * with a fixed reply, then blocks until the adapter closes. This way Receive and Disconnect run
 * against a live peer. A second test connects to a port that was just released and checks the code
 * returned for a refused connection.
 */
package bratavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAdapterTest {

    @Test
    public void exchangesBytesWithATcpServer() throws Exception {
        final byte[] reply = {0x06, 0x10, 0x20};
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<byte[]> received = pool.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                try (Socket peer = server.accept()) {
                    InputStream in = peer.getInputStream();
                    ByteArrayOutputStream got = new ByteArrayOutputStream();
                    while (got.size() < 4) got.write(in.read());
                    peer.getOutputStream().write(reply);
                    in.read(); // waits for the adapter to disconnect
                    return got.toByteArray();
                }
            }
        });

        NetworkAdapter adapter = new NetworkAdapter();
        assertEquals(0, adapter.Connect("127.0.0.1", server.getLocalPort(), 5000));
        assertEquals(1, adapter.SendByte((byte) 0x02));
        assertEquals(3, adapter.Send(new byte[] {0x31, 0x32, 0x03}));
        assertEquals(3, adapter.Receive());
        assertArrayEquals(reply, adapter.GetReceivedData());
        assertEquals(0, adapter.Disconnect());

        // The timeout makes a stuck server thread fail the test instead of hanging it; the
        // expected order shows that SendByte's byte comes before Send's.
        assertArrayEquals(new byte[] {0x02, 0x31, 0x32, 0x03}, received.get(5, TimeUnit.SECONDS));
        server.close();
        pool.shutdown();
    }

    @Test
    public void refusedConnectionIsAnIoError() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        // Closing the listener frees the port, so the connect is refused, and Connect reports this
        // as -100 rather than throwing.
        closed.close();

        assertEquals(-100, new NetworkAdapter().Connect("127.0.0.1", port, 5000));
    }
}
