/*
 * Runs up to six independent game sessions in one window, each backed by its own base.gameN
 * package, with only one visible at a time. create sets up the batch, camera and J2ME-style
 * Graphics, sizes the logical screen and shows session 0. It then installs an input processor that
 * routes touches and keys either to CapNhat or to the shown session. Each render drains pending
 * textures and lets every created session process received messages, but updates and paints only
 * the shown one, then draws the PerfHud and CapNhat layers on top. zoom, w and h are shared by
 * resize, input scaling and painting.
 */
package com.selvirel.nso;

import base.lib.mFont;
import base.lib.mGraphics;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.selvirel.nso.lib.KeyBoard;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** ApplicationListener của client: khung hình, nhập liệu, zoom, sáu phiên game (Ctrl+1..6). */
public class NSO extends ApplicationAdapter {
    /** Ảnh chờ tạo texture trên luồng vẽ. */
    public static final Vector<Image> vImageNeedCreate = new Vector<Image>();

    private SpriteBatch batch;
    private OrthographicCamera cam;
    private Graphics graphics;
    /**
     * Wraps graphics; used by the on-screen keypad, PerfHud and CapNhat rather than by the
     * sessions.
     */
    private mGraphics g;
    /**
     * zoom is the whole-number scale from logical points to window pixels; w and h are the logical
     * screen size computed in resize.
     */
    private int zoom = 1, w, h;
    private KeyBoard keyBoard;
    /**
     * Index into sessions of the one that gets update, paint and new input.
     */
    private int shown;
    /** Phiên đã nhận lần nhấn của mỗi phím, để lần nhả về đúng phiên đó. */
    private final int[] keyOwner = new int[Keys.MAX_KEYCODE + 1];

    /** Một phiên game (một gói base.gameN): tạo lần đầu được hiện, rồi nhận khung hình và nhập liệu. */
    private interface Session {
        /** Tạo phiên nếu chưa có; đặt cỡ màn hình logic. */
        void show(int w, int h);

        void update();

        /** Xử lý tin nhắn đã nhận của phiên đã tạo, dù đang ẩn. */
        void receive();

        void paint(Graphics g);

        /**
         * code is either a negative J2ME code from j2meKey or a character code from keyTyped.
         */
        void key(int code);

        void keyUp(int code);

        /**
         * Coordinates are logical points, already divided by zoom.
         */
        void press(int x, int y);

        void drag(int x, int y);

        void release(int x, int y);
    }

    /**
     * Entry i is session i+1, chosen with Ctrl+(i+1). The entries differ only in package, except
     * that the first also owns the on-screen keypad.
     */
    private final Session[] sessions = {
        new Session() {
            // w and h are written on every call, so a resize also reaches an existing canvas, and
            // the midlet is made only while gI() is null. A new KeyBoard is built on every call,
            // including those from resize. ChatSaleTest shows that building it takes the bottom
            // third off GameCanvas.h (320 becomes 214).
            public void show(int w, int h) {
                base.game1.GameCanvas.w = w;
                base.game1.GameCanvas.h = h;
                if (base.game1.GameCanvas.gI() == null) new base.game1.GameMidlet();
                keyBoard = new KeyBoard();
            }
            // Guarded by gI(), so sessions that were never shown are skipped even though render
            // calls this for all six every frame.
            public void receive() { if (base.game1.GameCanvas.gI() != null) base.game1.Controller.gI().process(); }
            // Keypad first, then the game, the same order ChatSaleTest.frame copies.
            public void update() {
                keyBoard.update();
                base.game1.GameCanvas.gI().update();
            }
            public void paint(Graphics gr) {
                base.game1.GameCanvas.gI().paint(gr);
                // Drawn after the game with the outer mGraphics g, so the keypad lies on top.
                keyBoard.paint(g);
            }
            public void key(int c) { base.game1.GameCanvas.gI().keyPressed(c); }
            public void keyUp(int c) { base.game1.GameCanvas.gI().keyReleased(c); }
            public void press(int x, int y) { base.game1.GameCanvas.gI().pointerPressed(x, y); }
            public void drag(int x, int y) { base.game1.GameCanvas.gI().pointerDragged(x, y); }
            public void release(int x, int y) { base.game1.GameCanvas.gI().pointerReleased(x, y); }
        },
        new Session() {
            public void show(int w, int h) {
                base.game2.GameCanvas.w = w;
                base.game2.GameCanvas.h = h;
                if (base.game2.GameCanvas.gI() == null) new base.game2.GameMidlet();
            }
            public void receive() { if (base.game2.GameCanvas.gI() != null) base.game2.Controller.gI().process(); }
            public void update() { base.game2.GameCanvas.gI().update(); }
            public void paint(Graphics gr) { base.game2.GameCanvas.gI().paint(gr); }
            public void key(int c) { base.game2.GameCanvas.gI().keyPressed(c); }
            public void keyUp(int c) { base.game2.GameCanvas.gI().keyReleased(c); }
            public void press(int x, int y) { base.game2.GameCanvas.gI().pointerPressed(x, y); }
            public void drag(int x, int y) { base.game2.GameCanvas.gI().pointerDragged(x, y); }
            public void release(int x, int y) { base.game2.GameCanvas.gI().pointerReleased(x, y); }
        },
        new Session() {
            public void show(int w, int h) {
                base.game3.GameCanvas.w = w;
                base.game3.GameCanvas.h = h;
                if (base.game3.GameCanvas.gI() == null) new base.game3.GameMidlet();
            }
            public void receive() { if (base.game3.GameCanvas.gI() != null) base.game3.Controller.gI().process(); }
            public void update() { base.game3.GameCanvas.gI().update(); }
            public void paint(Graphics gr) { base.game3.GameCanvas.gI().paint(gr); }
            public void key(int c) { base.game3.GameCanvas.gI().keyPressed(c); }
            public void keyUp(int c) { base.game3.GameCanvas.gI().keyReleased(c); }
            public void press(int x, int y) { base.game3.GameCanvas.gI().pointerPressed(x, y); }
            public void drag(int x, int y) { base.game3.GameCanvas.gI().pointerDragged(x, y); }
            public void release(int x, int y) { base.game3.GameCanvas.gI().pointerReleased(x, y); }
        },
        new Session() {
            public void show(int w, int h) {
                base.game4.GameCanvas.w = w;
                base.game4.GameCanvas.h = h;
                if (base.game4.GameCanvas.gI() == null) new base.game4.GameMidlet();
            }
            public void receive() { if (base.game4.GameCanvas.gI() != null) base.game4.Controller.gI().process(); }
            public void update() { base.game4.GameCanvas.gI().update(); }
            public void paint(Graphics gr) { base.game4.GameCanvas.gI().paint(gr); }
            public void key(int c) { base.game4.GameCanvas.gI().keyPressed(c); }
            public void keyUp(int c) { base.game4.GameCanvas.gI().keyReleased(c); }
            public void press(int x, int y) { base.game4.GameCanvas.gI().pointerPressed(x, y); }
            public void drag(int x, int y) { base.game4.GameCanvas.gI().pointerDragged(x, y); }
            public void release(int x, int y) { base.game4.GameCanvas.gI().pointerReleased(x, y); }
        },
        new Session() {
            public void show(int w, int h) {
                base.game5.GameCanvas.w = w;
                base.game5.GameCanvas.h = h;
                if (base.game5.GameCanvas.gI() == null) new base.game5.GameMidlet();
            }
            public void receive() { if (base.game5.GameCanvas.gI() != null) base.game5.Controller.gI().process(); }
            public void update() { base.game5.GameCanvas.gI().update(); }
            public void paint(Graphics gr) { base.game5.GameCanvas.gI().paint(gr); }
            public void key(int c) { base.game5.GameCanvas.gI().keyPressed(c); }
            public void keyUp(int c) { base.game5.GameCanvas.gI().keyReleased(c); }
            public void press(int x, int y) { base.game5.GameCanvas.gI().pointerPressed(x, y); }
            public void drag(int x, int y) { base.game5.GameCanvas.gI().pointerDragged(x, y); }
            public void release(int x, int y) { base.game5.GameCanvas.gI().pointerReleased(x, y); }
        },
        new Session() {
            public void show(int w, int h) {
                base.game6.GameCanvas.w = w;
                base.game6.GameCanvas.h = h;
                if (base.game6.GameCanvas.gI() == null) new base.game6.GameMidlet();
            }
            public void receive() { if (base.game6.GameCanvas.gI() != null) base.game6.Controller.gI().process(); }
            public void update() { base.game6.GameCanvas.gI().update(); }
            public void paint(Graphics gr) { base.game6.GameCanvas.gI().paint(gr); }
            public void key(int c) { base.game6.GameCanvas.gI().keyPressed(c); }
            public void keyUp(int c) { base.game6.GameCanvas.gI().keyReleased(c); }
            public void press(int x, int y) { base.game6.GameCanvas.gI().pointerPressed(x, y); }
            public void drag(int x, int y) { base.game6.GameCanvas.gI().pointerDragged(x, y); }
            public void release(int x, int y) { base.game6.GameCanvas.gI().pointerReleased(x, y); }
        },
    };

    /** Mã phím J2ME của một phím libGDX không in được, 0 nếu không dùng. */
    static int j2meKey(int keycode) {
        switch (keycode) {
            case Keys.UP: return -1;
            case Keys.DOWN: return -2;
            case Keys.LEFT: return -3;
            case Keys.RIGHT: return -4;
            case Keys.ENTER: case Keys.NUMPAD_ENTER: return -5;
            case Keys.ESCAPE: return -7;
            case Keys.BACKSPACE: return -8;
        }
        // Digit rows map to character codes, for example Keys.NUM_7 gives 48 + 7 = 55, the code of
        // '7'. Arrows, Enter, Escape and Backspace map to negative J2ME codes.
        if (keycode >= Keys.NUM_0 && keycode <= Keys.NUM_9) return 48 + keycode - Keys.NUM_0;
        if (keycode >= Keys.NUMPAD_0 && keycode <= Keys.NUMPAD_9) return 48 + keycode - Keys.NUMPAD_0;
        return 0;
    }

    /** Hiện phiên i (0..5), tạo nó lần đầu. */
    private void show(int i) {
        if (sessions[i] == null) return;
        shown = i;
        // Passes the current logical size, so a session that was hidden during a resize gets the
        // new size when shown again.
        sessions[i].show(w, h);
        Gdx.graphics.setTitle("Phiên " + (i + 1));
    }

    /**
     * True while either Control key is held; used for session switching and to keep Ctrl+digit
     * from also typing the digit.
     */
    private static boolean ctrl() {
        return Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
    }

    @Override
    public void create() {
        // Fonts are initialised before anything draws text.
        mFont.init();
        batch = new SpriteBatch();
        cam = new OrthographicCamera();
        graphics = new Graphics(batch);
        g = new mGraphics(graphics);
        // Sets zoom, w, h and the camera before show(0) needs them; keyBoard is still null here,
        // so resize does not re-show.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        show(0);
        Gdx.input.setInputProcessor(new InputAdapter() {
            public boolean touchDown(int x, int y, int pointer, int button) {
                // Window pixels become logical points by integer division, so x 501 at zoom 2 is
                // 250. While CapNhat.chanCham() is true, CapNhat gets the raw pixels plus zoom
                // instead and the session sees nothing.
                if (CapNhat.chanCham()) CapNhat.cham(x, y, zoom, true);
                else sessions[shown].press(x / zoom, y / zoom);
                return true;
            }

            public boolean touchDragged(int x, int y, int pointer) {
                // Drags made while chanCham is true are dropped, not forwarded.
                if (!CapNhat.chanCham()) sessions[shown].drag(x / zoom, y / zoom);
                return true;
            }

            public boolean touchUp(int x, int y, int pointer, int button) {
                if (CapNhat.chanCham()) CapNhat.cham(x, y, zoom, false);
                else sessions[shown].release(x / zoom, y / zoom);
                return true;
            }

            public boolean keyDown(int keycode) {
                // Recorded before any routing, so the release reaches this session even if
                // Ctrl+1..6 switches sessions before the key is let go.
                keyOwner[keycode] = shown;
                // Ctrl+1..6 maps NUM_1..NUM_6 to indexes 0..5. Otherwise only negative J2ME codes
                // (arrows, Enter, Escape, Backspace) are sent here, because digits and letters
                // arrive through keyTyped.
                if (CapNhat.chanCham()) CapNhat.phim(keycode);
                else if (ctrl() && keycode >= Keys.NUM_1 && keycode <= Keys.NUM_6) show(keycode - Keys.NUM_1);
                else if (j2meKey(keycode) < 0) sessions[shown].key(j2meKey(keycode));
                return true;
            }

            public boolean keyUp(int keycode) {
                // Any nonzero code is released, digits included, to the session that got the
                // press; a key never seen pressed falls back to session 0, the array's default.
                if (j2meKey(keycode) != 0) sessions[keyOwner[keycode]].keyUp(j2meKey(keycode));
                return true;
            }

            public boolean keyTyped(char c) {
                // Skips control characters below 32 and DEL (127), and everything typed while
                // Control is held, so Ctrl+2 switches sessions without typing '2'.
                if (!CapNhat.chanCham() && !ctrl() && c >= 32 && c != 127) sessions[shown].key(c);
                return true;
            }
        });
        // CapNhat is given its desktop settings before batDau runs.
        CapNhat.caiDat = new DesktopCaiDat();
        CapNhat.batDau();
    }

    @Override
    public void resize(int width, int height) {
        // Zero or negative sizes are ignored, keeping the last zoom and logical size and avoiding
        // a zero divisor.
        if (width <= 0 || height <= 0) return;
        // Largest whole scale at which 480 x 320 logical points still fit, never below 1. For
        // example, 1920 x 1080 gives min(4, 3) = 3 and a 640 x 360 logical screen, and the
        // launcher's 960 x 760 gives 2 and 480 x 380.
        zoom = Math.max(1, Math.min(width / 480, height / 320));
        w = width / zoom;
        h = height / zoom;
        // y-down camera in logical units, matching J2ME coordinates. It uses the unrounded size,
        // so 961 pixels at zoom 2 give a 480.5-point camera while w stays 480.
        cam.setToOrtho(true, width / (float) zoom, height / (float) zoom);
        // The shown session is resized only after show(0) has run (keyBoard exists); the others
        // take the new size on their next show.
        if (keyBoard != null) show(shown);
    }

    @Override
    public void render() {
        PerfHud.beginFrame();
        Gdx.gl.glClearColor(0, 0, 0, 1);
        // Clearing the stencil too means no circle clip carries over from the previous frame.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT);
        // Images decoded on other threads wait here, because textures must be made on this GL
        // thread; each creation time goes to PerfHud.
        while (!vImageNeedCreate.isEmpty()) {
            long t = System.nanoTime();
            vImageNeedCreate.remove(0).createTexture();
            PerfHud.addTexture(System.nanoTime() - t);
        }
        batch.setProjectionMatrix(cam.combined);
        batch.begin();
        // Resets translation and sets the scissor to the whole logical screen before any session
        // draws.
        graphics.reset(zoom, w, h, Gdx.graphics.getHeight());
        long t = System.nanoTime();
        // Every session with a canvas handles what it has received, so hidden sessions still
        // consume incoming messages; only the shown one is updated and painted.
        for (Session s : sessions) s.receive();
        try {
            sessions[shown].update();
            sessions[shown].paint(graphics);
        } catch (Throwable e) {
            ErrLog.log("phiên " + (shown + 1), e);
        }
        PerfHud.addLogic(System.nanoTime() - t);
        // A second reset drops whatever translate or clip the session left, so the overlays are
        // placed on the full screen.
        graphics.reset(zoom, w, h, Gdx.graphics.getHeight());
        PerfHud.render(g);
        CapNhat.ve(g, w, h);
        batch.end();
        // The scissor enabled through Graphics.setClip is switched off after the batch ends, so
        // PerfHud.endFrame draws without it.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        PerfHud.endFrame(batch);
    }
}
