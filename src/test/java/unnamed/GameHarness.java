/*
 * Builds one headless MicroEmulator environment for the whole run, then gives each test a new
 * MIDlet and an in-memory record store, plus helpers that drive a GameCanvas one frame at a time.
 * A test first calls start(), atMenu() or fly(), because the other helpers read the game field
 * those set. press(), frames() and until() call tick() directly, so the game advances in step with
 * the test. screen() paints into an off-screen 176x208 image whose pixels count() can tally by
 * colour. onDisplay() instead shows the canvas on the emulated display and sends System.err into a
 * buffer, which restoreErr() puts back after each test.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.raldania.aircombat.GameMIDlet;

/** MicroEmulator's context without a display, as org.microemu.app.Headless sets it up, and a game in it. */
public abstract class GameHarness {

    /**
     * Static, so one emulator is shared by every test class that runs in the same JVM.
     */
    static Common emulator;
    /**
     * Replaced before each test by clean().
     */
    protected GameMIDlet midlet;
    /**
     * Null until start() runs; helpers other than start() assume it is set.
     */
    protected GameCanvas game;

    @BeforeClass
    public static void emulator() {
        // JUnit runs @BeforeClass once for each subclass, so this guard keeps the first emulator
        // for all of them.
        if (emulator != null) {
            return;
        }
        // NoUiDisplayComponent lets the device be set up and painted without opening any window.
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent component = new NoUiDisplayComponent();
            private InputMethod input = new J2SEInputMethod();
            // Here this is the anonymous context being built, so the display is tied to it from
            // the start.
            private DeviceDisplay display = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Class.getResourceAsStream resolves a name without a leading slash relative to this
            // class's package.
            public InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            // Returning false tells the MIDlet that no platform request can be served.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context) {
            {
                // The instance initializer copies the midlet.version system property into the
                // descriptor's MIDlet-Version attribute.
                jad.getMainAttributes().putValue("MIDlet-Version", System.getProperty("midlet.version"));
            }
        };
        List params = new ArrayList();
        // The "--rms memory" pair picks MicroEmulator's in-memory record store.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
            true, false), J2SEDevice.class);
    }

    @Before
    public void clean() throws Exception {
        // Each test gets its own MIDletContext on this thread before its MIDlet is built and
        // registered.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // A new store for each test keeps one test's saved options and scores out of the next.
        // Within a test, a second start() reads the same store, which is how tests check that data
        // survives a restart.
        MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        records.init(emulator);
        emulator.setRecordStoreManager(records);
    }

    @After
    public void restoreErr() {
        System.setErr(err);
    }

    /**
     * Taken when the class loads, before onDisplay() can redirect System.err.
     */
    private static final PrintStream err = System.err;

    /** Puts the canvas on the phone's display, which paints it at each repaint; returns what the painting logs. */
    protected ByteArrayOutputStream onDisplay() throws InterruptedException {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once.
        System.setErr(new PrintStream(log, true));
        Display.getDisplay(midlet).setCurrent(game);
        // Polls every 10 ms with no deadline until the emulator reports the canvas shown.
        while (!game.isShown()) {
            Thread.sleep(10);
        }
        return log;
    }

    /** A new canvas, as GameMIDlet's start creates it. */
    protected GameCanvas start() {
        // Calling this again in the same test acts as a restart, with the same MIDlet and record
        // store.
        game = new GameCanvas(midlet);
        return game;
    }

    /** A started game past the logo, the cover and the sound question, at the main menu. */
    protected GameCanvas atMenu() {
        start();
        until(GameCanvas.ASK_SOUND, 6000);
        // Key -6 answers the sound question with sound on; MenusTest shows that -7 leaves sound
        // off.
        press(-6);
        until(GameCanvas.MENU, 6000);
        return game;
    }

    /** From the main menu through the mission list and the briefing's option list into the flight. */
    protected void fly(int mission) {
        atMenu();
        // Opens every mission, whatever progress is saved.
        game.unlocked = 10;
        // Two -5 presses go from the main menu through STORY to MISSIONS, as MissionsTest shows.
        // The list index is then set directly, and the rest step through the briefing.
        press(-5);
        press(-5);
        game.menuIndex = mission;
        press(-6);
        press(-6);
        press(-5);
        until(GameCanvas.FLYING, 6000);
        // Confirms that the flight is the mission that was asked for.
        org.junit.Assert.assertEquals(mission, game.mission);
    }

    /** Parks enemy e 30 px ahead of the player, then fires until it burns. */
    protected void shootDown(Aircraft e) {
        Aircraft p = game.player;
        // Positions are in 1/10000 px, so 30 * 10000 puts the enemy 30 px away.
        p.speed = 0;
        p.heading = 0;
        e.speed = 0;
        e.x = p.x;
        e.y = p.y - 30 * 10000;
        // Fire stays held while up to 60 frames run, stopping early once e.state leaves 0.
        game.keyPressed(-5);
        for (int i = 0; i < 60 && e.state == 0; i++) {
            game.tick();
            // Heading is reset after each tick so the enemy stays aligned with the player.
            e.heading = 0;
        }
        game.keyReleased(-5);
        // One frame after release, so the key-up is processed before the state is checked.
        game.tick();
        org.junit.Assert.assertEquals(4, e.state);
    }

    protected void parkEnemiesAway() {
        for (int i = 0; i < game.planes.length; i++) {
            game.planes[i].speed = 0;
            // Stops every plane at (20, 20) px, out of the way of the scenario under test.
            game.planes[i].x = 20 * 10000;
            game.planes[i].y = 20 * 10000;
        }
    }

    /**
     * The limit is wall-clock time, not a frame count, because ticks run as fast as possible. The
     * assertion fails if the state was not reached in time.
     */
    protected void until(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (game.state != state && System.currentTimeMillis() < end) {
            game.tick();
        }
        org.junit.Assert.assertEquals(state, game.state);
    }

    /** A key as the phone sends it: pressed, a frame, released, a frame. */
    protected void press(int keyCode) {
        game.keyPressed(keyCode);
        // A frame between press and release lets the game see the key held for one tick.
        game.tick();
        game.keyReleased(keyCode);
        game.tick();
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    /** What the canvas draws now, as 176x208 RGB pixels. */
    protected int[] screen() {
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        game.paint(g);
        int[] rgb = new int[176 * 208];
        // Fills rgb row by row with a scan length of 176, so pixel (x, y) is at y * 176 + x.
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    protected static int count(int[] rgb, int color) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so colours are given as 0xRRGGBB.
            if ((rgb[i] & 0xFFFFFF) == color) {
                n++;
            }
        }
        return n;
    }
}
