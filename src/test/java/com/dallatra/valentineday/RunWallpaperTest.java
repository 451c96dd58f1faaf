/*
 * Runs the whole wallpaper on a 360 x 640 surface through WallpaperHost, then checks the final
 * frame by exact pixel colours and writes it to a PNG file that can be viewed by eye.
 */
package com.dallatra.valentineday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The wallpaper's start: the host runs it for 300 frames and saves the last one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunWallpaperTest {

    @Test
    public void runsTheWallpaperAndSavesItsLastFrame() throws Exception {
        WallpaperHost host = new WallpaperHost(360, 640);
        host.show(true);
        host.frames(300);

        // The host counts one post per unlocked canvas, so 300 frames giving 300 posts means no
        // frame was skipped.
        assertEquals(300, host.posted);
        PointF heart = (PointF) host.get("heartPosition");
        // The engine's heartPosition field is read by reflection, and the pixel under it must be
        // exactly this colour.
        assertEquals(Color.rgb(139, 69, 19), host.surface.getPixel((int) heart.x, (int) heart.y));
        assertTrue(host.count(Color.rgb(255, 182, 193), -1) > 0);
        // Rows 30 and 550 lie inside the foam strip and the wave rows, so every one of the 360
        // columns must match.
        assertEquals(360, host.count(WallpaperEngineTest.FOAM, 30));
        assertEquals(360, host.count(WallpaperEngineTest.WAVE, 550));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist
        // under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            host.surface.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
