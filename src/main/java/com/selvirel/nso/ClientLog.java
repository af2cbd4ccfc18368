/*
 * Copies console output into a log file under the client data directory and watches for frozen
 * frames. start opens the file in append mode and first rotates it when it exceeds 10 MiB. It then
 * wraps System.out and System.err in Tee streams so every print reaches both the console and the
 * file. The same stream becomes ErrLog.sink and the target of the default uncaught-exception
 * handler. Output written before start runs is not captured.
 */
package com.selvirel.nso;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

// Ghi System.out, System.err và lỗi không bắt vào logs/client.log trong thư mục dữ liệu của client.
// File quá 10MB thì đổi thành client.old.log; có thêm luồng theo dõi game đứng hình.
final class ClientLog {

    /**
     * The limit Capped applies to the stream opened by one start call.
     */
    private static final long MAX_BYTES = 20L * 1024L * 1024L;   // ~20MB/phiên
    private static final long FREEZE_MS = 10000L;                // game không vẽ được frame nào quá nấy = đứng hình

    /**
     * Null until start succeeds. The watchdog and the uncaught-exception handler write to it
     * directly.
     */
    private static PrintStream file;

    private ClientLog() {}

    static void start() {
        try {
            File dir = new File(RemoteConfig.desktopDataDir(), "logs");
            dir.mkdirs();
            File f = new File(dir, "client.log");
            // Rotation is checked only here, so a file of 10 MiB or less keeps being appended to
            // during the session.
            if (f.length() > 10L * 1024L * 1024L) {
                File old = new File(dir, "client.old.log");
                old.delete();
                f.renameTo(old);
            }
            // Autoflush is on so each println reaches the file even if the process stops abruptly.
            file = new PrintStream(new Capped(new FileOutputStream(f, true)), true, "UTF-8");
            file.println("==== Mở game " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            // The original System.out is captured as first before being replaced, so console
            // output still appears.
            System.setOut(new PrintStream(new Tee(System.out, file), true));
            System.setErr(new PrintStream(new Tee(System.err, file), true));
            ErrLog.sink = file;

            // Uncaught exceptions are written only to the file, not to the console.
            Thread.setDefaultUncaughtExceptionHandler((t, err) -> {
                file.println("Lỗi không bắt ở luồng " + t.getName());
                err.printStackTrace(file);
            });

            Thread w = new Thread(ClientLog::watch, "freeze-watchdog");
            w.setDaemon(true);
            w.start();
        } catch (Exception e) {
            // không mở được log thì game vẫn chạy tiếp
        }
    }

    // Frame không đổi quá FREEZE_MS thì ghi stack mọi luồng vào log (mỗi lần đứng hình một lần).
    private static void watch() {
        long lastFrame = -1;
        long lastChange = System.currentTimeMillis();
        boolean dumped = false;
        while (true) {
            try {
                // With a 2 s poll, a freeze is dumped on the sixth unchanged poll, about 12 s
                // after the frame counter was last seen moving.
                Thread.sleep(2000);
                // Polls before the graphics backend exists are skipped.
                if (Gdx.graphics == null) continue;
                long frame = Gdx.graphics.getFrameId();
                long now = System.currentTimeMillis();
                if (frame != lastFrame) {
                    lastFrame = frame;
                    lastChange = now;
                    dumped = false;
                    continue;
                }
                // dumped stays true until the frame counter moves again, so each freeze produces
                // one dump.
                if (dumped || now - lastChange <= FREEZE_MS) continue;
                dumped = true;
                StringBuilder sb = new StringBuilder("==== Game đứng hình "
                        + (now - lastChange) / 1000 + "s, stack các luồng:\n");
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e
                        : Thread.getAllStackTraces().entrySet()) {
                    sb.append("-- ").append(e.getKey().getName())
                            .append(" (").append(e.getKey().getState()).append(")\n");
                    for (StackTraceElement s : e.getValue()) {
                        sb.append("    at ").append(s).append('\n');
                    }
                }
                file.print(sb);
                file.flush();
            } catch (Throwable ignore) {
            }
        }
    }

    // Bỏ qua mọi thứ ghi sau MAX_BYTES byte
    private static final class Capped extends OutputStream {
        private final OutputStream out;
        private long written;

        Capped(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int c) throws IOException {
            // written counts every byte offered, including dropped ones, so it stays past
            // MAX_BYTES once it gets there.
            if (written++ < MAX_BYTES) out.write(c);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            // A write that crosses the limit is cut to what still fits. For example, 100 bytes
            // with 40 left writes 40, while written still grows by 100.
            if (written < MAX_BYTES) out.write(buf, off, (int) Math.min(len, MAX_BYTES - written));
            written += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }

    // Ghi đồng thời ra hai luồng
    private static final class Tee extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        Tee(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int c) throws IOException {
            // Writes go to first and then to second; if first throws, second receives nothing.
            first.write(c);
            second.write(c);
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            first.write(buf, off, len);
            second.write(buf, off, len);
        }

        @Override
        public void flush() throws IOException {
            first.flush();
            second.flush();
        }
    }
}
