/*
 * Takes the game through start-up and the main-menu pages using phone key codes, and checks state
 * fields, renderer fields and pixel colour counts. Some tests call start() a second time to show
 * that choices persist through the per-test record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.raldania.aircombat.VSERV_BCI_CLASS_000;

/** Start-up and the menus, driven with the phone's key codes. */
public class MenusTest extends GameHarness {

    @Test
    public void adStandInStartsTheGameOnTheDisplay() throws Exception {
        // Polls for up to 3 s for the game loop's running flag, then clears it; the exit test
        // shows the loop ending on that same flag.
        new VSERV_BCI_CLASS_000(midlet).showAtStart();
        long end = System.currentTimeMillis() + 3000;
        while (!midlet.running && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(midlet.running);
        midlet.running = false;
    }

    @Test
    public void startUpShowsCracksOneByOneThenCoverQuestionAndLoading() {
        start();
        assertEquals(GameCanvas.LOGO, game.state);
        assertEquals(-1, game.crackX1);
        // Each crack position stays -1 until its turn, so ticking until one appears must leave the
        // next one still at -1.
        while (game.crackX1 == -1) {
            game.tick();
        }
        assertEquals(-1, game.crackX2);
        while (game.crackX2 == -1) {
            game.tick();
        }
        assertEquals(-1, game.crackX3);
        until(GameCanvas.COVER, 3000);
        until(GameCanvas.ASK_SOUND, 3000);
        press(-6);
        assertEquals(GameCanvas.LOADING, game.state);
        // Loading is spread over more than 30 ticks, and tickCount has reached tickMax by the time
        // MENU appears.
        assertTrue(game.renderer.tickMax > 30);
        until(GameCanvas.MENU, 10000);
        assertEquals(game.renderer.tickMax, game.renderer.tickCount);
        assertTrue(game.sfxOn && game.musicOn);
        assertNotEquals(-1, game.renderer.menuMusicId);
        assertNotEquals(-1, game.renderer.percussionMusicId);
    }

    @Test
    public void answeringNoPlaysWithoutSound() {
        start();
        until(GameCanvas.ASK_SOUND, 6000);
        press(-7);
        assertFalse(game.sfxOn || game.musicOn);
    }

    @Test
    public void menuMovesWithArrowsAndChooses() {
        atMenu();
        // -2 moves forward: from 0 to 1. Two -1 presses then give 1 → 0 → 5, so the menu wraps
        // over six entries. Two -2 presses bring it back to 1, where -5 opens OPTIONS.
        press(-2);
        assertEquals(1, game.menuIndex);
        assertEquals(176, game.renderer.leftArrowX);
        assertEquals(40, game.renderer.scrollStep);
        press(-1);
        press(-1);
        assertEquals(5, game.menuIndex);
        press(-2);
        press(-2);
        press(-5);
        assertEquals(GameCanvas.OPTIONS, game.page);
        assertEquals(5, game.menuCount);
    }

    @Test
    public void optionsSurviveARestart() {
        atMenu();
        // Option 1 opens the options page. Then -5 toggles item 0, -2 and -5 toggle item 1, and -2
        // and -5 toggle item 2, giving vibration on and both sounds off. The item labels change to
        // match.
        press(-2);
        press(-5);
        press(-5);
        press(-2);
        press(-5);
        press(-2);
        press(-5);
        assertTrue(game.vibrate);
        assertFalse(game.sfxOn);
        assertFalse(game.musicOn);
        assertEquals(game.renderer.texts[25], game.renderer.menuItems[0]);
        assertEquals(game.renderer.texts[4], game.renderer.menuItems[1]);
        assertEquals(game.renderer.texts[17], game.renderer.menuItems[2]);
        // A new canvas reads the same record store, so the three settings must come back.
        start();
        assertTrue(game.vibrate);
        assertFalse(game.sfxOn);
        assertFalse(game.musicOn);
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() {
        atMenu();
        // Index 2 opens HELP, and each -2 there scrolls by one line.
        press(-2);
        press(-2);
        press(-5);
        assertEquals(GameCanvas.HELP, game.page);
        press(-2);
        press(-2);
        assertEquals(2, game.textScroll);
        for (int i = 0; i < 40; i++) {
            press(-2);
        }
        screen();
        // Checked after a paint, after 42 scroll presses in all.
        assertTrue(game.textScroll < 40);
        // -7 returns to the main menu at index 2, and -2 moves to index 3, ABOUT.
        press(-7);
        press(-2);
        press(-5);
        assertEquals(GameCanvas.ABOUT, game.page);
        assertTrue(game.renderer.texts[92].indexOf("Version 1.0.0") != -1);
        assertTrue(count(screen(), 0xFFB500) > 0);
    }

    @Test
    public void highScoresStartWithTheDefaultTable() {
        atMenu();
        // Index 4 is the high-score page. Before any game is won, its top row is the name in
        // texts[144] with 25000.
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-5);
        assertEquals(GameCanvas.HIGH_SCORES, game.page);
        assertEquals(game.renderer.texts[144], game.scoreTable[0][0]);
        assertEquals("25000", game.scoreTable[0][1]);
        assertNotEquals(0, count(screen(), 0x202020));
    }

    @Test
    public void exitAsksAndYesEndsTheLoop() {
        atMenu();
        // Set by hand so the test can watch the flag being cleared.
        midlet.running = true;
        // -1 wraps from index 0 to 5, the exit entry. -7 declines and returns to MAIN, while -5
        // then -6 confirms.
        press(-1);
        press(-5);
        assertEquals(GameCanvas.EXIT, game.page);
        press(-7);
        assertEquals(GameCanvas.MAIN, game.page);
        assertTrue(midlet.running);
        press(-5);
        press(-6);
        assertFalse(midlet.running);
    }
}
