/*
 * Adapts an accepted Socket to the Connection interface used by the workers. The streams and close
 * go straight to the socket, and the IP string is the peer's textual address.
 */
package fr.brarivan.oo15oo.oo179oo.oo6083oo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A {@link Connection} over a socket accepted by the server.
 */
public class SocketConnection implements Connection {

    private final Socket socket;

    public SocketConnection(Socket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }

    public String getIpString() {
        return socket.getInetAddress().getHostAddress();
    }
}
