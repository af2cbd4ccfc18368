/*
 * Measures and draws a small performance overlay. Each frame, beginFrame clears the per-frame
 * counters, addLogic and addTexture add timings during the frame, and endFrame records render
 * calls, heap use and the slowest frame in a 3-second window. render checks the F3 toggle,
 * refreshes the FPS, RAM and RX text at most every 500ms, and draws four lines. All state is
 * static and shared, so the three frame calls must run in order: beginFrame, then the add calls,
 * then endFrame.
 */
package com.selvirel.nso;

import base.lib.mFont;
import base.lib.mGraphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * HUD nhỏ hiển thị FPS + RAM + RX (thời gian từ gói tin nhận gần nhất) và khung hình
 * chậm nhất để đo hiệu năng.
 * Bật/tắt bằng phím F3 trong game, số liệu FPS/RAM/RX cập nhật mỗi 500ms để tránh nhảy số quá nhanh.
 */
public final class PerfHud {
	public static boolean enabled = false;
	private static final long WINDOW_MS = 3000;
	private static final float LOG_THRESHOLD_MS = 100;
	/**
	 * If used heap falls by more than this between two endFrame calls, the frame is flagged as GC;
	 * for example, 60MB down to 50MB is a 10MB drop and gets flagged.
	 */
	private static final long GC_DROP_BYTES = 4 * 1024 * 1024;
	private static long lastSampleMs;
	private static String fpsStr = "FPS: --";
	private static String ramStr = "RAM: --";
	private static String rxStr = "RX: --";
	private static String worstStr = "Khung chậm nhất: --";
	private static long frameStartNs;
	private static long logicNs;
	private static long textureNs;
	private static int textureCount;
	private static int lastTotalRenderCalls;
	private static long lastUsedBytes;
	private static long windowStartMs;
	private static float worstFrameMs;
	private static float worstWorkMs;
	private static float worstLogicMs;
	private static float worstTextureMs;
	private static int worstTextureCount;
	private static int worstRenderCalls;
	private static boolean worstGc;

	/**
	 * Trả về mili-giây từ lần nhận gói tin gần nhất đến thời điểm gọi hàm.
	 * -1 là chưa từng nhận được gói tin nào.
	 */
	public static long getNetworkLastRxMs() {
		// Lấy lần nhận gói mới nhất trong các phiên game1..game6; phiên nào lỗi thì bỏ qua.
		long last = 0;
		try { last = Math.max(last, base.game1.Session_ME.current.lastActivity); } catch (Throwable t) { }
		try { last = Math.max(last, base.game2.Session_ME.current.lastActivity); } catch (Throwable t) { }
		try { last = Math.max(last, base.game3.Session_ME.getInstance().lastTime); } catch (Throwable t) { }
		try { last = Math.max(last, base.game4.Session_ME.instance().lastActivity); } catch (Throwable t) { }
		try { last = Math.max(last, base.game5.Session_ME.instance().lastActivity); } catch (Throwable t) { }
		try { last = Math.max(last, base.game6.Session_ME.current.lastActivity); } catch (Throwable t) { }
		// Zero means no session gave a value, whether missing or failing, so the caller gets the
		// -1 "never received" marker.
		if (last == 0) return -1;
		return System.currentTimeMillis() - last;
	}

	public static void toggle() {
		enabled = !enabled;
	}

	private static void toggleIfRequested() {
		if (Gdx.input != null && Gdx.input.isKeyJustPressed(Input.Keys.F3)) {
			toggle();
		}
	}

	public static void beginFrame() {
		frameStartNs = System.nanoTime();
		logicNs = 0;
		textureNs = 0;
		textureCount = 0;
	}

	public static void addLogic(long ns) {
		logicNs += ns;
	}

	public static void addTexture(long ns) {
		textureNs += ns;
		textureCount++;
	}

	public static void endFrame(SpriteBatch batch) {
		// totalRenderCalls only grows, so the difference from the previous endFrame is this
		// frame's count; for example, 5000 then 5042 gives 42.
		int renderCalls = batch.totalRenderCalls - lastTotalRenderCalls;
		lastTotalRenderCalls = batch.totalRenderCalls;
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		boolean gc = used < lastUsedBytes - GC_DROP_BYTES;
		lastUsedBytes = used;
		// The baselines above are updated even while hidden, so turning the HUD on does not report
		// a huge render-call delta or a false GC.
		if (!enabled) return;
		float frameMs = Gdx.graphics.getDeltaTime() * 1000.0f;
		// Every worst-frame field is taken from the same single slowest frame, so the breakdown
		// always matches the reported frame time.
		if (frameMs > worstFrameMs) {
			worstFrameMs = frameMs;
			// frameMs is the libGDX delta between frames, while this is the time since beginFrame,
			// so the two can differ.
			worstWorkMs = (System.nanoTime() - frameStartNs) / 1000000.0f;
			worstLogicMs = logicNs / 1000000.0f;
			worstTextureMs = textureNs / 1000000.0f;
			worstTextureCount = textureCount;
			worstRenderCalls = renderCalls;
			worstGc = gc;
		}
		long now = System.currentTimeMillis();
		if (now - windowStartMs >= WINDOW_MS) {
			windowStartMs = now;
			worstStr = Math.round(worstFrameMs) + "ms: xử lý " + Math.round(worstWorkMs)
					+ " (logic " + Math.round(worstLogicMs) + ", ảnh " + worstTextureCount
					+ "/" + Math.round(worstTextureMs) + "ms) GPU " + worstRenderCalls
					+ (worstGc ? " GC" : "");
			// Only frames of 100ms or more are appended to the file, and only on desktop.
			if (worstFrameMs >= LOG_THRESHOLD_MS
					&& Gdx.app.getType() == com.badlogic.gdx.Application.ApplicationType.Desktop) {
				try {
					Gdx.files.local("perf_log.txt").writeString(new java.util.Date() + " "
							+ worstStr + "\n", true);
				} catch (Exception e) {
				}
			}
			// Resetting to zero lets the first frame of the next window become the new worst one.
			worstFrameMs = 0;
		}
	}

	public static void render(mGraphics g) {
		toggleIfRequested();
		if (!enabled || g == null) return;
		if (mFont.tahoma_7b_yellow == null) return;

		long now = System.currentTimeMillis();
		if (now - lastSampleMs > 500) {
			lastSampleMs = now;
			int fps = Gdx.graphics != null ? Gdx.graphics.getFramesPerSecond() : 0;
			Runtime r = Runtime.getRuntime();
			long total = r.totalMemory();
			long used = total - r.freeMemory();
			// Integer division rounds down, so 1.9MB used shows as 1MB.
			long usedMb = used / (1024 * 1024);
			long totalMb = total / (1024 * 1024);
			long rx = getNetworkLastRxMs();
			fpsStr = "FPS: " + fps;
			ramStr = "RAM: " + usedMb + "/" + totalMb + "MB";
			rxStr = rx < 0 ? "RX: --" : "RX: " + rx + "ms";
		}

		int x = 5;
		int y = 5;
		// The four lines are stacked 10 pixels apart from the top-left corner.
		mFont.tahoma_7b_yellow.drawString(g, fpsStr, x, y, 0);
		mFont.tahoma_7b_yellow.drawString(g, ramStr, x, y + 10, 0);
		mFont.tahoma_7b_yellow.drawString(g, rxStr, x, y + 20, 0);
		mFont.tahoma_7b_yellow.drawString(g, worstStr, x, y + 30, 0);
	}
}
