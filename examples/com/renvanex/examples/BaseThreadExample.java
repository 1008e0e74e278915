/*
 * Drives a BaseThread against a local echo server under Robolectric. An engine callback registered
 * with SysFunc.setEngine prints each state it gets and, on state 0, drains the reply with Recv
 * into a one-slot array. The frame loop polls that array. The test then points a second BaseThread
 * at the port it just closed and prints what CreatSocket returns there.
 */
package com.renvanex.examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bf.sysfunc.BaseThread;
import com.bf.sysfunc.SysFunc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A2: plays the game engine. A local echo socket is the game server; the engine connects, sends
 * a message, runs a frame loop that calls MainThreadRun and reads the echo with Recv when
 * SysFunc.haveBytes(0) arrives; then it connects to a closed port and shows haveBytes(1).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseThreadExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort for
        // setIPAndPort.
        ServerSocket server = new ServerSocket(0);
        // The echo thread serves one connection: it reads a single chunk of up to 256 bytes and
        // writes it back prefixed, so "hello" comes back as "echo:hello". Any exception is
        // swallowed.
        Thread echo = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buf = new byte[256];
                int n = in.read(buf);
                out.write(("echo:" + new String(buf, 0, n, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Holding the connection a second before try-with-resources closes it gives the
                // reply time to be read before the close.
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        });
        echo.start();

        final BaseThread net = new BaseThread(RuntimeEnvironment.getApplication(), 0);
        // A one-element array lets the lambda write the reply; the frame loop stops as soon as it
        // is non-null.
        final String[] got = new String[1];
        SysFunc.setEngine(state -> {
            System.out.println("SysFunc.haveBytes(" + state + ")");
            if (state == 0) {
                got[0] = new String(net.Recv(2048), StandardCharsets.UTF_8);
            }
        });
        net.setIPAndPort("127.0.0.1", server.getLocalPort());
        System.out.println("CreatSocket: " + net.CreatSocket());
        net.StartService();
        net.SendMsg("hello".getBytes(StandardCharsets.UTF_8));
        // At most 100 frames of 50 ms each, about five seconds, before giving up with got[0] still
        // null.
        for (int frame = 0; frame < 100 && got[0] == null; frame++) {
            net.MainThreadRun();
            Thread.sleep(50);
        }
        System.out.println("Recv: " + got[0]);
        net.StopService();
        server.close();

        // The server was closed above, so this connection goes to a port with no listener.
        BaseThread closed = new BaseThread(RuntimeEnvironment.getApplication(), 0);
        closed.setIPAndPort("127.0.0.1", server.getLocalPort());
        System.out.println("CreatSocket to a closed port: " + closed.CreatSocket());
        // Lets any work that the failed connection posted to the main looper run before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
