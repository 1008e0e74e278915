/*
 * Tests BaseThread against a real ServerSocket on loopback. SysFunc's engine is replaced by a
 * lambda that records each state code it is given. One test sends and receives bytes, with the
 * receive read back through Recv when state 0 is reported. The other connects to a closed port and
 * expects state 1, but only once the main looper runs.
 */
package com.bf.sysfunc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseThreadTest {

    private final List<Integer> reports = new ArrayList<>();

    /**
     * Clearing the engine keeps a later test from reporting into this test's list.
     */
    @After
    public void tearDown() {
        SysFunc.setEngine(null);
    }

    @Test
    public void receivedBytesAreReportedAndReturnedByRecv() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            BaseThread net = new BaseThread(RuntimeEnvironment.getApplication(), 0);
            // A one-element array is a holder the lambda can write to, since a captured local
            // cannot be reassigned.
            byte[][] got = new byte[1][];
            SysFunc.setEngine(state -> {
                reports.add(state);
                if (state == 0) {
                    got[0] = net.Recv(2048);
                }
            });
            net.setIPAndPort("127.0.0.1", server.getLocalPort());
            assertTrue(net.CreatSocket());
            net.StartService();
            try (Socket peer = server.accept()) {
                net.SendMsg(new byte[] {1, 2, 3});
                byte[] sent = new byte[3];
                assertEquals(3, peer.getInputStream().read(sent));
                assertArrayEquals(new byte[] {1, 2, 3}, sent);

                OutputStream out = peer.getOutputStream();
                out.write(new byte[] {7, 8});
                out.flush();
                // The loop makes up to 100 passes of 20 ms, about 2 seconds in all, calling
                // MainThreadRun each time until the engine has stored the received bytes.
                for (int i = 0; i < 100 && got[0] == null; i++) {
                    net.MainThreadRun();
                    Thread.sleep(20);
                }
                assertArrayEquals(new byte[] {7, 8}, got[0]);
                assertEquals(0, (int) reports.get(0));
            }
            net.StopService();
        }
    }

    @Test
    public void connectToClosedPortReportsNetError() throws Exception {
        int port;
        // The server is closed right away, so connecting to its port is expected to be refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SysFunc.setEngine(reports::add);
        BaseThread net = new BaseThread(RuntimeEnvironment.getApplication(), 0);
        net.setIPAndPort("127.0.0.1", port);
        assertFalse(net.CreatSocket());
        // Nothing is reported during CreatSocket itself; the state 1 arrives only after the main
        // looper is idled.
        assertTrue(reports.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(List.of(1), reports);
    }
}
