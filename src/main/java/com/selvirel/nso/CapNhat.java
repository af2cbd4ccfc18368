/*
 * Runs a self-update flow as a small state machine whose volatile static fields are shared by a
 * checker thread, a download thread and the render/input thread. batDau starts a one-time query. A
 * reply with a higher code, a URL, a 64-character hash and a positive size moves the state to HOI,
 * and ve then draws a centred dialog. cham and phim drive two buttons that start taiVe, cancel it,
 * open the link or close the dialog. A download is written to a .part file, checked by length and
 * SHA-256, renamed, and handed to the CaiDat hook, whose reply chooses between XONG and going back
 * to HOI.
 */
package com.selvirel.nso;

import base.lib.mFont;
import base.lib.mGraphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

// Tự cập nhật client: hỏi máy chủ có bản mới không, hiện hộp hỏi người chơi, tải file về,
// kiểm tra dung lượng + sha256 rồi giao cho CaiDat cài (hoặc mở link tải nếu không tự cài được).
public final class CapNhat {

    private CapNhat() {}

    /**
     * batDau does nothing while this is null, so it must be assigned first.
     */
    public static volatile CaiDat caiDat;

    // trạng thái hộp cập nhật
    private static final int AN = 0;        // không hiện gì
    private static final int HOI = 1;       // có bản mới, hỏi người chơi
    private static final int TAI = 2;       // đang tải
    private static final int XONG = 3;      // cài xong
    private static final int LOI = 4;       // lỗi

    /**
     * Written by the worker threads and read each frame by veHop and by the input handlers. AN
     * means the dialog is hidden.
     */
    private static volatile int trangThai = AN;
    /**
     * Set by batDau so the server is asked at most once per process, even when that check fails.
     */
    private static volatile boolean daBatDau;
    /**
     * Stays true after the dialog closes until the next touch-up or key, so chanCham keeps
     * swallowing the touch that closed it.
     */
    private static volatile boolean nuotChamNha;
    /**
     * Set by the secondary button during TAI. taiFile checks it before each read, and taiVe then
     * deletes the partial file.
     */
    private static volatile boolean huy;
    /**
     * Bytes received so far. veHop reads it together with tongTai for the percentage and the bar.
     */
    private static volatile long daTai;
    private static volatile long tongTai;
    private static volatile String thongBao = "";
    /**
     * True when kiemTra returned a reason, so the primary button opens moiUrl instead of
     * downloading.
     */
    private static volatile boolean moLink;
    /**
     * Text from a '#'-prefixed install result, shown in the HOI dialog when the update installs by
     * itself.
     */
    private static volatile String ghiChu = "";

    // thông tin bản mới máy chủ trả về
    private static int moiCode;
    private static String moiTen = "";
    private static String moiUrl = "";
    private static String moiSha = "";
    private static long moiSize;

    // vị trí các nút vẽ lần trước, dùng để xử lý chạm
    private static int bx1, bx2, by, bw, bh;

    /**
     * Runs the check on a daemon thread so startup never waits on the network. Any later call
     * returns at once.
     */
    public static void batDau() {
        if (daBatDau || caiDat == null) return;
        daBatDau = true;
        Thread t = new Thread(new Runnable() {
            public void run() { hoiBanMoi(); }
        }, "CapNhat");
        t.setDaemon(true);
        t.start();
    }

    // Hỏi máy chủ; có bản mới hợp lệ thì chuyển sang HOI, lỗi thì chỉ ghi log.
    private static void hoiBanMoi() {
        try {
            // The timestamp parameter makes every request URL different, so no cache along the way
            // can answer with an old reply.
            String url = BuildInfo.UPDATE_URL + "?kenh="
                    + URLEncoder.encode(caiDat.kenh(), "UTF-8")
                    + "&t=" + System.currentTimeMillis();
            String body = docText(url);
            // A non-200 status gives null, and the check ends silently with the dialog still
            // hidden.
            if (body == null) return;
            JsonValue j = new JsonReader().parse(body);
            if (j == null || !j.getBoolean("ok", false)) return;

            int code = j.getInt("code", 0);
            String link = j.getString("url", "");
            // Lower-cased because sha256 produces lower-case hex and the later comparison is an
            // exact string match.
            String sha = j.getString("sha256", "").toLowerCase();
            long size = j.getLong("size", 0L);
            // A reply is ignored if its code is not above BuildInfo.CODE (for example code 7
            // against CODE 7), its URL is empty, its hash is not 64 characters, or its size is
            // zero or less.
            if (code <= BuildInfo.CODE || link.length() == 0 || sha.length() != 64 || size <= 0) return;

            moiCode = code;
            moiTen = j.getString("name", "");
            moiUrl = link;
            moiSha = sha;
            moiSize = size;

            // kiemTra trả lý do khác null nghĩa là không tự cài được, chỉ mở link tải
            String lyDo = caiDat.kiemTra();
            moLink = lyDo != null;
            thongBao = lyDo == null ? "" : lyDo;
            // The state changes last, after every moi field is written, so the render thread never
            // sees a half-filled offer.
            trangThai = HOI;
        } catch (Throwable e) {
            // Any failure, including malformed JSON, only logs and leaves the state at AN.
            System.out.println("[CapNhat] " + e);
        }
    }

    /**
     * Reading stops once 64 KiB are buffered, so the body can pass that by at most one 4096-byte
     * chunk. The bytes are decoded as UTF-8.
     */
    private static String docText(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "NSOClient-CapNhat");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0 && out.size() < 65536) out.write(b, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            // Runs on every path, including the early null return.
            c.disconnect();
        }
    }

    // Tải file trên luồng riêng, kiểm tra rồi giao cho caiDat cài.
    private static void taiVe() {
        final File dir = caiDat.thuMuc();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    dir.mkdirs();
                    // đuôi file lấy theo URL, chỉ nhận jar/apk
                    String duoi = moiUrl.substring(moiUrl.lastIndexOf('.') + 1).toLowerCase();
                    if (!duoi.equals("jar") && !duoi.equals("apk")) duoi = "bin";
                    // The name carries the offered code, for example capnhat_8.apk, so downloads
                    // for different codes never share a file.
                    File f = new File(dir, "capnhat_" + moiCode + "." + duoi);

                    // file đã tải đủ và đúng mã thì không tải lại
                    boolean daCo = f.length() == moiSize && moiSha.equals(sha256(f));
                    if (!daCo) {
                        // The final name is only ever produced by renaming a part file that passed
                        // the length and hash check.
                        File part = new File(dir, f.getName() + ".part");
                        taiFile(part);
                        // Cancelling deletes the partial file and returns to the HOI dialog
                        // instead of showing an error.
                        if (huy) { part.delete(); trangThai = HOI; return; }

                        // Length is tested first, so a file of the wrong size is rejected without
                        // being hashed.
                        if (part.length() != moiSize || !moiSha.equals(sha256(part))) {
                            part.delete();
                            loi("File tải về bị lỗi (sai mã kiểm tra). Hãy thử lại.");
                            return;
                        }
                        // The old target is removed first because renameTo's behaviour with an
                        // existing target depends on the platform.
                        f.delete();
                        if (!part.renameTo(f)) {
                            loi("Không lưu được file cập nhật.");
                            return;
                        }
                    }
                    // xoá các file cập nhật cũ
                    xoaFileCu(dir, f);

                    // The install hook runs on this download thread, so the dialog stays in TAI
                    // until it returns.
                    String kq = caiDat.caiDat(f);
                    if (kq != null && kq.startsWith("#")) {
                        // kết quả bắt đầu bằng '#': ghi chú, quay lại hộp hỏi
                        ghiChu = kq.substring(1);
                        trangThai = HOI;
                    } else {
                        // A null result becomes an empty message, so the XONG dialog then shows
                        // only its Close button.
                        thongBao = kq == null ? "" : kq;
                        trangThai = XONG;
                    }
                } catch (Throwable e) {
                    // Any exception, including one from the install hook, ends in LOI with its
                    // message.
                    loi("Lỗi cập nhật: " + e.getMessage());
                }
            }
        }, "CapNhat-Tai");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Streams moiUrl into part, overwriting it, and adds each chunk to daTai for the progress bar.
     * A non-200 status throws, and taiVe reports it as an error. The loop stops early once huy is
     * set, leaving a short file.
     */
    private static void taiFile(File part) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(moiUrl).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "NSOClient-CapNhat");
            if (c.getResponseCode() != 200) throw new Exception("máy chủ trả về " + c.getResponseCode());
            InputStream in = c.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            try {
                byte[] b = new byte[64 * 1024];
                // Reset before the first read so the bar starts from zero even right after a
                // cancelled attempt.
                daTai = 0;
                tongTai = moiSize;
                int n;
                while (!huy && (n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                    daTai += n;
                }
            } finally {
                // Both streams close even when a read fails, before taiVe measures and hashes the
                // file.
                out.close();
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }

    private static void xoaFileCu(File dir, File giu) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File x : fs) {
            if (x.getName().startsWith("capnhat_") && !x.equals(giu)) x.delete();
        }
    }

    // sha256 dạng hex thường; không đọc được file thì trả về ""
    static String sha256(File f) {
        if (!f.isFile()) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] b = new byte[64 * 1024];
                int n;
                while ((n = in.read(b)) > 0) md.update(b, 0, n);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            // Each byte is masked to 0–255 and printed as two lower-case hex digits (for example,
            // byte -1 becomes ff), giving 64 characters for SHA-256.
            for (byte x : md.digest()) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The message is set before the state, so the error dialog never shows the previous text.
     */
    private static void loi(String msg) {
        thongBao = msg;
        trangThai = LOI;
    }

    /**
     * Tells the caller to keep input away from the game while a dialog is shown, and for the rest
     * of the touch that closed it.
     */
    public static boolean chanCham() {
        return trangThai != AN || nuotChamNha;
    }

    // toạ độ chạm chia theo zoom rồi so với vị trí nút vẽ lần trước
    public static void cham(int x, int y, int zoom, boolean xuong) {
        // A touch-up only ends a swallowed gesture; buttons act on touch-down alone.
        if (!xuong) {
            nuotChamNha = false;
            return;
        }
        // A zoom of 0 or less leaves the coordinates unchanged. For example, a touch at (300, 200)
        // with zoom 2 is tested as (150, 100).
        if (zoom > 0) {
            x /= zoom;
            y /= zoom;
        }
        // Touches outside the button row's vertical band do nothing here, though chanCham still
        // keeps them from the game.
        if (y < by || y > by + bh) return;
        // A value of -1 marks a hidden button, so its range is never matched.
        if (bx1 >= 0 && x >= bx1 && x <= bx1 + bw) nutChinh();
        else if (bx2 >= 0 && x >= bx2 && x <= bx2 + bw) nutPhu();
    }

    /**
     * Keys pressed while the dialog is hidden fall through both button switches and do nothing.
     */
    public static void phim(int keycode) {
        if (keycode == Keys.ENTER) nutChinh();
        else if (keycode == Keys.ESCAPE || keycode == Keys.BACK) nutPhu();
        nuotChamNha = false;
    }

    /**
     * HOI and LOI share this action, so "Thử lại" after an error restarts the same download or
     * reopens the link. TAI and AN ignore the button.
     */
    private static void nutChinh() {
        switch (trangThai) {
            case HOI:
            case LOI:
                if (moLink) moLinkTai();
                else {
                    // The cancel flag and counters are reset before the thread starts, so the
                    // first frame in TAI shows 0% rather than the previous attempt's numbers.
                    huy = false;
                    daTai = 0;
                    tongTai = moiSize;
                    trangThai = TAI;
                    taiVe();
                }
                break;
            case XONG:
                dong();
                break;
        }
    }

    /**
     * During TAI this only raises huy; the download thread moves the state back to HOI once
     * taiFile returns.
     */
    private static void nutPhu() {
        switch (trangThai) {
            case TAI:
                huy = true;
                break;
            case HOI:
            case LOI:
            case XONG:
                dong();
                break;
        }
    }

    private static void dong() {
        trangThai = AN;
        // nuốt lần chạm tiếp theo để nó không lọt xuống game
        nuotChamNha = true;
    }

    /**
     * A failure to open the link is ignored, and the dialog closes either way.
     */
    private static void moLinkTai() {
        try {
            Gdx.net.openURI(moiUrl);
        } catch (Throwable ignore) {
        }
        dong();
    }

    /**
     * A failure while drawing the dialog only logs and never breaks the game's frame.
     */
    public static void ve(mGraphics g, int w, int h) {
        try {
            veHop(g, w, h);
        } catch (Throwable e) {
            System.out.println("[CapNhat] ve: " + e);
        }
    }

    /**
     * Reads trangThai once into s, so the whole frame uses one state even if a worker changes it
     * mid-draw. It also records button positions for cham.
     */
    private static void veHop(mGraphics g, int w, int h) {
        int s = trangThai;
        // Nothing is drawn until g and all three fonts exist.
        if (s == AN || g == null || mFont.tahoma_7b_white == null || mFont.tahoma_7_white == null || mFont.tahoma_7b_yellow == null) return;

        // The translation is undone so the box sits in screen coordinates, and it is restored in
        // finally.
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);
        g.setClip(0, 0, w, h);
        try {
            // The screen width minus 16, capped at 230. For example, a width of 320 gives 230 and
            // a width of 200 gives 184.
            int pw = Math.min(w - 16, 230);
            String[] dong;
            String chinh = null, phu = null;

            if (s == HOI) {
                java.util.List<String> l = new java.util.ArrayList<String>();
                l.add(moiTen.length() > 0 ? moiTen : "Phiên bản " + moiCode);
                l.add("Dung lượng: " + mb(moiSize));
                if (moLink) {
                    l.addAll(xuongDong(thongBao, pw - 12));
                    chinh = "Mở link tải";
                } else {
                    l.addAll(xuongDong(ghiChu, pw - 12));
                    chinh = "Cập nhật";
                }
                dong = l.toArray(new String[0]);
                phu = "Để sau";
            } else if (s == TAI) {
                // A zero total counts as 1 to avoid division by zero, and the percentage is capped
                // at 100. For example, 3 MiB of 6 MiB gives 50.
                long tong = tongTai > 0 ? tongTai : 1;
                int pt = (int) Math.min(100, daTai * 100 / tong);
                // hai dòng trống chừa chỗ cho thanh tiến độ
                dong = new String[]{"Đang tải bản mới... " + pt + "%", mb(daTai) + " / " + mb(tongTai), "", ""};
                phu = "Hủy";
            } else if (s == XONG) {
                dong = xuongDong(thongBao, pw - 12).toArray(new String[0]);
                chinh = "Đóng";
            } else {
                dong = xuongDong(thongBao, pw - 12).toArray(new String[0]);
                chinh = moLink ? "Mở link tải" : "Thử lại";
                phu = "Đóng";
            }

            int lh = 12;
            bh = 18;
            bw = 76;
            // Stacks padding, title, text lines, padding, button and padding. Four lines give
            // 8+18+48+8+18+8 = 108.
            int ph = 8 + 18 + dong.length * lh + 8 + bh + 8;
            int px = (w - pw) / 2;
            int py = (h - ph) / 2;

            // viền, nền, khung
            g.setColor(0x0e1420);
            g.fillRect(px - 2, py - 2, pw + 4, ph + 4);
            g.setColor(0x1b2436);
            g.fillRect(px, py, pw, ph);
            g.setColor(0xe6c36a);
            g.drawRect(px, py, pw - 1, ph - 1);

            mFont.tahoma_7b_yellow.drawString(g,
                    s == LOI ? "CẬP NHẬT LỖI" : "CÓ PHIÊN BẢN MỚI",
                    w / 2, py + 7, 2);

            int y = py + 24;
            for (String d : dong) {
                mFont.tahoma_7_white.drawString(g, d, w / 2, y, 2);
                y += lh;
            }

            if (s == TAI) {
                // thanh tiến độ
                int bxw = pw - 24;
                int bxx = px + 12;
                // The bar starts 2 units below the first two text lines, inside the blank lines
                // reserved for it.
                int bxy = py + 24 + 2 * lh + 2;
                g.setColor(0x0e1420);
                g.fillRect(bxx, bxy, bxw, 8);
                long tong = tongTai > 0 ? tongTai : 1;
                g.setColor(0x3fa34d);
                // Fills the bar by the downloaded fraction, clamped to 1. For example, a 206-wide
                // bar at half done fills 103.
                g.fillRect(bxx, bxy, (int) (bxw * Math.min(daTai, tong) / tong), 8);
                g.setColor(0xe6c36a);
                g.drawRect(bxx, bxy, bxw - 1, 7);
            }

            by = py + ph - bh - 8;
            bx1 = -1;
            bx2 = -1;
            // Two buttons straddle the centre with a 12-unit gap, and a single button is centred.
            // For example, w 320 gives bx1 = (320-76)/2 = 122.
            if (chinh != null && phu != null) {
                bx1 = w / 2 - bw - 6;
                bx2 = w / 2 + 6;
            } else if (chinh != null) {
                bx1 = (w - bw) / 2;
            } else if (phu != null) {
                bx2 = (w - bw) / 2;
            }
            if (bx1 >= 0) nut(g, bx1, chinh, 0x2e7d32);
            if (bx2 >= 0) nut(g, bx2, phu, 0x5a5f6b);
        } finally {
            g.translate(tx, ty);
        }
    }

    /**
     * Draws one button on the shared row by, sized bw by bh, with its label centred.
     */
    private static void nut(mGraphics g, int x, String text, int mau) {
        g.setColor(mau);
        g.fillRect(x, by, bw, bh);
        g.setColor(0xe6c36a);
        g.drawRect(x, by, bw - 1, bh - 1);
        mFont.tahoma_7b_white.drawString(g, text, x + bw / 2, by + 4, 2);
    }

    // ngắt dòng theo từ sao cho mỗi dòng không rộng quá maxW
    private static java.util.List<String> xuongDong(String s, int maxW) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (s == null || s.length() == 0) return out;
        String cur = "";
        // Splits on single spaces only. A word wider than maxW still gets its own line, because a
        // break happens only when cur is non-empty.
        for (String word : s.split(" ")) {
            String thu = cur.length() == 0 ? word : cur + " " + word;
            if (cur.length() > 0 && mFont.tahoma_7_white.getWidth(thu) > maxW) {
                out.add(cur);
                cur = word;
            } else {
                cur = thu;
            }
        }
        if (cur.length() > 0) out.add(cur);
        return out;
    }

    /**
     * Shows mebibytes with one truncated decimal after a comma. For example, 1572864 bytes is 15
     * tenths, printed as 1,5 MB.
     */
    private static String mb(long b) {
        long x10 = b * 10 / (1024 * 1024);
        return (x10 / 10) + "," + (x10 % 10) + " MB";
    }

    // Phần phụ thuộc nền tảng của việc cập nhật.
    public interface CaiDat {

        // kênh phát hành gửi lên máy chủ
        String kenh();

        // thư mục lưu file tải về
        File thuMuc();

        // null nếu tự cài được; không thì lý do, khi đó chỉ mở link tải
        String kiemTra();

        // cài file đã tải; trả thông báo, bắt đầu bằng '#' là ghi chú và quay lại hộp hỏi
        String caiDat(File file) throws Exception;
    }
}
