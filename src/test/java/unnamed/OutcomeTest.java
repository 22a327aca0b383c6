/*
 * Plays missions through the harness, setting positions, damage and counters directly on game
 * objects to reach a win or a loss quickly. It then follows the screens after OUTCOME: REPORT,
 * SCORES when it appears, and then MISSIONS or TOTALS. Results are read from game fields and pixel
 * colour counts, and again after start() rebuilds the canvas on the same record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A mission's result, its report, the high-score table and the end of the campaign. */
public class OutcomeTest extends GameHarness {

    private void winTraining() {
        fly(0);
        // fly() opened every mission. Resetting to 0 makes the win's own effect visible, taking
        // unlocked to 1.
        game.unlocked = 0;
        parkEnemiesAway();
        shootDown(game.planes[0]);
        shootDown(game.planes[1]);
        assertEquals(GameCanvas.WON, game.state);
        until(GameCanvas.OUTCOME, 4000);
    }

    @Test
    public void wonMissionShowsItsReportAndOpensTheNext() {
        winTraining();
        assertTrue(game.missionWon);
        assertFalse(game.lost);
        assertTrue(count(screen(), 0x2A5A7A) > 0);
        press(-5);
        assertEquals(GameCanvas.REPORT, game.state);
        screen();
        assertEquals(2, game.planesShot);
        // With two planes shot, the bonus must exceed 2*500+150 = 1150.
        assertTrue(game.bonus > 2 * 500 + 150);
        assertEquals(1, game.unlocked);
        press(-5);
        // The score table appears only sometimes after the report, so one extra press is allowed
        // for it.
        if (game.state == GameCanvas.SCORES) {
            press(-5);
        }
        assertEquals(GameCanvas.MISSIONS, game.state);
        assertTrue(game.itemEnabled[1]);
        // The rebuilt canvas must read the unlocked count of 1 back from the record store.
        start();
        assertEquals(1, game.unlocked);
    }

    @Test
    public void lostMissionOpensNothing() {
        fly(1);
        game.unlocked = 1;
        parkEnemiesAway();
        // Damage starts at 19, with an enemy 40 px ahead and other planes parked. The test waits
        // up to 8 s for the fight to end the mission.
        game.player.damage = 19;
        game.planes[0].x = game.player.x;
        game.planes[0].y = game.player.y - 40 * 10000;
        until(GameCanvas.OUTCOME, 8000);
        assertTrue(count(screen(), 0x7A2A1E) > 0);
        press(-5);
        // A lost mission earns no bonus and leaves unlocked at 1.
        assertEquals(0, game.bonus);
        assertEquals(1, game.unlocked);
    }

    @Test
    public void wonMissionIsNotLostToLaterHits() {
        fly(3);
        parkEnemiesAway();
        Aircraft p = game.player;
        p.speed = 0;
        // Standing still on the target, key '0' completes mission 3. Afterwards an enemy 40 px
        // ahead with heading 180, and damage 19, test whether the won result holds until OUTCOME.
        p.x = game.targetX;
        p.y = game.targetY;
        press('0');
        until(GameCanvas.WON, 4000);
        Aircraft e = game.planes[0];
        e.x = p.x;
        e.y = p.y - 40 * 10000;
        e.heading = 180;
        p.damage = 19;
        until(GameCanvas.OUTCOME, 4000);
        assertTrue(game.missionWon);
        assertEquals(0, p.state);
    }

    @Test
    public void scoreEntersTheTableAndSurvivesARestart() {
        winTraining();
        press(-5);
        press(-5);
        assertEquals(GameCanvas.SCORES, game.state);
        boolean found = false;
        for (int i = 0; i < 6; i++) {
            // The new bonus must appear in one of the table's six rows.
            found |= game.scoreTable[i][1].equals(String.valueOf(game.bonus));
        }
        assertTrue(found);
        // The old canvas's table is kept so each name and score can be compared with what the
        // rebuilt canvas loads.
        String[][] table = game.scoreTable;
        start();
        for (int i = 0; i < 6; i++) {
            assertEquals(table[i][0], game.scoreTable[i][0]);
            assertEquals(table[i][1], game.scoreTable[i][1]);
        }
    }

    @Test
    public void campaignEndShowsTotalsAndTheMedalOfTheFinalNumber() {
        fly(10);
        parkEnemiesAway();
        // The final score is preset, and every ground target is forced on with countdown 0 and
        // advanceState(), so shooting planes[0] wins.
        game.finalScore = 12000;
        for (int i = 0; i < game.ground.length; i++) {
            game.ground[i].countdown = 0;
            game.ground[i].advanceState();
        }
        shootDown(game.planes[0]);
        assertEquals(GameCanvas.WON, game.state);
        until(GameCanvas.OUTCOME, 4000);
        assertTrue(game.missionWon);
        assertEquals(3, game.losses);
        assertEquals(0, game.lives);
        press(-5);
        press(-5);
        if (game.state == GameCanvas.SCORES) {
            press(-5);
        }
        assertEquals(GameCanvas.TOTALS, game.state);
        assertTrue(game.finalScore > 12000);
        // Grade 1 is expected below a final score of 20000, and grade 2 from there up.
        assertEquals(game.finalScore < 20000 ? 1 : 2, game.medal.grade);
        assertTrue(count(screen(), 0x8A1E1E) > 0);
        // From the totals screen, -6 moves on to CREDITS.
        press(-6);
        assertEquals(GameCanvas.CREDITS, game.state);
    }
}
