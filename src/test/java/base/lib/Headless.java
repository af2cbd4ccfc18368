package base.lib;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts libGDX without a window (a GL that does nothing) and loads the fonts, once per test JVM. */
public final class Headless {
    private Headless() {
    }

    /** A Graphics that draws nothing and records the text it is asked to draw. */
    public static class TextGraphics extends Graphics {
        public final List<String> texts = new ArrayList<String>();

        public TextGraphics() {
            super(null);
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawString(String s, float x, float y, BitmapFont font, int align, boolean wrap) {
            texts.add(s);
        }

        public void drawRegion(Image img, int sx, int sy, int sw, int sh, int t, int x, int y, int a, int w, int h) {
        }

        public void setCircleClip(int cx, int cy, float rad) {
        }

        public void clearCircleClip() {
        }
    }

    public static synchronized void start() {
        if (Gdx.app != null) return;
        new HeadlessApplication(new ApplicationAdapter() {
        });
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[]{GL20.class},
                (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE
                        : m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == float.class ? (Object) 0f : null);
        mFont.init();
    }
}
