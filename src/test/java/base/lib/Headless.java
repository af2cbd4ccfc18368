/*
 * Gives tests a libGDX runtime with no display. start() creates one HeadlessApplication, replaces
 * the GL with a proxy that returns zero-like values, then loads the fonts. fake() and zero() build
 * interface proxies that tests use to replace Gdx.graphics, Gdx.input, Gdx.files or Gdx.app.
 * shaderGl() layers shader success over whichever GL is current. window() combines all of these to
 * run NSO.create() as the desktop launcher would, and TextGraphics lets tests read back what was
 * drawn as text.
 */
package base.lib;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.selvirel.nso.NSO;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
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
        /**
         * Holds strings in the order they are drawn and is never cleared, so one instance records
         * a single render.
         */
        public final List<String> texts = new ArrayList<String>();

        public TextGraphics() {
            super(null);
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        /**
         * Records the string whatever its position, font, alignment or wrapping, so tests can only
         * match on the text itself.
         */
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

    /** The input processor the program set, and whether Ctrl is held. */
    public static InputProcessor input;
    /**
     * Read by the fake Input's isKeyPressed, and only for CONTROL_LEFT.
     */
    public static boolean ctrl;

    /**
     * Returns a proxy that implements only c, with every call going to h. It uses c's class
     * loader, so the proxy type resolves wherever c does.
     */
    public static <T> T fake(Class<T> c, InvocationHandler h) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, h));
    }

    /**
     * Gives the default result for a proxied method: false, 0, 0L or 0f for those four primitive
     * types, and null for any other return type.
     */
    public static Object zero(Class<?> t) {
        return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L
                : t == float.class ? (Object) 0f : null;
    }

    /** A GL that compiles and links the batch's shader. */
    public static void shaderGl() {
        // Captures the GL in place now, so every call not answered below still goes to it. Calling
        // shaderGl twice wraps the earlier wrapper.
        final GL20 gl = Gdx.gl20;
        Gdx.gl = Gdx.gl20 = fake(GL20.class, (p, m, a) -> {
            // Hands out handle 1 without calling the underlying GL, so the batch gets a non-zero
            // shader and program id.
            if (m.getName().equals("glCreateShader") || m.getName().equals("glCreateProgram")) return 1;
            // a[1] is the queried parameter and a[2] the buffer it fills. Only compile and link
            // status are forced to 1, meaning success; all other queries pass through.
            if (m.getName().matches("glGet(Shader|Program)iv") && ((Integer) a[1] == GL20.GL_COMPILE_STATUS || (Integer) a[1] == GL20.GL_LINK_STATUS))
                ((IntBuffer) a[2]).put(0, 1);
            return m.invoke(gl, a);
        });
    }

    /** NSO created as DesktopLauncher opens it, in a 960 x 760 window (the update check finds no server). */
    public static NSO window() {
        start();
        System.setProperty("nso.updateUrl", "http://127.0.0.1:1/api");
        shaderGl();
        // The window reports 960 x 760; every other method returns zero() of its type.
        Gdx.graphics = fake(com.badlogic.gdx.Graphics.class, (p, m, a) -> m.getName().equals("getWidth") ? (Object) 960
                : m.getName().equals("getHeight") ? (Object) 760 : zero(m.getReturnType()));
        Gdx.input = fake(Input.class, (p, m, a) -> {
            // Keeps the processor the program installs, so ctrl() can feed key events straight to
            // it.
            if (m.getName().equals("setInputProcessor")) input = (InputProcessor) a[0];
            // isKeyPressed is true only for CONTROL_LEFT and only while the ctrl flag is set.
            return m.getName().equals("isKeyPressed") ? (Object) (ctrl && (Integer) a[0] == Input.Keys.CONTROL_LEFT) : zero(m.getReturnType());
        });
        NSO nso = new NSO();
        nso.create();
        return nso;
    }

    /** Ctrl+key, as a user switching sessions presses it. */
    public static void ctrl(int key) {
        // ctrl is true during keyDown and false again before keyUp, so the processor sees Ctrl
        // held on the press and released on the release.
        ctrl = true;
        input.keyDown(key);
        ctrl = false;
        input.keyUp(key);
    }

    /**
     * HeadlessApplication sets Gdx.app. The null check plus synchronized therefore create one
     * application per JVM, however many tests or threads call this.
     */
    public static synchronized void start() {
        if (Gdx.app != null) return;
        new HeadlessApplication(new ApplicationAdapter() {
        });
        // The do-nothing GL replaces the one the application made. Its int, float and boolean
        // methods return 0 or false, and everything else returns null.
        Gdx.gl = Gdx.gl20 = fake(GL20.class, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE
                : m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == float.class ? (Object) 0f : null);
        // Fonts are loaded only after the fake GL is in place, so any GL calls they make go to it.
        mFont.init();
    }
}
