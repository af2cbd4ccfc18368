/*
 * Contract for one open connection: a data stream for each direction and a close that ends the
 * connection.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Kết nối luồng mà Connector.open trả về. */
public interface StreamConnection {
    DataOutputStream openDataOutputStream() throws IOException;

    DataInputStream openDataInputStream() throws IOException;

    void close() throws IOException;
}
