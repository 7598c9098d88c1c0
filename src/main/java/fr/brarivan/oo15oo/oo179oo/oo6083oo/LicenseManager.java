/*
 * Routes request commands to a LicenseStore, always passing the one server key given at
 * construction. main parses the arguments, builds the logger, store, manager and
 * ConnectionExecutor, then accepts sockets forever. Each accepted socket is either handed to the
 * executor as a SocketConnection or closed at once when the executor reports no spare capacity.
 * ConnectionWorker reads CONTENT_TYPES to decide whether a command is known before answer is
 * called.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * Holds the {@link LicenseStore} and the server key, answers the requests of the clients and
 * starts the server.
 */
public class LicenseManager {

    public static final int DEFAULT_PORT = 8080;

    /**
     * Content type of the answer to each command; a command that is not here is unknown.
     */
    public static final Map<String, String> CONTENT_TYPES = Map.of("request", "text/plain",
            "confirm", "text/plain", "revoke", "text/plain", "revokeAll", "text/plain",
            "status", "text/html", "usage", "application/json");

    private final LicenseStore store;
    /**
     * Passed unchanged as the first argument of every store call in answer.
     */
    private final String keyForServer;

    public LicenseManager(LicenseStore store, String keyForServer) {
        this.store = store;
        this.keyForServer = keyForServer;
    }

    /**
     * Answer one request.
     * @param command the command, a key of {@link #CONTENT_TYPES}
     * @param parameters the request parameters
     * @param ip the address of the client
     * @return the body of the answer
     */
    public String answer(String command, Map<String, String> parameters, String ip) {
        // Either value is null when the query lacks it, and it is passed to the store as is.
        String client = parameters.get("client");
        String license = parameters.get("license");
        switch (command) {
            case "request":
                return store.requestLicense(keyForServer, client, ip);
            case "confirm":
                return store.confirmLicense(keyForServer, client, license, ip);
            case "revoke":
                return store.revokeLicense(keyForServer, client, license, ip);
            case "revokeAll":
                // revokeAll yields an empty body, so the worker replies 200 with Content-Length:
                // 0.
                store.revokeAllLicenses(keyForServer, client, ip);
                return "";
            case "status":
                // The status page joins the pool report and the usage report into one HTML
                // document.
                return "<html><body>" + store.status(keyForServer).toHTMLReport()
                        + store.getUsageData().toHTMLReport() + "</body></html>";
            case "usage":
            // Any command not listed above shares the usage branch and gets the JSON report.
            default:
                return store.getUsageData().toJsonReport();
        }
    }

    public static void main(String[] args) throws IOException {
        String keys = null;
        String key = null;
        int port = DEFAULT_PORT;
        int maxConnections = -1;
        // Arguments are read as flag/value pairs. An unknown flag is skipped along with its value,
        // and a trailing flag with no value is ignored. For example, "-port 9000 -x y -key" sets
        // port to 9000 and leaves key unset. A non-numeric port or limit makes parseInt throw.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-keys": keys = args[i + 1]; break;
                case "-key": key = args[i + 1]; break;
                case "-port": port = Integer.parseInt(args[i + 1]); break;
                case "-maxConnections": maxConnections = Integer.parseInt(args[i + 1]); break;
                default: break;
            }
        }
        // Both -keys and -key are required; without either one, the usage line is printed and the
        // process exits with status 1.
        if (keys == null || key == null) {
            System.err.println("Usage: -keys <folder> -key <key> [-port <port>] [-maxConnections <n>]");
            System.exit(1);
        }
        LicenseLogger logger = new LicenseLogger();
        LicenseManager manager = new LicenseManager(new LicenseStore(new File(keys), logger), key);
        ConnectionExecutor executor = new ConnectionExecutor(manager).setMaxConnection(maxConnections);
        ServerSocket serverSocket = new ServerSocket(port);
        logger.info("Listening on port " + port);
        // The loop has no exit, and accept blocks until the next client connects.
        while (true) {
            Socket socket = serverSocket.accept();
            // Capacity is checked before handing off; a refused socket is closed without any
            // reply.
            if (executor.canAcceptNewConnections()) {
                executor.execute(new SocketConnection(socket), logger);
            } else {
                socket.close();
            }
        }
    }
}
