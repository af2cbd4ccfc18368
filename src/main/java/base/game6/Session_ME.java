/*
 * Single current session holding the socket streams, a send queue and the XOR key state. connect
 * starts a connector thread and waits on it. Reader and writer threads are registered through the
 * static helpers, and the writer drains queue until connected drops or output is replaced. Read
 * and write key positions advance independently, one byte at a time. writeMessage's XOR step and
 * processKey share the object lock, so a key switch never lands inside a written frame. waitAnswer
 * and answered let one thread sleep until another signals a reply or the timeout ends.
 */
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
    public static Session_ME current;
    static String lastHost;
    static int lastPort;
    static String lastServer;
    static boolean relogin;
    private static final Object answer = new Object();

    String socketString;
    public long lastActivity;
    boolean connected, connecting;
    StreamConnection connection;
    DataOutputStream output;
    DataInputStream input;
    /**
     * Incoming messages go to the Controller singleton by default.
     */
    IMessageHandler listener = Controller.gI();
    /**
     * baseBytes grows by each written frame's full length, header included.
     */
    int baseBytes, totalBytes;
    String sizeText = "";
    byte[] key;
    private boolean keyOn;
    private int readIdx, writeIdx;
    private long connectTime;
    private Thread monitor, reader, writer;
    private final Vector<Message> queue = new Vector<Message>();

    public static Session_ME instance() {
        if (current == null) current = new Session_ME();
        return current;
    }

    /** Chờ tối đa ms, xong sớm khi máy chủ trả lời (danh sách nhân vật, vào bản đồ). */
    static void waitAnswer(long ms) throws InterruptedException {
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
        // A session counts as connected only after the key has been received and switched on.
        return connected && keyOn;
    }

    /** Kết nối tới host:port, chờ tới khi có khoá hoặc thất bại (tối đa 10 giây). */
    void connect(String host, int port) throws InterruptedException {
        lastHost = host;
        lastPort = port;
        lastServer = GameMidlet.serverLogin;
        socketString = "socket://" + host + ":" + port;
        // Clearing the key means a reused session starts unencrypted until processKey runs again.
        key = null;
        keyOn = false;
        Thread t = new Thread(new NetworkConnector(this, socketString), "connect");
        t.start();
        // Waits up to 10 s for the connector thread. It then polls every 100 ms, at most 100
        // times, while the socket is connected but no key has arrived, so the whole call can take
        // about 20 s.
        t.join(10000L);
        for (int i = 0; i < 100 && connected && !keyOn; i++) Thread.sleep(100L);
    }

    /** Đóng phiên: dừng các luồng, đóng kết nối. */
    void disconnect() {
        // The flags drop before the connection closes, so the writer loop sees connected as false
        // and exits.
        connected = false;
        keyOn = false;
        closeConnection();
        synchronized (queue) {
            // Unsent messages are discarded, and notifyAll wakes a writer that is waiting on the
            // empty queue.
            queue.clear();
            queue.notifyAll();
        }
    }

    /** Đóng kết nối. */
    void closeConnection() {
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
        connection = null;
    }

    void sendMessage(Message m) {
        sendMessage(this, m);
    }

    static void setMonitorThread(Session_ME s, Thread t) {
        s.monitor = t;
    }

    static Thread monitorThread(Session_ME s) {
        return s.monitor;
    }

    static void setReaderThread(Session_ME s, Thread t) {
        s.reader = t;
    }

    static Runnable newReaderTask(Session_ME s) {
        return new MessageCollector(s);
    }

    static void setWriterThread(Session_ME s, Thread t) {
        s.writer = t;
    }

    /** Luồng ghi: lấy tin nhắn trong hàng đợi và gửi từng khung. */
    static Runnable newWriterTask(final Session_ME s) {
        // The stream is captured now. If a later connection replaces output, this loop ends at its
        // next check instead of writing to the new stream.
        final DataOutputStream out = s.output;
        return new Runnable() {
            public void run() {
                try {
                    while (s.connected && s.output == out) {
                        Message m;
                        // Waits in 1 s slices, so a drop in connected is noticed even without a
                        // notify.
                        synchronized (s.queue) {
                            while (s.queue.isEmpty() && s.connected) s.queue.wait(1000L);
                            if (!s.connected) return;
                            m = s.queue.remove(0);
                        }
                        // Written outside the queue lock, so senders can keep queueing while the
                        // socket write blocks.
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
        // Payloads up to 65535 bytes get a header of the command plus a 2-byte big-endian length.
        // Larger payloads get a -32 marker, the command and a 4-byte length. E.g. 300 bytes gives
        // the header cmd, 0x01, 0x2C.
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
        // The payload fills the frame after the header, starting at offset 3 or 6.
        System.arraycopy(data, 0, frame, frame.length - n, n);
        synchronized (this) {
            // The whole frame, header included, is XORed. writeIdx carries over between frames:
            // with a 4-byte key and writeIdx 3, the next byte uses key[3] and the one after uses
            // key[0].
            if (keyOn) for (int i = 0; i < frame.length; i++) {
                frame[i] ^= key[writeIdx];
                writeIdx = (writeIdx + 1) % key.length;
            }
        }
        out.write(frame);
        out.flush();
        baseBytes += frame.length;
    }

    static Thread readerThread(Session_ME s) {
        return s.reader;
    }

    static Thread writerThread(Session_ME s) {
        return s.writer;
    }

    static void setConnectTime(Session_ME s, long time) {
        s.connectTime = time;
    }

    static void sendMessage(Session_ME s, Message m) {
        synchronized (s.queue) {
            // notifyAll wakes the writer thread if it is waiting on an empty queue.
            s.queue.add(m);
            s.queue.notifyAll();
        }
    }

    static boolean isEncrypted(Session_ME s) {
        return s.keyOn;
    }

    /** Giải mã một byte nhận được; chưa có khoá thì giữ nguyên. */
    static byte decrypt(Session_ME s, byte b) {
        // Each call consumes one key position, so every received byte must pass through here
        // exactly once and in order.
        if (!s.keyOn) return b;
        byte r = (byte) (b ^ s.key[s.readIdx]);
        s.readIdx = (s.readIdx + 1) % s.key.length;
        return r;
    }

    static long connectTime(Session_ME s) {
        return s.connectTime;
    }

    /** Đã nhận khoá: bật mã hoá hai chiều từ byte tiếp theo. */
    static void processKey(Session_ME s) {
        // Both positions restart at 0, and an empty key leaves encryption off.
        synchronized (s) {
            s.readIdx = 0;
            s.writeIdx = 0;
            s.keyOn = s.key.length > 0;
        }
    }
}
