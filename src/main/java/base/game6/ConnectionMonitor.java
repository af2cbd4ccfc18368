/*
 * Watches one connection attempt on its own thread, polling every 100 ms for up to 10 seconds. If
 * the handshake has not finished by then, it disconnects the session and reports onError to the
 * session's listener.
 */
package base.game6;

/** Canh một lần kết nối: quá 10 giây vẫn chưa xong thì bỏ và báo không kết nối được. */
final class ConnectionMonitor implements Runnable {
    private final NetworkConnector connector;

    ConnectionMonitor(NetworkConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        Session_ME s = connector.session;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 10000L) {
            // Stops watching once the handshake is done (not connecting and a key is set) or once
            // the session is no longer connected.
            if (!s.connecting && s.key != null || !s.connected) return;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt ends the watch without disconnecting.
                return;
            }
        }
        s.disconnect();
        if (s.listener != null) s.listener.onError();
    }
}
