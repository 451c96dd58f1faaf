/*
 * Runs a live wallpaper whose engine animates a scene on a timer that reschedules itself. Showing
 * the wallpaper posts frameRunnable, which advances a nominal clock by 10 and calls drawFrame.
 * drawFrame advances every animation, draws one frame and posts itself again 10 ms later while
 * visible. Hiding the wallpaper or destroying the surface removes the pending post.
 * onSurfaceChanged stores the size and calls loadResources, which sets the bitmaps, paints,
 * scales, path and sprite lists that drawFrame reads, so it has to run before the first frame.
 */
package com.dallatra.valentineday;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import util.BitmapLoader;
import util.Particle;
import util.WavePoint;

import java.util.Random;
import java.util.Vector;

public class MyWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each call returns a new engine, which holds all of its animation state in its own
        // fields.
        return new HeartWallpaperEngine();
    }

    private class HeartWallpaperEngine extends Engine {

        /**
         * The no-argument Handler binds to the looper of the thread that constructs the engine, so
         * every frame runs on that thread.
         */
        private Handler handler = new Handler();

        private Runnable frameRunnable = new Runnable() {
            @Override
            public void run() {
                // The clock moves 10 per frame whatever the real time taken, so the thresholds in
                // drawFrame count frames. A pulse threshold of 700 first fires when elapsedTime
                // reaches 710, the 71st frame.
                elapsedTime += 10;
                drawFrame();
            }
        };

        private SurfaceHolder surfaceHolder;
        private Paint backgroundPaint, overlayPaint, blackPaint;
        private Bitmap foamBitmap, heartLeftBitmap, stemBitmap, heartBaseBitmap, heartRightBitmap,
                ringBitmap, petalBitmap, heartBitmap, waveBitmap;

        /**
         * Both stay 0 until onSurfaceChanged; the init and reset methods need them positive, as
         * Random.nextInt rejects a bound of 0.
         */
        private float surfaceWidth;
        private float surfaceHeight;

        /**
         * Draws the foam tile at 6% of the surface height: with a 1920 px tall surface and a 64 px
         * foam bitmap it is 1.8. Every sprite size and tile step derives from it.
         */
        private float bitmapScale;

        private Matrix matrix = new Matrix();

        /**
         * Point on the path at heartProgress, where the stem, left and base sprites are drawn.
         */
        private PointF heartPosition;

        /**
         * Point on the path at trailProgress, where the swinging, spinning, counter-spinning and
         * glowing sprites are drawn.
         */
        private PointF pathPosition;

        /**
         * Top-left corners of tiles, kept in left-to-right order one tile width apart; the update
         * methods recycle tiles to keep that spacing.
         */
        private Vector<PointF> foamPoints = new Vector<>();
        private Vector<WavePoint> backWaves = new Vector<>();
        private Vector<WavePoint> midWaves = new Vector<>();
        private Vector<WavePoint> frontWaves = new Vector<>();

        private Path heartPath;
        private PathMeasure pathMeasure;

        /**
         * Fractions of the path length in 0..1; each step adds 0.0013, so one trip takes about 770
         * frames before wrapping to 0.
         */
        private float heartProgress;
        private float trailProgress;
        /**
         * Latches once heartProgress reaches 0.5 and is cleared only by loadResources; from then
         * on moveTrail runs, so the trail follows about half a path behind.
         */
        private boolean reachedMidpoint;

        /**
         * Picks the shrink floor in updatePulse: stage 1 stops at 0.15×bitmapScale and stage 0 at
         * 0.10×. Each pulse is therefore a shallow beat, then a deep one, before the stage returns
         * to 1.
         */
        private int pulseStage = 1;


        private long lastPulseTime;

        /**
         * Subtracted from bitmapScale when drawing the glowing sprite, so a smaller value draws it
         * larger; its rest value is about 0.20×bitmapScale.
         */
        private float glowScale;
        private boolean glowShrinking = true;
        private int glowStage = 1;

        private long lastGlowTime;

        /**
         * Degrees in -20..20, moving 1 per frame. It starts at 0 heading negative, and a full
         * swing takes 80 frames.
         */
        private float swingAngle;
        private boolean swingReturning;

        /**
         * Rises by 0.5 to 360 and then resets to 0, while reverseAngle falls from 360 to 0, so the
         * two sprites turn in opposite directions.
         */
        private float spinAngle;

        private float reverseAngle;

        private Random random = new Random();

        /**
         * 300 sparkles and 30 particles after loadResources; each falls and is respawned at the
         * top once past the bottom.
         */
        private Vector<Particle> sparkles = new Vector<>();
        private Vector<Particle> particles = new Vector<>();


        /**
         * Set every 71 frames by drawFrame and cleared by updatePulse when its deep beat ends.
         */
        private boolean pulsing;

        private float pulseScale;
        private boolean pulseShrinking = true;

        private long elapsedTime;

        /**
         * Direction of the next cross-fade: false moves alpha from backgroundPaint to
         * overlayPaint, and true moves it back.
         */
        private boolean gradientFadingIn;
        /**
         * Set every 301 frames; while it is set, updateGradient steps the fade once per frame and
         * clears it when the fade ends.
         */
        private boolean gradientPending;

        private long lastGradientTime;

        /**
         * 0.8×bitmapScale; sizes the trail sprites and sets the particle speed tiers.
         */
        private float baseSize;

        private boolean glowing;

        private HeartWallpaperEngine() {
            surfaceHolder = getSurfaceHolder();
            // Made once here, while loadResources recreates overlayPaint and blackPaint and resets
            // this paint's alpha on each size change.
            backgroundPaint = new Paint();
            heartPosition = new PointF();
            pathPosition = new PointF();

        }

        /**
         * Moves swingAngle by 1 degree per call and turns at each limit. From 0 it reaches -20
         * after 20 calls, then 20 after 40 more.
         */
        private void swingHeart() {
            if (swingReturning) {
                swingAngle += 1;
                if (swingAngle >= 20) {
                    swingReturning = false;
                }
            } else {
                swingAngle -= 1;
                if (swingAngle <= -20) {
                   swingReturning = true;
                }
            }
        }


        /**
         * Moves each particle down by surfaceWidth×speed, so fall speed scales with width: on a
         * 1080 px wide surface, speed 0.0025 is 2.7 px per frame. A particle below the bottom edge
         * is respawned by resetParticle.
         */
        private void updateParticles() {
            for (int i = 0; i < particles.size(); i++) {
                particles.get(i).setY(particles.get(i).getY()
                        + surfaceWidth * particles.get(i).getSpeed());
                if (particles.get(i).getY() > surfaceHeight) {
                    resetParticle(i);
                }
            }
        }

        /**
         * Samples the point at trailProgress of the path length (the tangent is not needed, hence
         * null), then advances by 0.0013 and wraps to 0 once past 1. The sample comes before the
         * step, so each frame shows the previous progress.
         */
        private void moveTrail() {
            float[] pos = new float[2];
            pathMeasure.getPosTan(pathMeasure.getLength() * trailProgress, pos, null);
            pathPosition.x = pos[0];
            pathPosition.y = pos[1];
            trailProgress = trailProgress + 0.0013f;
            if (trailProgress > 1.0f) {
                trailProgress = 0.0f;
            }
        }

        /**
         * Steps both angles by 0.5 degree and wraps at 360 and 0; a full turn takes 721 calls,
         * since the wrap itself uses one call.
         */
        private void spin() {
            if (spinAngle < 360) {
                spinAngle = spinAngle + 0.5f;
            } else {
                spinAngle = 0;
            }

            if (reverseAngle > 0) {
                reverseAngle = reverseAngle - 0.5f;
            } else {
                reverseAngle = 360;
            }
        }


        /**
         * Multiplies glowScale by 0.87 or 1.13 per frame. From 0.20×bitmapScale, three shrinks
         * reach 0.132 (below the stage-1 floor), four grows reach 0.215 and drop the stage to 0.
         * Six shrinks then reach 0.093, and seven grows reach 0.219, which clears glowing and
         * resets the stage. One glow lasts 20 frames, and the drawn scale swells to about 0.87 and
         * then 0.91 of bitmapScale.
         */
        private void updateGlow() {
            if (glowShrinking) {
                glowScale -= glowScale * 0.13f;
                if ((glowStage == 0 && glowScale <= bitmapScale * 0.10f)
                        || (glowStage == 1 && glowScale <= bitmapScale * 0.15f))
                    glowShrinking = false;
            } else {
                glowScale += glowScale * 0.13f;
                if (glowScale >= bitmapScale * 0.20f) {
                    glowShrinking = true;
                    if (glowStage == 0) {
                        glowing = false;
                        glowStage = 1;
                    } else {
                        glowStage = glowStage - 1;
                    }

                }
            }
        }


        /**
         * Samples heartPosition like moveTrail does and latches reachedMidpoint at 0.5. Starting
         * from 0.15 in portrait, that takes 270 calls; starting from 0.2 in landscape, it takes
         * 231.
         */
        private void moveHeart() {
            float[] pos = new float[2];
            pathMeasure.getPosTan(pathMeasure.getLength() * heartProgress, pos, null);
            heartPosition.x = pos[0];
            heartPosition.y = pos[1];
            heartProgress = heartProgress + 0.0013f;
            if (!reachedMidpoint && heartProgress >= 0.5f) {
                reachedMidpoint = true;
            }
            if (heartProgress > 1.0f) {
                heartProgress = 0.0f;

            }
        }

        /**
         * The back and front rows move right by 0.8% and 0.5% of the width per frame, and the
         * middle row moves left by 0.8%. The edge test runs only at the last index, after every
         * tile has moved, so each row replaces at most one tile per frame.
         */
        private void updateWaves() {

            for (int i = 0; i < backWaves.size(); i++) {
                backWaves.get(i).setX(backWaves.get(i).getX() + (surfaceWidth * 0.008f));
                // Once the last tile's left edge passes the right edge, it is dropped and a tile
                // is inserted one width left of the first. This keeps the count constant, and the
                // loop ends right after.
                if (i == backWaves.size() - 1 && backWaves.lastElement().getX() > surfaceWidth) {
                    backWaves.removeElementAt(backWaves.size() - 1);
                    backWaves.add(0, new WavePoint(backWaves.firstElement().getX()
                            - waveBitmap.getWidth() * bitmapScale, surfaceHeight * 0.85f));
                }
            }


            for (int i = 0; i < midWaves.size(); i++) {
                midWaves.get(i).setX(midWaves.get(i).getX() - (surfaceWidth * 0.008f));
                // Once the last tile's right edge is left of the screen edge, the first tile is
                // dropped and one is appended a width right of the last. With 1080 px and 360 px
                // tiles, the last tile moves from 720 to 711.36 on the first frame, so a tile is
                // appended at 1071.36 at once.
                if (i == midWaves.size() - 1 && midWaves.lastElement().getX()
                        < surfaceWidth - waveBitmap.getWidth() * bitmapScale) {
                    midWaves.removeElementAt(0);
                    midWaves.add(new WavePoint(midWaves.lastElement().getX()
                            + waveBitmap.getWidth() * bitmapScale, surfaceHeight * 0.85f));
                }
            }


            for (int i = 0; i < frontWaves.size(); i++) {
                frontWaves.get(i).setX(frontWaves.get(i).getX() + (surfaceWidth * 0.005f));
                if (i == frontWaves.size() - 1 && frontWaves.lastElement().getX() > surfaceWidth) {
                    frontWaves.removeElementAt(frontWaves.size() - 1);
                    frontWaves.add(0, new WavePoint(frontWaves.firstElement().getX()
                            - waveBitmap.getWidth() * bitmapScale, surfaceHeight * 0.85f));
                }
            }

        }


        /**
         * Every sparkle falls at 0.15% of the width per frame whatever its scale; reaching the
         * bottom respawns it through resetSparkle.
         */
        private void updateSparkles() {
            for (int i = 0; i < sparkles.size(); i++) {
                sparkles.get(i).setY(sparkles.get(i).getY()
                        + surfaceWidth * 0.0015f);
                if (sparkles.get(i).getY() > surfaceHeight) {
                    resetSparkle(i);
                }
            }
        }

        /**
         * Same beat sequence as updateGlow, applied to pulseScale and pulsing for the left sprite.
         */
        private void updatePulse() {
            if (pulseShrinking) {
                pulseScale -= pulseScale * 0.13f;
                if ((pulseStage == 0 && pulseScale <= bitmapScale * 0.10f)
                        || (pulseStage == 1 && pulseScale <= bitmapScale * 0.15f))
                    pulseShrinking = false;
            } else {
                pulseScale += pulseScale * 0.13f;
                if (pulseScale >= bitmapScale * 0.20f) {
                    pulseShrinking = true;
                    if (pulseStage == 0) {
                        pulsing = false;
                        pulseStage = 1;
                    } else {
                        pulseStage = pulseStage - 1;
                    }
                }
            }
        }

        private void updateFoam() {
            for (int i = 0; i < foamPoints.size(); i++) {
                foamPoints.get(i).x = foamPoints.get(i).x + surfaceWidth * 0.002f;

                // Only the first point is checked, and only right after it moves. Once its left
                // edge passes 0, a gap would show at the left edge. The last point is then dropped
                // and a new point is inserted one tile width left of the first. The first, now
                // second, has already moved, so the loop skips it.
                if (i == 0 && foamPoints.get(0).x > 0) {
                    foamPoints.removeElementAt(foamPoints.size() - 1);
                    foamPoints.add(0, new PointF(foamPoints.get(0).x
                            - foamBitmap.getWidth() * bitmapScale, surfaceHeight * 0.03f));
                    i++;
                }
            }
        }


        /**
         * Start time of the current frame, read only for the duration log.
         */
        long frameTime = 0l;

        private void drawFrame() {

            frameTime = System.currentTimeMillis();

            // All state advances before drawing; pulse, glow and trail advance only while their
            // flags are set.
            updateFoam();
            moveHeart();
            swingHeart();
            updateSparkles();
            updateParticles();
            spin();
            updateWaves();
            if (pulsing)
                updatePulse();
            if (glowing)
                updateGlow();
            if (reachedMidpoint)
                moveTrail();

            // The fade step runs before the 3000 check, so a newly set flag first steps the fade
            // on the next frame.
            if (gradientPending)
                updateGradient();


            // With the 10-unit clock step, pulses start every 71 frames, glows every 81 and fades
            // every 301, each outlasting its 20- or 52-frame effect.
            if (elapsedTime > lastPulseTime + 700) {
                pulsing = true;
                lastPulseTime = elapsedTime;

            }



            if (elapsedTime > lastGlowTime + 800) {
                glowing = true;
                lastGlowTime = elapsedTime;

            }



            if (elapsedTime > lastGradientTime + 3000) {
                Log.d("changeGra", "isGradend " + gradientPending);
                gradientPending = true;
                lastGradientTime = elapsedTime;

            }

            // lockCanvas may return null or throw; either way drawing is skipped for this frame,
            // but the next frame is still queued.
            Canvas canvas = null;
            try {

                canvas = surfaceHolder.lockCanvas();

            } catch (Exception e) {
            }
            if (canvas != null) {

                // Black goes first so the two gradient paints, whose alphas always sum to 255,
                // blend over an opaque base.
                canvas.drawPaint(blackPaint);
                canvas.drawPaint(backgroundPaint);
                canvas.drawPaint(overlayPaint);

                // Layers go back to front: sparkles and particles, then the path sprites, then
                // waves and foam, which cover anything passing beneath them.
                for (int i = 0; i < sparkles.size(); i++) {
                    matrix.reset();
                    // Scaling first and then translating by half the scaled size centres each
                    // sparkle on its point.
                    matrix.setScale(sparkles.get(i).getScale(),
                            sparkles.get(i).getScale());
                    matrix.postTranslate(sparkles.get(i).getX()
                                    - getSparkleBitmap(sparkles.get(i).getType()).getWidth()
                                    * sparkles.get(i).getScale() / 2.0f,
                            sparkles.get(i).getY()
                                    - getSparkleBitmap(sparkles.get(i).getType()).getHeight()
                                    * sparkles.get(i).getScale() / 2.0f
                    );
                    canvas.drawBitmap(getSparkleBitmap(sparkles.get(i).getType()), matrix, null);
                }

                for (int i = 0; i < particles.size(); i++) {
                    matrix.reset();
                    matrix.setScale(particles.get(i).getScale(),
                            particles.get(i).getScale());
                    // Particles are centred the same way on one shared bitmap, which is requested
                    // from BitmapLoader three times per particle.
                    matrix.postTranslate(particles.get(i).getX()
                                    - BitmapLoader.loadBitmap(R.drawable.drawable14,getApplicationContext()).getWidth()
                                    * particles.get(i).getScale() / 2.0f,
                            particles.get(i).getY()
                                    - BitmapLoader.loadBitmap(R.drawable.drawable14,getApplicationContext()).getHeight()
                                    * particles.get(i).getScale() / 2.0f
                    );
                    canvas.drawBitmap(BitmapLoader.loadBitmap(R.drawable.drawable14,getApplicationContext()), matrix, null);
                }

                matrix.reset();
                matrix.setScale(bitmapScale, bitmapScale);
                // The stem is centred on heartPosition.x, with its bottom edge a quarter of the
                // scaled base height above heartPosition.y.
                matrix.postTranslate(heartPosition.x - bitmapScale * stemBitmap.getWidth() / 2.0f,
                        heartPosition.y - bitmapScale * heartBaseBitmap.getHeight() / 4.0f
                                - bitmapScale * stemBitmap.getHeight());
                canvas.drawBitmap(stemBitmap, matrix, null);

                matrix.reset();
                // Scaled by bitmapScale minus pulseScale, so it grows as pulseScale shrinks. Its
                // centre sits above heartPosition by a third of the scaled base height plus half
                // the scaled stem height.
                matrix.setScale(bitmapScale - pulseScale, bitmapScale - pulseScale);
                matrix.postTranslate(
                        heartPosition.x - (bitmapScale - pulseScale) * heartLeftBitmap.getWidth()
                                / 2.0f,
                        heartPosition.y - bitmapScale * heartBaseBitmap.getHeight() / 3.0f
                                - bitmapScale * stemBitmap.getHeight() / 2.0f
                                - (bitmapScale - pulseScale) * heartLeftBitmap.getHeight() / 2.0f);
                canvas.drawBitmap(heartLeftBitmap, matrix, null);

                matrix.reset();
                matrix.setScale(bitmapScale, bitmapScale);
                matrix.postTranslate(
                        (heartPosition.x - bitmapScale * heartBaseBitmap.getWidth() / 2.0f),
                        heartPosition.y - bitmapScale * heartBaseBitmap.getHeight() / 2.0f);
                canvas.drawBitmap(heartBaseBitmap, matrix, null);

                matrix.reset();
                matrix.setScale(bitmapScale, bitmapScale);
                // Centred above pathPosition, with its bottom edge half the baseSize-scaled
                // glowing sprite's height above the point. It rotates by swingAngle about that
                // bottom-centre point, so it sways from its base.
                matrix.postTranslate(pathPosition.x - bitmapScale * heartBitmap.getWidth() / 2.0f,
                        pathPosition.y - (
                                baseSize * heartRightBitmap.getHeight() / 2.0f
                                        + bitmapScale * heartBitmap.getHeight()));
                matrix.postRotate(swingAngle, pathPosition.x, (
                        pathPosition.y - baseSize * heartRightBitmap.getHeight() / 2.0f));
                canvas.drawBitmap(heartBitmap, matrix, null);

                matrix.reset();
                matrix.setScale(baseSize, baseSize);
                // Petal and ring are centred on pathPosition and turned about that centre by
                // opposite angles.
                matrix.postTranslate(pathPosition.x - baseSize * petalBitmap.getWidth() / 2.0f,
                        pathPosition.y - baseSize * petalBitmap.getHeight() / 2.0f);
                matrix.postRotate(spinAngle, pathPosition.x, pathPosition.y);
                canvas.drawBitmap(petalBitmap, matrix, null);

                matrix.reset();
                matrix.setScale(baseSize, baseSize);
                matrix.postTranslate(pathPosition.x - baseSize * ringBitmap.getWidth() / 2.0f,
                        pathPosition.y - baseSize * ringBitmap.getHeight() / 2.0f);
                matrix.postRotate(reverseAngle, pathPosition.x, pathPosition.y);
                canvas.drawBitmap(ringBitmap, matrix, null);

                matrix.reset();
                // Scaled by bitmapScale minus glowScale and centred on pathPosition, so it swells
                // as glowScale shrinks.
                matrix.setScale(bitmapScale - glowScale, bitmapScale - glowScale);
                matrix.postTranslate(
                        pathPosition.x - heartRightBitmap.getWidth() * (bitmapScale - glowScale) / 2.0f,
                        pathPosition.y
                                - heartRightBitmap.getHeight() * (bitmapScale - glowScale) / 2.0f);
                canvas.drawBitmap(heartRightBitmap, matrix, null);

                for (int i = 0; i < backWaves.size(); i++) {
                    matrix.reset();
                    matrix.setScale(bitmapScale, bitmapScale);
                    // Tiles are placed by their top-left corner at 85% of the height, so one
                    // bitmap repeats edge to edge across the row.
                    matrix.postTranslate(backWaves.get(i).getX(), backWaves.get(i).getY());
                    canvas.drawBitmap(waveBitmap, matrix, null);
                }

                for (int i = 0; i < midWaves.size(); i++) {
                    matrix.reset();
                    matrix.setScale(bitmapScale, bitmapScale);
                    matrix.postTranslate(midWaves.get(i).getX(), midWaves.get(i).getY());
                    canvas.drawBitmap(waveBitmap, matrix, null);
                }

                for (int i = 0; i < frontWaves.size(); i++) {
                    matrix.reset();
                    matrix.setScale(bitmapScale, bitmapScale);
                    matrix.postTranslate(frontWaves.get(i).getX(), frontWaves.get(i).getY());
                    canvas.drawBitmap(waveBitmap, matrix, null);
                }


                for (int i = 0; i < foamPoints.size(); i++) {
                    matrix.reset();
                    matrix.setScale(bitmapScale, bitmapScale);
                    matrix.postTranslate(foamPoints.get(i).x, foamPoints.get(i).y);
                    canvas.drawBitmap(foamBitmap, matrix, null);
                }

            }
            try {
                // Runs even when no canvas was obtained; exceptions from both canvas calls are
                // swallowed, so the visibility check below still queues the next frame.
                surfaceHolder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
            }
            Log.d("timetaker", "" + (System.currentTimeMillis() - frameTime));
            // The next frame is queued 10 ms after this one finishes, so the real interval is
            // drawing time plus 10 ms; when hidden, onVisibilityChanged restarts the loop.
            if (isVisible()) {
                handler.postDelayed(frameRunnable, 10);
            }

        }


        /**
         * Maps sparkle types 1 to 4 to four bitmaps; other values return null, but initSparkles
         * and resetSparkle only produce 1 to 4.
         */
        private Bitmap getSparkleBitmap(int type) {
            switch (type) {
                case 1:
                    return BitmapLoader.loadBitmap(R.drawable.drawable10,getApplicationContext());
                case 2:
                    return BitmapLoader.loadBitmap(R.drawable.drawable12,getApplicationContext());
                case 3:
                    return BitmapLoader.loadBitmap(R.drawable.drawable11,getApplicationContext());
                case 4:
                    return BitmapLoader.loadBitmap(R.drawable.drawable01,getApplicationContext());
            }

            return null;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            surfaceWidth = width;
            surfaceHeight = height;
            // Every size or format change reloads everything, so positions, progress, fades and
            // the path restart for the new size.
            loadResources();
        }

        private void resetParticle(int position) {
            // The scale is nextInt(int(baseSize/1.2×100))/100 + 0.2. For bitmapScale 1.8 the bound
            // is 120, so s falls in 0.20 to 1.39. The speed tiers for that example break at 0.576,
            // 0.864 and 1.152, with larger particles falling faster. nextInt needs a positive
            // bound, so baseSize must exceed 0.012.
            float s = random.nextInt((int) (((surfaceHeight * 0.06f
                    / foamBitmap.getHeight()) - (surfaceHeight * 0.06f
                    / foamBitmap.getHeight()) * 0.2f) / 1.2f * 100)) / 100.0f + 0.2f;
            particles.get(position).setScale(s);
            particles.get(position).setY(0);
            particles.get(position).setX(random.nextInt((int) surfaceWidth));

            if (s <= baseSize * 0.4) {
                particles.get(position).setSpeed(0.0025f);
            } else if (s > baseSize * 0.4
                    && s <= baseSize * 0.6) {
                particles.get(position).setSpeed(0.0035f);
            } else if (s > baseSize * 0.6
                    && s <= baseSize * 0.8) {
                particles.get(position).setSpeed(0.005f);
            } else {
                particles.get(position).setSpeed(0.0065f);
            }

        }


        private void resetSparkle(int position) {

            int type = random.nextInt(4) + 1;
            // The bound here is baseSize/2×100, which gives 0.20 to 0.91 for bitmapScale 1.8 (a
            // bound of 72). The type is drawn evenly from 1 to 4, without the re-draw of type 1
            // that initSparkles uses.
            float s = random.nextInt((int) (((surfaceHeight * 0.06f
                    / foamBitmap.getHeight()) - (surfaceHeight * 0.06f
                    / foamBitmap.getHeight()) * 0.2f) / 2.0f * 100)) / 100.0f + 0.2f;

            sparkles.get(position).setScale(s);
            sparkles.get(position).setY(0);
            sparkles.get(position).setType(type);
            sparkles.get(position).setX(random.nextInt((int) surfaceWidth));
        }

        private void loadResources() {
            // The background starts at full alpha and the overlay at 0, so the first fade moves
            // alpha toward the overlay.
            backgroundPaint.setAlpha(255);
            Shader shader = new LinearGradient(0.0f, 0.0f, 0.0f, surfaceHeight, new int[]{Color
                    .rgb(5, 34, 102), Color.rgb(1, 147, 147)}, null, Shader.TileMode.CLAMP);
            backgroundPaint.setShader(shader);
            overlayPaint = new Paint();
            overlayPaint.setAlpha(0);
            shader = new LinearGradient(0.0f, 0.0f, 0.0f, surfaceHeight, new int[]{Color.rgb(158,
                    13, 92), Color.rgb(60, 91, 207)}, null, Shader.TileMode.CLAMP);
            overlayPaint.setShader(shader);
            blackPaint = new Paint();
            blackPaint.setAlpha(255);
            blackPaint.setColor(Color.BLACK);

            foamBitmap = BitmapLoader.loadBitmap(R.drawable.drawable13,getApplicationContext());
            heartLeftBitmap = BitmapLoader.loadBitmap(R.drawable.drawable02,getApplicationContext());
            stemBitmap = BitmapLoader.loadBitmap(R.drawable.drawable04,getApplicationContext());
            heartBaseBitmap = BitmapLoader.loadBitmap(R.drawable.drawable08,getApplicationContext());
            heartRightBitmap = BitmapLoader.loadBitmap(R.drawable.drawable05,getApplicationContext());
            ringBitmap = BitmapLoader.loadBitmap(R.drawable.drawable06,getApplicationContext());
            petalBitmap = BitmapLoader.loadBitmap(R.drawable.drawable07,getApplicationContext());
            heartBitmap = BitmapLoader.loadBitmap(R.drawable.drawable03,getApplicationContext());
            waveBitmap = BitmapLoader.loadBitmap(R.drawable.drawable09,getApplicationContext());


            // bitmapScale must be set before the init calls below, which size and space everything
            // from it and from baseSize; both effect scales start at their 0.20× rest value.
            bitmapScale = surfaceHeight * 0.06f / foamBitmap.getHeight();
            baseSize=bitmapScale-bitmapScale*0.2f;
            glowScale = bitmapScale * 0.20f;
            pulseScale = bitmapScale * 0.20f;

            // Matches the path's start point below the bottom edge, so the trail sprites stay off
            // screen until the first moveTrail.
            pathPosition.y = surfaceHeight + surfaceHeight / 10.0f * 3.0f + heartBaseBitmap.getHeight();
            reverseAngle = 360;

            // The leading sprites start 20% along the path in landscape and 15% in portrait,
            // rather than at its start.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                heartProgress = 0.2f;
            } else {
                heartProgress = 0.15f;
            }
            trailProgress = 0.0f;

            reachedMidpoint = false;
            initFoam();
            buildHeartPath();
            initSparkles();
            initParticles();
            initWaves();

        }

        /**
         * Places 30 particles at random points over the whole surface, not at the top, using the
         * same scale range and speed tiers as resetParticle.
         */
        private void initParticles() {
            particles.removeAllElements();
            for (int i = 0; i < 30; i++) {
                float s = random.nextInt((int) ( baseSize/ 1.2f * 100)) / 100.0f + 0.2f;
                if (s<=baseSize*0.4) {
                    particles.add(new Particle(random.nextInt((int) surfaceWidth),
                            random.nextInt((int) surfaceHeight),
                            1, s, 0.0025f));
                }else if (s>baseSize*0.4 && s<=baseSize*0.6){
                    particles.add(new Particle(random.nextInt((int) surfaceWidth),
                            random.nextInt((int) surfaceHeight),
                            1, s, 0.0035f));
                }else if (s>baseSize*0.6 && s<=baseSize*0.8){
                    particles.add(new Particle(random.nextInt((int) surfaceWidth),
                            random.nextInt((int) surfaceHeight),
                            1, s, 0.005f));
                }else{
                    particles.add(new Particle(random.nextInt((int) surfaceWidth),
                            random.nextInt((int) surfaceHeight),
                            1, s, 0.0065f));
                }
            }
        }

        /**
         * Each row starts one tile width left of 0 and adds tiles until the next would start at or
         * past the right edge. A 1080 px width with 360 px tiles gives tiles at -360, 0, 360 and
         * 720. The three rows start identical and separate only by speed.
         */
        private void initWaves() {
            backWaves.removeAllElements();
            midWaves.removeAllElements();
            frontWaves.removeAllElements();

            for (float i = -(waveBitmap.getWidth() * bitmapScale);
                 i < surfaceWidth; i = i + waveBitmap.getWidth() * bitmapScale) {
                backWaves.add(new WavePoint(i, surfaceHeight * 0.85f));
            }

            for (float i = -(waveBitmap.getWidth() * bitmapScale);
                 i < surfaceWidth; i = i + waveBitmap.getWidth() * bitmapScale) {
                midWaves.add(new WavePoint(i, surfaceHeight * 0.85f));
            }

            for (float i = -(waveBitmap.getWidth() * bitmapScale);
                 i < surfaceWidth; i = i + waveBitmap.getWidth() * bitmapScale) {
                frontWaves.add(new WavePoint(i, surfaceHeight * 0.85f));
            }
        }

        /**
         * Builds the route both sprite groups climb. It rises straight from below the bottom edge,
         * then follows five cubic curves that each climb 30% of the height. Their control points
         * alternate between 40% and 60% of the width, so the route sways around the centre line,
         * and a straight rise ends it above the top.
         */
        private void buildHeartPath() {
            heartPath = new Path();

            float width = surfaceWidth;
            float height = surfaceHeight;
            // A tenth of the height; the curves end at h, 0.7h, 0.4h, 0.1h and -0.2h.
            float f1 = height / 10;

            heartPath.moveTo(width / 2, height + f1 * 3 + heartBaseBitmap.getHeight());
            heartPath.lineTo(width / 2, height + f1 * 3);
            heartPath.cubicTo(width / 10 * 4, height + f1 * 2, width / 10 * 4, height + f1, width / 2, height);
            heartPath.cubicTo(width / 10 * 6, f1 * 9, width / 10 * 6, f1 * 8, width / 2, f1 * 7);
            heartPath.cubicTo(width / 10 * 4, f1 * 6, width / 10 * 4, f1 * 5, width / 2, f1 * 4);
            heartPath.cubicTo(width / 10 * 6, f1 * 3, width / 10 * 6, f1 * 2, width / 2, f1);
            heartPath.cubicTo(width / 10 * 4, f1 * 0, width / 10 * 4, -f1 * 1, width / 2, -f1 * 2);
            heartPath.lineTo(surfaceWidth / 2, -(surfaceHeight / 10 * 2 + heartBaseBitmap.getHeight()));
            pathMeasure = new PathMeasure(heartPath, false);
        }

        private void initSparkles() {
            sparkles.removeAllElements();
            for (int i = 0; i < 300; i++) {
                // Type 1 is re-drawn once, so it ends up with probability 1/16, against 5/16 for
                // each other type.
                int type = random.nextInt(4) + 1;
                if (type == 1) {
                    type = random.nextInt(4) + 1;
                }

                // the scale is drawn before the position
                float s = random.nextInt((int) (((surfaceHeight * 0.06f / foamBitmap.getHeight())
                        - (surfaceHeight * 0.06f / foamBitmap.getHeight()) * 0.2f) / 2.0f * 100))
                        / 100.0f + 0.2f;
                sparkles.add(new Particle(random.nextInt((int) surfaceWidth),
                        random.nextInt((int) surfaceHeight),
                        type, s, 0.0015f));
            }
        }

        /**
         * Lays foam tiles at 3% of the height, starting one tile width left of 0, with the same
         * spacing rule as initWaves.
         */
        private void initFoam() {
            foamPoints.removeAllElements();
            for (float i = -(foamBitmap.getWidth() * bitmapScale); i < surfaceWidth; i = i
                    + foamBitmap.getWidth() * bitmapScale) {
                foamPoints.add(new PointF(i, surfaceHeight * 0.03f));
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Starts the loop when shown and removes the queued frame when hidden, so no frames
            // are drawn while off screen.
            if (visible)
                handler.postDelayed(frameRunnable, 10);
            else {
                handler.removeCallbacks(frameRunnable);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Removes any queued frame so none runs after the surface is gone.
            handler.removeCallbacks(frameRunnable);
        }

        /**
         * Moves 5 alpha per call from one paint to the other, so their sum stays 255. A full fade
         * takes 51 calls; the 52nd finds the source at 0, flips direction and clears
         * gradientPending. The early returns keep the flag set while steps remain.
         */
        private void updateGradient() {
            Log.d("changeGradient","" + gradientFadingIn);
            if (gradientFadingIn) {
                if (overlayPaint.getAlpha() > 0) {
                    backgroundPaint.setAlpha(backgroundPaint.getAlpha() + 5);
                    overlayPaint.setAlpha(overlayPaint.getAlpha() - 5);
                    return;
                } else {
                    gradientFadingIn = false;
                }
            } else {
                if (backgroundPaint.getAlpha() > 0) {
                    backgroundPaint.setAlpha(backgroundPaint.getAlpha() - 5);
                    overlayPaint.setAlpha(overlayPaint.getAlpha() + 5);
                    return;
                } else {
                    gradientFadingIn = true;
                }

            }
            gradientPending = false;
        }
    }
}
