package base.game6;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * Phiên mạng của game: kết nối qua NetworkConnector, luồng đọc MessageCollector, luồng ghi gửi
 * hàng đợi. Sau khi nhận khoá (-27) mọi byte hai chiều được XOR lần lượt với từng byte khoá.
 */
public class Session_ME {
    public static Session_ME gameAA;
    static String gameAM;
    static int gameAN;
    static String gameAO;
    static boolean gameAP;
    private static final Object answer = new Object();

    String socketString;
    public long gameAJ;
    boolean gameAF, gameAG;
    StreamConnection gameAE;
    DataOutputStream gameAB;
    DataInputStream gameAC;
    IMessageHandler gameAD = Controller.gI();
    int gameAH, gameAI;
    String gameAL = "";
    byte[] gameAK;
    private boolean keyOn;
    private int readIdx, writeIdx;
    private long connectTime;
    private Thread monitor, reader, writer;
    private final Vector<Message> queue = new Vector<Message>();

    public static Session_ME gameAA() {
        if (gameAA == null) gameAA = new Session_ME();
        return gameAA;
    }

    /** Chờ tối đa ms, xong sớm khi máy chủ trả lời (danh sách nhân vật, vào bản đồ). */
    static void gameAA(long ms) throws InterruptedException {
        synchronized (answer) {
            answer.wait(ms);
        }
    }

    static void answered() {
        synchronized (answer) {
            answer.notifyAll();
        }
    }

    boolean isConnected() {
        return gameAF && keyOn;
    }

    /** Kết nối tới host:port, chờ tới khi có khoá hoặc thất bại (tối đa 10 giây). */
    void gameAA(String host, int port) throws InterruptedException {
        gameAM = host;
        gameAN = port;
        gameAO = GameMidlet.serverLogin;
        socketString = "socket://" + host + ":" + port;
        gameAK = null;
        keyOn = false;
        Thread t = new Thread(new NetworkConnector(this, socketString), "connect");
        t.start();
        t.join(10000L);
        for (int i = 0; i < 100 && gameAF && !keyOn; i++) Thread.sleep(100L);
    }

    /** Đóng phiên: dừng các luồng, đóng kết nối. */
    void gameAB() {
        gameAF = false;
        keyOn = false;
        gameAC();
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
    }

    /** Đóng kết nối. */
    void gameAC() {
        try {
            if (gameAE != null) gameAE.close();
        } catch (Exception e) {
        }
        gameAE = null;
    }

    void sendMessage(Message m) {
        gameAA(this, m);
    }

    static void gameAA(Session_ME s, Thread t) {
        s.monitor = t;
    }

    static Thread gameAB(Session_ME s) {
        return s.monitor;
    }

    static void gameAB(Session_ME s, Thread t) {
        s.reader = t;
    }

    static Runnable gameAC(Session_ME s) {
        return new MessageCollector(s);
    }

    static void gameAC(Session_ME s, Thread t) {
        s.writer = t;
    }

    /** Luồng ghi: lấy tin nhắn trong hàng đợi và gửi từng khung. */
    static Runnable gameAD(final Session_ME s) {
        final DataOutputStream out = s.gameAB;
        return new Runnable() {
            public void run() {
                try {
                    while (s.gameAF && s.gameAB == out) {
                        Message m;
                        synchronized (s.queue) {
                            while (s.queue.isEmpty() && s.gameAF) s.queue.wait(1000L);
                            if (!s.gameAF) return;
                            m = s.queue.remove(0);
                        }
                        s.writeMessage(out, m);
                    }
                } catch (Exception e) {
                    // luồng đọc sẽ báo mất kết nối
                }
            }
        };
    }

    private void writeMessage(DataOutputStream out, Message m) throws java.io.IOException {
        byte[] data = m.getData();
        int n = data.length;
        byte[] frame;
        if (n > 65535) {
            frame = new byte[6 + n];
            frame[0] = -32;
            frame[1] = m.command;
            frame[2] = (byte) (n >> 24);
            frame[3] = (byte) (n >> 16);
            frame[4] = (byte) (n >> 8);
            frame[5] = (byte) n;
        } else {
            frame = new byte[3 + n];
            frame[0] = m.command;
            frame[1] = (byte) (n >> 8);
            frame[2] = (byte) n;
        }
        System.arraycopy(data, 0, frame, frame.length - n, n);
        synchronized (this) {
            if (keyOn) for (int i = 0; i < frame.length; i++) {
                frame[i] ^= gameAK[writeIdx];
                writeIdx = (writeIdx + 1) % gameAK.length;
            }
        }
        out.write(frame);
        out.flush();
        gameAH += frame.length;
    }

    static Thread gameAE(Session_ME s) {
        return s.reader;
    }

    static Thread gameAF(Session_ME s) {
        return s.writer;
    }

    static void gameAA(Session_ME s, long time) {
        s.connectTime = time;
    }

    static void gameAA(Session_ME s, Message m) {
        synchronized (s.queue) {
            s.queue.add(m);
            s.queue.notifyAll();
        }
    }

    static boolean gameAG(Session_ME s) {
        return s.keyOn;
    }

    /** Giải mã một byte nhận được; chưa có khoá thì giữ nguyên. */
    static byte gameAA(Session_ME s, byte b) {
        if (!s.keyOn) return b;
        byte r = (byte) (b ^ s.gameAK[s.readIdx]);
        s.readIdx = (s.readIdx + 1) % s.gameAK.length;
        return r;
    }

    static long gameAH(Session_ME s) {
        return s.connectTime;
    }

    /** Đã nhận khoá: bật mã hoá hai chiều từ byte tiếp theo. */
    static void gameAI(Session_ME s) {
        synchronized (s) {
            s.readIdx = 0;
            s.writeIdx = 0;
            s.keyOn = s.gameAK.length > 0;
        }
    }
}
