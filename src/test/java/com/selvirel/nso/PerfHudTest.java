/*
 * Drives PerfHud with fakes the test controls. The first test sets each game's session timestamp
 * by hand and checks that RX shows the newest of them. The second fakes Gdx.graphics so
 * getDeltaTime returns frameMs, fakes Gdx.app as Desktop, and maps Gdx.files.local into a temp
 * directory. frame() then runs one beginFrame/endFrame pair with chosen logic time, texture loads
 * and draw calls, windowOver() forces the next endFrame to close the window, and shown() reads the
 * line PerfHud draws.
 */
package com.selvirel.nso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.lib.Headless;
import base.lib.mGraphics;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The HUD's RX over all six sessions, and the slowest frame of a window (logged from 100 ms on desktop). */
public class PerfHudTest {
    /**
     * Holds the current frame's length in ms; the fake getDeltaTime returns it as seconds.
     */
    static float frameMs;

    @BeforeClass
    public static void start() {
        Headless.start();
    }

    @Test
    public void rxIsTheNewestReceiveOfAnySession() {
        // Returns -1 while no session has recorded a receive.
        assertEquals(-1, PerfHud.getNetworkLastRxMs());
        long now = System.currentTimeMillis();
        // Game 3 exposes getInstance() and lastTime; the other games expose instance() and
        // lastActivity.
        base.game1.Session_ME.instance().lastActivity = now - 9000;
        base.game3.Session_ME.getInstance().lastTime = now - 4000;
        base.game6.Session_ME.instance().lastActivity = now - 7000;
        long rx = PerfHud.getNetworkLastRxMs();
        // Game 3, at 4000 ms ago, is the newest so far; the upper bound leaves room for time
        // passing before the call.
        assertTrue(rx + "", rx >= 4000 && rx < 5000);
        base.game5.Session_ME.instance().lastActivity = now - 1000;
        base.game2.Session_ME.instance().lastActivity = now - 3000;
        rx = PerfHud.getNetworkLastRxMs();
        // Game 5, at 1000 ms ago, is now newer than game 3.
        assertTrue(rx + "", rx >= 1000 && rx < 2000);
        base.game4.Session_ME.instance().lastActivity = now - 200;
        rx = PerfHud.getNetworkLastRxMs();
        // The bound of 1200 leaves a second of slack above 200 ms.
        assertTrue(rx + "", rx >= 200 && rx < 1200);
    }

    /**
     * logicMs is converted to ns. Each texture adds 1.5 ms, and drawCalls is added to the batch's
     * running counter.
     */
    static void frame(SpriteBatch batch, int ms, int logicMs, int textures, int drawCalls) {
        frameMs = ms;
        PerfHud.beginFrame();
        PerfHud.addLogic(logicMs * 1000000L);
        // 1500000 ns is 1.5 ms, so two textures give the "ảnh 2/3ms" part: 2 loads totalling 3 ms.
        for (int i = 0; i < textures; i++) PerfHud.addTexture(1500000L);
        // The counter only grows, going 4 then 13. The expected "GPU 4" is the 100 ms frame's own
        // draw calls.
        batch.totalRenderCalls += drawCalls;
        PerfHud.endFrame(batch);
    }

    /** Lets the next endFrame close the 3 s window. */
    static void windowOver() throws Exception {
        // Setting the private window start to 0 makes the window look long expired.
        Field f = PerfHud.class.getDeclaredField("windowStartMs");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    /**
     * The last string PerfHud draws is the slowest-frame line.
     */
    static String shown() {
        Headless.TextGraphics tg = new Headless.TextGraphics();
        PerfHud.render(new mGraphics(tg));
        return tg.texts.get(tg.texts.size() - 1);
    }

    @Test
    public void theSlowestFrameOfAWindowIsShownAndLoggedFrom100ms() throws Exception {
        // A temp directory keeps perf_log.txt out of the working directory.
        final File dir = java.nio.file.Files.createTempDirectory("perf").toFile();
        // local(name) resolves inside the temp directory; every other Files method returns null.
        Gdx.files = Headless.fake(Files.class, (p, m, a) -> m.getName().equals("local") ? new FileHandle(new File(dir, (String) a[0])) : null);
        Gdx.app = Headless.fake(Application.class, (p, m, a) -> m.getName().equals("getType") ? Application.ApplicationType.Desktop : Headless.zero(m.getReturnType()));
        Gdx.graphics = Headless.fake(Graphics.class, (p, m, a) -> m.getName().equals("getDeltaTime") ? frameMs / 1000f : Headless.zero(m.getReturnType()));
        // SpriteBatch compiles its shader when constructed, so compile and link must report
        // success on the fake GL.
        Headless.shaderGl();
        SpriteBatch batch = new SpriteBatch();
        File log = new File(dir, "perf_log.txt");

        PerfHud.enabled = true;
        frame(batch, 20, 0, 0, 0); // the first frame closes the first window
        // This frame is the window's slowest: 100 ms, 5 ms of logic, 2 texture loads and 4 draw
        // calls.
        frame(batch, 100, 5, 2, 4);
        frame(batch, 30, 1, 0, 9);
        windowOver();
        // This frame closes the window that held the 100 ms and 30 ms frames, so the shown line
        // starts with 100ms.
        frame(batch, 10, 0, 0, 0);
        String s = shown();
        assertTrue(s, s.startsWith("100ms: xử lý ") && s.contains("(logic 5, ảnh 2/3ms) GPU 4"));
        String[] lines = new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8").split("\n");
        // Only the 100 ms frame reached the 100 ms logging threshold, so the log has one line.
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].endsWith(s));

        // A 99 ms frame is the slowest of the next window. It is shown, but it is under 100 ms, so
        // the log still has one line.
        frame(batch, 99, 0, 0, 0);
        windowOver();
        frame(batch, 10, 0, 0, 0);
        assertTrue(shown().startsWith("99ms: "));
        assertEquals(1, java.nio.file.Files.readAllLines(log.toPath()).size());
    }
}
