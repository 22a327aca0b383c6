/*
 * Takes the game to the mission list, where two -5 presses pass through STORY, then checks the
 * briefing's screens, which game.screen numbers 0 to 2. It also checks that a closed mission stays
 * closed and that back navigation works. One test renders the map screen a second time at 240x298
 * with its own renderer and samples the map square.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Choosing a mission and its briefing. */
public class MissionsTest extends GameHarness {

    protected void toMissionList() {
        atMenu();
        press(-5);
        assertEquals(GameCanvas.STORY, game.state);
        press(-5);
        assertEquals(GameCanvas.MISSIONS, game.state);
    }

    @Test
    public void openMissionLeadsToItsTypedBriefing() {
        toMissionList();
        // Only mission 0 is open by default; its label is texts[47].
        assertTrue(game.itemEnabled[0]);
        assertEquals(game.renderer.texts[47], game.renderer.menuItems[0]);
        press(-6);
        assertEquals(GameCanvas.BRIEFING, game.state);
        assertEquals(0, game.screen);
        // After five frames the title is still being typed out. A -5 press followed by a paint
        // completes the body text at once.
        frames(5);
        screen();
        assertTrue(game.renderer.typedTitle.length() < game.renderer.fullTitle.length());
        press(-5);
        screen();
        assertEquals(game.renderer.fullText, game.renderer.typedText);
    }

    @Test
    public void closedMissionCannotBeChosen() {
        toMissionList();
        // -4 moves the list from 0 to 1. Mission 1 is closed, so -6 leaves the state at MISSIONS.
        press(-4);
        assertEquals(1, game.menuIndex);
        assertFalse(game.itemEnabled[1]);
        press(-6);
        assertEquals(GameCanvas.MISSIONS, game.state);
    }

    @Test
    public void briefingShowsTheMissionMapAndItsOptions() {
        toMissionList();
        // Three -5 presses from the list open the briefing, finish its typing and reach screen 1.
        // More than 140*140 pixels of the map colour must be present.
        press(-5);
        press(-5);
        press(-5);
        assertEquals(1, game.screen);
        int[] rgb = screen();
        assertTrue(count(rgb, 0x8FA870) > 140 * 140);
        // part 003's 240x298 layout draws the same map screen
        GameScreenRenderer wide = new GameScreenRenderer(game);
        // The second renderer shares the game but loads its own strings and resources 10 and 23
        // before drawing screen 1. Every pixel of the 140x140 square at (50, 64) must be the map
        // colour.
        wide.loadStrings();
        wide.loadResource(10);
        wide.loadResource(23);
        Image image = Image.createImage(240, 298);
        wide.drawScreen(image.getGraphics(), (byte) 1);
        int[] map = new int[140 * 140];
        image.getRGB(map, 0, 140, 50, 64, 140, 140);
        assertEquals(map.length, count(map, 0x8FA870));
        // -6 moves to the option list on screen 2. The fourth option, reached with three -2
        // presses, leads to PHOTO.
        press(-6);
        assertEquals(2, game.screen);
        assertEquals(game.renderer.texts[11], game.renderer.menuItems[0]);
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        assertEquals(GameCanvas.PHOTO, game.state);
        assertTrue(count(screen(), 0x70685A) > 100 * 80);
    }

    @Test
    public void continueKeyGoesOnToTheMapAndTheOptions() {
        toMissionList();
        // -6 opens the briefing and -5 finishes its typing; each -7 press then moves on one
        // screen.
        press(-6);
        press(-5);
        press(-7);
        assertEquals(GameCanvas.BRIEFING, game.state);
        assertEquals(1, game.screen);
        press(-7);
        assertEquals(2, game.screen);
    }

    @Test
    public void backReturnsToTheMissionsAndTheMainMenu() throws Exception {
        toMissionList();
        press(-6);
        press(-6);
        // The display is live before going back, so repaints after leaving the briefing run real
        // paints with System.err captured. An empty log means those paints printed nothing, and
        // smallFont plus a full tickCount show the list's resources were reloaded.
        ByteArrayOutputStream log = onDisplay();
        press(-7);
        assertEquals(GameCanvas.MISSIONS, game.state);
        assertNotNull(game.renderer.smallFont);
        assertEquals(game.renderer.tickMax, game.renderer.tickCount);
        assertEquals("", log.toString());
        press(-7);
        assertEquals(GameCanvas.MENU, game.state);
        assertEquals(GameCanvas.MAIN, game.page);
    }
}
