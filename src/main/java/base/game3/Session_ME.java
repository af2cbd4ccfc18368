/*
 * Owns one network session as a lazily created singleton. connect hands the socket string to a
 * NetworkConnector thread, and this class supplies the reader and writer tasks that run over the
 * stream fields. Outgoing messages wait in a queue that the writer task drains, and received bytes
 * pass through decode. Once applyKey runs, every byte in both directions is XORed with the key,
 * and each direction keeps its own running position. The static fields remember the last target
 * and let callers block in waitAnswer until answered is called.
 */
package base.game3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

/**
 * Phiên mạng của game: kết nối qua NetworkConnector, luồng đọc MessageCollector, luồng ghi gửi
 * hàng đợi. Sau khi nhận khoá (-27) mọi byte hai chiều được XOR lần lượt với từng byte khoá.
 */
public class Session_ME {
    private static Session_ME current;
    static String lastHost;
    static int lastPort;
    static String lastServer;
    static boolean relogin;
    /**
     * Monitor shared by waitAnswer and answered. A notify that arrives before any wait is lost,
     * and waitAnswer then simply runs out its timeout.
     */
    private static final Object answer = new Object();

    String socketString;
    public long lastTime;
    boolean running, connecting;
    StreamConnection connection;
    DataOutputStream output;
    DataInputStream input;
    IMessageHandler listener = Controller.gI();
    /**
     * baseBytes grows by each written frame's full size, header included.
     */
    int baseBytes, totalBytes;
    String sizeText = "";
    byte[] key;
    /**
     * keyOn stays false until applyKey sees a non-empty key. While it is false, decode and
     * writeMessage pass bytes through unchanged.
     */
    private boolean keyOn;
    /**
     * Separate read and write positions into key, each wrapping at key.length, so the two
     * directions advance independently.
     */
    private int readIdx, writeIdx;
    private long connectTime;
    private Thread monitor, reader, writer;
    private final Vector<Message> queue = new Vector<Message>();

    public static Session_ME getInstance() {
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
        return running && keyOn;
    }

    /** Kết nối tới host:port, chờ tới khi có khoá hoặc thất bại (tối đa 10 giây). */
    void connect(String host, int port) throws InterruptedException {
        // Remembers the target and server name so a later reconnect can reuse them. Clearing key
        // and keyOn makes isConnected false until a new key is applied.
        lastHost = host;
        lastPort = port;
        lastServer = GameMidlet.serverLogin;
        socketString = "socket://" + host + ":" + port;
        key = null;
        keyOn = false;
        Thread t = new Thread(new NetworkConnector(this, socketString), "connect");
        t.start();
        // Waits at most 10 s for the connector thread, then polls up to 100 times at 100 ms while
        // the session runs without a key. In the worst case the call therefore blocks for roughly
        // 20 s.
        t.join(10000L);
        for (int i = 0; i < 100 && running && !keyOn; i++) Thread.sleep(100L);
    }

    /** Đóng phiên: dừng các luồng, đóng kết nối. */
    void disconnect() {
        running = false;
        keyOn = false;
        closeConnection();
        // Clearing the queue drops unsent messages. notifyAll wakes a writer blocked in wait, so
        // it sees running false and exits.
        synchronized (queue) {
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
        enqueue(m);
    }

    void setMonitorThread(Thread t) {
        monitor = t;
    }

    Thread getMonitorThread() {
        return monitor;
    }

    void setReaderThread(Thread t) {
        reader = t;
    }

    Runnable createReaderTask() {
        return new MessageCollector(this);
    }

    void setWriterThread(Thread t) {
        writer = t;
    }

    /** Luồng ghi: lấy tin nhắn trong hàng đợi và gửi từng khung. */
    Runnable createWriterTask() {
        final Session_ME s = this;
        // The stream is captured now, and the loop ends once output is replaced by a newer
        // connection, so an old writer never writes to the new stream.
        final DataOutputStream out = s.output;
        return new Runnable() {
            public void run() {
                try {
                    while (s.running && s.output == out) {
                        Message m;
                        synchronized (s.queue) {
                            while (s.queue.isEmpty() && s.running) s.queue.wait(1000L);
                            // The 1 s wait timeout lets the writer notice running turning false
                            // even without a notify.
                            if (!s.running) return;
                            m = s.queue.remove(0);
                        }
                        // Writing happens outside the queue lock, so enqueue is never held up by
                        // slow I/O.
                        s.writeMessage(out, m);
                    }
                } catch (Exception e) {
                    // luồng đọc sẽ báo mất kết nối
                }
            }
        };
    }

    Thread getReaderThread() {
        return reader;
    }

    Thread getWriterThread() {
        return writer;
    }

    void setConnectTime(long time) {
        connectTime = time;
    }

    long getConnectTime() {
        return connectTime;
    }

    void enqueue(Message m) {
        synchronized (queue) {
            queue.add(m);
            queue.notifyAll();
        }
    }

    boolean isEncrypted() {
        return keyOn;
    }

    /** Giải mã một byte nhận được; chưa có khoá thì giữ nguyên. */
    byte decode(byte b) {
        if (!keyOn) return b;
        // Example: with a 3-byte key, received bytes are XORed with key[0], key[1], key[2], key[0]
        // and so on, and readIdx keeps counting across messages.
        byte r = (byte) (b ^ key[readIdx]);
        readIdx = (readIdx + 1) % key.length;
        return r;
    }

    /** Đã nhận khoá: bật mã hoá hai chiều từ byte tiếp theo. */
    synchronized void applyKey() {
        readIdx = 0;
        writeIdx = 0;
        // Both positions restart at 0, so the next byte in each direction uses key[0]. An empty
        // key leaves encryption off.
        keyOn = key.length > 0;
    }

    private void writeMessage(DataOutputStream out, Message m) throws java.io.IOException {
        byte[] data = m.getData();
        int n = data.length;
        byte[] frame;
        // Frames of up to 65535 data bytes use the command plus a 2-byte length. Larger ones start
        // with marker byte -32, then the command and a 4-byte big-endian length. Example: 10 data
        // bytes give a 13-byte frame [command, 0, 10, data...].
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
        // The payload goes after the header, whose size is frame.length - n (3 or 6).
        System.arraycopy(data, 0, frame, frame.length - n, n);
        // The whole frame, header included, is XORed under this lock, the same one applyKey takes,
        // so writeIdx cannot be reset partway through a frame.
        synchronized (this) {
            if (keyOn) for (int i = 0; i < frame.length; i++) {
                frame[i] ^= key[writeIdx];
                writeIdx = (writeIdx + 1) % key.length;
            }
        }
        out.write(frame);
        out.flush();
        baseBytes += frame.length;
    }
}
