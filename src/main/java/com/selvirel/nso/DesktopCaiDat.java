package com.selvirel.nso;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Cài bản cập nhật cho bản PC: sinh một file .bat trong thư mục data của game rồi chạy
 * nó bằng cmd.exe. File bat chờ tiến trình game thoát, chép file mới đè lên .jar (giữ
 * một bản .bak), mở lại game qua file .exe nếu có rồi tự xoá mình.
 *
 * Khi không tự cập nhật được, kiemTra() trả về lý do để báo người dùng tải bản mới
 * bằng link.
 */
public class DesktopCaiDat implements CapNhat.CaiDat {
	@Override
	public String kenh() {
		return "pc";
	}

	@Override
	public File thuMuc() {
		return new File(RemoteConfig.desktopDataDir(), "capnhat");
	}

	/** File .jar đang chạy JVM này, hoặc null nếu không chạy từ file .jar. */
	private static File jarDangChay() {
		try {
			File f = new File(DesktopLauncher.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI());
			// Only a real .jar file is accepted, because the update works by copying a file over
			// it; running from a class directory gives null.
			return f.isFile() && f.getName().toLowerCase().endsWith(".jar") ? f : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** File .exe của game: lấy từ jpackage.app-path, hoặc tìm ở thư mục cha của thư mục chứa .jar. */
	private static File exe(File jar) {
		String p = System.getProperty("jpackage.app-path");
		if (p != null && new File(p).isFile()) return new File(p);
		// Takes the first .exe found. The order of listFiles is not specified, so with several
		// .exe files the pick is arbitrary.
		File appDir = jar.getParentFile();
		File root = appDir == null ? null : appDir.getParentFile();
		File[] fs = root == null ? null : root.listFiles();
		if (fs != null) {
			for (File f : fs)
				if (f.isFile() && f.getName().toLowerCase().endsWith(".exe")) return f;
		}
		return null;
	}

	/** Thư mục có cho tạo file thật lên đĩa không. */
	private static boolean ghiDuoc(File dir) {
		try {
			// The nanoTime suffix avoids an existing name. createNewFile returning false or
			// throwing both count as not writable.
			File t = new File(dir, ".thu_ghi_" + System.nanoTime());
			if (!t.createNewFile()) return false;
			t.delete();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String kiemTra() {
		// The updater is a .bat run by cmd.exe, so other systems are turned away here.
		if (!System.getProperty("os.name", "").toLowerCase().contains("win"))
			return "Máy này không tự cập nhật được. Hãy tải bản mới bằng link.";
		File jar = jarDangChay();
		if (jar == null) return "Bản này không tự cập nhật được (không thấy file game). Hãy tải bản mới bằng link.";
		// Checks the jar's own folder because the script overwrites the jar and writes the .bak
		// next to it.
		if (!ghiDuoc(jar.getParentFile()))
			return "Thư mục cài game không cho ghi (ví dụ nằm trong Program Files). Hãy tải bản mới bằng link.";
		return null;
	}

	/** PID của chính tiến trình đang chạy này, đọc qua reflection để không phụ thuộc Java 9+. */
	private static long pid() {
		try {
			Class<?> ph = Class.forName("java.lang.ProcessHandle");
			Object cur = ph.getMethod("current").invoke(null);
			// Gives -1 where ProcessHandle is absent; noiDungBat then skips the wait loop and
			// copies at once.
			return (Long) ph.getMethod("pid").invoke(cur);
		} catch (Throwable e) {
			return -1;
		}
	}

	/** Nội dung .bat sinh ra cho một bản cập nhật cụ thể. */
	static String noiDungBat(File moi, File jar, File exe, File log, long pid) {
		StringBuilder s = new StringBuilder();
		s.append("@echo off\r\n");
		// Switches the console to UTF-8 to match the UTF-8 encoding caiDat writes the file in, so
		// non-ASCII paths survive.
		s.append("chcp 65001 >nul\r\n");
		// The quotes around NAME=value keep spaces and characters like & in paths from splitting
		// the command.
		s.append("set \"MOI=").append(moi.getAbsolutePath()).append("\"\r\n");
		s.append("set \"JAR=").append(jar.getAbsolutePath()).append("\"\r\n");
		s.append("set \"EXE=").append(exe == null ? "" : exe.getAbsolutePath()).append("\"\r\n");
		s.append("set \"LOG=").append(log.getAbsolutePath()).append("\"\r\n");
		// EXE and DIR stay empty when there is no .exe, and every start line checks EXE first.
		s.append("set \"DIR=").append(exe == null ? "" : exe.getParentFile().getAbsolutePath()).append("\"\r\n");
		s.append("set /a N=0\r\n");
		// Chờ đúng tiến trình game thoát để không đè file JAR khi JVM còn giữ nó.
		// Tối đa 120 lần (~2 phút) để không treo mãi nếu tiến trình game không thoát.
		if (pid > 0) {
			s.append(":cho\r\n");
			s.append("set /a N+=1\r\n");
			// After 120 checks the copy is tried anyway.
			s.append("if %N% gtr 120 goto chep\r\n");
			// The spaces around the PID make find match the whole number, so PID 12 does not match
			// a line for 1234. No match sets errorlevel 1, meaning the game has exited.
			s.append("\"%SystemRoot%\\System32\\tasklist.exe\" /FI \"PID eq ").append(pid)
					.append("\" /NH 2>nul | \"%SystemRoot%\\System32\\find.exe\" \" ").append(pid).append(" \" >nul\r\n");
			s.append("if errorlevel 1 goto chep\r\n");
			// Two pings take about one second, so 120 rounds is roughly two minutes.
			s.append("\"%SystemRoot%\\System32\\ping.exe\" -n 2 127.0.0.1 >nul\r\n");
			s.append("goto cho\r\n");
		}
		s.append(":chep\r\n");
		s.append("set /a M=0\r\n");
		// Backup failure is ignored; the update still goes ahead.
		s.append("copy /Y \"%JAR%\" \"%JAR%.bak\" >nul 2>&1\r\n");
		// Thử chép tối đa 60 lần phòng khi file vẫn còn bị khoá.
		s.append(":thu\r\n");
		s.append("copy /Y \"%MOI%\" \"%JAR%\" >nul 2>&1\r\n");
		// "not errorlevel 1" means errorlevel is 0, i.e. the copy succeeded.
		s.append("if not errorlevel 1 goto xong\r\n");
		s.append("set /a M+=1\r\n");
		// Gives up after 61 failed copies (about a minute) and goes to :loi.
		s.append("if %M% gtr 60 goto loi\r\n");
		s.append("\"%SystemRoot%\\System32\\ping.exe\" -n 2 127.0.0.1 >nul\r\n");
		s.append("goto thu\r\n");
		s.append(":xong\r\n");
		s.append("del /Q \"%MOI%\" >nul 2>&1\r\n");
		// Mở lại game bằng file .exe; /D đặt thư mục làm việc là thư mục cài game.
		s.append("if not \"%EXE%\"==\"\" start \"\" /D \"%DIR%\" \"%EXE%\"\r\n");
		// Ends the script and deletes the running .bat. Without it, execution would fall through
		// into :loi.
		s.append("(goto) 2>nul & del \"%~f0\"\r\n");
		// Thất bại: ghi log, vẫn mở lại game.
		s.append(":loi\r\n");
		s.append("echo Khong thay duoc file game. Hay tat game roi mo lai de thu cap nhat lan nua.> \"%LOG%\"\r\n");
		s.append("if not \"%EXE%\"==\"\" start \"\" /D \"%DIR%\" \"%EXE%\"\r\n");
		s.append("exit /b 1\r\n");
		return s.toString();
	}

	@Override
	public String caiDat(File moi) throws Exception {
		File jar = jarDangChay();
		if (jar == null) throw new Exception("không thấy file game");
		File exe = exe(jar);
		File bat = new File(thuMuc(), "capnhat.bat");
		File log = new File(thuMuc(), "capnhat_loi.txt");
		// Removes the old log so any log present afterwards comes from this run.
		log.delete();
		long pid = pid();
		String noiDung = noiDungBat(moi, jar, exe, log, pid);
		Writer w = new OutputStreamWriter(new FileOutputStream(bat), "UTF-8");
		try { w.write(noiDung); } finally { w.close(); }

		// Chạy file .bat thu nhỏ qua "start" để nó tách riêng và sống tiếp sau khi game thoát.
		String sys = System.getenv("SystemRoot");
		String cmd = sys != null ? sys + "\\System32\\cmd.exe" : "cmd.exe";
		// The empty quoted argument is the window title; without it, start would take the .bat
		// path as the title.
		new ProcessBuilder(cmd, "/c", "start", "\"\"", "/min", bat.getAbsolutePath()).start();

		// Thoát sau một chút để "start" kịp tạo xong tiến trình.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt only shortens the wait; the game still exits.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				// Exit is posted to the libGDX application thread instead of being called from
				// this thread.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						Gdx.app.exit();
					}
				});
			}
		}, "CapNhat-Thoat").start();
		// Without an .exe the script cannot relaunch, so the user is told to reopen the game.
		return exe == null
				? "Đang cài bản mới. Game sẽ tắt, hãy mở lại game sau vài giây."
				: "Đang cài bản mới. Game sẽ tắt rồi tự mở lại sau vài giây.";
	}
}
