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
            Session_ME.gameAA(this.session, new Thread(new ConnectionMonitor(this)));
            Session_ME.gameAB(this.session).start();

            this.session.gameAJ = System.currentTimeMillis();
            this.session.gameAG = true;
            this.session.gameAF = true;
            
            this.session.gameAE = Connector.open(this.address);
                        
            this.session.gameAB = this.session.gameAE.openDataOutputStream();
            this.session.gameAC = this.session.gameAE.openDataInputStream();
            
            Session_ME.gameAB(this.session, new Thread(Session_ME.gameAC(this.session)));
            Session_ME.gameAC(this.session, new Thread(Session_ME.gameAD(this.session)));
            Session_ME.gameAE(this.session).start();
            Session_ME.gameAF(this.session).start();
            Session_ME.gameAA(this.session, System.currentTimeMillis());
            Message msg = new Message((byte) -27);
            Session_ME.gameAA(this.session, msg);
            this.session.gameAG = false;
            
        } catch (final Exception ex) {
            if (this.session.socketString != null && this.session.socketString.equals(this.address)) {
                this.session.gameAB();
                if (this.session.gameAD != null) {
                    this.session.gameAD.gameAB();
                }
            }
        }
    }
}
