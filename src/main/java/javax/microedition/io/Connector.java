/*
 * Opens plain TCP sockets for J2ME-style code through java.net and returns each one as a
 * StreamConnection whose two data streams and close all act on that same socket.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Connector kiểu J2ME trên java.net: chỉ "socket://host:port". */
public final class Connector {
    private Connector() {
    }

    public static StreamConnection open(String url) throws IOException {
        if (!url.startsWith("socket://")) throw new IOException("không hỗ trợ " + url);
        String hp = url.substring(9);
        int i = hp.lastIndexOf(':');
        final Socket s = new Socket();
        // Waits at most 10000 ms to connect. setTcpNoDelay then turns off Nagle's algorithm, so
        // small messages are sent without being held back.
        s.connect(new InetSocketAddress(hp.substring(0, i), Integer.parseInt(hp.substring(i + 1))), 10000);
        s.setTcpNoDelay(true);
        return new StreamConnection() {
            public DataOutputStream openDataOutputStream() throws IOException {
                return new DataOutputStream(s.getOutputStream());
            }

            public DataInputStream openDataInputStream() throws IOException {
                return new DataInputStream(s.getInputStream());
            }

            public void close() throws IOException {
                s.close();
            }
        };
    }
}
