/*
 * Handles one client connection from start to finish. It parses the request line into a command
 * and URL-decoded query parameters, and skips the headers. A command found in
 * LicenseManager.CONTENT_TYPES is passed to LicenseManager.answer and gets a 200 reply with the
 * body. Any other command gets a bare 404 without calling the manager. I/O failures are logged
 * instead of thrown, and the connection is closed on every path out of run.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves one connection: reads a request such as {@code GET /request?client=C HTTP/1.0}, asks
 * the manager and writes the answer, then closes the connection.
 */
public class ConnectionWorker implements Runnable {

    private final Connection connection;
    private final LicenseManager manager;
    /**
     * Used only to tag the debug line, so log entries from concurrent workers can be told apart.
     */
    private final int connectionNumber;
    private final LicenseLogger logger;

    public ConnectionWorker(Connection connection, LicenseManager manager, int connectionNumber, LicenseLogger logger) {
        this.connection = connection;
        this.manager = manager;
        this.connectionNumber = connectionNumber;
        this.logger = logger;
    }

    public void run() {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            // A null request line means the peer closed before sending anything; it later gives an
            // empty command and so a 404.
            String requestLine = reader.readLine();
            logger.debug("Connection " + connectionNumber + " from " + connection.getIpString() + ": " + requestLine);
            String header = requestLine;
            // Header lines are read and discarded until the blank line or the end of the stream;
            // none of them are used.
            while (header != null && !header.isEmpty()) {
                header = reader.readLine();
            }
            // For "GET /request?client=a%7Cb HTTP/1.0", parts[1] is "/request?client=a%7Cb", the
            // command becomes "request" once the leading slash is removed, and the query gives
            // client mapped to "a|b".
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "";
            int query = target.indexOf('?');
            String command = (query < 0 ? target : target.substring(0, query)).replaceFirst("^/", "");
            Map<String, String> parameters = new HashMap<String, String>();
            if (query >= 0) {
                for (String parameter : target.substring(query + 1).split("&")) {
                    // The limit of 2 keeps any further '=' inside the value; a parameter without
                    // '=' maps to "", and a repeated name keeps its last value because put
                    // overwrites.
                    String[] nameValue = parameter.split("=", 2);
                    parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            // A null content type marks an unknown command, so the manager is never called and the
            // reply has no body.
            String contentType = LicenseManager.CONTENT_TYPES.get(command);
            String head = "HTTP/1.0 404 Not Found\r\n\r\n";
            byte[] body = new byte[0];
            if (contentType != null) {
                body = manager.answer(command, parameters, connection.getIpString()).getBytes(StandardCharsets.UTF_8);
                // Content-Length is the byte length of the UTF-8 body, not its character count.
                head = "HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "; charset=UTF-8\r\nContent-Length: "
                        + body.length + "\r\n\r\n";
            }
            OutputStream out = connection.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            logger.error(e.getMessage());
        } finally {
            // Closing happens in finally so the peer is released even when reading or writing
            // failed.
            try {
                connection.close();
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
    }
}
