package com.selvirel.nso;

import base.game1.GameCanvas;
import base.game1.GameMidlet;
import base.lib.mFont;
import base.lib.mGraphics;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.selvirel.nso.lib.KeyBoard;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** ApplicationListener của client: khung hình, nhập liệu, zoom. */
public class NSO extends ApplicationAdapter {
    /** Ảnh chờ tạo texture trên luồng vẽ. */
    public static final Vector vImageNeedCreate = new Vector();

    private SpriteBatch batch;
    private OrthographicCamera cam;
    private Graphics graphics;
    private mGraphics g;
    private int zoom = 1, w, h;
    private KeyBoard keyBoard;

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
        if (keycode >= Keys.NUM_0 && keycode <= Keys.NUM_9) return 48 + keycode - Keys.NUM_0;
        if (keycode >= Keys.NUMPAD_0 && keycode <= Keys.NUMPAD_9) return 48 + keycode - Keys.NUMPAD_0;
        return 0;
    }

    /** Tạo phiên 1 lần đầu được hiện: GameMidlet, GameCanvas và bàn phím trên màn hình. */
    private void showSession() {
        GameCanvas.w = w;
        GameCanvas.h = h;
        if (GameCanvas.gameAA() == null) new GameMidlet();
        keyBoard = new KeyBoard();
    }

    @Override
    public void create() {
        mFont.init();
        batch = new SpriteBatch();
        cam = new OrthographicCamera();
        graphics = new Graphics(batch);
        g = new mGraphics(graphics);
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        showSession();
        Gdx.input.setInputProcessor(new InputAdapter() {
            public boolean touchDown(int x, int y, int pointer, int button) {
                if (CapNhat.chanCham()) CapNhat.cham(x, y, zoom, true);
                else GameCanvas.gameAA().gameAA(x / zoom, y / zoom);
                return true;
            }

            public boolean touchDragged(int x, int y, int pointer) {
                if (!CapNhat.chanCham()) GameCanvas.gameAA().gameAB(x / zoom, y / zoom);
                return true;
            }

            public boolean touchUp(int x, int y, int pointer, int button) {
                if (CapNhat.chanCham()) CapNhat.cham(x, y, zoom, false);
                else GameCanvas.gameAA().gameAC(x / zoom, y / zoom);
                return true;
            }

            public boolean keyDown(int keycode) {
                if (CapNhat.chanCham()) CapNhat.phim(keycode);
                else if (j2meKey(keycode) < 0) GameCanvas.gameAA().setIputType(j2meKey(keycode));
                return true;
            }

            public boolean keyUp(int keycode) {
                if (j2meKey(keycode) != 0) GameCanvas.gameAA().gameAD(j2meKey(keycode));
                return true;
            }

            public boolean keyTyped(char c) {
                if (!CapNhat.chanCham() && c >= 32 && c != 127) GameCanvas.gameAA().setIputType(c);
                return true;
            }
        });
        CapNhat.caiDat = new DesktopCaiDat();
        CapNhat.batDau();
    }

    @Override
    public void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        zoom = Math.max(1, Math.min(width / 480, height / 320));
        w = width / zoom;
        h = height / zoom;
        cam.setToOrtho(true, width / (float) zoom, height / (float) zoom);
        if (keyBoard != null) showSession();
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT);
        while (!vImageNeedCreate.isEmpty()) ((Image) vImageNeedCreate.remove(0)).createTexture();
        batch.setProjectionMatrix(cam.combined);
        batch.begin();
        graphics.reset(zoom, w, h, Gdx.graphics.getHeight());
        try {
            keyBoard.update();
            GameCanvas.gameAA().update();
            GameCanvas.gameAA().gameAA(graphics);
            keyBoard.paint(g);
        } catch (Throwable e) {
            ErrLog.log("phiên 1", e);
        }
        graphics.reset(zoom, w, h, Gdx.graphics.getHeight());
        CapNhat.ve(g, w, h);
        batch.end();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }
}
