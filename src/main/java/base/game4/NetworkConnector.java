/*
 * Opens the session's connection on its own thread and sets up the session's worker threads. It
 * starts the connection monitor first and marks the session as connecting and connected, then
 * opens both streams, and only then starts the reader and writer threads, since those use the
 * streams. Finally it queues a -27 message with no payload written here, the command that
 * MessageCollector handles as key delivery.
 */
package base.game4;

import javax.microedition.io.Connector;

public final class NetworkConnector implements Runnable {
   private final String address;
   public final Session_ME session;

   public NetworkConnector(Session_ME session, String address) {
      this.session = session;
      this.address = address;
   }

   @Override
   public final void run() {
      try {
         Session_ME.setConnectionThread(this.session, new Thread(new ConnectionMonitor(this)));
         Session_ME.connectionThread(this.session).start();
         this.session.lastActivity = System.currentTimeMillis();
         this.session.connecting = true;
         // connected is set before Connector.open, so the monitor and the collector loop treat the
         // session as live from the start.
         this.session.connected = true;
         this.session.connection = Connector.open(this.address);
         this.session.output = this.session.connection.openDataOutputStream();
         this.session.input = this.session.connection.openDataInputStream();
         Session_ME.setReaderThread(this.session, new Thread(Session_ME.collector(this.session)));
         Session_ME.setWriterThread(this.session, new Thread(Session_ME.sender(this.session)));
         Session_ME.readerThread(this.session).start();
         Session_ME.writerThread(this.session).start();
         // Taken after the threads start; MessageCollector uses it to tell a failed connect from a
         // later disconnect.
         Session_ME.setConnectTime(this.session, System.currentTimeMillis());
         Message message = new Message((byte) -27);
         Session_ME.queueMessage(this.session, message);
         this.session.connecting = false;
      } catch (Exception exception) {
         // Failure is handled only if the session still targets this address, so an attempt
         // replaced by one to another address does not reset the newer session.
         if (this.session.socketString != null && this.session.socketString.equals(this.address)) {
            this.session.reset();
            if (this.session.listener != null) {
               this.session.listener.onConnectFail();
            }
         }
      }
   }
}
