package com.selvirel.nso;

import base.lib.mFont;
import base.lib.mGraphics;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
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

    @Override
    public void create() {
        mFont.init();
        batch = new SpriteBatch();
        cam = new OrthographicCamera();
        graphics = new Graphics(batch);
        g = new mGraphics(graphics);
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.input.setInputProcessor(new InputAdapter() {
            public boolean touchDown(int x, int y, int pointer, int button) {
                if (CapNhat.chanCham()) CapNhat.cham(x, y, zoom, true);
                return true;
            }

            public boolean touchUp(int x, int y, int pointer, int button) {
                if (CapNhat.chanCham()) CapNhat.cham(x, y, zoom, false);
                return true;
            }

            public boolean keyDown(int keycode) {
                if (CapNhat.chanCham()) CapNhat.phim(keycode);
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
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT);
        while (!vImageNeedCreate.isEmpty()) ((Image) vImageNeedCreate.remove(0)).createTexture();
        batch.setProjectionMatrix(cam.combined);
        batch.begin();
        graphics.reset(zoom, w, h, Gdx.graphics.getHeight());
        CapNhat.ve(g, w, h);
        batch.end();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }
}
