package unnamed;

import javax.microedition.lcdui.Graphics;

/** A plane: the player's or an enemy. Positions in 1/10000 px, heading in degrees (0 north, 90 east). */
public final class Aircraft {

    private GameCanvas game;
    private AnimatedSprite sprite;
    public int x;
    public int y;
    public int heading;
    public int speed;
    /** 0 flying, 4 burning and falling, 3 gone (shot down), 5 gone another way (left the area). */
    public byte state;
    public int damage;
    public int maxDamage;
    public boolean cracked;
    public int crackX;
    public int crackY;
    public long lastShot;
    public long hitTime;
    public long fallStart;
    public int[] shotX = new int[8];
    public int[] shotY = new int[8];
    public int[] shotHeading = new int[8];
    public long[] shotUntil = new long[8];

    public Aircraft(GameCanvas game, AnimatedSprite sprite, int x, int y, int heading, int speed, int maxDamage) {
        this.game = game;
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.speed = speed;
        this.maxDamage = maxDamage;
    }

    public final void release() {
        game = null;
        sprite = null;
        shotX = null;
        shotY = null;
        shotHeading = null;
        shotUntil = null;
    }

    /** Turns by the given degrees, keeping the heading within 0..359. */
    public final void turn(int degrees) {
        heading = (heading + degrees + 360) % 360;
    }

    /** Moves the plane and its bullets one frame ahead. */
    public final void move() {
        // States 3 and 5 are frozen, and their bullets stop advancing too.
        if (state == 3 || state == 5) {
            return;
        }
        // Multiplying before dividing keeps the fraction of small speeds, and speed * sin must fit
        // in an int.
        x += speed * GameUtils.sin(heading) / 10000;
        // y grows downward, so heading north (cos > 0) subtracts.
        y -= speed * GameUtils.cos(heading) / 10000;
        for (int i = 0; i < 8; i++) {
            if (shotUntil[i] > game.time) {
                shotX[i] += 90000 * GameUtils.sin(shotHeading[i]) / 10000;
                shotY[i] -= 90000 * GameUtils.cos(shotHeading[i]) / 10000;
            }
        }
        // A plane burns for 2000 ms before it is gone; drawEffects starts the glow at 1700 ms,
        // inside that window.
        if (state == 4 && game.time - fallStart > 2000) {
            state = 3;
        }
    }

    /** Fires one bullet along the heading; false when no bullet slot is free. */
    public final boolean fire() {
        for (int i = 0; i < 8; i++) {
            // A slot is free once its 600 ms life has passed, so at most 8 bullets are in flight.
            if (shotUntil[i] <= game.time) {
                shotX[i] = x;
                shotY[i] = y;
                shotHeading[i] = heading;
                shotUntil[i] = game.time + 600;
                lastShot = game.time;
                return true;
            }
        }
        return false;
    }

    /** The first live bullet within radius px of (tx, ty) is spent and counted as a hit. */
    public final boolean shotHits(int tx, int ty, int radius) {
        for (int i = 0; i < 8; i++) {
            // radius is in whole px and is scaled to 1/10000 px; the test is a square, not a
            // circle.
            if (shotUntil[i] > game.time && Math.abs(shotX[i] - tx) < radius * 10000 && Math.abs(shotY[i] - ty) < radius * 10000) {
                // Spending the bullet stops it from scoring again on later checks.
                shotUntil[i] = 0;
                return true;
            }
        }
        return false;
    }

    /** Takes damage; returns true when this hit sets the plane burning. */
    public final boolean hit(int amount) {
        // Only a flying plane takes damage, so a burning one cannot be set burning twice.
        if (state != 0) {
            return false;
        }
        hitTime = game.time;
        damage += amount;
        if (damage >= maxDamage) {
            state = 4;
            fallStart = game.time;
            return true;
        }
        return false;
    }

    /** The sector (0 N, 1 NE, 2 E, 3 SE, 4 S, 5 SW, 6 W, 7 NW) in which (gx, gy) lies seen from this plane. */
    public final int sectorAt(int gx, int gy) {
        // Slopes are compared against tan(22.5) scaled by 10000, in long to avoid overflow; dx =
        // 1, dy = -10 gives 10000 < 41420, so the result is north.
        int dx = gx - x;
        int dy = gy - y;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // tan(22.5) = 0.4142
        if (ax * 10000L < ay * 4142L) {
            // dy < 0 is north because y grows downward.
            return dy < 0 ? 0 : 4;
        }
        if (ay * 10000L < ax * 4142L) {
            return dx > 0 ? 2 : 6;
        }
        if (dx > 0) {
            return dy < 0 ? 1 : 3;
        }
        // A target at exactly this position falls through every test and returns 5.
        return dy < 0 ? 7 : 5;
    }

    /** The bearing in degrees from this plane to (gx, gy). */
    public final int bearingTo(int gx, int gy) {
        // Rounds to whole px first, so a target under 1 px away gives 0 (north) because no dot
        // beats the first.
        int dx = (gx - x) / 10000;
        int dy = (gy - y) / 10000;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // The result is always a multiple of 5; the bearing with the largest dot product is
        // picked.
        for (int a = 0; a < 360; a += 5) {
            long dot = (long) dx * GameUtils.sin(a) - (long) dy * GameUtils.cos(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public final void draw(Graphics g, int vx, int vy) {
        g.setClip(0, 0, 176, 208);
        // Picks the nearest of four frames: 0..44 and 315..359 give 0, 45..134 give 1, and 300
        // gives 345 / 90 = 3.
        sprite.drawFrame(g, ((heading + 45) % 360) / 90, (x - vx) / 10000, (y - vy) / 10000, 0);
    }

    /** Shadow below the plane, its bullets, the flash of its guns and of the hits it takes. */
    public final void drawWithEffects(Graphics g, AnimatedSprite shadow, AnimatedSprite planeFx, AnimatedSprite shot,
            AnimatedSprite glow, int vx, int vy) {
        int sx = (x - vx) / 10000;
        int sy = (y - vy) / 10000;
        g.setClip(0, 0, 176, 208);
        // The shadow sits 12 px right of and below the plane.
        shadow.drawAtTime(g, 0, game.time, sx + 12, sy + 12, true, 0);
        for (int i = 0; i < 8; i++) {
            if (shotUntil[i] > game.time) {
                g.setClip(0, 0, 176, 208);
                shot.drawAtTime(g, 0, game.time, (shotX[i] - vx) / 10000, (shotY[i] - vy) / 10000, true, 0);
            }
        }
        // Timeline 0 of planeFx is the muzzle flash, shown for 100 ms after a shot.
        if (game.time - lastShot < 100) {
            planeFx.drawAtTime(g, 0, game.time - lastShot, sx, sy, false, 0);
        }
        if (game.time - hitTime < 300) {
            planeFx.drawAtTime(g, 1, game.time - hitTime, sx, sy, false, 0);
        }
    }

    /** Fire and smoke of a burning plane, and the burst when it goes down. */
    public final void drawEffects(Graphics g, AnimatedSprite planeFx, AnimatedSprite fireball, AnimatedSprite glow,
            int vx, int vy) {
        if (state != 4) {
            return;
        }
        int sx = (x - vx) / 10000;
        int sy = (y - vy) / 10000;
        g.setClip(0, 0, 176, 208);
        fireball.drawAtTime(g, 0, game.time - fallStart, sx, sy, true, 0);
        planeFx.drawAtTime(g, 3, game.time - fallStart, sx - 4, sy + 6, true, 0);
        // The glow begins 300 ms before the plane switches to state 3.
        if (game.time - fallStart > 1700) {
            glow.drawAtTime(g, 0, game.time - fallStart - 1700, sx, sy, false, 0);
        }
    }
}
