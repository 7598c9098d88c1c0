/*
 * Runs the real main in a background thread over a pool of four empty key files and talks to it
 * through raw sockets. Two license requests, a usage call, a status call and an unknown path check
 * the status line, the hit and deny counters and the 404 path from end to end.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesAnEmptyPool() throws Exception {
        File pool = tmp.newFolder("pool");
        for (int i = 0; i < 4; i++) {
            new File(pool, "encrypted_data_" + i + ".ols").createNewFile();
        }
        int port;
        // Binding to port 0 finds a free port, which is released at once so that main can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] args = { "-keys", pool.getPath(), "-key", "any", "-port", "" + port, "-maxConnections", "5" };
        Thread server = new Thread(() -> {
            try {
                LicenseManager.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread lets the test JVM exit, since main never returns.
        server.setDaemon(true);
        server.start();

        // %7C is decoded by the worker, so each client value contains '|'.
        for (String client : new String[] { "id1%7C00:11", "id2%7C00:22" }) {
            String response = get(port, "/request?client=" + client);
            // An empty pool gives an empty body, so each reply ends right after the header block.
            assertTrue(response, response.startsWith("HTTP/1.0 200 OK") && response.endsWith("\r\n\r\n"));
        }
        String usage = get(port, "/usage");
        // Both requests count as hits and both were denied.
        assertTrue(usage, usage.contains("\"hits\":\"2\"") && usage.contains("\"deny\":\"2\""));
        assertTrue(get(port, "/status").contains("Tokens: 0, free tokens: 0"));
        assertTrue(get(port, "/unknown").startsWith("HTTP/1.0 404 Not Found"));
    }

    private static String get(int port, String path) throws Exception {
        // The server may not be listening yet, so a refused connection is retried every 100 ms, up
        // to 51 attempts in total.
        for (int tries = 0;; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // readAllBytes returns once the server closes the connection after replying.
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (ConnectException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
