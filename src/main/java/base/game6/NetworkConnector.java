/*
 * Opens the session's connection on a background thread and brings the session up. It starts a
 * ConnectionMonitor thread, opens the data streams, starts the session's reader and writer threads
 * and sends an empty -27 message, whose incoming -27 counterpart MessageCollector uses to install
 * the key. connecting stays true unless the whole sequence succeeds.
 */
package base.game6;

import javax.microedition.io.Connector;

public final class NetworkConnector implements Runnable {

    private final String url;
    public final Session_ME session;

    public NetworkConnector(Session_ME session, String url) {
        this.session = session;
        this.url = url;
    }

    public final void run() {
        try {
            Session_ME.setMonitorThread(session, new Thread(new ConnectionMonitor(this)));
            Session_ME.monitorThread(session).start();
            session.lastActivity = System.currentTimeMillis();
            session.connecting = true;
            // connected is set before the streams exist, so the reader loop's condition already
            // holds when that thread starts.
            session.connected = true;
            session.connection = Connector.open(url);
            session.output = session.connection.openDataOutputStream();
            session.input = session.connection.openDataInputStream();
            // The reader and writer threads are created only after both streams are open.
            Session_ME.setReaderThread(session, new Thread(Session_ME.newReaderTask(session)));
            Session_ME.setWriterThread(session, new Thread(Session_ME.newWriterTask(session)));
            Session_ME.readerThread(session).start();
            Session_ME.writerThread(session).start();
            // MessageCollector compares failures against this time to choose between onError and
            // onClosed.
            Session_ME.setConnectTime(session, System.currentTimeMillis());
            Message msg = new Message((byte) -27);
            Session_ME.sendMessage(session, msg);
            session.connecting = false;
        } catch (Exception e) {
            // The failure is reported only if the session still targets this url, so a stale
            // attempt for an older address stays silent.
            if (session.socketString != null && session.socketString.equals(url)) {
                session.disconnect();
                if (session.listener != null) session.listener.onError();
            }
        }
    }
}
