/*
 * Opens the session's connection on its own thread. It starts a monitor thread, marks the session
 * running and opens the streams. It then starts the writer and reader threads and queues a key
 * request. The recorded connect time feeds the reader's choice between reporting an error and
 * reporting a disconnect.
 */
package base.game3;

import javax.microedition.io.Connector;

public final class NetworkConnector implements Runnable
{
	private final String address;
	public final Session_ME session;

	public NetworkConnector(Session_ME session, String address)
	{
		this.session = session;
		this.address = address;
	}

	public final void run()
	{
		try {
			session.setMonitorThread(new Thread(new ConnectionMonitor(this)));
			session.getMonitorThread().start();

			session.lastTime = System.currentTimeMillis();
			session.connecting = true;
			session.running = true;
			session.connection = Connector.open(address);
			session.output = session.connection.openDataOutputStream();
			session.input = session.connection.openDataInputStream();

			session.setWriterThread(new Thread(session.createWriterTask()));
			session.setReaderThread(new Thread(session.createReaderTask()));
			session.getWriterThread().start();
			session.getReaderThread().start();
			session.setConnectTime(System.currentTimeMillis());

			Message msg = new Message((byte) -27);	// ask the server for the session key
			session.enqueue(msg);
			session.connecting = false;
		}
		catch(Exception e)
		{
			// A failure is reported only if the session still targets this address.
			if(session.socketString != null && session.socketString.equals(address)) {
				session.disconnect();
				if(session.listener != null)
					session.listener.onError();
			}
		}
	}
}
