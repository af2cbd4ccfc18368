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
            Session_ME.gameAA(session, new Thread(new ConnectionMonitor(this)));
            Session_ME.gameAB(session).start();
            session.gameAJ = System.currentTimeMillis();
            session.gameAG = true;
            session.gameAF = true;
            session.gameAE = Connector.open(url);
            session.gameAB = session.gameAE.openDataOutputStream();
            session.gameAC = session.gameAE.openDataInputStream();
            Session_ME.gameAB(session, new Thread(Session_ME.gameAC(session)));
            Session_ME.gameAC(session, new Thread(Session_ME.gameAD(session)));
            Session_ME.gameAE(session).start();
            Session_ME.gameAF(session).start();
            Session_ME.gameAA(session, System.currentTimeMillis());
            Message msg = new Message((byte) -27);
            Session_ME.gameAA(session, msg);
            session.gameAG = false;
        } catch (Exception e) {
            if (session.socketString != null && session.socketString.equals(url)) {
                session.gameAB();
                if (session.gameAD != null) session.gameAD.gameAB();
            }
        }
    }
}
