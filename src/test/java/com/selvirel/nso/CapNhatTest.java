/*
 * Tests the update check, error-log throttling and the desktop update script. A local HttpServer
 * answers every request with the JSON held in answer. nso.updateUrl points at that server before
 * Headless.start(), so CapNhat's check reads whatever the current test put there. The tests share
 * static state (answer, CapNhat.caiDat and CapNhat's private fields), and each one sets what it
 * needs before acting.
 */
package com.selvirel.nso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;
import base.lib.mGraphics;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CapNhatTest {
    /**
     * Started once for the class on a free loopback port and stopped in stop().
     */
    static HttpServer http;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    static volatile String answer;

    @BeforeClass
    public static void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves every path. The length is the UTF-8 byte count, so multi-byte characters in the
        // answer are counted correctly.
        http.createContext("/", ex -> {
            byte[] b = answer.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        System.setProperty("nso.updateUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/api");
        Headless.start();
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
    }

    /**
     * Builds the update answer for a given code and hash. The size is 1048576 bytes, exactly 1
     * MiB, which the dialog is expected to show as "Dung lượng: 1,0 MB".
     */
    static String json(int code, String sha) {
        return "{\"ok\":true,\"code\":" + code + ",\"url\":\"http://127.0.0.1:1/files/build-" + code
                + ".jar\",\"sha256\":\"" + sha + "\",\"size\":1048576,\"name\":\"build-" + code + ".jar\"}";
    }

    /**
     * 64 hex digits, the form of a SHA-256 digest. The rejected case in noDialogForOldCodeOrBadSha
     * uses "abc" instead.
     */
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    @Test
    public void newBuildShowsDialogWithLinkOffWindows() throws Exception {
        // One code newer than the running build. The "build-8.jar" check below therefore passes
        // only when BuildInfo.CODE is 7.
        answer = json(BuildInfo.CODE + 1, SHA);
        CapNhat.caiDat = new DesktopCaiDat();
        CapNhat.batDau();
        // The check finishes on its own schedule, so the test polls up to 100 x 50 ms = 5 s for
        // the dialog to start blocking input.
        for (int i = 0; i < 100 && !CapNhat.chanCham(); i++) Thread.sleep(50);
        assertTrue(CapNhat.chanCham());

        Headless.TextGraphics tg = new Headless.TextGraphics();
        CapNhat.ve(new mGraphics(tg), 480, 320);
        assertTrue(tg.texts.contains("CÓ PHIÊN BẢN MỚI"));
        assertTrue(tg.texts.contains("build-8.jar"));
        assertTrue(tg.texts.contains("Dung lượng: 1,0 MB"));
        // The "no self-update" text and the link button are checked off Windows only.
        if (!System.getProperty("os.name").toLowerCase().contains("win")) {
            // The texts are joined because the sentence can arrive in several drawString calls.
            assertTrue(String.join(" ", tg.texts).contains("Máy này không tự cập nhật được."));
            assertTrue(tg.texts.contains("Mở link tải"));
        }
        assertTrue(tg.texts.contains("Để sau"));

        // A tap on "Để sau" closes it and its release is swallowed; then input goes back to the game.
        int x = field("bx2") + 1, y = field("by") + 1;
        // The point lies 1 unit inside the top-left corner of the "Để sau" button, whose position
        // CapNhat keeps in private fields. It is passed doubled, with 2 as the third argument.
        CapNhat.cham(x * 2, y * 2, 2, true);
        // After the press the dialog still blocks input, so the matching release cannot reach the
        // game.
        assertTrue(CapNhat.chanCham());
        CapNhat.cham(x * 2, y * 2, 2, false);
        assertFalse(CapNhat.chanCham());
    }

    /**
     * Reads a private static int of CapNhat by reflection.
     */
    static int field(String name) throws Exception {
        Field f = CapNhat.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void noDialogForOldCodeOrBadSha() throws Exception {
        // Calls hoiBanMoi directly on this thread, so there is nothing to poll for.
        Method ask = CapNhat.class.getDeclaredMethod("hoiBanMoi");
        ask.setAccessible(true);
        Field state = CapNhat.class.getDeclaredField("trangThai");
        state.setAccessible(true);
        CapNhat.caiDat = new DesktopCaiDat();
        for (String a : new String[]{json(BuildInfo.CODE, SHA), json(BuildInfo.CODE + 1, "abc")}) {
            // Resetting the state to 0 before each case stops a dialog from an earlier case or
            // test from counting.
            state.setInt(null, 0);
            answer = a;
            ask.invoke(null);
            // The answer serves as the failure message, naming the case that opened a dialog.
            assertEquals(a, 0, state.getInt(null));
        }
    }

    @Test
    public void errLogWritesOnFirstHundredthAndEveryTenThousandth() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // autoflush so each write reaches out before it is read.
        ErrLog.sink = new PrintStream(out, true);
        Exception e = new Exception("x");
        // Logs the same exception under one tag 20000 times.
        for (int i = 0; i < 20000; i++) ErrLog.log("thu", e);
        String s = out.toString();
        List<String> heads = new ArrayList<String>();
        // Keeps the "(lần N)" part of each header line for that tag.
        for (String line : s.split("\n")) if (line.contains("lỗi thu")) heads.add(line.substring(line.indexOf("(")));
        // Headers appear at the 1st, 100th, 10000th and 20000th calls; only those four of 20000
        // are written.
        assertEquals("[(lần 1), (lần 100), (lần 10000), (lần 20000)]", heads.toString());
        // With limit -1 the split counts every occurrence: the stack trace is printed once in all.
        assertEquals(1, s.split("java.lang.Exception: x", -1).length - 1);
    }

    @Test
    public void batWaitsForTheGameThenCopiesAndRestarts() {
        // Only the script text is built, so these paths need not exist.
        File jar = new File("/game/app/game.jar"), moi = new File("/data/capnhat_8.jar");
        String bat = DesktopCaiDat.noiDungBat(moi, jar, new File("/game/game.exe"), new File("/data/log.txt"), 4321);
        assertTrue(bat.contains("set \"MOI=" + moi.getAbsolutePath() + "\"\r\n"));
        // The script waits on PID 4321, the game's process, before copying.
        assertTrue(bat.contains("/FI \"PID eq 4321\""));
        // The wait loop comes before the copy in the script.
        assertTrue(bat.indexOf(":cho") < bat.indexOf(":chep"));
        assertTrue(bat.contains("copy /Y \"%MOI%\" \"%JAR%\""));
        // With no exe and pid -1, the script has no wait loop and sets EXE to an empty value.
        String noWait = DesktopCaiDat.noiDungBat(moi, jar, null, new File("log.txt"), -1);
        assertFalse(noWait.contains(":cho"));
        assertTrue(noWait.contains("set \"EXE=\"\r\n"));
    }
}
