/*
 * Drives ConnectionExecutor with FakeConnection, a scripted Connection that always sends a usage
 * request, optionally after a sleep. The executor is built over a store whose key folder does not
 * exist, and the usage command still yields a 200 reply there. The tests check which thread serves
 * the connection, that a finished connection frees capacity, and that shutdown returns within its
 * grace time.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConnectionExecutorTest {

    private final LicenseLogger logger = new LicenseLogger();
    private final ConnectionExecutor executor = new ConnectionExecutor(
            new LicenseManager(new LicenseStore(new File("missing"), logger), "key"));

    @Test
    public void runServesTheConnectionInTheCallersThread() {
        FakeConnection connection = new FakeConnection(0);
        // run is called directly; the fake records the thread that read its input, and a match
        // with the test thread shows no other thread was used.
        executor.run(connection, logger);
        assertEquals(Thread.currentThread(), connection.reader);
        assertTrue(connection.out.toString().startsWith("HTTP/1.0 200 OK"));
        assertTrue(connection.closed);
    }

    @Test
    public void endedConnectionsFreeTheirSlot() {
        // With a limit of one, a finished run must free its slot, or canAcceptNewConnections would
        // report false.
        executor.setMaxConnection(1).run(new FakeConnection(0), logger);
        assertTrue(executor.canAcceptNewConnections());
    }

    @Test
    public void shutdownWaitsOnlyTheGraceTime() throws Exception {
        // The fake sleeps 3000 ms before giving its input, so the connection is still busy when
        // shutdown is given 100 ms; ending within 1000 ms shows shutdown did not wait for it.
        executor.execute(new FakeConnection(3000), logger);
        long start = System.currentTimeMillis();
        executor.shutdown(100);
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    /**
     * A connection that sends a usage request after a delay.
     */
    static class FakeConnection implements Connection {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final long delayMillis;
        /**
         * Set by whichever thread reads the input; the first test compares it with the test
         * thread.
         */
        Thread reader;
        boolean closed;

        FakeConnection(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public InputStream getInputStream() {
            reader = Thread.currentThread();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
            return new ByteArrayInputStream("GET /usage HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        }

        public OutputStream getOutputStream() {
            return out;
        }

        public void close() {
            closed = true;
        }

        public String getIpString() {
            return "127.0.0.1";
        }
    }
}
