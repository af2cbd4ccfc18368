/*
 * Opens a session's connection on its own thread. It starts the session's ConnectionMonitor, marks
 * the session connecting and connected, opens the address with Connector, and takes the
 * connection's data streams. It then starts the reader and writer threads built by Session_ME,
 * records the connect time, and sends a command -27 message before clearing connecting.
 */
package base.game2;

import javax.microedition.io.Connector;

public final class NetworkConnector implements Runnable {
    public final Session_ME session;
    private final String address;

    public NetworkConnector(Session_ME session, String address) {
        this.session = session;
        this.address = address;
    }
    
    public final void run() {
        try {
            // The monitor starts before the connection is opened, so it is already running while
            // Connector.open blocks.
            Session_ME.setMonitorThread(this.session, new Thread(new ConnectionMonitor(this)));
            Session_ME.monitorThread(this.session).start();

            this.session.lastActivity = System.currentTimeMillis();
            this.session.connecting = true;
            this.session.connected = true;
            
            this.session.connection = Connector.open(this.address);
                        
            // Both streams are assigned before the reader and writer threads exist, so those
            // threads never see them unset.
            this.session.output = this.session.connection.openDataOutputStream();
            this.session.input = this.session.connection.openDataInputStream();
            
            Session_ME.setReaderThread(this.session, new Thread(Session_ME.newReaderTask(this.session)));
            Session_ME.setWriterThread(this.session, new Thread(Session_ME.newWriterTask(this.session)));
            Session_ME.readerThread(this.session).start();
            Session_ME.writerThread(this.session).start();
            // The connect time is recorded after the threads start; MessageCollector measures its
            // 500 ms close-or-error rule from this value.
            Session_ME.setConnectTime(this.session, System.currentTimeMillis());
            Message msg = new Message((byte) -27);
            Session_ME.sendMessage(this.session, msg);
            this.session.connecting = false;
            
        } catch (final Exception ex) {
            // A failure is handled only if the session still targets this address; if the session
            // has since been pointed at another address, the failure is dropped silently.
            if (this.session.socketString != null && this.session.socketString.equals(this.address)) {
                this.session.disconnect();
                if (this.session.listener != null) {
                    this.session.listener.onError();
                }
            }
        }
    }
}
