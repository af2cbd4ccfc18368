package com.selvirel.nso;

/**
 * Ghi lỗi ra sink. Khi chưa có sink và không phải bản desktop, tự mở file
 * client_err.log (xoá đi nếu đã quá 1MB).
 *
 * Mỗi lỗi (chỗ + lớp + dòng stack đầu) chỉ được ghi ở lần 1, lần 100 và mỗi một vạn
 * lần; stack chỉ in ở lần đầu. Tối đa 200 loại lỗi khác nhau được theo dõi.
 * Mọi lỗi phát sinh khi ghi log đều bị nuốt.
 */
public final class ErrLog {
	/** Nơi ghi log; có thể gán từ ngoài. */
	public static volatile java.io.PrintStream sink;
	/** Số lần mỗi "chỗ+lớp+dòng stack đầu" đã gặp; chỉ phục vụ việc chỉ ghi lần 1/100/mỗi một vạn. */
	private static final java.util.HashMap<String, int[]> SEEN = new java.util.HashMap<String, int[]>();
	private static boolean tryOpened;

	private ErrLog() {
	}

	public static void log(String where, Throwable t) {
		try {
			StackTraceElement[] st = t.getStackTrace();
			// Key example: "net|java.io.IOException|Foo.read(Foo.java:10)"; the same throw site
			// from a different where counts separately.
			String key = where + '|' + t.getClass().getName()
					+ '|' + (st.length > 0 ? st[0] : "");
			int n;
			synchronized (SEEN) {
				int[] c = SEEN.get(key);
				if (c == null) {
					// At 200 keys, new kinds are dropped silently while known kinds keep counting.
					if (SEEN.size() >= 200) return;
					SEEN.put(key, c = new int[1]);
				}
				n = ++c[0];
			}
			// Writes only on counts 1, 100, 10000, 20000 and so on.
			if (n != 1 && n != 100 && n % 10000 != 0) return;
			java.io.PrintStream out = out();
			if (out == null) return;
			// Keeps lines from concurrent threads from interleaving.
			synchronized (ErrLog.class) {
				out.println("[" + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date())
						+ "] lỗi " + where + " (lần " + n + ")");
				if (n == 1) t.printStackTrace(out);
				out.flush();
			}
		} catch (Throwable e) {
			// không còn gì để báo — thà câm còn hơn
		}
	}
	/** Lần gọi đầu mới thử mở file, các lần sau chỉ trả về giá trị có sẵn. */
	private static java.io.PrintStream out() {
		if (sink == null && !tryOpened) {
			// Set before the attempt so a failed open is not retried on every call.
			tryOpened = true;
			try {
				// Chỉ tự mở file khi không phải bản desktop.
				com.badlogic.gdx.Application app = com.badlogic.gdx.Gdx.app;
				if (app != null && app.getType() != com.badlogic.gdx.Application.ApplicationType.Desktop) {
					java.io.File f = com.badlogic.gdx.Gdx.files.local("client_err.log").file();
					// Over 1MB the file starts fresh; otherwise it is appended to.
					if (f.length() > 1024 * 1024) f.delete();
					sink = new java.io.PrintStream(new java.io.FileOutputStream(f, true), true, "UTF-8");
				}
			} catch (Throwable e) {
				// thư mục không ghi được thì thôi
			}
		}
		return sink;
	}
}
