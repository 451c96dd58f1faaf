/*
 * Tests the wallpaper engine by reading its private fields through WallpaperHost and by counting
 * exact pixel colours in the frames it draws. JUnit builds a fresh 360 x 640 host for each test
 * through the constructor, so no state carries between tests. The host advances the main looper 10
 * ms per frame, so a frame count maps directly onto the engine's tick count. Sprite tiles are
 * recognised by the flat colours named below, so the pixel counts check placement and coverage
 * rather than artwork.
 */
package com.dallatra.valentineday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import util.Particle;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {

    // Placeholder colours of the foam strip, the wave tile, the left and the right heart.
    static final int FOAM = Color.rgb(255, 255, 255);
    static final int WAVE = Color.rgb(0, 220, 255);
    static final int HEART_LEFT = Color.rgb(220, 20, 60);
    static final int HEART_RIGHT = Color.rgb(255, 0, 128);

    // On 360 x 640 the foam row starts at 3% (y 19.2) and the wave rows at 85% (y 544).
    private final WallpaperHost host;

    public WallpaperEngineTest() throws Exception {
        host = new WallpaperHost(360, 640);
    }

    @Test
    public void sceneIsLaidOutFromTheSurfaceSize() throws Exception {
        // The portrait start value is set before any frame is drawn.
        assertEquals(0.15f, (float) host.get("heartProgress"), 0f);
        host.show(true);
        host.frames(1);
        // Rows 18 and 19 bracket the 19.2 edge: row 19's pixel centres sit at 19.5, inside the
        // strip, so all 360 columns are covered, while row 18 stays clear. The wave edge at 544 is
        // checked the same way.
        assertEquals(0, host.count(FOAM, 18));
        assertEquals(360, host.count(FOAM, 19));
        assertEquals(0, host.count(WAVE, 543));
        assertEquals(360, host.count(WAVE, 544));

        // The resize to 640 x 360 rebuilds the engine's lists for the new size.
        host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, 640, 360);
        assertEquals(300, ((List<?>) host.get("sparkles")).size());
        assertEquals(30, ((List<?>) host.get("particles")).size());
        // Foam tiles are 64 px wide drawn at 360 * 0.06 / 100: 13.824 px, so 48 span -13.8 to 640.
        assertEquals(48, ((List<?>) host.get("foamPoints")).size());
        // The foam row moves to 3% of the new height: 360 * 0.03 = 10.8.
        assertEquals(10.8f, ((PointF) ((List<?>) host.get("foamPoints")).get(0)).y, 0.001f);
    }

    @Test
    public void landscapeStartsTheHeartFurtherAlongItsPath() throws Exception {
        // The qualifier must be set before the host is built, because the heart's start is read
        // when the engine is created.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(0.2f, (float) new WallpaperHost(640, 360).get("heartProgress"), 0f);
    }

    @Test
    public void drawsOneFrameEvery10msOnlyWhileVisible() throws Exception {
        // No frame is drawn before the wallpaper is shown. After that, each visible 10 ms step
        // posts exactly one frame, hidden steps post none, and after onSurfaceDestroyed nothing is
        // posted even though the visibility flag is still true.
        host.frames(3);
        assertEquals(0, host.posted);
        host.show(true);
        host.frames(1);
        assertEquals(1, host.posted);
        host.frames(4);
        assertEquals(5, host.posted);

        host.show(false);
        host.frames(5);
        assertEquals(5, host.posted);

        host.show(true);
        host.frames(2);
        assertEquals(7, host.posted);
        host.engine.onSurfaceDestroyed(host.holder);
        host.frames(5);
        assertEquals(7, host.posted);
    }

    @Test
    public void timedEffectsFadeTheBackgroundAndBeatTheHearts() throws Exception {
        host.show(true);
        int[] top = new int[601];
        int[] left = new int[601];
        int[] right = new int[601];
        // The arrays are indexed by frame number from 1, so index 0 is left unused.
        for (int frame = 1; frame <= 600; frame++) {
            host.frames(1);
            top[frame] = background(2);
            left[frame] = host.count(HEART_LEFT, -1);
            right[frame] = host.count(HEART_RIGHT, -1);
        }

        // Ticks count 10 a frame: frame 301 passes 3000, and the next 51 frames fade.
        assertColor(Color.rgb(5, 34, 102), top[301]);
        // ShadowLog records the engine's log calls, and this tag appears exactly once when the
        // fade starts.
        assertEquals(1, ShadowLog.getLogsForTag("changeGra").size());
        assertColor(Color.rgb(79, 16, 72), top[326]);
        // Starting at frame 301 and running 51 frames, the fade still changes the colour at 351
        // and settles at 352. Frame 600 then shows that the colour holds after that.
        assertNotEquals(top[352], top[351]);
        assertColor(Color.rgb(158, 13, 92), top[352]);
        assertEquals(top[352], top[600]);
        // The bottom row is checked after the loop; it keeps its own end colour, separate from the
        // top row's.
        assertColor(Color.rgb(60, 91, 207), background(639));

        // The second pulse starts at frame 142 and the glow's eighth at 567, where both hearts are
        // in full view: each heart grows and comes back to its size.
        assertBeat(left, 142);
        assertBeat(right, 567);
    }

    /** The commonest colour of row y: the gradient between the sprites. */
    private int background(int y) {
        // The width is fixed at 360, so this helper fits only the default portrait host.
        int[] row = new int[360];
        host.surface.getPixels(row, 0, 360, 0, y, 360, 1);
        Map<Integer, Integer> counts = new HashMap<>();
        for (int color : row) {
            counts.merge(color, 1, Integer::sum);
        }
        // Returns the colour with the highest count; the sprites cover too little of the row to
        // outnumber the gradient.
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    /**
     * Example: if 400 pixels show at the start, some frame within the next 20 must exceed 480, and
     * frame from + 22 must lie within 360 to 440.
     */
    private static void assertBeat(int[] size, int from) {
        int largest = 0;
        for (int frame = from; frame < from + 20; frame++) {
            largest = Math.max(largest, size[frame]);
        }
        assertTrue(size[from] > 50);
        assertTrue(largest > size[from] * 1.2);
        assertEquals(size[from], size[from + 22], size[from] * 0.1);
    }

    /**
     * Each channel may differ by up to 2, and alpha is not compared.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 2);
        assertEquals(Color.green(expected), Color.green(actual), 2);
        assertEquals(Color.blue(expected), Color.blue(actual), 2);
    }

    @Test
    public void spritesThatPassTheBottomStartAgainAtTheTop() throws Exception {
        host.show(true);
        Particle particle = (Particle) ((List<?>) host.get("particles")).get(0);
        Particle sparkle = (Particle) ((List<?>) host.get("sparkles")).get(0);
        // Placing both sprites 0.1 px above the 640 bottom means one frame of falling carries them
        // past it.
        particle.setY(639.9f);
        sparkle.setY(639.9f);
        host.frames(1);
        // On reset each sprite returns to exactly y 0, and its type, scale and x are drawn again
        // within the ranges checked below.
        assertEquals(0f, particle.getY(), 0f);
        assertEquals(0f, sparkle.getY(), 0f);
        assertTrue(sparkle.getType() >= 1 && sparkle.getType() <= 4);
        assertTrue(particle.getScale() >= 0.2f && particle.getX() < 360);
    }

    @Test
    public void waveAndFoamRowsKeepTheirTilesAndCoverTheWidthAsTheyDrift() throws Exception {
        // The sizes are taken before any frame, so the checks at the end show that drifting tiles
        // are reused and not added or dropped.
        int foam = ((List<?>) host.get("foamPoints")).size();
        int[] waves = {((List<?>) host.get("backWaves")).size(), ((List<?>) host.get("midWaves")).size(),
                ((List<?>) host.get("frontWaves")).size()};
        host.show(true);
        for (int frame = 0; frame < 200; frame++) {
            host.frames(1);
            // Every frame, not only the last, must leave both rows fully covered while the tiles
            // move sideways.
            assertEquals("frame " + frame, 360, host.count(FOAM, 30));
            assertEquals("frame " + frame, 360, host.count(WAVE, 550));
            // Foam tiles are 64 px wide drawn at 640 * 0.06 / 100: each sits 24.576 px after the last.
            List<?> points = (List<?>) host.get("foamPoints");
            for (int i = 1; i < points.size(); i++) {
                assertEquals("frame " + frame, 24.576f,
                        ((PointF) points.get(i)).x - ((PointF) points.get(i - 1)).x, 0.01f);
            }
        }
        // Each list still holds the same number of tiles after 200 frames.
        assertEquals(foam, ((List<?>) host.get("foamPoints")).size());
        assertEquals(waves[0], ((List<?>) host.get("backWaves")).size());
        assertEquals(waves[1], ((List<?>) host.get("midWaves")).size());
        assertEquals(waves[2], ((List<?>) host.get("frontWaves")).size());
    }
}
