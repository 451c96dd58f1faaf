/*
 * Tests drive the engine through this object: the constructor gives it a first surface size, show
 * switches visibility, frames moves time forward, and count and get read back pixels and private
 * engine fields. One Bitmap backs every frame, so a count sees whatever the most recent frame drew
 * over it.
 */
package com.dallatra.valentineday;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * Does for the wallpaper what the Android system does and Robolectric does not: binds the
 * service, creates its engine, hands the engine a surface to draw on, sizes it, shows it and
 * runs its main looper 10 ms a frame.
 */
class WallpaperHost {

    final WallpaperService.Engine engine;
    final Bitmap surface;
    final SurfaceHolder holder;
    /**
     * Counts unlockCanvasAndPost calls that pass a non-null canvas, one for each frame drawn.
     */
    int posted;

    WallpaperHost(int width, int height) throws Exception {
        engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The proxy handles only lockCanvas and unlockCanvasAndPost; every other method returns
        // null, which throws NullPointerException if that method's return type is primitive.
        holder = (SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        return new Canvas(surface);
                    }
                    if (method.getName().equals("unlockCanvasAndPost") && args[0] != null) {
                        posted++;
                    }
                    return null;
                });
        set("surfaceHolder", holder);
        // The holder is written into the engine's surfaceHolder field first, so this size callback
        // and every later draw go through the proxy.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    void show(boolean visible) throws Exception {
        set("mReportedVisible", visible);
        // The visibility flag is written by reflection before the callback, so the engine sees the
        // new state whether it reads the flag or the argument.
        engine.onVisibilityChanged(visible);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // idleFor moves the paused main looper's clock 10 ms forward and runs whatever falls
            // due, so a redraw posted 10 ms ahead runs once per step.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** How many pixels of the last frame have this colour, in row y or, with y -1, anywhere. */
    int count(int color, int y) {
        // With y -1 the whole bitmap is read; Math.max keeps the first row at 0.
        int rows = y < 0 ? surface.getHeight() : 1;
        int[] pixels = new int[surface.getWidth() * rows];
        surface.getPixels(pixels, 0, surface.getWidth(), 0, Math.max(y, 0), surface.getWidth(), rows);
        int found = 0;
        for (int pixel : pixels) {
            if (pixel == color) {
                found++;
            }
        }
        return found;
    }

    Object get(String name) throws Exception {
        return field(name).get(engine);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(engine, value);
    }

    /**
     * Searches the engine's class and then each superclass in turn, making the first match
     * accessible. If no class up to Object declares the name, the last NoSuchFieldException is
     * thrown.
     */
    private Field field(String name) throws Exception {
        for (Class<?> type = engine.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
