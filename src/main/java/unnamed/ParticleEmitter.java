/*
 * Plays a timed effect at a tile. A main sprite is drawn at one frame while waiting or active and
 * at another once done, and a burst of spark particles is drawn while active. Particles live in 32
 * slots of up to 7 trail points each, held in parallel arrays in fixed-point units of 10000 per
 * pixel. The constructor spawns a first batch; each active draw adds one trail point per slot and
 * spawns more particles every 300 ms. start() arms a 1050 ms run on the GameCanvas clock, after
 * which the state drops to 0; after release() no other method may be called.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter {

    private int originX;
    public int tileX;
    public int tileY;
    private int originY;
    private int spawnFrame;
    private int endFrame;
    /**
     * 0 is finished (end frame only), 1 is waiting (spawn frame only), and 2 is active (the frame
     * switches at endTime and particles are drawn).
     */
    public int state;
    public int spare;
    private AnimatedSprite mainSprite;
    public Random random;
    /**
     * Indexed [slot][trail point]; counts[slot] is the last filled point, from 0 to 6.
     */
    public int[][] posX;
    public int[][] posY;
    public byte[] counts;
    public short[][] velX;
    public short[][] velY;
    /**
     * Life left per point. A slot is free when its point 0 is at or below zero, and only points
     * above zero are drawn.
     */
    public short[][] remaining;
    public int angleStart;
    public int angleEnd;
    public int speedMin;
    public int speedMax;
    public int lifeSpan;
    public int capacity;
    public int spawnPerTick;
    public int baseX;
    public int baseY;
    /**
     * update advances only the slots below this count, so slots are expected to fill in order.
     */
    public int activeCount;
    public AnimatedSprite sparkSprite;
    public long nextSpawnMillis = 0L;
    public long[][] spawnTimes;
    public long endTime = 0L;
    public GameCanvas clock;

    /**
     * The origin is the tile position times the frame size, in pixels. The defaults are angles 0
     * to 360, speed 250 to 500, lifetime 2000 and 8 particles per batch.
     */
    public ParticleEmitter(byte type, int x, int y, AnimatedSprite sprite, int spawnFrame, int endFrame, byte emitterType, GameCanvas canvas, int frameWidth, int frameHeight, AnimatedSprite spark) {
        this.originX = x * frameWidth;
        this.originY = y * frameHeight;
        tileX = x;
        tileY = y;
        random = new Random(System.currentTimeMillis());
        // particle positions are fixed-point, 10000 units per pixel
        configure(x * frameWidth * 10000, y * frameHeight * 10000, 0, 360, 250, 500, 0x7d0, 32, 0x3e8, 0x3e9, 8, false);
        sparkSprite = spark;
        mainSprite = sprite;
        this.spawnFrame = spawnFrame;
        this.endFrame = endFrame;
        state = emitterType;
        clock = canvas;
    }

    public final void release() {
        mainSprite = null;
        random = null;
        posX = null;
        posY = null;
        counts = null;
        velX = null;
        velY = null;
        remaining = null;
        sparkSprite = null;
        spawnTimes = null;
        clock = null;
    }

    public final void start() {
        endTime = clock.time + 1050L;
        state = 2;
    }

    public final boolean isFinished() {
        if (state == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * i and j are a camera offset in fixed-point units; the main sprite is placed at the pixel
     * origin minus that offset divided by 10000.
     */
    public final void draw(Graphics g, int i, int j) {
        switch (state) {
            case 0:
                mainSprite.drawAtTime(g, endFrame, 100L, originX - i / 10000, originY - j / 10000, true, 0);
                return;

            case 1:
                mainSprite.drawAtTime(g, spawnFrame, 100L, originX - i / 10000, originY - j / 10000, true, 0);
                return;

            case 2:
                drawActive(g, i, j);
                return;
        }
    }

    /**
     * Once clock.time passes endTime, the end frame is drawn and the state is set to 0, but the
     * particles are still updated and drawn this one last time.
     */
    private void drawActive(Graphics graphics, int i, int j) {
        if (clock.time > endTime) {
            mainSprite.drawAtTime(graphics, endFrame, 100L, originX - i / 10000, originY - j / 10000, true, 0);
            state = 0;
        } else {
            mainSprite.drawAtTime(graphics, spawnFrame, 100L, originX - i / 10000, originY - j / 10000, true, 0);
        }
        update();
        drawParticles(graphics, 0, sparkSprite, i, j);
    }

    /**
     * The slot arrays are allocated and filled with -1 only on the first call, so a later call
     * keeps existing particles. Negative angles are wrapped into 0..359 for the stored fields, but
     * spawnInitial receives the raw values.
     */
    private void configure(int x, int y, int angle1, int angle2, int speed, int speed2,
                           int lifetime, int maxParticles, int reservedMin, int reservedMax, int spawnCount, boolean flag) {
        baseX = x;
        baseY = y;
        angleStart = angle1 < 0 ? angle1 + 360 : angle1;
        angleEnd = angle2 < 0 ? angle2 + 360 : angle2;
        speedMin = speed;
        speedMax = speed2;
        lifeSpan = lifetime;
        capacity = maxParticles;
        spawnPerTick = spawnCount;
        if (posX == null) {
            posX = new int[32][7];
            posY = new int[32][7];
            velX = new short[32][7];
            velY = new short[32][7];
            remaining = new short[32][7];
            spawnTimes = new long[32][7];
            counts = new byte[32];
            for (int n = 0; n < 32; n++) {
                for (int k1 = 0; k1 < 7; k1++) {
                    posX[n][k1] = -1;
                    posY[n][k1] = -1;
                    velX[n][k1] = -1;
                    velY[n][k1] = -1;
                    remaining[n][k1] = -1;
                    spawnTimes[n][k1] = -1L;
                }

                counts[n] = 0;
            }

        }
        spawnInitial(angle1, angle2, speed, speed2, lifetime, maxParticles, spawnCount);
    }

    /**
     * Moves the spawn point 20 pixels left, then spawns one batch; activeCount and the next batch
     * time are set only when the batch leaves room among the 32 slots.
     */
    private void spawnInitial(int angle1, int angle2, int speed, int speed2, int lifetime, int maxParticles, int spawnCount) {
        baseX -= 200000;
        int k1;
        for (k1 = 0; k1 < spawnCount; k1++) {
            spawnParticle(baseX, baseY, angle1, angle2, speed, speed2, lifetime);
        }

        if (k1 < 32) {
            nextSpawnMillis = System.currentTimeMillis() + 300L;
            activeCount = k1;
        }
    }

    /**
     * Angle and speed are picked in [start, end), so end must exceed start or the modulo divides
     * by zero. The velocity is GameUtils.cos or sin of the angle times speed over 10000, with y
     * negated so a positive sine moves up the screen. If no slot is free, the particle is dropped.
     */
    private void spawnParticle(int x, int y, int angleStart, int angleEnd, int speedMin, int speedMax, int lifeSpan) {
        int angle = angleStart + Math.abs(random.nextInt()) % (angleEnd - angleStart);
        int speed = speedMin + Math.abs(random.nextInt()) % (speedMax - speedMin);
        int k1;
        if ((k1 = findFreeSlot()) != -1) {
            if (counts[k1] == 0) {
                posX[k1][0] = x;
                posY[k1][0] = y;
            }
            spawnTimes[k1][0] = System.currentTimeMillis();
            velX[k1][counts[k1]] = (short) (GameUtils.cos(angle) * speed / 10000);
            velY[k1][counts[k1]] = (short) (-(GameUtils.sin(angle) * speed / 10000));
            remaining[k1][counts[k1]] = (short) lifeSpan;
        }
    }

    private int findFreeSlot() {
        for (int n = 0; n < 32; n++) {
            if (remaining[n][0] <= 0) {
                return n;
            }
        }

        return -1;
    }

    /**
     * Each call appends one trail point per active slot. The new point moves by velocity times 100
     * and its y velocity grows by 25, pulling downward. It copies the life value before the
     * previous point loses 40.
     */
    private void update() {
        for (int n = 0; n < activeCount; n++) {
            if (counts[n] < 6) {
                posX[n][counts[n] + 1] = posX[n][counts[n]] + velX[n][counts[n]] * 100;
                posY[n][counts[n] + 1] = posY[n][counts[n]] + velY[n][counts[n]] * 100;
                velX[n][counts[n] + 1] = velX[n][counts[n]];
                velY[n][counts[n] + 1] = (short) (velY[n][counts[n]] + 25);
                remaining[n][counts[n] + 1] = remaining[n][counts[n]];
                if (remaining[n][counts[n]] > 0) {
                    remaining[n][counts[n]] -= 40;
                }
                spawnTimes[n][counts[n] + 1] = System.currentTimeMillis();
                counts[n]++;
            }
        }

        // Every 300 ms the spawn point moves 15 pixels right and a new batch is added. With 8 per
        // batch the count goes 8, 16, 24 and then 32, which caps activeCount and pushes the next
        // batch 10 seconds away.
        if (System.currentTimeMillis() > nextSpawnMillis) {
            baseX += 150000;
            int k1;
            for (k1 = activeCount; k1 < activeCount + spawnPerTick; k1++) {
                spawnParticle(baseX, baseY, angleStart, angleEnd, speedMin, speedMax, lifeSpan);
            }

            if (k1 < 32) {
                nextSpawnMillis = System.currentTimeMillis() + 300L;
                activeCount = k1;
            } else {
                activeCount = 32;
                nextSpawnMillis = System.currentTimeMillis() + 10000L;
            }
        }
    }

    /**
     * Draws every live point of every slot with the given sprite frame. The animation time passed
     * is clock.time minus the point's recorded time, and the fixed-point position minus the camera
     * offset is converted to pixels.
     */
    private void drawParticles(Graphics graphics, int frame, AnimatedSprite sprite, int offsetX, int offsetY) {
        for (int n = 0; n < 32; n++) {
            for (int k1 = 0; k1 < 7; k1++) {
                if (remaining[n][k1] > 0) {
                    sprite.drawAtTime(graphics, frame, clock.time - spawnTimes[n][k1], (posX[n][k1] - offsetX) / 10000, (posY[n][k1] - offsetY) / 10000, false, 0);
                }
            }
        }

    }
}
