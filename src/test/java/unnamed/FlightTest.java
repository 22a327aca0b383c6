/*
 * Checks mission flight through GameHarness helpers by reading game fields and pixels of the
 * rendered screen. Each test starts a mission with fly(n) or just the game with start(). It places
 * objects by writing public fields directly, advances time with ticks or frames, and asserts on
 * game, player, world and vehicle state. The last two tests call PlayerPlane.inBounds,
 * Aircraft.sectorAt and the Vehicle step methods directly instead of going through the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Flying a mission: turning, guns, bombs, being hit, the pause menu, and the rules beneath them. */
public class FlightTest extends GameHarness {

    @Test
    public void planeFliesForwardAndTurns() {
        fly(0);
        int y = game.player.y;
        frames(5);
        // After five frames at the start, the plane has moved toward smaller y.
        assertTrue(game.player.y < y);
        game.keyPressed(-4);
        frames(5);
        game.keyReleased(-4);
        game.tick();
        // Holding key -4 for five frames turns the plane to a heading between 24 and 36. The
        // game's own heading field must follow the player's.
        assertTrue(game.player.heading >= 24 && game.player.heading <= 36);
        assertEquals(game.player.heading, game.heading);
        assertTrue(count(screen(), 0x8A8050) > 0);
        // enemies straight north and straight east, off the screen: red arrows on the top and right edges
        Aircraft p = game.player;
        game.planes[0].x = p.x;
        game.planes[0].y = p.y - 200 * 10000;
        game.planes[1].x = p.x + 200 * 10000;
        game.planes[1].y = p.y;
        int[] rgb = screen();
        // The north arrow is expected 14 px below the top edge, in the player's screen column. The
        // east arrow is expected at column 162, 14 px in from the right edge of the 176-wide
        // screen, in the player's screen row.
        assertEquals(0xFF0000, rgb[14 * 176 + (p.x - game.world.camX) / 10000] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[(p.y - game.world.camY) / 10000 * 176 + 162] & 0xFFFFFF);
    }

    @Test
    public void enemyPlaneShotDownBurnsAndFalls() {
        fly(1);
        parkEnemiesAway();
        shootDown(game.planes[0]);
        assertEquals(1, game.planesShot);
        screen();
        long end = System.currentTimeMillis() + 3000;
        // The wait is bounded by 3 seconds of wall time. The shot-down plane must leave state 4
        // for state 3 within that time.
        while (game.planes[0].state == 4 && System.currentTimeMillis() < end) {
            game.tick();
        }
        assertEquals(3, game.planes[0].state);
    }

    @Test
    public void bombsFallBurstAndDamageAVehicle() {
        fly(4);
        parkEnemiesAway();
        Vehicle v = game.ground[0];
        game.player.speed = 0;
        game.player.x = v.posX;
        // The plane is held still 12 px above the vehicle, so the bomb falls close to the vehicle.
        game.player.y = v.posY - 12 * 10000;
        byte bombs = game.world.bombs;
        press('0');
        assertEquals(bombs - 1, game.world.bombs);
        assertTrue(game.showBombs);
        frames(20);
        // Twenty frames after the drop, the vehicle has lost one countdown step to 2 and is in
        // state 1, and the bomb in slot 0 has at least reached its burst.
        assertEquals(2, v.countdown);
        assertEquals(1, v.state);
        assertTrue(game.world.bombPhase[0] >= 2);
        screen();
    }

    @Test
    public void playerShotDownEndsTheMission() {
        fly(1);
        parkEnemiesAway();
        Aircraft e = game.planes[0];
        game.player.speed = 0;
        // The damage is raised to 19, just short of being downed, so one more hit from the enemy
        // placed 40 px ahead, facing 180, should down the player.
        game.player.damage = 19;
        e.x = game.player.x;
        e.y = game.player.y - 40 * 10000;
        e.heading = 180;
        for (int i = 0; i < 40 && game.player.state == 0; i++) {
            game.tick();
        }
        assertEquals(4, game.player.state);
        assertEquals(0, game.health);
        assertTrue(game.player.cracked);
        assertEquals(GameCanvas.DOWN, game.state);
        screen();
        // Once the DOWN state is reached, the game must move to OUTCOME within 4000 ms and record
        // a loss.
        until(GameCanvas.OUTCOME, 4000);
        assertTrue(game.lost);
        assertFalse(game.missionWon);
    }

    @Test
    public void boatsOfMissionFiveAreDrawn() {
        fly(5);
        parkEnemiesAway();
        game.player.speed = 0;
        game.player.x = game.ground[0].posX;
        game.player.y = game.ground[0].posY + 30 * 10000;
        frames(3);
        // More than 100 pixels of the boat gray must show, which is half of a 20 by 10 area.
        assertTrue(count(screen(), 0x808080) > 20 * 10 / 2);
    }

    @Test
    public void pauseGoesOnAndQuitsToTheMenu() throws Exception {
        fly(0);
        press(-7);
        assertEquals(1, game.pause);
        int x = game.player.x;
        int y = game.player.y;
        frames(3);
        // While paused, the player's position must not change over three frames.
        assertEquals(x, game.player.x);
        assertEquals(y, game.player.y);
        screen();
        press(-5);
        assertEquals(0, game.pause);
        press(-7);
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        // Moving down three entries in the pause menu and confirming gives pause 2; moving down
        // once gives pause 3.
        assertEquals(2, game.pause);
        screen();
        press(-7);
        press(-2);
        press(-5);
        assertEquals(3, game.pause);
        ByteArrayOutputStream log = onDisplay();
        press(-6);
        assertEquals(GameCanvas.MENU, game.state);
        assertNull(game.player);
        assertNull(game.renderer.boatImage);
        // Key -6 from pause 3 returns to the menu and clears the player and the boat image.
        // Nothing may be written to the display log captured just before.
        assertEquals("", log.toString());
    }

    @Test
    public void gunHeatsUpStopsWhenOverheatedAndCools() {
        fly(0);
        parkEnemiesAway();
        game.keyPressed(-5);
        for (int i = 0; i < 200 && game.heat < 100; i++) {
            game.tick();
        }
        assertTrue(game.heat >= 100);
        long lastShot = game.player.lastShot;
        frames(10);
        // Once heat reaches 100, the gun stops firing, so lastShot stays the same for ten frames.
        assertEquals(lastShot, game.player.lastShot);
        for (int i = 0; i < 200 && game.player.lastShot == lastShot; i++) {
            game.tick();
        }
        // Firing only starts again after the heat has dropped below 60.
        assertTrue(game.heat < 60);
        game.keyReleased(-5);
    }

    @Test
    public void sectorsAroundAPlaneAndScreenBounds() {
        start();
        Aircraft a = new Aircraft(game, null, 1000000, 1000000, 0, 0, 1);
        // The points run clockwise from straight north around the plane at (100, 100) px, and they
        // are expected to give sectors 0 to 7. The last point, 10 px east of north, still falls in
        // sector 0.
        int[][] points = {{0, -50}, {40, -40}, {50, 0}, {40, 40}, {0, 50}, {-40, 40}, {-50, 0}, {-40, -40}, {10, -50}};
        int[] sectors = {0, 1, 2, 3, 4, 5, 6, 7, 0};
        for (int i = 0; i < points.length; i++) {
            assertEquals(sectors[i], a.sectorAt(a.x + points[i][0] * 10000, a.y + points[i][1] * 10000));
        }
        assertTrue(PlayerPlane.inBounds(110, 120, 100 * 10000, 100 * 10000, 10));
        assertFalse(PlayerPlane.inBounds(105, 120, 100 * 10000, 100 * 10000, 10));
        // With margin -1, the accepted screen x runs from -1 to 177. So x=99 (sx=-1) passes, and
        // x=280 (sx=180) fails.
        assertTrue(PlayerPlane.inBounds(99, 100, 100 * 10000, 100 * 10000, -1));
        assertFalse(PlayerPlane.inBounds(100 + 180, 100, 100 * 10000, 100 * 10000, -1));
    }

    @Test
    public void vehicleStatesThroughHitsLaneAndExplosion() {
        start();
        game.mission = 4;
        game.state = GameCanvas.MENU;
        Vehicle v = new Vehicle((byte) 5, 0, 20000, 1, 10000, (javax.microedition.lcdui.Image) null, (byte) 1, game,
            270, (byte) 0, (byte) 0, (byte) 100);
        // Each countdown step followed by advanceState gives these states in order. The fifth step
        // sets exploding instead.
        byte[] states = {0, 2, 1, 1};
        for (int i = 0; i < states.length; i++) {
            v.countdown--;
            v.advanceState();
            assertEquals("hit " + i, states[i], v.state);
        }
        v.countdown--;
        v.advanceState();
        assertTrue(v.exploding);
        // Two seconds later, the exploded vehicle is in state 3 and counts as one loss.
        v.update(game.time + 2000, false);
        assertEquals(3, v.state);
        assertEquals(1, game.losses);

        Vehicle w = new Vehicle((byte) 5, 0, 20000, 1, 10000, (javax.microedition.lcdui.Image) null, (byte) 1, game,
            270, (byte) 0, (byte) 0, (byte) 100);
        // A fresh vehicle that moves once and then checks for collision counts as having got
        // through.
        w.move();
        w.checkCollision();
        assertEquals(3, w.state);
        assertEquals(1, game.enemiesThrough);

        game.mission = 10;
        // Same arguments as w except the third, 10000 instead of 20000. In mission 10 this vehicle
        // starts spinning in state 7 and stops spinning four seconds later without leaving state
        // 7.
        Vehicle z = new Vehicle((byte) 5, 0, 10000, 1, 10000, (javax.microedition.lcdui.Image) null, (byte) 1, game,
            270, (byte) 0, (byte) 0, (byte) 100);
        z.checkCollision();
        assertEquals(7, z.state);
        assertTrue(z.spinning);
        z.update(game.time + 4000, true);
        assertFalse(z.spinning);
        assertEquals(7, z.state);
    }
}
