/*
 * Starts logging, then opens a 960 x 760 desktop window running NSO at 60 frames per second, with
 * a back buffer that keeps an 8-bit stencil for circle clips.
 */
package com.selvirel.nso;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/** Mở client trên desktop. */
public class DesktopLauncher {
    public static void main(String[] args) {
        ClientLog.start();
        Lwjgl3ApplicationConfiguration c = new Lwjgl3ApplicationConfiguration();
        c.setTitle("Phiên 1");
        c.setWindowedMode(960, 760);
        c.setBackBufferConfig(8, 8, 8, 8, 16, 8, 0);
        c.setForegroundFPS(60);
        new Lwjgl3Application(new NSO(), c);
    }
}
