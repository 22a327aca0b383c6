/*
 * Runs the game as a state machine driven by tick. Each tick drains queued key events into keyDown
 * and the held array, advances the current state in update, paints through ScreenRenderer and
 * sleeps so that a frame takes about 50 ms. state chooses what update, keyDown and paint do, while
 * page, screen and pause hold the menu page, the briefing screen and the in-flight pause level. A
 * mission runs MISSION_LOADING, INTRO, FLYING, then DOWN or WON, OUTCOME and REPORT, sometimes
 * SCORES, and then returns to the mission list, or after the last mission goes to TOTALS and
 * CREDITS. Settings, progress and the score table live in two record stores reached through
 * GameUtils.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.raldania.aircombat.GameMIDlet;

/** The game: its states, rules and settings; every screen is drawn by ScreenRenderer. */
public final class GameCanvas extends Canvas {

    // states
    static final int LOGO = 0, COVER = 1, ASK_SOUND = 2, LOADING = 3, FLYING = 6, STORY = 10, MISSIONS = 12,
            BRIEFING = 13, PHOTO = 14, MISSION_LOADING = 15, INTRO = 16, MENU = 18, OUTCOME = 20, REPORT = 21,
            SCORES = 22, TOTALS = 23, DOWN = 24, CREDITS = 25, WON = 27;
    // pages of the menu (state 18)
    static final int MAIN = 0, OPTIONS = 1, HELP = 2, ABOUT = 3, HIGH_SCORES = 4, EXIT = 5, OPTIONS_HELP = 6;

    // the missions 0..10: side of the player (0 British, 1 German, 2 American, 3 Japanese), enemy fighters,
    // vehicles and their kind (0 tank, 1 train, 2 boat, 3 transport, 4 airship), bombs, night, flak
    static final byte[] SIDE = {2, 0, 1, 0, 1, 3, 2, 2, 3, 0, 2};
    /**
     * These tables are indexed by mission 0..10. FIGHTERS is the number of enemy planes, VEHICLES
     * the number of ground units, and BOMBS the bombs given to the world; a bomb count of zero
     * also means no flak.
     */
    static final byte[] FIGHTERS = {2, 4, 4, 1, 1, 1, 4, 2, 5, 1, 2};
    static final byte[] VEHICLES = {0, 0, 0, 3, 3, 4, 0, 4, 0, 4, 3};
    static final byte[] VEHICLE_KIND = {0, 0, 0, 0, 1, 2, 0, 3, 0, 0, 4};
    static final byte[] BOMBS = {0, 0, 0, 6, 6, 8, 0, 4, 0, 4, 4};
    /**
     * Missions 6 and 9 are at night; the flag goes to the world built in loadMission.
     */
    static final boolean[] NIGHT = {false, false, false, false, false, false, true, false, false, true, false};
    // goal: 0 down the enemy fighters, 1 destroy the target, 2 stop the vehicles before their lane
    static final byte[] GOAL = {0, 0, 0, 1, 2, 1, 0, 2, 0, 2, 2};

    public GameMIDlet midlet;
    public ScreenRenderer renderer;
    public KeyQueue keys = new KeyQueue();
    /**
     * held[c] is true while game key c (0..7) is down; tick sets it on each press and release, and
     * fly reads it for turning and firing.
     */
    private boolean[] held = new boolean[8];
    private Random random = new Random();

    /**
     * Changing state through setState resets stateStart and textScroll; showOptionList and the
     * PHOTO step assign it directly and keep both.
     */
    public int state;
    public int page;
    /**
     * Briefing sub-screen: 0 and 1 are the text screens, 2 the option list.
     */
    public byte screen;
    /**
     * The timestamp of the current frame, set once at the start of tick so that every check in one
     * frame sees the same time.
     */
    public long time;
    private long stateStart;

    // settings, kept in RMS
    public boolean vibrate;
    /**
     * Sound and music default to on until a saved settings record replaces them.
     */
    public boolean sfxOn = true;
    public boolean musicOn = true;
    /**
     * The highest mission index the player may choose; a won mission raises it, and it is stored
     * with the settings.
     */
    public int unlocked;
    /**
     * Stays -1 until some music has played.
     */
    public int playingMusic = -1;

    // menus
    public int menuCount;
    public int menuIndex;
    public boolean[] itemEnabled = new boolean[11];
    public int textScroll;
    public int dialogHeight = 120;
    /**
     * A crack X of -1 means that crack has not appeared yet; the logo sequence sets each one in
     * turn.
     */
    public int crackX1 = -1, crackY1, crackX2 = -1, crackY2, crackX3 = -1, crackY3;
    public String[][] scoreTable;

    // the mission
    public int mission;
    public int spacing = 10;
    public PlayerPlane world;
    public Aircraft player;
    public Aircraft[] planes;
    public Vehicle[] ground;
    public ParticleEmitter smoke;
    public int targetX;
    public int targetY;
    /**
     * Player health for the gauges: 20 minus the damage taken, never below 0.
     */
    public int health;
    /**
     * Gun heat, raised by each shot and lowered by one in other frames; overheated blocks firing
     * from 100 until the heat drops below 50.
     */
    public int heat;
    private boolean overheated;
    public int heading;
    /**
     * End points of the gauge needles in screen pixels, recomputed every flight frame.
     */
    public int needleX;
    public int needleY;
    public int gaugeAngle;
    public int gaugeX;
    public int gaugeY;
    public boolean showHud;
    public boolean showBombs;
    public long bombStart;
    public byte bombCount;
    public boolean alertPlayed;
    /**
     * 0 is flying, 1 the pause list, 2 the help text inside the pause, 3 the quit confirmation; in
     * FLYING, fly runs only at 0.
     */
    public int pause;
    public String message;
    public long messageUntil;
    private boolean aceShown;
    /**
     * Four flak slots, each with a position in 1/10000 px, a start time and an on flag; a slot
     * becomes free again 700 ms after it starts.
     */
    public int[] flakX = new int[4];
    public int[] flakY = new int[4];
    public int[][] flakColor = new int[4][1];
    public boolean[] flakOn = new boolean[4];
    public long[] flakTime = new long[4];
    /**
     * The time after which the next flak burst may appear.
     */
    private long nextFlak;
    /**
     * When FLYING began, used for the time bonus, so the intro is not counted.
     */
    private long missionStart;

    // outcome and report
    public boolean missionWon;
    /**
     * True when the mission ended in failure; endMission receives its negation.
     */
    public boolean lost;
    public int lives;
    public int planesShot;
    public int losses;
    public int enemiesThrough;
    public long timeLeft;
    /**
     * Scales the time penalty in endMission; at 1000 the factor is 1.
     */
    public long bonusRate = 1000;
    public int bonus;
    /**
     * The sum of the bonuses of all won missions; it is saved with the settings and becomes the
     * medal after the last mission.
     */
    public int finalScore;
    public Medal medal;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        time = System.currentTimeMillis();
        renderer = new ScreenRenderer(this);
        // Texts load before the scores because the default score table takes its names from them.
        renderer.loadTexts();
        loadSettings();
        loadScores();
        // These four assets load at once; the LOADING state loads the rest from STARTUP.
        renderer.loadAsset(0);
        renderer.loadAsset(14);
        renderer.loadAsset(8);
        renderer.loadAsset(10);
        setState(LOGO);
    }

    // ---------------------------------------------------------------- frame

    /** One frame: read the keys, advance the state, draw, keep the pace. */
    public final void tick() {
        // start both stamps the frame and measures how long the frame's work took.
        long start = System.currentTimeMillis();
        time = start;
        // Drains every queued event: lastCode 0 marks a press and any other value a release. Only
        // codes below 8 are tracked as held, and only presses reach keyDown.
        while (keys.hasNext) {
            char c = keys.next();
            if (c < 8) {
                held[c] = keys.lastCode == 0;
            }
            if (keys.lastCode == 0) {
                keyDown(c);
            }
        }
        update();
        repaint();
        serviceRepaints();
        // Sleeps for whatever is left of 50 ms, about 20 frames a second. A frame that runs longer
        // goes straight on with no catching up, so the game slows down instead of skipping.
        long rest = 50 - (System.currentTimeMillis() - start);
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Key events are only queued here; tick consumes them in the game loop.
        keys.pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keys.releaseKey(keyCode);
    }

    /** Called after each loading step; keys typed while loading are dropped. */
    public final void flush() {
        keys.rewind();
    }

    final void setState(int state) {
        // update subtracts stateStart from time, so each state's timings start from zero when it
        // is entered.
        this.state = state;
        stateStart = time;
        textScroll = 0;
    }

    private void update() {
        // t is how long the current state has run.
        long t = time - stateStart;
        switch (state) {
        case LOGO:
            // the windshield cracks one by one, then the cover
            if (t > 600 && crackX1 == -1) {
                crackX1 = 40;
                crackY1 = 60;
            } else if (t > 1200 && crackX2 == -1) {
                crackX2 = 100;
                crackY2 = 90;
            } else if (t > 1800 && crackX3 == -1) {
                crackX3 = 60;
                crackY3 = 120;
            } else if (t > 2600) {
                setState(COVER);
            }
            break;
        case COVER:
            if (t > 2000) {
                setState(ASK_SOUND);
            }
            break;
        case LOADING:
            // Loads one STARTUP asset per frame, so the loading screen redraws between steps; once
            // tickCount reaches tickMax, the main menu opens.
            if (renderer.tickCount < renderer.tickMax) {
                renderer.loadAsset(STARTUP[renderer.tickCount]);
            } else {
                openMenu(MAIN);
            }
            break;
        case STORY:
        case CREDITS:
            // Scrolls the text up one pixel per frame until its full height has passed: from
            // creditsY 208 with height 600 that takes 808 frames, about 40 s.
            if (renderer.creditsY > -renderer.creditsHeight) {
                renderer.creditsY--;
            }
            break;
        case MISSION_LOADING:
            // The whole mission loads in this one frame, and loadMission leaves the game in INTRO.
            loadMission();
            break;
        case INTRO:
            // missionStart is set here rather than while loading, so the 2.5 s intro does not
            // count against the time bonus.
            if (t > 2500) {
                setState(FLYING);
                missionStart = time;
                playMusic(renderer.percussionMusicId);
            }
            break;
        case FLYING:
            // Any pause level freezes the world.
            if (pause == 0) {
                fly();
            }
            break;
        case DOWN:
        case WON:
            // The world keeps moving for 2.5 s after the result, with controls off because fly
            // reads keys only in FLYING. A loss through vehicles getting past also arrives here,
            // as WON with lost set.
            fly();
            if (t > 2500) {
                endMission(!lost);
            }
            break;
        }
    }

    // ---------------------------------------------------------------- keys

    private void keyDown(char c) {
        switch (state) {
        case ASK_SOUND:
            if (c == 0 || c == 1) {
                // no: silence for this game; yes: the saved settings, sound on if both were off
                if (c == 1) {
                    sfxOn = false;
                    musicOn = false;
                } else if (!sfxOn && !musicOn) {
                    sfxOn = true;
                    musicOn = true;
                }
                // Starts the full load of every STARTUP asset.
                showLoading(LOADING, STARTUP.length);
            }
            break;
        case MENU:
            menuKey(c);
            break;
        case STORY:
            if (c == 2 || c == 0 || c == 1) {
                openMissions();
            }
            break;
        case CREDITS:
            if (c == 2 || c == 0 || c == 1) {
                openMenu(MAIN);
            }
            break;
        case MISSIONS:
            // Keys 3 and 4 step through the eleven missions without wrapping; a locked mission
            // cannot be opened.
            if (c == 3 && menuIndex > 0) {
                menuIndex--;
            } else if (c == 4 && menuIndex < 10) {
                menuIndex++;
            } else if ((c == 0 || c == 2) && itemEnabled[menuIndex]) {
                openBriefing(menuIndex);
            } else if (c == 1) {
                openMenu(MAIN);
            }
            break;
        case BRIEFING:
            briefingKey(c);
            break;
        case PHOTO:
            // Any key leaves the photo text for the briefing option list.
            showOptionList();
            break;
        case FLYING:
            flightKey(c);
            break;
        case OUTCOME:
            if (c == 1 || c == 2 || c == 0) {
                setState(REPORT);
            }
            break;
        case REPORT:
            if (c == 1 || c == 2 || c == 0) {
                afterReport();
            }
            break;
        case SCORES:
            if (c == 1 || c == 2 || c == 0) {
                afterScores();
            }
            break;
        case TOTALS:
            if (c == 0 || c == 2) {
                // The credits start at y 208, below the 176x208 area the game draws in.
                renderer.creditsY = 208;
                renderer.creditsHeight = 600;
                setState(CREDITS);
            }
            break;
        }
    }

    private void menuKey(char c) {
        switch (page) {
        case MAIN:
            if (c == 5 || c == 6) {
                // Up and down wrap around, because adding menuCount-1 is one step back modulo
                // menuCount: from item 0, key 5 gives (0+5)%6 = 5.
                menuIndex = (menuIndex + (c == 5 ? menuCount - 1 : 1)) % menuCount;
                slideArrows();
            } else if (c == 2 || c == 0) {
                switch (menuIndex) {
                case 0:
                    renderer.creditsY = 208;
                    renderer.creditsHeight = 600;
                    setState(STORY);
                    break;
                case 1:
                    openOptions(0);
                    break;
                case 5:
                    page = EXIT;
                    break;
                default:
                    // Items 2, 3 and 4 open HELP, ABOUT and HIGH_SCORES because those page
                    // constants equal the item indexes; reordering either one breaks this.
                    page = menuIndex;
                    textScroll = 0;
                    break;
                }
            }
            break;
        case OPTIONS:
            // The branch is empty because moveSelection has already handled the key.
            if (moveSelection(c)) {
            } else if (c == 1) {
                openMenu(MAIN);
            } else if (c == 2 || c == 0) {
                switch (menuIndex) {
                case 0:
                    vibrate = !vibrate;
                    // The label follows the new value: texts[25] when on, texts[24] when off.
                    renderer.menuItems[0] = renderer.texts[vibrate ? 25 : 24];
                    syncMenu();
                    break;
                case 1:
                    renderer.toggleSound(1);
                    break;
                case 2:
                    renderer.toggleMusic(2);
                    syncMenu();
                    break;
                case 3:
                    page = OPTIONS_HELP;
                    textScroll = 0;
                    break;
                default:
                    openMenu(MAIN);
                    break;
                }
            }
            break;
        case EXIT:
            if (c == 0) {
                // Only key 0 confirms the exit, by clearing the midlet's running flag; key 1
                // returns to the main page.
                midlet.running = false;
            } else if (c == 1) {
                page = MAIN;
            }
            break;
        case OPTIONS_HELP:
            if (c == 1) {
                // Going back from the options help reopens the option list with item 3 selected.
                openOptions(3);
                break;
            }
            scroll(c);
            break;
        default:
            // On the help, about and high-score pages, key 1 returns to the main page and other
            // keys scroll.
            if (c == 1) {
                page = MAIN;
                break;
            }
            scroll(c);
            break;
        }
    }

    /** Up and down move through a list; true when the key was one of them. */
    private boolean moveSelection(char c) {
        // At either end the key still counts as handled: with menuIndex 0, key 5 changes nothing
        // but returns true, so callers do not treat it as another command.
        if (c == 5 && menuIndex > 0) {
            menuIndex--;
        } else if (c == 6 && menuIndex < menuCount - 1) {
            menuIndex++;
        } else {
            return c == 5 || c == 6;
        }
        return true;
    }

    private void scroll(char c) {
        // Scrolling up stops at 0.
        if (c == 5 && textScroll > 0) {
            textScroll--;
        } else if (c == 6) {
            textScroll++;
        }
    }

    // ---------------------------------------------------------------- menus

    static final int[] STARTUP = {11, 19, 23, 20, 7, 1, 5, 6, 24, 25, 26, 30, 41, 44, 46, 47, 48, 49, 50, 51, 52, 54,
        55, 57, 58, 59, 60, 62, 63, 64, 32, 33, 34, 35, 36, 37, 38, 39, 40, 42, 43};

    /**
     * Whatever page is asked for, the list is rebuilt as the six main items and the selection
     * reset. Menu music starts only when arriving from another state, so moving between pages does
     * not restart it.
     */
    final void openMenu(int page) {
        this.page = page;
        renderer.menuItems = new String[] {renderer.texts[0], renderer.texts[2], renderer.texts[7],
            renderer.texts[9], renderer.texts[8], renderer.texts[26]};
        menuCount = 6;
        menuIndex = 0;
        slideArrows();
        if (state != MENU) {
            setState(MENU);
            playMusic(renderer.menuMusicId);
        }
    }

    /** The arrows of the main menu slide in again towards the chosen item. */
    private void slideArrows() {
        // The arrows start at opposite edges, 176 and 0, and slide by scrollStep.
        renderer.leftArrowX = 176;
        renderer.rightArrowX = 0;
        renderer.scrollStep = 40;
    }

    private void openOptions(int index) {
        page = OPTIONS;
        // refreshMenu rebuilds the option labels; index lets a caller return to the item it left.
        renderer.refreshMenu();
        renderer.selectionWidth = 150;
        menuIndex = index;
    }

    /** Keeps the settings shown by the menu and the stored ones the same. */
    public final void syncMenu() {
        saveSettings();
    }

    final void playMusic(int id) {
        // When music is off or the id is -1, nothing plays and playingMusic keeps its old value.
        if (musicOn && id != -1) {
            renderer.sound.play(id);
            playingMusic = id;
        }
    }

    public final void playSound(int id, int vibration) {
        if (sfxOn) {
            renderer.sound.play(id);
        }
        // Vibration depends only on the vibrate setting, not on sfxOn.
        if (vibrate && vibration > 0) {
            Display.getDisplay(midlet).vibrate(vibration);
        }
    }

    // ---------------------------------------------------------------- missions and briefing

    final void openMissions() {
        renderer.menuItems = new String[11];
        for (int i = 0; i < 11; i++) {
            renderer.menuItems[i] = renderer.texts[47 + i];
            // Missions up to unlocked can be chosen; the selection starts on the newest of them,
            // at most 10.
            itemEnabled[i] = i <= unlocked;
        }
        menuCount = 11;
        menuIndex = Math.min(unlocked, 10);
        setState(MISSIONS);
    }

    final void openBriefing(int m) {
        mission = m;
        // photoIndex is one-based: mission 0 shows photo 1.
        renderer.photoIndex = (byte) (m + 1);
        renderer.loadAsset(23);
        renderer.loadAsset(45);
        renderer.loadAsset(15);
        // Mission m's title and text come from texts 58+m and 69+m; the typed copies are cleared
        // so the typing effect starts over.
        renderer.fullTitle = renderer.texts[58 + m];
        renderer.fullText = renderer.texts[69 + m];
        renderer.typedTitle = null;
        renderer.typedText = null;
        renderer.titleLen = 0;
        renderer.subtitleLen = 0;
        renderer.typingDone = false;
        // The briefing opens on text screen 0.
        screen = 0;
        setState(BRIEFING);
    }

    private void showOptionList() {
        renderer.menuItems = new String[] {renderer.texts[11], renderer.texts[12], renderer.texts[13],
            renderer.texts[14], renderer.texts[177]};
        menuCount = 5;
        menuIndex = 0;
        renderer.selectionWidth = 150;
        screen = 2;
        // Set without setState, so stateStart and textScroll keep their values when coming back
        // from the photo.
        state = BRIEFING;
    }

    private void briefingKey(char c) {
        if (screen == 2) {
            // Key 1, or choosing the last item (4), leaves the briefing; item 0 starts the
            // mission, items 1 and 2 show the text screens again, and item 3 shows the photo text.
            if (moveSelection(c)) {
            } else if (c == 1 || ((c == 0 || c == 2) && menuIndex == 4)) {
                leaveBriefing();
            } else if (c == 0 || c == 2) {
                switch (menuIndex) {
                case 0:
                    renderer.unloadAsset(13);
                    // Asset 13 is released first; the mission itself loads on the next update, in
                    // MISSION_LOADING.
                    showLoading(MISSION_LOADING, 1);
                    break;
                case 1:
                    screen = 0;
                    break;
                case 2:
                    screen = 1;
                    break;
                default:
                    renderer.typedTitle = null;
                    renderer.titleLen = 0;
                    // PHOTO is entered directly, keeping stateStart, and the typing sound plays
                    // once.
                    state = PHOTO;
                    playSound(renderer.writeSoundId, 0);
                    break;
                }
            }
        } else if (c == 0) {
            // On the text screens, key 0 always jumps to the option list.
            showOptionList();
        } else if (screen == 0 && !renderer.typingDone) {
            // The first other key on screen 0 only finishes the typing; after that keys scroll,
            // and keys 2 or 1 go on to screen 1, where they open the list.
            renderer.typingDone = true;
        } else if (screen == 0) {
            scroll(c);
            if (c == 2 || c == 1) {
                screen = 1;
            }
        } else if (c == 2 || c == 1) {
            showOptionList();
        }
    }

    private void leaveBriefing() {
        // showLoading paints one loading frame right away; openMissions then replaces the state,
        // so the LOADING steps never run from here.
        showLoading(LOADING, 4);
        releaseMap();
        openMissions();
    }

    /** A loading screen, counting the steps of what is loaded or released. */
    private void showLoading(int state, int steps) {
        // repaint plus serviceRepaints draws the loading screen before the caller's work continues
        // in the same call, since no tick runs until that work is done.
        renderer.tickCount = 0;
        renderer.tickMax = steps;
        setState(state);
        repaint();
        serviceRepaints();
    }

    /** Releases the mission's flag and map; releasing the map drops two fonts the menus need again. */
    private void releaseMap() {
        // Assets 11 and 19 are reloaded after the release; they are also the first two STARTUP
        // entries.
        renderer.unloadAsset(45);
        renderer.unloadAsset(23);
        renderer.loadAsset(11);
        renderer.loadAsset(19);
    }

    // ---------------------------------------------------------------- paint

    protected void paint(Graphics g) {
        // The whole screen is cleared to black before each state draws.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        ScreenRenderer r = renderer;
        switch (state) {
        case LOGO:
            r.drawLogo(g);
            break;
        case COVER:
            r.drawCover(g);
            break;
        case ASK_SOUND:
            r.drawTypedLine(g, r.texts[10].toCharArray());
            break;
        case LOADING:
        case MISSION_LOADING:
            r.drawLoading(g);
            break;
        case MENU:
            paintMenu(g);
            break;
        case STORY:
        case CREDITS:
            r.drawScrollingText(g);
            break;
        case MISSIONS:
            r.drawSelector(g);
            break;
        case BRIEFING:
            r.drawScreen(g, screen);
            break;
        case PHOTO:
            r.drawTypingScreen(g, r.texts[80 + mission], r.texts[22]);
            break;
        case INTRO:
            r.drawScene(g, planes, ground, player, world);
            // textOffset takes the plane image's width before drawImageText draws the text with
            // that image.
            r.textOffset = (byte) r.planeImage.getWidth();
            r.drawImageText(g, r.planeImage, r.texts[100 + mission]);
            break;
        case FLYING:
        case DOWN:
        case WON:
            paintFlight(g);
            break;
        case OUTCOME:
            r.drawOutcome(g);
            break;
        case REPORT:
            r.drawReport(g);
            break;
        case SCORES:
            r.drawStatsScreen(g);
            break;
        case TOTALS:
            r.drawTotalsScreen(g);
            break;
        }
    }

    private void paintMenu(Graphics g) {
        ScreenRenderer r = renderer;
        switch (page) {
        case OPTIONS:
            r.drawScreen(g, (byte) 2);
            break;
        case HELP:
            r.drawHelpPage(g);
            break;
        case ABOUT:
            r.drawAboutPage(g);
            break;
        case HIGH_SCORES:
            r.drawStatsScreen(g);
            break;
        case OPTIONS_HELP:
            r.drawOptionsHelp(g);
            break;
        case EXIT:
            r.drawMenuList(g);
            dialogHeight = 100;
            r.drawWrappedDialogConfirm(g);
            break;
        default:
            r.drawMenuList(g);
            break;
        }
    }

    private void paintFlight(Graphics g) {
        ScreenRenderer r = renderer;
        r.drawScene(g, planes, ground, player, world);
        // overlay decides which of the two flak drawings is used.
        if (world.overlay) {
            r.drawFlakExplosionsDark(g, flakX, flakY, flakColor, flakOn, flakTime, world.camX, world.camY, time);
        } else {
            r.drawFlakExplosions(g, flakX, flakY, flakColor, flakOn, flakTime, world.camX, world.camY, time);
        }
        if (showHud) {
            // radarX is given the frame time before the gauges are drawn.
            r.radarX = time;
            r.drawGauges(g, (byte) 0);
        }
        if (message != null && time < messageUntil) {
            // This is a reference comparison: say stores the texts[39] object itself, which marks
            // the ace message apart from the others.
            if (message == r.texts[39]) {
                r.textOffset = (byte) r.aceImage.getWidth();
                r.drawImageText(g, r.aceImage, message);
            } else {
                r.drawMessage(g, message);
            }
        }
        if (pause == 1) {
            // The height of the pause list grows with its items: five items with a hudFontSize of
            // 10 would give 5*17+24 = 109.
            r.drawWrappedDialog(g, menuCount * (r.hudFontSize + 7) + 24);
        } else if (pause == 2) {
            dialogHeight = 160;
            r.drawConfirmDialog(g);
        } else if (pause == 3) {
            dialogHeight = 100;
            r.drawWrappedDialogConfirm(g);
        }
    }

    // ---------------------------------------------------------------- flight

    /** Builds the mission's world, planes and vehicles, then loads what it draws. */
    private void loadMission() {
        // The world comes first because newVehicle reads world.sprites; the planes and vehicles
        // follow, then the per-mission state is reset and the world updated once so the intro can
        // draw it.
        int m = mission;
        world = new PlayerPlane(this, 12, 16, m * 31 + 7, NIGHT[m]);
        world.bombs = BOMBS[m];
        world.sprites = new AnimatedSprite[] {renderer.tankSprite, renderer.trainSprite};
        renderer.loadAsset(29);
        renderer.loadAsset(53);
        renderer.loadAsset(12);
        // The sprites are in side order, so SIDE[m] picks the player's plane directly.
        AnimatedSprite[] planeSprites = {renderer.spitfireSprite, renderer.bf109Sprite, renderer.p40Sprite,
            renderer.zeroSprite};
        // Side 0 is paired with 1 and side 2 with 3, so in mission 0 side 2 flies against side 3.
        int enemySide = SIDE[m] == 0 ? 1 : SIDE[m] == 1 ? 0 : SIDE[m] == 2 ? 3 : 2;
        // The player starts at (192, 480) px heading north (0) with 20 damage points, the same 20
        // that health counts down from.
        player = new Aircraft(this, planeSprites[SIDE[m]], 192 * 10000, 480 * 10000, 0, 30000, 20);
        targetX = 192 * 10000;
        targetY = 80 * 10000;
        planes = new Aircraft[FIGHTERS[m]];
        for (int i = 0; i < planes.length; i++) {
            // Enemies are spaced 70 px apart from x 60, alternate between y 40 and 80, all head
            // south (180) and have 3 damage points; four fighters start at x 60, 130, 200 and 270.
            planes[i] = new Aircraft(this, planeSprites[enemySide], (60 + i * 70) * 10000, (40 + (i % 2) * 40) * 10000, 180,
                25000, 3);
        }
        ground = new Vehicle[VEHICLES[m]];
        for (int i = 0; i < ground.length; i++) {
            ground[i] = newVehicle(m, i);
        }
        renderer.planeCount = planes.length;
        renderer.groundCount = ground.length;
        // Only missions 5 and 8 get the smoke emitter, placed at the target position in pixels
        // divided by 10.
        if (m == 5 || m == 8) {
            smoke = new ParticleEmitter((byte) 0, targetX / 10000 / 10, targetY / 10000 / 10,
                renderer.planeEffectSprite, 3, 4, (byte) 1, this, 10, 10, renderer.glowExplosionSprite);
        }
        health = 20;
        heat = 0;
        overheated = false;
        pause = 0;
        message = null;
        aceShown = false;
        alertPlayed = false;
        showHud = true;
        showBombs = false;
        missionWon = false;
        lost = false;
        planesShot = 0;
        losses = 0;
        enemiesThrough = 0;
        // lives runs from 10 in mission 0 down to 0 in mission 10.
        lives = 10 - m;
        // The flak slots are cleared, and the first burst waits 3 s.
        for (int i = 0; i < 4; i++) {
            flakOn[i] = false;
        }
        nextFlak = time + 3000;
        world.update(player, time);
        setState(INTRO);
    }

    /** Vehicle i of mission m: a column driving north to its lane near the top, or a line of boats at anchor. */
    private Vehicle newVehicle(int m, int i) {
        // Ground vehicle i starts at x 100+60i px and y 360+60i px, which is 300+60i px below its
        // lane at y 60; vehicle 1 starts at (160, 420). lane is 1 only when the goal is to stop
        // the vehicles.
        int kind = VEHICLE_KIND[m];
        int x = (100 + i * 60) * 10000;
        int laneY = 60 * 10000;
        int y = laneY + (300 + i * 60) * 10000;
        int lane = GOAL[m] == 2 ? 1 : -1;
        // Tanks get hp 0 and every other kind gets 100.
        byte hp = (byte) (kind == 0 ? 0 : 100);
        // Boats (kind 2) wait 40 px below the target, at y 120 px, with lane -1 and a lane y of 0.
        if (kind == 2) {
            return new Vehicle((byte) 5, x, targetY + 40 * 10000, -1, 0, renderer.boatImage, (byte) 0, this, 270,
                (byte) 0, (byte) kind, hp);
        }
        if (kind <= 1) {
            // Tanks and trains use the world's sprites; kinds 3 and 4 use a still image.
            return new Vehicle((byte) 5, x, y, lane, laneY, world.sprites[kind], (byte) 1, this, 270, (byte) 0,
                (byte) kind, hp);
        }
        return new Vehicle((byte) 5, x, y, lane, laneY, kind == 3 ? renderer.c47Image : renderer.airshipImage,
            (byte) 1, this, 270, (byte) 0, (byte) kind, hp);
    }

    private void flightKey(char c) {
        ScreenRenderer r = renderer;
        if (pause == 0) {
            // Key 1 opens the pause list, whose sound and music labels show the current settings.
            if (c == 1) {
                pause = 1;
                r.menuItems = new String[] {r.texts[31], r.texts[sfxOn ? 3 : 4], r.texts[musicOn ? 16 : 17], r.texts[7],
                    r.texts[32]};
                menuCount = 5;
                menuIndex = 0;
            } else if (c == '0' && player.state == 0 && world.dropBomb(player.x, player.y, time)) {
                // The bomb key is the character '0', not game key 0. It works only while the
                // player flies and the world accepts the drop, and then it shows the bomb display
                // for 500 ms.
                showBombs = true;
                bombStart = time;
            }
        } else if (pause == 1) {
            if (moveSelection(c)) {
            } else if (c == 1) {
                pause = 0;
            } else if (c == 0 || c == 2) {
                switch (menuIndex) {
                case 0:
                    pause = 0;
                    break;
                case 1:
                    r.toggleSound(1);
                    break;
                case 2:
                    r.toggleMusic(2);
                    syncMenu();
                    break;
                case 3:
                    // Item 3 opens the help text inside the pause, and the last item opens the
                    // quit confirmation.
                    pause = 2;
                    textScroll = 0;
                    break;
                default:
                    pause = 3;
                    break;
                }
            }
        } else if (pause == 2) {
            if (c == 1) {
                pause = 1;
            } else {
                scroll(c);
            }
        } else if (c == 0) {
            // At the quit confirmation, key 0 releases the mission and opens the main menu, key 1
            // returns to the pause list, and other keys do nothing.
            leaveMission();
            openMenu(MAIN);
        } else if (c == 1) {
            pause = 1;
        }
    }

    /** One frame of the mission: the player, the enemies, the vehicles, bombs and flak. */
    private void fly() {
        // Controls work only while the player flies in FLYING, not during DOWN or WON.
        if (player.state == 0 && state == FLYING) {
            if (held[3]) {
                // A held turn key turns the plane 6 degrees per frame.
                player.turn(-6);
            }
            if (held[4]) {
                player.turn(6);
            }
            // Shots need 120 ms between them and a free bullet slot. Each shot adds 8 heat, and
            // every other frame takes 1 off, including frames where the trigger is held but the
            // gap blocks. Firing every third frame therefore gains 6 per shot and overheats on the
            // 17th shot, after which firing stops until the heat falls below 50.
            if (held[2] && !overheated && time - player.lastShot > 120 && player.fire()) {
                heat += 8;
                if (heat >= 100) {
                    overheated = true;
                }
                playSound(renderer.gunSoundId, 0);
            } else if (heat > 0) {
                heat--;
            }
            if (overheated && heat < 50) {
                overheated = false;
            }
        }
        // The player is kept inside the map even after being shot down.
        keepInside(player);
        player.move();
        heading = player.heading;
        // The compass needle has radius 14 around (19, 190).
        needleX = 19 + 14 * GameUtils.sin(heading) / 10000;
        needleY = 190 - 14 * GameUtils.cos(heading) / 10000;
        // Heat 0..100 maps to -120..120 degrees, so heat 50 points straight up; adding 360 keeps
        // the sine argument non-negative.
        gaugeAngle = heat * 240 / 100 - 120;
        gaugeX = 158 + 14 * GameUtils.sin(gaugeAngle + 360) / 10000;
        gaugeY = 190 - 14 * GameUtils.cos(gaugeAngle + 360) / 10000;
        if (showBombs && time - bombStart > 500) {
            showBombs = false;
        }

        for (int i = 0; i < planes.length; i++) {
            Aircraft e = planes[i];
            if (e.state == 0) {
                // diff is the turn needed to face the player, folded into -180..179. Heading 350
                // and bearing 10 give (10-350+540)%360-180 = 20, a right turn, which is clamped to
                // 4 degrees per frame.
                int diff = (e.bearingTo(player.x, player.y) - e.heading + 540) % 360 - 180;
                e.turn(Math.max(-4, Math.min(4, diff)));
                int dist = (Math.abs(e.x - player.x) + Math.abs(e.y - player.y)) / 10000;
                // An enemy fires when it points within 10 degrees of the player, is closer than
                // 100 px measured as |dx|+|dy|, and last fired at least 700 ms ago.
                if (player.state == 0 && Math.abs(diff) < 10 && dist < 100 && time - e.lastShot > 700) {
                    e.fire();
                }
                keepInside(e);
            }
            // Every enemy moves, burning ones included; move itself stops planes that are gone.
            e.move();
            // The bullets of any enemy, even a burning one, can still hit the player.
            if (player.state == 0 && e.shotHits(player.x, player.y, 8)) {
                playerHit(1);
            }
            // e.hit returns true only on the hit that sets the plane burning, the third one at 3
            // damage points, so each kill counts once. The fifth kill shows the ace message, once
            // per mission.
            if (e.state == 0 && player.shotHits(e.x, e.y, 10) && e.hit(1)) {
                planesShot++;
                playSound(renderer.crashSoundId, 0);
                say(planesShot == 5 && !aceShown ? renderer.texts[39] : renderer.texts[35]);
                aceShown |= planesShot == 5;
                onVehicleEvent(mission, null, (byte) 1);
            }
        }

        for (int i = 0; i < ground.length; i++) {
            Vehicle v = ground[i];
            // Vehicles in states up to 2 move and can be shot, and every vehicle runs its trail,
            // expiry, collision and update steps each frame.
            if (v.state <= 2) {
                v.move();
                if (player.shotHits(v.posX, v.posY, 12)) {
                    damage(v, 1);
                }
            }
            v.recordTrail();
            v.expire(time);
            v.checkCollision();
            v.update(time, v.kind >= 3);
        }

        // world.update gives the index of a bomb that burst this frame, or -1.
        int burst = world.update(player, time);
        if (burst != -1) {
            bombBurst(world.bombX[burst], world.bombY[burst]);
        }
        flak();
    }

    /** Turns a plane that reaches the edge of the map back inside. */
    private void keepInside(Aircraft a) {
        // The map size comes from its tiles, in 1/10000 px. A plane within 10 px of an edge is put
        // back on the margin and turned to face the map centre.
        int w = world.mapCols * world.tileWidth * 10000;
        int h = world.mapRows * world.tileHeight * 10000;
        if (a.x < 10 * 10000 || a.x > w - 10 * 10000 || a.y < 10 * 10000 || a.y > h - 10 * 10000) {
            a.x = Math.max(10 * 10000, Math.min(w - 10 * 10000, a.x));
            a.y = Math.max(10 * 10000, Math.min(h - 10 * 10000, a.y));
            a.heading = a.bearingTo(w / 2, h / 2);
        }
    }

    /** n hits on a vehicle, through its own countdown. */
    private void damage(Vehicle v, int n) {
        // Each hit costs one countdown step, and the loop stops early at 0 or once the vehicle
        // explodes, so a three-hit bomb on a vehicle with 1 left advances it once. The flags below
        // are set in every case.
        for (int k = 0; k < n && v.countdown > 0 && !v.exploding; k++) {
            v.countdown--;
            v.advanceState();
        }
        v.visible = true;
        v.activeUntil = time + 500;
        v.trailDelay = time;
        v.alarm = true;
        v.alarmUntil = time + 300;
    }

    private void bombBurst(int x, int y) {
        playSound(world.sea(x, y) ? renderer.waterBombSoundId : renderer.bombSoundId, 0);
        for (int i = 0; i < ground.length; i++) {
            Vehicle v = ground[i];
            // A burst gives three hits to every moving vehicle within 20 px on both axes.
            if (v.state <= 2 && Math.abs(v.posX - x) < 20 * 10000 && Math.abs(v.posY - y) < 20 * 10000) {
                damage(v, 3);
            }
        }
        // The target falls only to a bomb within 16 px across and 12 px up or down, only in target
        // missions, and only once, since targetState must still be 0.
        if (GOAL[mission] == 1 && world.targetState == 0 && Math.abs(targetX - x) < 16 * 10000
                && Math.abs(targetY - y) < 12 * 10000) {
            world.targetState = 1;
            if (smoke != null) {
                smoke.start();
            }
            say(renderer.texts[34]);
            onVehicleEvent(mission, null, (byte) 2);
        }
    }

    /** Flak bursts around the player in the missions over defended ground. */
    private void flak() {
        // Missions without bombs have no flak.
        if (BOMBS[mission] == 0) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            // A burst ends 700 ms after it starts.
            if (flakOn[i] && time - flakTime[i] > 700) {
                flakOn[i] = false;
            }
        }
        // At most one burst every 1.2 s, placed in the first free slot at a random offset of
        // -40..40 px on each axis (nextInt(81) gives 0..80). With all four slots busy none
        // appears, but the wait still restarts. A burst within 12 px of the player costs 2 damage.
        if (time > nextFlak && player.state == 0) {
            for (int i = 0; i < 4; i++) {
                if (!flakOn[i]) {
                    flakX[i] = player.x + (random.nextInt(81) - 40) * 10000;
                    flakY[i] = player.y + (random.nextInt(81) - 40) * 10000;
                    flakOn[i] = true;
                    flakTime[i] = time;
                    if (Math.abs(flakX[i] - player.x) < 12 * 10000 && Math.abs(flakY[i] - player.y) < 12 * 10000) {
                        playerHit(2);
                    }
                    break;
                }
            }
            nextFlak = time + 1200;
        }
    }

    private void playerHit(int amount) {
        // Hits do nothing once the mission is won.
        if (state == WON) {
            return;
        }
        player.cracked = true;
        // The crack lands at a random point, x 20..119 and y 20..139.
        player.crackX = 20 + random.nextInt(100);
        player.crackY = 20 + random.nextInt(120);
        if (vibrate) {
            Display.getDisplay(midlet).vibrate(200);
        }
        // Only the hit that sets the player burning returns true, so DOWN is entered once.
        if (player.hit(amount)) {
            playSound(renderer.crashSoundId, 0);
            lost = true;
            setState(DOWN);
        }
        // Recomputed after every hit, so health always shows 20 minus the total damage.
        health = Math.max(0, 20 - player.damage);
    }

    private void say(String text) {
        message = text;
        // A message shows for 2 s, and the typing state is reset so the new text types in.
        messageUntil = time + 2000;
        renderer.typedTitle = "";
        renderer.subtitleLen = 0;
        renderer.typingDone = false;
    }

    /** A plane went down, a vehicle was destroyed or got through, or the target fell: is the mission decided? */
    public final void onVehicleEvent(int mission, String note, byte kind) {
        // The mission can only be decided in FLYING; events during DOWN or WON change nothing.
        if (state != FLYING) {
            return;
        }
        boolean won = true;
        if (GOAL[mission] == 1) {
            won = world.targetState == 1;
        } else if (GOAL[mission] == 0) {
            for (int i = 0; i < planes.length; i++) {
                won &= planes[i].state != 0;
            }
        } else {
            // Vehicle missions need fewer than two vehicles through and every vehicle in state 3,
            // 6 or 7. Two through ends the mission as lost, by way of the WON closing state with
            // lost set.
            won = enemiesThrough < 2;
            for (int i = 0; i < ground.length; i++) {
                won &= ground[i].state == 3 || ground[i].state == 6 || ground[i].state == 7;
            }
            if (enemiesThrough >= 2) {
                lost = true;
                setState(WON);
                return;
            }
        }
        if (won) {
            // Any win also sets targetState to 1.
            world.targetState = 1;
            setState(WON);
        }
    }

    private void endMission(boolean won) {
        renderer.unloadAsset(33);
        missionWon = won;
        // timeLeft is what remains of a 300 s limit counted from missionStart, at least 1 s.
        timeLeft = Math.max(1000, 300000 - (time - missionStart));
        // The time bonus uses whole-number division: 60 s flown leaves 240 s, 3000/240 = 12, so
        // the bonus is 3000-12 = 2988; with 1 s or less left it is 3000-3000 = 0. A loss gets no
        // time bonus.
        int timeBonus = won ? (int) (3000L - 3000L / (timeLeft / 1000L) * (bonusRate / 1000L)) : 0;
        // Each kill is worth 500 and each loss 300. A win adds 150, and missions 4, 7, 9 and 10
        // add 150 more when no vehicle got through.
        bonus = planesShot * 500 + losses * 300 + timeBonus + (won ? 150 : 0);
        if ((mission == 4 || mission == 7 || mission == 9 || mission == 10) && enemiesThrough == 0) {
            bonus += 150;
        }
        // Asset 56 loads for a win and asset 27 for a loss.
        renderer.loadAsset(won ? 56 : 27);
        if (won) {
            // A win unlocks the next mission, up to 10, and adds the bonus to finalScore before
            // saving.
            unlocked = Math.max(unlocked, Math.min(10, mission + 1));
            finalScore += bonus;
            saveSettings();
        }
        playMusic(won ? renderer.winMusicId : renderer.loseMusicId);
        setState(OUTCOME);
    }

    /** Releases what the mission loaded. */
    private void leaveMission() {
        // The loading frame is painted now; callers then set the next state themselves.
        showLoading(LOADING, 12);
        renderer.unloadAsset(2);
        renderer.unloadAsset(3);
        renderer.unloadAsset(29);
        renderer.unloadAsset(53);
        renderer.unloadAsset(12);
        renderer.unloadAsset(33);
        renderer.unloadAsset(34);
        renderer.unloadAsset(35);
        releaseMap();
        world = null;
    }

    private void afterReport() {
        int place = 6;
        // scoreTable is kept highest first, and place walks up from 6 while the bonus beats the
        // entry above it. With the default scores, a bonus of 8000 beats 2500 and 7000 but not
        // 11500, so place ends at 4. A tie stays below, and place 6 means no entry.
        while (place > 0 && bonus > Integer.parseInt(scoreTable[place - 1][1])) {
            place--;
        }
        if (place < 6) {
            // Entries from place down shift one row, dropping the sixth, and the new row takes
            // texts[150] as its name.
            for (int i = 5; i > place; i--) {
                scoreTable[i] = scoreTable[i - 1];
            }
            scoreTable[place] = new String[] {renderer.texts[150], String.valueOf(bonus)};
            saveScores();
            setState(SCORES);
            return;
        }
        afterScores();
    }

    private void afterScores() {
        // Checked before the mission is released: only winning mission 10 leads to the totals and
        // the medal.
        boolean last = mission == 10 && missionWon;
        leaveMission();
        if (last) {
            medal = new Medal(finalScore);
            setState(TOTALS);
        } else {
            openMissions();
        }
    }

    // ---------------------------------------------------------------- settings and scores

    final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order here is the record's layout and must match loadSettings.
            out.writeBoolean(vibrate);
            out.writeBoolean(sfxOn);
            out.writeBoolean(musicOn);
            // unlocked is stored in a single byte.
            out.writeByte(unlocked);
            out.writeInt(finalScore);
            GameUtils.saveRecord("settings", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSettings() {
        DataInputStream in = GameUtils.openRecord("settings");
        // Without a record, the field defaults stand; a record cut short keeps whatever fields
        // were read before the failure.
        if (in != null) {
            try {
                vibrate = in.readBoolean();
                sfxOn = in.readBoolean();
                musicOn = in.readBoolean();
                unlocked = in.readByte();
                finalScore = in.readInt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 6; i++) {
                out.writeUTF(scoreTable[i][0]);
                out.writeUTF(scoreTable[i][1]);
            }
            GameUtils.saveRecord("scores", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadScores() {
        scoreTable = new String[6][2];
        // With no record, in is null and the first readUTF throws, so the catch fills the default
        // table; a partial record is also replaced as a whole.
        DataInputStream in = GameUtils.openRecord("scores");
        try {
            for (int i = 0; i < 6; i++) {
                scoreTable[i][0] = in.readUTF();
                scoreTable[i][1] = in.readUTF();
            }
        } catch (Exception e) {
            // the first time: the default table
            for (int i = 0; i < 6; i++) {
                // Default names come from texts 144..149, and the scores run 25000, 20500, 16000,
                // 11500, 7000 and 2500.
                scoreTable[i][0] = renderer.texts[144 + i];
                scoreTable[i][1] = String.valueOf(25000 - i * 4500);
            }
        }
    }
}
