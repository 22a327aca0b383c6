/*
 * Loads, holds and draws the assets and screens of a game shown on a 176 by 208 pixel display:
 * images, animated sprites, bitmap fonts, sounds and a table of display strings. Callers load and
 * free assets by numeric id through loadAsset and unloadAsset; the two share one numbering, and
 * each call bumps a capped progress counter and forces a repaint. loadTexts must run before any
 * draw method, because every label is read from texts by index. Menu, dialog, briefing, report and
 * in-flight screens read shared state from the GameCanvas (time, mission, state, menu index,
 * scroll) and write some back, such as textScroll and playingMusic. Typewriter progress, prompt
 * blinking and arrow sliding are kept in fields here between frames, and most draw methods reset
 * the clip first, because a clip left by earlier drawing stays on the Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {

    /**
     * Owning canvas, the source of every piece of shared state read here: time, mission, state,
     * menu index, player, world and sound flags.
     */
    private GameCanvas game;
    /**
     * Number appended to "foto_mision" when asset 15 loads the mission photo, so a value of 1
     * loads foto_mision1.png.
     */
    public byte photoIndex = 1;
    /**
     * Game time after which the next typewriter character may appear. drawTypedIntro,
     * drawTypingScreen and drawMessage all read and push this one deadline.
     */
    private long nextTypeTime = 0;
    private Image logoImage;
    private Image missionPhoto;
    private Image mapImage;
    private Image splashImage;
    /**
     * Loaded by both asset 0 and asset 28 and cleared by both ids in unloadAsset; drawCrack and
     * drawLogo test it for null before drawing.
     */
    private Image crackImage;
    public Image craterImage;
    public Image transImage;
    public Image nightImage;
    public Image footprintImage;
    /**
     * Set by asset 63 from the tank sprite's widest frame 0; drawTracks shifts footprint strips
     * left by this many pixels.
     */
    public int tankFrames;
    private Image popupImage;
    public Image b17Image;
    public Image do17Image;
    public Image airshipImage;
    public Image smallAirshipImage;
    public Image boatImage;
    public Image c47Image;
    public Image bomberShadowImage;
    /**
     * Edge thickness in pixels that drawTiledFrame cuts from the popup image for the borders and
     * corners; the rest of the image is the tileable middle.
     */
    public byte borderWidth = 12;
    public Image coverImage;
    public Image menuImage;
    public Image planeImage;
    public Image aceImage;
    public Image planeAltImage;
    public Image menuBackImage;
    /**
     * Extra left indent for the wrapped text in drawImageText; it also narrows the wrap width by
     * the same amount.
     */
    public byte textOffset = 0;
    private AnimatedSprite gaugeSprite;
    private AnimatedSprite shotSprite;
    private AnimatedSprite cloudSprite;
    private AnimatedSprite shadowSprite;
    private AnimatedSprite birdSprite;
    public AnimatedSprite fireballSprite;
    public AnimatedSprite planeEffectSprite;
    private AnimatedSprite bombIconSprite;
    public AnimatedSprite glowExplosionSprite;
    public AnimatedSprite bombSprite;
    public AnimatedSprite extraSprite;
    public AnimatedSprite flakSprite;
    public AnimatedSprite tankSprite;
    public AnimatedSprite trainSprite;
    public AnimatedSprite bf109Sprite;
    public AnimatedSprite spitfireSprite;
    public AnimatedSprite p40Sprite;
    public AnimatedSprite zeroSprite;
    /**
     * Passed as the animation time to every gaugeSprite.drawAtTime call, so it picks the frame of
     * all four gauge layers.
     */
    public long radarX;
    /**
     * How many entries of game.planes the loops here visit; unloadAsset(3) releases just this
     * many, and the same rule holds for groundCount with game.ground.
     */
    public int planeCount;
    public int groundCount;
    /**
     * Base y for header text; it stays 0 until asset 23 sets it to 10, so headers drawn earlier
     * sit at y 0.
     */
    private short headerY;
    private short mapHeight;
    private short mapWidth;
    /**
     * Size of one bomb icon slot, taken from the icon sprite's widest and tallest frame 0 when
     * asset 44 loads; drawBombIcons steps and clips by it.
     */
    private byte bombIconWidth;
    private byte bombIconHeight;

    /**
     * Milliseconds of game time between two typed characters. It is static, so a change affects
     * every typewriter screen.
     */
    public static int typeDelay = 80;

    /**
     * Characters of the title or text shown so far. drawTypedIntro and drawTypingScreen advance
     * titleLen, drawTypedIntro and drawMessage advance subtitleLen, so each must be 0 again before
     * new text types from its start.
     */
    public int titleLen = 0;
    public int subtitleLen = 0;
    /**
     * Set once typing runs out; while true, drawTypedIntro and drawMessage show the whole text at
     * once instead of one character per step.
     */
    public boolean typingDone = false;

    /**
     * Default padding values kept for callers; no method in this class reads them.
     */
    public int paddingX = 8;
    public int paddingY = 20;

    public String[] texts;
    public String[] menuItems;
    /**
     * Width of the grey highlight bar behind the selected row in drawMenuItems; the bar is centred
     * as (176 - selectionWidth) / 2.
     */
    public int selectionWidth;

    public BitmapFont smallFont;
    public BitmapFont mainFont;
    public BitmapFont bodyFont;
    public BitmapFont hudFont;
    /**
     * Each size holds its font's topPadding, read right after the font loads; the draw code uses
     * it as the line height when laying out rows.
     */
    public int smallFontSize;
    public int mainFontSize;
    public int bodyFontSize;
    public int hudFontSize;

    public SoundPlayer sound = new SoundPlayer();
    /**
     * Sound ids start at -1 for the music and write slots, meaning not loaded; the others start at
     * 0 until their asset loads.
     */
    public int menuMusicId = -1;
    public int gunSoundId;
    public int bombSoundId;
    public int waterBombSoundId;
    public int crashSoundId;
    public int motorSoundId;
    public int speechSoundId;
    public int winMusicId = -1;
    public int loseMusicId = -1;
    public int percussionMusicId = -1;
    public int writeSoundId = -1;

    /**
     * Blink state for prompts and the HEAT warning; updateCursorBlink flips cursorVisible each
     * time the matching deadline passes.
     */
    private boolean cursorVisible;
    private long cursorOnTime;
    private long cursorOffTime;
    public ResourceLoader resources;

    /**
     * Progress counter that loadAsset and unloadAsset raise by one per call until it reaches
     * tickMax; drawLoading picks its dot pattern from it.
     */
    public int tickCount;
    public int tickMax;
    /** A utility variable to reference the width of the footprint image. */
    public byte footprintWidth;
    /** A utility variable to reference the height of the footprint image. */
    public byte footprintHeight;
    /**
     * Top y of the menu backdrop image in drawMenuList, drawSelector and drawSelectorBackdrop.
     */
    public byte menuY = 10;

    public String fullTitle;
    public String typedTitle;
    public String fullText;
    public String typedText;
    /**
     * Current top y and clip height of the help or about text in drawScrollingText; nothing in
     * this class moves creditsY.
     */
    public int creditsY;
    public String helpText;
    public String aboutText;
    public int creditsHeight;
    /**
     * Pixel counters for the bird flock; drawBirds lowers each by one per frame and wraps it to
     * the map size.
     */
    public int scrollX;
    public int scrollY;

    /**
     * Only records the canvas and creates the resource loader; every image, sprite, font and sound
     * stays null or unset until loadAsset fills it.
     */
    public ScreenRenderer(GameCanvas panel) {
        this.tickCount = 0;
        this.tickMax = 0;
        this.headerY = 0;
        this.mapHeight = 0;
        this.mapWidth = 0;
        this.gaugeSprite = null;
        this.shotSprite = null;
        this.cloudSprite = null;
        this.shadowSprite = null;
        this.birdSprite = null;
        this.fireballSprite = null;
        this.planeEffectSprite = null;
        this.bombIconSprite = null;
        this.glowExplosionSprite = null;
        this.bombSprite = null;
        this.extraSprite = null;
        this.flakSprite = null;
        this.tankSprite = null;
        this.trainSprite = null;
        this.game = panel;
        this.resources = new ResourceLoader();
    }

    public final void loadTexts() {
        // Reads 180 strings from idioma.dat into texts; every label drawn later is an index into
        // this array, so indexes must stay under 180.
        this.texts = GameUtils.readStringArray(this.resources.openResourceStream("idioma.dat"), 180);
        // Help and about pages are built once here by joining fixed entries with newlines, so
        // drawScrollingText can wrap them as one block.
        this.helpText = this.texts[42] + "\n" + this.texts[43] + "\n" + this.texts[44] + "\n" + this.texts[45] + "\n" + this.texts[46];
        this.aboutText = this.texts[133] + "\n" + this.texts[134] + "\n" + this.texts[135];
        // Fills the placeholders in entry 92, the about page text, with a fixed code and the
        // MIDlet-Version property read from the application descriptor.
        this.texts[92] = GameUtils.replace(this.texts[92], "$SRL$", "LQNS62001");
        this.texts[92] = GameUtils.replace(this.texts[92], "$VERSION$", this.game.midlet.getAppProperty("MIDlet-Version"));
    }

    /**
     * Loads one asset group by id into its field; ids missing from the switch load nothing but
     * still bump the counter and repaint. unloadAsset frees most groups under the same id, except
     * the mission photo, which loads as 15 and is freed as 13.
     */
    public final void loadAsset(int id) {
        switch (id) {

        case 0:
            this.logoImage = ResourceLoader.loadImage("logo.png");
            this.crackImage = ResourceLoader.loadImage("cristalRoto.png");
            break;

        // sombra
        case 1:
            this.shadowSprite = new AnimatedSprite(resources.openResourceStream("sombra.lqa"));
            break;

        // efecto de avion
        case 5:
            this.planeEffectSprite = new AnimatedSprite(resources.openResourceStream("planeEfects.lqa"));
            break;

        // bola de fuego
        case 6:
            this.fireballSprite = new AnimatedSprite(resources.openResourceStream("bolafuego.lqa"));
            break;

        case 7:
            this.popupImage = ResourceLoader.loadImage("popup1.png");
            break;

        case 8:
            this.coverImage = ResourceLoader.loadImage("splash_cover.png");
            break;

        case 10:
            this.mainFont = new BitmapFont(
                this.resources.openResourceStream("1942.ssf"), new int[][]{
                    {0xC3AA7E},
                    {0xFFB500}}
                );
            // The font's topPadding becomes the line height stored for later layout.
            this.mainFontSize = this.mainFont.topPadding;
            this.mainFont.measureText("W".toCharArray());
            break;

        case 11:
            this.smallFont = new BitmapFont(
                this.resources.openResourceStream("letter.ssf"), null);
            this.smallFontSize = smallFont.topPadding;
            this.mainFont.measureText("W".toCharArray());
            break;

        case 12:
            this.boatImage = ResourceLoader.loadImage("lancha.png");
            break;

        case 14:
            this.menuImage = ResourceLoader.loadImage("menu.png");
            this.menuBackImage = ResourceLoader.loadImage("menu_b.png");
            break;

        case 15:
            this.missionPhoto = ResourceLoader.loadImage("foto_mision" + this.photoIndex + ".png");
            break;

        case 19:
            this.bodyFont = new BitmapFont(
                this.resources.openResourceStream("diary.ssf"), new int[][]{
                    {0xFFFFFF},
                    {0xFFB600}}
                );
            this.bodyFontSize = this.bodyFont.topPadding;
            this.mainFont.measureText("W".toCharArray());
            break;

        case 20:
            this.hudFont = new BitmapFont(
                this.resources.openResourceStream("ateam.ssf"), new int[][]{
                    {0xFFFFFF},
                    {0xFFB500}}
                );
            this.hudFontSize = this.hudFont.topPadding;
            this.mainFont.measureText("W".toCharArray());
            break;

        // The map screen needs the body and small fonts; each is created only if missing, so a
        // font already loaded under 11 or 19 is kept with its own palette.
        case 23:
            // map
            if (this.bodyFont == null) {
                this.bodyFont = new BitmapFont(
                    this.resources.openResourceStream("diary.ssf"), new int[][]{
                        {0xFFFFFF},
                        {0x000000}}
                    );
                this.bodyFontSize = bodyFont.topPadding;
            }
            if (this.smallFont == null) {
                this.smallFont = new BitmapFont(
                    this.resources.openResourceStream("letter.ssf"), null);
                this.smallFontSize = this.smallFont.topPadding;
            }
            // Fixes the header line used by the title text of drawMap, drawTypedIntro and
            // drawOptionList.
            this.headerY = 10;
            // Builds the file name from the mission number, so mission 3 loads map3.png; mission 6
            // is the one case that loads map7.png.
            if (game.mission != 6) {
                this.mapImage = ResourceLoader.loadImage("map" + game.mission + ".png");
            } else {
                this.mapImage = ResourceLoader.loadImage("map7.png");
            }
            // The size is cached so drawMap can draw a frame centred on the map without asking the
            // image each frame.
            this.mapHeight = (short) this.mapImage.getHeight();
            this.mapWidth = (short) this.mapImage.getWidth();
            break;

        // gauges
        case 24:
            // The two max-size calls discard their results; asset 24 keeps only the sprite.
            this.gaugeSprite = new AnimatedSprite(resources.openResourceStream("gauges.lqa"));
            this.gaugeSprite.getMaxWidth(0);
            this.gaugeSprite.getMaxHeight(0);
            break;

        case 25:
            this.shotSprite = new AnimatedSprite(
                resources.openResourceStream("disparos.lqa"));
            break;

        case 26:
            this.glowExplosionSprite =
                new AnimatedSprite(resources.openResourceStream("glow_explosiones.lqa"));
            break;

        case 27:
            this.splashImage = ResourceLoader.loadImage("splash_die.png");
            break;

        case 28:
            this.crackImage = ResourceLoader.loadImage("cristalRoto.png");
            break;

        case 29:
            this.bombSprite =
                new AnimatedSprite(resources.openResourceStream("bomba.lqa"));
            // The 15-slot bomb arrays on the world are allocated only when absent, so loading this
            // id twice keeps the existing arrays; resetBombs then runs on every load.
            if (this.game.world.bombX == null) {
                this.game.world.bombX = new int[15];
                this.game.world.bombY = new int[15];
                this.game.world.bombDelay = new int[15];
                this.game.world.bombPhase = new int[15];
                this.game.world.bombSpawn = new long[15];
                this.game.world.bombStart = new long[15];
                this.game.world.bombEnd = new long[15];
                this.game.world.bombLife = new long[15];
                this.game.world.bombActive = new boolean[15];
            }

            this.game.world.resetBombs();
            this.craterImage = ResourceLoader.loadImage("crater.png");
            break;

        case 30:
            this.cloudSprite = new AnimatedSprite(
                resources.openResourceStream("nubes.lqa"));
            break;

        case 31:
            ResourceLoader.loadImage("cruzroja.png");
            break;

        case 32:
            // Each sound case loads bytes into the shared SoundPlayer and stores the returned id;
            // the second argument is 0 for the MIDI tracks, 3 for the effects and 4 for the speech
            // clip.
            if (this.sound != null)
                this.menuMusicId = this.sound.loadSound(ResourceLoader.readResourceBytes("menu.mid"), 0);
            break;
        case 33:
            if (this.sound != null)
                this.percussionMusicId = this.sound.loadSound(ResourceLoader.readResourceBytes("percusion.mid"), 0);
            break;
        case 34:
            if (this.sound != null)
                this.winMusicId = this.sound.loadSound(ResourceLoader.readResourceBytes("win.mid"), 0);
            break;
        case 35:
            if (this.sound != null)
                this.loseMusicId = this.sound.loadSound(ResourceLoader.readResourceBytes("lose.mid"), 0);
            break;
        case 36:
            if (this.sound != null)
                this.gunSoundId = this.sound.loadSound(ResourceLoader.readResourceBytes("gun.wav"), 3);
            break;
        case 37:
            if (this.sound != null)
                this.bombSoundId = this.sound.loadSound(ResourceLoader.readResourceBytes("bomb.wav"), 3);
            break;
        case 38:
            if (this.sound != null)
                this.waterBombSoundId = this.sound.loadSound(ResourceLoader.readResourceBytes("waterbomb.wav"), 3);
            break;
        case 39:
            if (this.sound != null)
                this.crashSoundId = this.sound.loadSound(ResourceLoader.readResourceBytes("crash.wav"), 3);
            break;
        case 40:
            if (this.sound != null)
                this.writeSoundId = this.sound.loadSound(ResourceLoader.readResourceBytes("write.wav"), 3);
            break;
        case 41:
            this.birdSprite = new AnimatedSprite(
                resources.openResourceStream("pajaros.lqa"));
            break;
        case 42:
            if (this.sound != null)
                this.motorSoundId = this.sound.loadSound(ResourceLoader.readResourceBytes("motorcrush.wav"), 3);
            break;
        case 43:
            if (this.sound != null)
                this.speechSoundId = this.sound.loadSound(GameUtils.readResourceBytes("/1942.3gp"), 4);
            break;

        case 44:
            this.bombIconSprite = new AnimatedSprite(
                resources.openResourceStream("iconoBomba.lqa"));
            // Caches the icon cell size as bytes; drawBombIcons uses it for both the step between
            // slots and the clip of each slot.
            this.bombIconWidth = (byte) this.bombIconSprite.getMaxWidth(0);
            this.bombIconHeight = (byte) this.bombIconSprite.getMaxHeight(0);
            break;

        case 45:
            // Picks the plane portrait by mission number 1 to 10; any other value loads usac.png,
            // the same file as mission 6.
            switch (this.game.mission) {
            case 1:
                this.planeImage = ResourceLoader.loadImage("britishc.png");
                break;
            case 2:
                this.planeImage = ResourceLoader.loadImage("germanc.png");
                break;
            case 3:
                this.planeImage = ResourceLoader.loadImage("britishp.png");
                break;
            case 4:
                this.planeImage = ResourceLoader.loadImage("germanp.png");
                break;
            case 5:
                this.planeImage = ResourceLoader.loadImage("japanp.png");
                break;
            case 6:
                this.planeImage = ResourceLoader.loadImage("usac.png");
                break;
            case 7:
                this.planeImage = ResourceLoader.loadImage("usap.png");
                break;
            case 8:
                this.planeImage = ResourceLoader.loadImage("japanc.png");
                break;
            case 9:
                this.planeImage = ResourceLoader.loadImage("british.png");
                break;
            case 10:
                this.planeImage = ResourceLoader.loadImage("usa.png");
                break;
            default:
                this.planeImage = ResourceLoader.loadImage("usac.png");
                break;
            }
            break;
        case 46:
            this.aceImage = ResourceLoader.loadImage("ace.png");
            break;
        case 47:
            this.bf109Sprite = new AnimatedSprite(resources.openResourceStream("bf109.lqa"));
            break;

        case 48:
            this.spitfireSprite = new AnimatedSprite(resources.openResourceStream("spitfire.lqa"));
            break;

        case 49:
            this.p40Sprite = new AnimatedSprite(resources.openResourceStream("P40.lqa"));
            break;
        case 50:
            this.zeroSprite = new AnimatedSprite(resources.openResourceStream("Zero.lqa"));
            break;

        case 51:
            this.b17Image = ResourceLoader.loadImage("B17.png");
            break;

        case 52:
            this.c47Image = ResourceLoader.loadImage("C47.png");
            break;
        case 53:
            // Reuses the world's second sprite instead of loading a file, so clearing extraSprite
            // in unloadAsset(53) leaves the world's copy in place.
            this.extraSprite = this.game.world.sprites[1];
            break;
        case 54:
            this.do17Image = ResourceLoader.loadImage("Do17.png");
            break;

        case 55:
            this.airshipImage = ResourceLoader.loadImage("dirigiblegrande.png");
            this.smallAirshipImage = ResourceLoader.loadImage("dirigiblepequenno.png");
            break;

        case 56:
            this.splashImage = ResourceLoader.loadImage("splash_win.png");
            break;

        case 57:
            this.bomberShadowImage = ResourceLoader.loadImage("sombra_bombardero.png");
            break;

        case 58:
            footprintImage = ResourceLoader.loadImage("huella.png");
            footprintHeight = (byte) footprintImage.getHeight();
            footprintWidth = (byte) footprintImage.getWidth();
            break;

        case 59:
            this.nightImage = ResourceLoader.loadImage("night.png");
            break;

        case 60:
            this.transImage = ResourceLoader.loadImage("trans.png");
            break;

        case 62:
            this.flakSprite = new AnimatedSprite(resources.openResourceStream("explosion-antiaerea.lqa"));
            break;

        case 63:
            this.tankSprite = new AnimatedSprite(resources.openResourceStream("tank.lqa"));
            // Stores the widest frame of sprite 0 as tankFrames, which drawTracks uses to line the
            // footprint strip up with the tank.
            this.tankFrames = tankSprite.getMaxWidth(0);
            break;

        case 64:
            this.trainSprite = new AnimatedSprite(resources.openResourceStream("train.lqa"));
            break;
        }

        // Counts one step of progress per call but stops at tickMax, so extra calls past the
        // planned total leave the counter at tickMax.
        if (!(this.tickCount >= this.tickMax)) {
            ++this.tickCount;
        }

        // Pushes the frame out and waits for the paint, so the screen, for example drawLoading
        // with its tickCount dots, shows progress between slow loads.
        this.game.flush();
        this.game.repaint();
        this.game.serviceRepaints();
    }

    /**
     * Draws the remaining bombs as n icons in a row starting 10 pixels right of x, plus one
     * animated icon after them while blinking. Only spriteType 0 draws anything.
     */
    private void drawBombIcons(Graphics g, byte n, int x, int y,
            boolean blinking, long time, long bombStart,
            byte spriteType) {
        resetClip(g);
        if (spriteType == 0) {
            for (int i = 0; i < n; i++) {
                // Each icon is clipped to one cell so wide sprite frames cannot bleed into the
                // next slot; with a 12 pixel icon and x 10, slot 2 starts at 10 + 24 + 10 = 44.
                g.setClip(x + bombIconWidth * i + 10, y, bombIconWidth,
                        this.bombIconHeight);
                this.bombIconSprite.drawFrame(g, 0, (x + (bombIconWidth * i) + 10), y, 0);
            }
            // The blinking icon sits in slot n, just after the static ones, and animates by the
            // time since bombStart.
            if (blinking && n > -1) {
                this.bombIconSprite.drawAtTime(g, 0, time - bombStart, (x
                        + (bombIconWidth * n) + 10), y, false, 0);
            }
        }
    }

    /**
     * Draws one of three briefing screens chosen by state (0 typed intro, 1 map, 2 option list) on
     * the shared grey background, then a footer label; any other state draws only background and
     * footer.
     */
    public final void drawScreen(final Graphics graphics, final byte state) {
        resetClip(graphics);
        graphics.setColor(206, 206, 199);
        graphics.fillRect(0, 0, 176, 208);
        switch (state) {
        case 0:
            drawTypedIntro(graphics);
            break;
        case 1:
            drawMap(graphics);
            break;
        case 2:
            drawOptionList(graphics);
            break;
        }

        // Footer sits two small-font lines above the bottom; with smallFontSize 10 its y is 208 -
        // 20 = 188, and anchor 20 matches TOP | LEFT.
        this.smallFont.drawText(graphics,
                this.texts[169].toCharArray(),
                this.smallFont.charSpacing * 3,
                208 - this.smallFontSize * 2, 20);

        // Only the option list gets a second, right-aligned footer; anchor 24 matches TOP | RIGHT.
        if (state == 2) {
            this.smallFont.drawText(graphics,
                    this.texts[177].toCharArray(),
                    176 - this.smallFont.charSpacing * 3,
                    208 - this.smallFontSize * 2, 24);
        }
    }

    public final void refreshMenu() {
        // Six slots are allocated but only 0 to 4 are filled, and menuCount becomes length minus
        // one, 5, so loops that stop before menuCount never reach the empty slot.
        this.menuItems = new String[6];

        this.game.menuCount = this.menuItems.length;
        --this.game.menuCount;
        this.game.menuIndex = 0;

        // Each toggle row shows the label for its current setting: vibration 25 or 24, effects 3
        // or 4, music 16 or 17; rows 3 and 4 are fixed labels.
        if (this.game.vibrate)
            this.menuItems[0] = this.texts[25];
        else
            this.menuItems[0] = this.texts[24];

        if (this.game.sfxOn)
            this.menuItems[1] = this.texts[3];
        else
            this.menuItems[1] = this.texts[4];

        if (this.game.musicOn)
            this.menuItems[2] = this.texts[16];
        else
            this.menuItems[2] = this.texts[17];

        this.menuItems[3] = this.texts[7];
        this.menuItems[4] = this.texts[23];
    }

    /**
     * Flips the effects flag and rewrites the label at menuIndex to match, then lets the canvas
     * resync its own menu state. The caller passes the row index, so the label lands wherever the
     * row is.
     */
    public final void toggleSound(final int menuIndex) {
        this.game.sfxOn = !this.game.sfxOn;
        if (this.game.sfxOn) {
            this.menuItems[menuIndex] = this.texts[3];
        } else {
            this.menuItems[menuIndex] = this.texts[4];
        }
        this.game.syncMenu();
    }

    /**
     * Flips music and starts or stops the track for the current screen: state 6 uses the
     * percussion track, state 18 the menu track. playingMusic always ends as the started id or -1.
     */
    public final void toggleMusic(final int menuIndex) {
        this.game.musicOn = !this.game.musicOn;
        if (!this.game.musicOn) {
            if (this.game.state == 28) {
            }
            this.menuItems[menuIndex] = this.texts[17];
            // Only the track for the current state is stopped, and only if it is playing; a track
            // from another state keeps playing while playingMusic reads -1.
            if (this.game.state == 6) {
                if (this.sound.isPlaying(this.percussionMusicId)) {
                    this.sound.stop(this.percussionMusicId);
                }
            } else if (this.game.state == 18) {
                if (this.sound.isPlaying(this.menuMusicId)) {
                    this.sound.stop(this.menuMusicId);
                }
            }
            this.game.playingMusic = -1;
        } else {
            if (this.game.state == 28) {
            }
            this.menuItems[menuIndex] = this.texts[16];
            // Turning music on in any state but 6 or 18 starts nothing and records -1.
            if (this.game.state == 6) {
                this.sound.play(this.percussionMusicId);
                this.game.playingMusic = this.percussionMusicId;
            } else if (this.game.state == 18) {
                this.sound.play(this.menuMusicId);
                this.game.playingMusic = this.menuMusicId;
            } else {
                this.game.playingMusic = -1;
            }
        }
    }

    private void drawOptionList(final Graphics graphics) {
        // Anchor 10 matches VCENTER | RIGHT, so the header ends at x 171 and is centred on headerY
        // / 2.
        this.smallFont.drawText(graphics, this.texts[2].toCharArray(), 171, this.headerY / 2, 10);

        this.drawMenuItems(graphics);
    }

    /**
     * Draws the mission map centred on the screen inside a black one-pixel frame, with a header
     * and a blinking prompt.
     */
    private void drawMap(final Graphics graphics) {
        this.smallFont.drawText(graphics,
                this.texts[28].toCharArray(), 88, this.headerY / 2, 3);

        resetClip(graphics);
        graphics.setColor(0);
        // The frame is laid out from the cached map size so it hugs the image; a 120 by 90 map
        // gives a rectangle from (28, 59).
        graphics.drawRect(88 - this.mapWidth / 2, 104 - this.mapHeight / 2,
                this.mapWidth, this.mapHeight);
        graphics.drawImage(this.mapImage, 88, 104, 3);

        // The prompt blinks through the shared cursor state, so it stays in phase with any other
        // blinking text this frame.
        this.updateCursorBlink();
        if (this.cursorVisible) {
            this.smallFont.drawText(graphics,
                    this.texts[22].toCharArray(),
                    176 - this.smallFont.charSpacing * 3,
                    208 - this.smallFontSize * 2, 24);
        }
    }

    /**
     * Draws the cracked-glass image at the player's crack position once the player is marked
     * cracked; it draws nothing if asset 28 or 0 has not loaded the image.
     */
    private void drawCrack(final Graphics graphics) {
        if (this.game.player.cracked) {
            resetClip(graphics);
            if (crackImage != null) {
                graphics.drawImage(this.crackImage, this.game.player.crackX,
                        this.game.player.crackY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Types the mission title and then its description one character per typeDelay ms of game
     * time, drawing what has been typed so far. fullTitle and fullText must be set before the
     * first call.
     */
    private void drawTypedIntro(final Graphics graphics) {
        int th = 0;

        this.smallFont.drawText(graphics,
                this.texts[27].toCharArray(), 5,
                this.headerY / 2, 6);

        // incremental typing
        if (this.typingDone) {
            // atajar animación
            this.titleLen = this.fullTitle.length();
            // Shortcut path: with typingDone set, both strings show whole on this frame.
            this.subtitleLen = this.fullText.length();
            this.typedTitle = this.fullTitle.substring(0, this.titleLen);
            this.typedText = this.fullText.substring(0, this.subtitleLen);
        } else if (this.nextTypeTime < this.game.time) {
            // animación de texto
            if (titleLen < fullTitle.length()) {
                titleLen++;
                this.typedTitle = this.fullTitle.substring(0, this.titleLen);
            } else if (this.subtitleLen < fullText.length()) { // texto del mensaje
                this.subtitleLen++;
                this.typedText = this.fullText.substring(0, this.subtitleLen);
            } else {
                this.typingDone = true;
            }
            // The next step is due one delay after the current game time, not after the old
            // deadline, so a slow frame delays all later characters.
            this.nextTypeTime = this.game.time + typeDelay;
        }

        // título nivel
        if (this.typedTitle != null) {
            // Title height depends on line count: one line is exactly smallFontSize tall, more
            // lines add bottomPadding per line; with size 10 and padding 2, three lines need 36
            // pixels.
            int lineCount =
                    this.smallFont.wrap(this.typedTitle.toCharArray(), 132).length;
            if (lineCount == 1) {
                th = lineCount * this.smallFontSize;
            } else {
                th = lineCount * (this.smallFont.bottomPadding + this.smallFontSize);
            }
            this.smallFont.drawWrapped(graphics, this.typedTitle
                    .toCharArray(), 20 + 2, 26, 132, th, 0x14);
        }

        // desc
        if (this.typedText != null) {
            // The body starts one body line below the title and scrolls through drawPanel; with th
            // 10 and bodyFontSize 12 it starts at y 48 and is 208 - 48 - 48 = 112 pixels tall.
            this.drawPanel(graphics, null, this.typedText.toCharArray(), 20, 26 + th + this.bodyFontSize,
                    146, this.game.textScroll, 208 - (26 + th + this.bodyFontSize) - 4 * this.bodyFontSize,
                    this.bodyFont);
        }
        // The prompt blinks even while typing, driven by the shared cursor timers.
        this.updateCursorBlink();
        if (this.cursorVisible) {
            this.smallFont.drawText(graphics,
                    this.texts[22].toCharArray(),
                    176 - smallFont.charSpacing * 3, 208 - this.smallFontSize * 2,
                    24);
        }
    }

    /** Draws a filled arrow whose tip is at (x, y); size is the base width, dist the length. */
    private void drawTriangle(final Graphics graphics,
            final int x, final int y, final int color, final int size, final int dist, final int dir) {
        // The clip is reset because callers may leave a smaller clip that would cut the arrow.
        resetClip(graphics);
        graphics.setColor(color);
        int dirx = x;
        int diry = y;
        // Direction picks where the base lies from the tip: 0 points up, 1 points left, 2 points
        // right, 3 points down; size >> 1 is half the base width on each side.
        switch (dir) {
        case 0:
            graphics.fillTriangle(dirx, diry, dirx - (size >> 1), diry + dist, dirx + (size >> 1), diry + dist);
            break;
        case 1:
            graphics.fillTriangle(dirx, diry, dirx + dist, diry - (size >> 1), dirx + dist, diry + (size >> 1));
            break;
        case 2:
            graphics.fillTriangle(dirx, diry, dirx - dist, diry - (size >> 1), dirx - dist, diry + (size >> 1));
            break;
        case 3:
            graphics.fillTriangle(dirx, diry, dirx - (size >> 1), diry - dist, dirx + (size >> 1), diry - dist);
            break;
        }
    }

    /**
     * Draws the left and right arrows around a selected menu row at their current x and slides
     * them by scrollStep. Each arrow moves only when its test on the centre and half menuWidth
     * passes.
     */
    private void drawArrows(Graphics graphics, int menuWidth, int y) {
        this.mainFont.drawText(graphics, "<".toCharArray(), leftArrowX, y, 20);
        this.mainFont.drawText(graphics, ">".toCharArray(), rightArrowX, y, 24);
        if (leftArrowX - scrollStep > 88 + (menuWidth / 2) + 4) {
            leftArrowX -= scrollStep;
        }
        if (rightArrowX + scrollStep < 88 - (menuWidth / 2) - 4) {
            rightArrowX += scrollStep;
        }
        // The step shrinks by a third each frame with integer division, so 9 becomes 6, 4, 3, 2
        // and then stays at 2, because 2 / 3 is 0.
        scrollStep -= scrollStep / 3;
    }

    /**
     * Sliding arrow state for drawArrows; callers set the start positions and step before the
     * selected row is drawn.
     */
    public int scrollStep;
    public int leftArrowX;
    public int rightArrowX;

    public final void drawHelpPage(final Graphics g) {
        // Help text starts two main-font lines down and may scroll within 208 - 6 * mainFontSize;
        // with size 12 that is 136 pixels from y 28 if bottomPadding is 2.
        drawPanel(g, this.menuImage,
                this.texts[18].toCharArray(), 20,
                (this.mainFontSize + this.mainFont.bottomPadding) * 2,
                146, this.game.textScroll, 208 - this.mainFontSize * 6,
                this.mainFont);
        // Image index 2 is used for the heading and index 1 is set again for the footer, leaving
        // the font on index 1 for later callers.
        this.mainFont.setImageIndex(2);
        this.mainFont.drawText(g, this.texts[7].toCharArray(), 88, 10, Graphics.HCENTER | Graphics.TOP);
        this.mainFont.setImageIndex(1);
        this.mainFont.drawText(g,
                this.texts[30].toCharArray(), 166, 208 - this.mainFontSize, 40);
    }

    public final void drawAboutPage(final Graphics g) {
        // Line spacing grows by 2 for this page only; the restore at the end must stay paired with
        // it, because the font object is shared by every screen.
        this.mainFont.bottomPadding = this.mainFont.bottomPadding + 2;
        drawPanel(g, this.menuImage, this.texts[92].toCharArray(), 20, (this.mainFontSize + this.mainFont.bottomPadding) * 2,
                146, this.game.textScroll, 208 - this.mainFontSize * 6,
                this.mainFont);
        this.mainFont.setImageIndex(2);
        this.mainFont.drawText(g, this.texts[9].toCharArray(), 88, 10, Graphics.HCENTER | Graphics.TOP);
        this.mainFont.setImageIndex(1);
        this.mainFont.drawText(g,
                this.texts[30].toCharArray(), 166, 198, 72);
        // Undoes the temporary padding so other screens keep the font's own spacing.
        this.mainFont.bottomPadding = this.mainFont.bottomPadding - 2;
    }

    /**
     * Draws an optional full-screen background, then a scrolled text block, and stores the font's
     * returned scroll position in game.textScroll so the next frame resumes from it.
     */
    private void drawPanel(final Graphics graphics,
            final Image background, final char[] string, final int x, final int y, final int width, final int textScroll, final int height, final BitmapFont font) {

        if (background != null) {
            // Background goes first so the text lands on top; anchor 20 matches TOP | LEFT at the
            // origin.
            graphics.drawImage(background, 0, 0, 20);
        }
        resetClip(graphics);
        if (string.length > 0) {
            // An empty text skips drawing and leaves game.textScroll unchanged.
            this.game.textScroll = font.drawScrolledText(graphics, string, x, y, width, height, 0x14, textScroll, 8,
                    0);
        }
    }

    /**
     * Draw the help of the options menu.
     *
     * @param graphics the graphics object
     */
    public final void drawOptionsHelp(final Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(206, 206, 199);
        graphics.fillRect(0, 0, 176, 208);
        // Text starts below the header: with headerY 10, smallFontSize 10 and bottomPadding 2, y
        // is 10 + 15 + 4 = 29 and h is 208 - 29 - 30 = 149.
        int y = headerY + 3 * smallFontSize / 2 + smallFont.bottomPadding * 2;
        int h = 208 - y - smallFontSize * 3;
        drawPanel(graphics, null, this.texts[18].toCharArray(), 20, y, 146, game.textScroll, h, this.bodyFont);
        this.smallFont.drawText(graphics, this.texts[7].toCharArray(),
                88, this.headerY + this.smallFontSize / 2, Graphics.HCENTER | Graphics.TOP);
        this.smallFont.drawText(graphics,
                this.texts[30].toCharArray(), 166, 208 - this.smallFontSize,
                40);
    }

    private void drawMenuBackground(final Graphics graphics) {
        graphics.drawImage(this.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows one message wrapped and centred on the menu background with two soft-key labels on the
     * bottom row.
     */
    public final void drawTypedLine(final Graphics graphics, final char[] line) {

        this.drawMenuBackground(graphics);
        this.mainFont.setImageIndex(0);

        int lines = (this.mainFont.wrap(line, 146)).length;
        // Height reserves a gap line above, below and between lines, (2 * lines + 1) * size; two
        // lines at size 10 give 50, so the block is centred from y 79.
        final int height = lines * this.mainFontSize + (lines + 1) * this.mainFontSize;
        this.mainFont.drawWrapped(graphics, line, 20 - 5, 104 - height / 2, 146,
                height, Graphics.HCENTER | Graphics.VCENTER);
        this.mainFont.drawText(graphics,
                this.texts[20].toCharArray(), 8, 208 - mainFontSize - this.mainFont.bottomPadding, Graphics.TOP
                        | Graphics.LEFT);
        // The right label is placed by measuring its width so it ends 8 pixels from the right
        // edge.
        this.mainFont.drawText(graphics,
                this.texts[21].toCharArray(), 176 - this.mainFont.measureText(this.texts[21].toCharArray()) - 8,
                208 - mainFontSize - this.mainFont.bottomPadding, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True only when none of the gun, bomb and crash effects is playing; the water bomb, motor and
     * write sounds are not checked.
     */
    public final boolean soundsFinished() {
        if (!this.sound.isPlaying(this.gunSoundId) && !this.sound.isPlaying(this.bombSoundId) && !this.sound.isPlaying(this.crashSoundId)) {
            return true;
        }
        return false;
    }

    /**
     * Draws the menu list over the backdrop, one row per item below y 118, spaced by line height
     * plus padding; the selected row is drawn with image index 2 and sliding arrows.
     */
    public final void drawMenuList(final Graphics graphics) {

        this.drawMenuBackground(graphics);
        graphics.drawImage(this.menuBackImage, 88, this.menuY, Graphics.HCENTER | Graphics.TOP);
        this.mainFont.setImageIndex(1);
        for (int i = 0; i < this.game.menuCount; ++i) {
            if (this.game.menuIndex == i) {

                this.mainFont.setImageIndex(2);
                // Arrows are positioned from the measured width of the selected label; the font
                // switches back to index 1 after the row so the rest stay unselected.
                this.drawArrows(graphics, this.mainFont.measureText(this.menuItems[i].toCharArray()),
                        118 + i * (this.mainFontSize + this.mainFont.bottomPadding));

                this.mainFont.drawWrapped(graphics,
                        this.menuItems[i].toCharArray(), 0, 118 + i * (this.mainFontSize + this.mainFont.bottomPadding),
                        176, 208, Graphics.HCENTER | Graphics.TOP);
                this.mainFont.setImageIndex(1);

            } else {

                this.mainFont.drawWrapped(graphics,
                        this.menuItems[i].toCharArray(), 0, 118 + i * (this.mainFontSize + this.mainFont.bottomPadding),
                        176, 208, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Clear screen.
     *
     * @param g the graphics object
     */
    public static void clearScreen(final Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
    }

    public final void drawScrollingText(final Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(206, 206, 199);
        graphics.fillRect(0, 0, 176, 208);

        // State 10 shows the joined help text, any other state the about text; both wrap 117
        // pixels wide from x 29.
        if (this.game.state == 10) {
            this.bodyFont.drawWrapped(graphics,
                    helpText.toCharArray(), 29, this.creditsY, 117,
                    this.creditsHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            this.bodyFont.drawWrapped(graphics,
                    this.aboutText.toCharArray(), 29, this.creditsY, 117,
                    this.creditsHeight, Graphics.TOP | Graphics.LEFT);
        }

        this.updateCursorBlink();
        if (this.cursorVisible) {
            this.hudFont.drawText(graphics,
                    this.texts[22].toCharArray(), 166, 198, 72);
        }
    }

    /** Draw the selected menu item. */
    public final void drawSelector(final Graphics graphics) {
        this.drawMenuBackground(graphics);
        resetClip(graphics);
        graphics.drawImage(this.menuBackImage, 88, this.menuY,
                Graphics.HCENTER | Graphics.TOP);

        this.mainFont.setImageIndex(1);
        // Image index 2 marks a disabled entry here, so the current item shows in that style when
        // game.itemEnabled is false for it.
        if (!this.game.itemEnabled[this.game.menuIndex]) {
            this.mainFont.setImageIndex(2);
        } else {
            this.mainFont.setImageIndex(1);
        }
        this.mainFont.drawWrapped(graphics, this.menuItems[this.game.menuIndex]
                .toCharArray(), 0, 138, 176, 208,
                Graphics.HCENTER | Graphics.TOP);
        // The left arrow is hidden on the first item; the right arrow is hidden only when
        // menuIndex equals the last index of menuItems.
        if (this.game.menuIndex != 0) {
            this.mainFont.drawWrapped(graphics, "<".toCharArray(),
                    this.mainFont.charSpacing * 2, 138, 176, 208,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (this.game.menuIndex != this.menuItems.length - 1) {
            this.mainFont.drawWrapped(graphics, ">".toCharArray(),
                    176 - this.mainFont.charSpacing * 2, 138, 176, 208,
                    Graphics.TOP | Graphics.LEFT);
        }
        resetClip(graphics);

        this.mainFont.setImageIndex(2);
        this.mainFont.drawText(graphics,
                this.texts[29].toCharArray(), 10, 198, Graphics.BASELINE
                        | Graphics.LEFT);
        this.mainFont.drawText(graphics,
                this.texts[30].toCharArray(), 166, 198, 72);
    }

    /**
     * Like drawSelector but always uses image index 2 and always shows both arrows, whatever the
     * current index.
     */
    public final void drawSelectorBackdrop(final Graphics graphics) {
        this.drawMenuBackground(graphics);
        graphics.drawImage(this.menuBackImage, 88, this.menuY,
                Graphics.HCENTER | Graphics.TOP);

        this.mainFont.setImageIndex(2);
        this.mainFont
                .drawWrapped(graphics, this.menuItems[this.game.menuIndex]
                        .toCharArray(), 0, 138, 176, 208,
                        Graphics.HCENTER | Graphics.TOP);
        this.mainFont.drawWrapped(graphics, "<".toCharArray(),
                this.mainFont.charSpacing * 2, 138, 176, 208,
                Graphics.TOP | Graphics.LEFT);
        this.mainFont.drawWrapped(graphics, ">".toCharArray(), 176
                - this.mainFont.charSpacing * 2, 138, 176, 208,
                Graphics.TOP | Graphics.LEFT);

        this.mainFont.drawText(graphics,
                this.texts[30].toCharArray(), 166, 198, 72);
        this.mainFont.drawText(graphics,
                this.texts[29].toCharArray(), 10, 198, Graphics.BASELINE
                        | Graphics.LEFT);
    }

    private void drawMenuItems(final Graphics graphics) {
        // Only the last row is pushed down by one extra body line through offset; the first row is
        // pinned at y 41.
        final byte offset = (byte) this.bodyFontSize;
        for (int x = 0; x < this.game.menuCount; ++x) {
            resetClip(graphics);
            if (this.game.menuIndex == x) {
                // Row y follows three rules: row 0 at 41, the last row at 52 + x * (size + 7) +
                // size, others at 52 + x * (size + 7). With bodyFontSize 12 and five rows: 41, 71,
                // 90, 109, 140.
                if (x == this.game.menuCount - 1) {
                    graphics.setColor(177, 177, 177);
                    // The selected row gets a grey bar 1.5 lines tall behind it and its label
                    // wrapped in "> " and " <".
                    graphics.fillRect((176 - selectionWidth) / 2, 52 + x * (this.bodyFontSize + 7) + offset, selectionWidth, 3 * this.bodyFontSize / 2);
                    this.bodyFont.drawWrapped(graphics, ("> " + this.menuItems[x] + " <").toCharArray(), 0, 52 + x * (this.bodyFontSize + 7) + offset, 176, 208, Graphics.HCENTER | Graphics.TOP);
                } else if (x == 0) {
                    graphics.setColor(177, 177, 177);
                    graphics.fillRect((176 - selectionWidth) / 2, 41, selectionWidth, 3 * this.bodyFontSize / 2);
                    this.bodyFont.drawWrapped(graphics, ("> " + this.menuItems[x] + " <").toCharArray(), 0, 41, 176, 208, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.setColor(177, 177, 177);
                    graphics.fillRect((176 - selectionWidth) / 2, 52 + x * (this.bodyFontSize + 7), selectionWidth, 3 * this.bodyFontSize / 2);
                    this.bodyFont.drawWrapped(graphics, ("> " + this.menuItems[x] + " <").toCharArray(), 0, 52 + x * (this.bodyFontSize + 7), 176, 208, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (x == this.game.menuCount - 1) {
                this.bodyFont.drawWrapped(graphics, this.menuItems[x].toCharArray(), 0, 52 + x * (this.bodyFontSize + 7) + offset, 176, 208, Graphics.HCENTER | Graphics.TOP);
            } else if (x == 0) {
                this.bodyFont.drawWrapped(graphics, this.menuItems[x].toCharArray(), 0, 41, 176, 208, Graphics.HCENTER | Graphics.TOP);
            } else {
                this.bodyFont.drawWrapped(graphics, this.menuItems[x].toCharArray(), 0, 52 + x * (this.bodyFontSize + 7), 176, 208, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the cover image centred on a white screen; asset 8 must be loaded first.
     */
    public final void drawCover(final Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 208);

        graphics.drawImage(this.coverImage, 88, 104, 3);
    }

    /**
     * Draw wrapped dialog.
     *
     * @param g the graphics object
     * @param h the height
     */
    public final void drawWrappedDialog(final Graphics g, final int h) {
        resetClip(g);
        // The popup frame is centred vertically; h 100 puts its top at 54 and the first row at 54
        // + 12 = 66, each next row hudFontSize + 7 lower.
        this.drawTiledFrame(g, 15, (208 - h) / 2, 146, h, false, popupImage);
        this.hudFont.setImageIndex(1);
        for (int x = 0; x < this.game.menuCount; ++x) {
            if (this.game.menuIndex == x) {
                this.hudFont.setImageIndex(2);
                this.hudFont.drawWrapped(g,
                        this.menuItems[x].toCharArray(), 0,
                        (208 - h) / 2 + 12 + x * (this.hudFontSize + 7),
                        176, 208, Graphics.HCENTER | Graphics.TOP);
                this.hudFont.setImageIndex(1);
            } else {
                this.hudFont.drawWrapped(g,
                        this.menuItems[x].toCharArray(), 0,
                        (208 - h) / 2 + 12 + x * (this.hudFontSize + 7), 176,
                        208, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public final void drawConfirmDialog(final Graphics g) {
        resetClip(g);
        this.drawTiledFrame(g, 15, (208 - this.game.dialogHeight) / 2, 146,
                this.game.dialogHeight, false, popupImage);
        // The body text scrolls inside the frame, 5 pixels below its top and 40 pixels shorter
        // than it, leaving space for the button label.
        this.drawPanel(
                g, null, this.texts[18].toCharArray(), 25, (208
                        - this.game.dialogHeight) / 2 + 5, 126,
                this.game.textScroll, this.game.dialogHeight - 40, this.hudFont);
        this.hudFont.setImageIndex(2);
        // The confirm label is right-aligned at x 151 near the frame's bottom; anchor 40 matches
        // BOTTOM | RIGHT.
        this.hudFont
                .drawText(g, this.texts[30].toCharArray(), 160 - 9,
                        (208 - this.game.dialogHeight) / 2
                                + this.game.dialogHeight - 4, 40);
        this.hudFont.setImageIndex(1);
    }

    public final void drawWrappedDialogConfirm(final Graphics g) {
        resetClip(g);
        this.drawTiledFrame(g, 15, (208 - this.game.dialogHeight) / 2, 146,
                this.game.dialogHeight, false, popupImage);
        // Vertical space reserves a line above, below and between the wrapped lines, (2 * lines +
        // 1) * hudFontSize, and the block is centred on y 104.
        int lineCount = (this.hudFont.wrap(this.texts[175]
                .toCharArray(), 126)).length;
        int th = lineCount * this.hudFontSize
                + (lineCount + 1)
                * this.hudFontSize;
        this.hudFont.drawWrapped(g, this.texts[175].toCharArray(), 25,
                208 / 2 - th / 2, 126, th, Graphics.HCENTER
                        | Graphics.VCENTER);
        this.hudFont.setImageIndex(2);
        this.hudFont
                .drawText(g, this.texts[21].toCharArray(), 160 - 9,
                        (208 - this.game.dialogHeight) / 2
                                + this.game.dialogHeight - 4, 40);
        // Left and right soft-key labels share the frame's bottom line; anchor 36 matches BOTTOM |
        // LEFT.
        this.hudFont
                .drawText(g, this.texts[20].toCharArray(), 25,
                        (208 - this.game.dialogHeight) / 2
                                + this.game.dialogHeight - 4, 36);
        this.hudFont.setImageIndex(1);
    }

    public final void drawLoading(final Graphics graphics) {

        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        this.mainFont.setImageIndex(2);
        String loading = this.texts[15];
        // The dot pattern cycles through one, two and three dots on each side as tickCount moves,
        // so each load or unload step changes the text.
        if (this.tickCount % 3 == 0) {
            this.mainFont.drawText(graphics, (". " + loading + " .").toCharArray(), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.tickCount % 3 == 1) {
            this.mainFont.drawText(graphics, (".. " + loading + " ..").toCharArray(), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            this.mainFont.drawText(graphics, ("... " + loading + " ...").toCharArray(), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Frees the asset group for an id by dropping references, releasing game objects or stopping
     * sounds, then asks for garbage collection and counts and repaints like loadAsset.
     */
    public final void unloadAsset(int id) {
        switch (id) {
        case 0:
            this.logoImage = null;
            crackImage = null;
            break;

        case 1:
            this.shadowSprite = null;
            break;

        case 2:
            // Releases the player before dropping it; game.player must not be null here.
            this.game.player.release();
            this.game.player = null;
            break;

        case 3:
            // Enemy planes and ground units are released only up to planeCount and groundCount, so
            // these counts must match the filled part of the arrays.
            if (this.game.planes != null) {
                for (int i = 0; i < this.planeCount; ++i) {
                    this.game.planes[i].release();
                    this.game.planes[i] = null;
                }
                this.game.planes = null;
            }
            if (this.game.ground != null) {
                for (int i = 0; i < this.groundCount; ++i) {
                    this.game.ground[i].release();
                    this.game.ground[i] = null;
                }
                this.game.ground = null;
            }
            if (this.game.smoke != null) {
                this.game.smoke.release();
                this.game.smoke = null;
            }
            break;
        case 5:
            this.planeEffectSprite = null;
            break;
        case 6:
            this.fireballSprite = null;
            break;
        case 7:
            this.popupImage = null;
            break;
        case 8:
            this.coverImage = null;
            break;
        case 10:
            this.mainFont = null;
            break;
        case 11:
            this.smallFont = null;
            break;
        case 12:
            this.boatImage = null;
            break;

        case 13:
            // Drops the mission photo and stops the menu track, so the briefing and menu music end
            // together.
            this.missionPhoto = null;
            if (this.sound != null) {
                if (this.sound.isPlaying(this.menuMusicId)) {
                    this.sound.stop(this.menuMusicId);
                }
                this.game.playingMusic = -1;
            }
            break;
        case 14:
            this.menuImage = null;
            this.menuBackImage = null;
            break;
        case 19:
            this.bodyFont = null;
            break;
        case 23:
            this.bodyFont = null;
            this.smallFont = null;
            this.mapImage = null;
            break;
        case 24:
            this.gaugeSprite = null;
            break;

        case 25:
            this.shotSprite = null;
            break;

        case 26:
            this.glowExplosionSprite = null;
            break;

        case 27:
            this.splashImage = null;
            break;
        case 28:
            this.crackImage = null;
            break;

        case 29:
            // Drops the world's bomb arrays so loadAsset(29) allocates new 15-slot ones the next
            // time.
            this.game.world.bombX = null;
            this.game.world.bombDelay = null;
            this.game.world.bombPhase = null;
            this.game.world.bombX = null;
            this.game.world.bombY = null;
            this.game.world.bombSpawn = null;
            this.game.world.bombStart = null;
            this.game.world.bombEnd = null;
            this.game.world.bombLife = null;
            this.game.world.bombActive = null;
            this.craterImage = null;
            this.bombSprite = null;
            break;

        case 30:
            this.cloudSprite = null;
            break;
        case 32:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.menuMusicId)) {
                    this.sound.stop(this.menuMusicId);
                }
                this.game.playingMusic = -1;
            }
            break;
        case 33:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.percussionMusicId)) {
                    this.sound.stop(this.percussionMusicId);
                }
                this.game.playingMusic = -1;
            }
            break;
        case 34:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.winMusicId)) {
                    this.sound.stop(this.winMusicId);
                }
                this.game.playingMusic = -1;
            }
            break;
        case 35:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.loseMusicId)) {
                    this.sound.stop(this.loseMusicId);
                }
                this.game.playingMusic = -1;
            }
            break;

        case 36:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.gunSoundId)) {
                    this.sound.stop(this.gunSoundId);
                }
            }
            break;
        case 37:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.bombSoundId)) {
                    this.sound.stop(this.bombSoundId);
                }
            }
            break;
        case 38:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.waterBombSoundId)) {
                    this.sound.stop(this.waterBombSoundId);
                }
            }
            break;
        case 39:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.crashSoundId)) {
                    this.sound.stop(this.crashSoundId);
                }
            }
            break;
        case 40:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.writeSoundId)) {
                    this.sound.stop(this.writeSoundId);
                }
                this.game.playingMusic = -1;
            }
            break;
        case 42:
            if (this.sound != null) {
                if (this.sound.isPlaying(this.motorSoundId)) {
                    this.sound.stop(this.motorSoundId);
                }
            }
            break;
        case 43:
            if (this.sound != null) {
                // Speech is the one sound that is both stopped and unloaded from the player; the
                // other effects are only stopped and keep their ids.
                this.sound.stopPlayer(this.speechSoundId);
                this.sound.unload(this.speechSoundId);
            }
            break;
        case 44:
            this.bombIconSprite = null;
            break;
        case 45:
            this.planeImage = null;
            this.planeAltImage = null;
            break;
        case 46:
            this.aceImage = null;
            break;
        case 47:
            this.bf109Sprite = null;
            break;
        case 48:
            this.spitfireSprite = null;
            break;
        case 49:
            this.p40Sprite = null;
            break;
        case 50:
            this.zeroSprite = null;
            break;
        case 51:
            this.b17Image = null;
            break;
        case 52:
            this.c47Image = null;
            break;
        case 53:
            this.extraSprite = null;
            break;
        case 54:
            this.do17Image = null;
            break;
        case 57:
            this.bomberShadowImage = null;
            break;
        case 58:
            this.footprintImage = null;
            break;
        case 59:
            this.nightImage = null;
            break;
        case 62:
            this.flakSprite = null;
            break;
        case 63:
            this.tankSprite = null;
            break;
        case 64:
            this.trainSprite = null;
            break;
        }
        // Asks the VM to collect right away so the freed images and sprites can be reclaimed
        // before the next load.
        System.gc();
        if (!(this.tickCount >= this.tickMax)) {
            ++this.tickCount;
        }
        // No flush here, unlike loadAsset; only the repaint is forced.
        this.game.repaint();
        this.game.serviceRepaints();
    }

    /**
     * Draws the mission photo with a typed caption under it and a blinking footer. The caption
     * types from the title argument into typedTitle using titleLen and the shared deadline.
     */
    public final void drawTypingScreen(final Graphics g, final String title,
            final String footer) {
        resetClip(g);
        g.setColor(206, 206, 199);
        g.fillRect(0, 0, 176, 208);
        resetClip(g);
        // Photo is centred 35 pixels above the screen middle, at (88, 69), and the caption box is
        // centred 35 below, at y 139.
        g.drawImage(this.missionPhoto, 176 / 2, 104 - 35, Graphics.HCENTER | Graphics.VCENTER);
        if (typedTitle != null) {

            this.smallFont.drawWrapped(g, this.typedTitle
                    .toCharArray(), 20 - 5, 104 + 35, 146, this.smallFontSize * 4,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        // incremental typing
        if (this.nextTypeTime < this.game.time) {
            // Once the whole title is typed, each later step stops the write sound if effects are
            // on, so the typing sound ends with the text.
            if (this.titleLen < title.length()) {
                this.titleLen++;
                this.typedTitle = title.substring(0, this.titleLen);
            } else {
                if (this.game.sfxOn) {
                    if (this.sound.isPlaying(this.writeSoundId)) {
                        this.sound.stop(this.writeSoundId);
                    }
                    this.game.playingMusic = -1;
                }
            }
            this.nextTypeTime = this.game.time + typeDelay;
        }
        this.updateCursorBlink();
        if (this.cursorVisible) {
            this.smallFont.drawText(g, footer.toCharArray(), 166,
                    198, 72);
        }
    }

    /**
     * Lists six score rows from game.scoreTable with name, rank label and points under a heading.
     */
    public final void drawStatsScreen(final Graphics g) {
        resetClip(g);
        g.setColor(206, 206, 199);
        resetClip(g);
        g.fillRect(0, 0, 176, 208);
        int y = 0 + this.mainFontSize;
        this.mainFont.drawText(g, this.texts[8].toCharArray(), 176 / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += this.mainFontSize * 2;
        for (int i = 0; i < 6; ++i) {
            String rank = null;
            // Points are parsed from the table's string column, so a non-numeric entry throws
            // NumberFormatException.
            final int points = Integer
                    .valueOf(this.game.scoreTable[i][1]);
            // Rank thresholds: under 5000 gives entry 93, under 10000 entry 94, under 16000 entry
            // 95, under 23000 entry 96, else 97; 12000 points shows entry 95.
            if (points < 5000) {
                rank = this.texts[93];
            } else {
                if (points < 10000) {
                    rank = this.texts[94];
                } else {
                    if (points < 16000) {
                        rank = this.texts[95];
                    } else {
                        if (points < 23000) {
                            rank = this.texts[96];
                        } else {
                            rank = this.texts[97];
                        }
                    }
                }
            }
            this.smallFont.drawText(g,
                    this.game.scoreTable[i][0]
                            .toCharArray(), 88 - 80, y,
                    Graphics.TOP | Graphics.LEFT);
            this.smallFont.drawText(g, rank.toCharArray(),
                    88, y, Graphics.HCENTER | Graphics.TOP);
            this.smallFont
                    .drawText(g,
                            new StringBuffer()
                                    .append(
                                            points)
                                    .toString()
                                    .toCharArray(),
                            88 + 80, y, Graphics.TOP | Graphics.RIGHT);
            // Rows are two small-font lines apart, starting three main-font lines from the top.
            y += this.smallFontSize * 2;
        }
        this.smallFont.drawText(g,
                this.texts[30].toCharArray(), 166,
                198, 72);
    }

    public final void drawTotalsScreen(final Graphics g) {
        resetClip(g);

        resetClip(g);
        g.setColor(206, 206, 199);
        g.fillRect(0, 0, 176, 208);
        int y = 0 + this.mainFontSize;
        // Block height counts lines plus padding for one more than the lines, (lines + 2) *
        // bottomPadding; two lines at size 12 and padding 2 give 32.
        int lineCount = (this.mainFont.wrap(this.texts[99].toCharArray(), 136)).length;
        int th = lineCount * this.mainFontSize + this.mainFont.bottomPadding * (lineCount + 2);
        this.mainFont.drawText(g, this.texts[98].toCharArray(),
                176 / 2, y, Graphics.HCENTER | Graphics.TOP);
        this.mainFont
                .drawWrapped(
                        g,
                        this.texts[99]
                                .toCharArray(),
                        20,
                        this.mainFontSize * 3,
                        136,
                        th,
                        Graphics.HCENTER
                                | Graphics.TOP);
        // The final score sits one line below the wrapped block, which starts at 3 * mainFontSize.
        y = 3 * this.mainFontSize + this.mainFontSize + th;
        this.mainFont.drawText(g,
                new StringBuffer().append(
                        this.game.finalScore).toString()
                        .toCharArray(), 176 / 2, y, Graphics.HCENTER
                        | Graphics.TOP);
        // The medal is drawn centred horizontally with its top at the screen middle.
        this.game.medal.draw(g, 88 - this.game.medal.width / 2, 104);

        this.mainFont.drawText(g, this.texts[29].toCharArray(),
                10, 198, Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * Draws one flak explosion per valid slot, animated by time since its start stamp. The colors
     * array only fixes the slot count, and world positions are turned into pixels by subtracting
     * the camera and dividing by 10000.
     */
    public final void drawFlakExplosions(final Graphics g,
            final int[] fromX, final int[] fromY,
            final int[][] colors, final boolean[] valid,
            final long[] tsp, final int vx, final int vy,
            final long gameTime) {
        for (int i = 0; i < colors.length; i++) {
            resetClip(g);
            // Slots with valid false are skipped, so fromX, fromY and tsp only need real values
            // where valid is true.
            if (valid[i]) {
                this.flakSprite.drawAtTime(g, 0,
                        gameTime - tsp[i],
                        (fromX[i] - vx) / 10000,
                        (fromY[i] - vy) / 10000, false, 0);
            }
        }
    }

    /**
     * Same loop and sprite as drawFlakExplosions; the only difference is that black is set as the
     * current colour on every pass.
     */
    public final void drawFlakExplosionsDark(final Graphics g,
            final int[] fromX, final int[] fromY,
            final int[][] colors, final boolean[] valid,
            final long[] tsp, final int vx, final int vy,
            final long time) {
        for (int i = 0; i < colors.length; i++) {
            resetClip(g);
            g.setColor(0);
            if (valid[i]) {
                this.flakSprite.drawAtTime(g, 0,
                        time - tsp[i],
                        (fromX[i] - vx) / 10000,
                        (fromY[i] - vy) / 10000, false,
                        0);
            }
        }
    }

    /**
     * Types text one character per typeDelay into typedTitle using subtitleLen and draws it
     * centred from y 104 in the HUD font.
     */
    public final void drawMessage(final Graphics g, final String text) {
        // incremental typing
        if (this.typingDone) {
            // With typingDone set the whole text is shown at once, even for a new text longer than
            // the last one.
            this.subtitleLen = text.length();
            this.typedTitle = text.substring(0, this.subtitleLen);
        } else {
            // When the text is complete, the write sound stops if effects are on and typingDone is
            // set, so later calls skip straight to the full text.
            if (this.nextTypeTime < this.game.time) {
                if (this.subtitleLen < text.length()) {
                    this.subtitleLen++;
                    this.typedTitle = text.substring(0, this.subtitleLen);
                } else {
                    if (this.game.sfxOn) {
                        if (this.sound.isPlaying(this.writeSoundId)) {
                            this.sound.stop(this.writeSoundId);
                        }
                        this.game.playingMusic = -1;
                    }
                    this.typingDone = true;
                }
                this.nextTypeTime = this.game.time + typeDelay;
            }
        }
        // Draws typedTitle, so it must already hold text from this or another typewriter screen
        // before the first draw.
        this.hudFont.drawWrapped(g, this.typedTitle.toCharArray(), 0,
                104, 176, 104, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draw the image, repeating both vertically and horizontally.
     *
     * @param g the graphics object
     * @param x the X position
     * @param y the Y position
     * @param w the width
     * @param h the height
     * @param image the image to draw
     * @param t the tile size
     */
    public static void tileImage(final Graphics g, final int x, final int y, final int w, final int h,
            final Image image, final int t) {
        // The clip keeps tiles inside the area; tiles are placed every t pixels from (x, y) and
        // the last row and column overflow, which the clip trims.
        g.setClip(x, y, w, h);
        for (int ty = y; ty <= y + h + t; ty += t) {
            for (int tx = x; tx < w + t; tx += t) {
                g.drawImage(image, tx, ty, 0x14);
            }
        }
    }

    /**
     * Draws the mission report: labelled rows of counts with values right-aligned at x 166, an
     * optional bonus section and the total bonus at the bottom.
     */
    public final void drawReport(final Graphics g) {
        // The trans image is tiled in 32-pixel steps across the whole screen as the report
        // background.
        tileImage(g, 0, 0, 176, 208, transImage, 0x20);

        int y = 0;
        int x = 29;
        int dy = 20;

        this.hudFont.setImageIndex(1);
        this.hudFont.drawText(g, this.texts[136].toCharArray(),
                88, dy, Graphics.HCENTER | Graphics.TOP);
        resetClip(g);
        g.setColor(255, 255, 255);
        // A 2-pixel white rule under the heading, 117 pixels wide starting at x 29.
        g.fillRect(x, dy + 3 * this.hudFontSize / 2, 117, 2);

        // Each row sits two HUD lines below the previous one; labels use image index 1 and values
        // index 2.
        y = dy + this.hudFontSize * 2;
        this.hudFont.drawText(g, this.texts[137].toCharArray(),
                16 - 6, y, Graphics.TOP | Graphics.LEFT);

        this.hudFont.setImageIndex(2);
        this.hudFont
                .drawText(
                        g,
                        new StringBuffer()
                                .append(this.game.planesShot)
                                .toString().toCharArray(),
                        166, y, Graphics.TOP | Graphics.RIGHT);

        y = y + this.hudFontSize * 2;

        this.hudFont.setImageIndex(1);
        this.hudFont
                .drawText(g, this.texts[138].toCharArray(),
                        16 - 6, y, Graphics.TOP
                                | Graphics.LEFT);
        this.hudFont.setImageIndex(2);
        this.hudFont
                .drawText(
                        g,
                        new StringBuffer()
                                .append(this.game.losses)
                                .toString().toCharArray(),
                        166, y, Graphics.TOP
                                | Graphics.RIGHT);

        y = y + this.hudFontSize * 2;
        this.hudFont.setImageIndex(1);
        this.hudFont
                .drawText(g, this.texts[139].toCharArray(),
                        16 - 6, y, Graphics.TOP
                                | Graphics.LEFT);
        this.hudFont.setImageIndex(2);
        this.hudFont
                .drawText(
                        g,
                        new StringBuffer()
                                .append(this.game.enemiesThrough)
                                .toString().toCharArray(),
                        166, y, Graphics.TOP
                                | Graphics.RIGHT);

        y = y + this.hudFontSize * 2;
        this.hudFont.setImageIndex(1);
        this.hudFont
                .drawText(g, this.texts[140].toCharArray(),
                        16 - 6, y, Graphics.TOP
                                | Graphics.LEFT);
        this.hudFont.setImageIndex(2);

        if (this.game.missionWon) {
            // Time bonus is 3000 minus 3000 / (timeLeft / 1000) times bonusRate / 1000, all in
            // long division; timeLeft 60000 and bonusRate 2000 give 3000 - 50 * 2 = 2900. timeLeft
            // under 1000 divides by zero and throws ArithmeticException.
            this.hudFont
                    .drawText(
                            g,
                            new StringBuffer()
                                    .append(3000L
                                            - 3000L / (this.game.timeLeft / 1000L)
                                            * (this.game.bonusRate / 1000L))
                                    .toString().toCharArray(),
                            166, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            this.hudFont
                    .drawText(g, "0".toCharArray(), 166, y,
                            Graphics.TOP | Graphics.RIGHT);
        }
        y = y + this.hudFontSize * 2;

        // A won mission adds a row with a fixed value of 150.
        if (this.game.missionWon) {
            this.hudFont.setImageIndex(1);
            this.hudFont
                    .drawText(g, this.texts[141].toCharArray(),
                            16 - 6, y, Graphics.TOP
                                    | Graphics.LEFT);
            this.hudFont
                    .setImageIndex(2);
            this.hudFont
                    .drawText(
                            g,
                            new StringBuffer()
                                    .append(50 * 3)
                                    .toString()
                                    .toCharArray(), 166, y,
                            Graphics.TOP | Graphics.RIGHT);
            y = y + this.hudFontSize * 2;
        }

        // Missions 4, 7, 9 and 10 add another fixed 150 row when no enemy got through.
        if ((game.mission == 4
                || game.mission == 7
                || game.mission == 9 || game.mission == 10)
                && this.game.enemiesThrough == 0) {
            this.hudFont.setImageIndex(1);
            this.hudFont
                    .drawText(g, this.texts[142].toCharArray(),
                            16 - 6, y, Graphics.TOP
                                    | Graphics.LEFT);
            this.hudFont
                    .setImageIndex(2);
            this.hudFont
                    .drawText(
                            g,
                            new StringBuffer()
                                    .append(50 * 3)
                                    .toString()
                                    .toCharArray(), 166, y,
                            Graphics.TOP | Graphics.RIGHT);
            y = y + this.hudFontSize * 2;
        }

        resetClip(g);
        // The closing rule reuses whatever colour is current and sits half a line above the next
        // text.
        g.fillRect(x, y - this.hudFontSize / 2, 117, 2);

        this.hudFont.setImageIndex(1);
        int lineCount = (this.hudFont.wrap(this.texts[143].toCharArray(), 146)).length;
        // The wrapped note's height adds one padding more than its lines, and the final bonus is
        // drawn one HUD line below it.
        int th = lineCount * this.hudFontSize + (lineCount + 1) * this.hudFont.bottomPadding;
        this.hudFont.drawWrapped(g, this.texts[143].toCharArray(),
                15, y + 3, 146, th, Graphics.HCENTER | Graphics.TOP);
        y = y
                + (this.hudFontSize + th + 3);

        this.hudFont.setImageIndex(2);
        // The total shown is game.bonus as stored on the canvas, which this method only prints.
        this.hudFont.drawText(g,
                new StringBuffer().append(this.game.bonus).toString().toCharArray(),
                88, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws an image at the left edge, vertically centred, and wraps the string beside it in the
     * HUD font.
     */
    public final void drawImageText(final Graphics g, final Image i,
            final String str) {
        resetClip(g);
        g.drawImage(i, 10, 208 / 2, Graphics.VCENTER | Graphics.LEFT);
        // Wrap width is the screen minus 20 and minus textOffset, so a larger indent also narrows
        // the text.
        int lineCount = (this.hudFont.wrap(str.toCharArray(), 176 - 20
                - this.textOffset)).length;
        // Height follows the intro title rule: one line is exactly hudFontSize, more lines add
        // bottomPadding each; the block is centred as (208 - th) / 2.
        int th = lineCount == 1 ? lineCount * this.hudFontSize : lineCount * (this.hudFont.bottomPadding + this.hudFontSize);
        // All lines from 0 to lineCount are drawn in one page, starting 3 pixels right of the
        // indent.
        this.hudFont.drawWrappedPage(g, str.toCharArray(), 10
                + this.textOffset
                + 3, (208 - th) / 2, 176 - 20 - this.textOffset,
                th, Graphics.TOP | Graphics.LEFT, 0, lineCount);
    }

    /**
     * Draws the win or lose splash with a heading above it, an extra final-victory text when it
     * applies, and a bottom-right label.
     */
    public final void drawOutcome(final Graphics g) {
        resetClip(g);
        this.drawMenuBackground(g);
        g.drawImage(this.splashImage, 176 / 2, 31 + 10, Graphics.HCENTER | Graphics.TOP);
        // A won mission up to 10 shows entry 170; otherwise entry 171 shows only when game.lost is
        // set, so neither flag set leaves no heading.
        if (this.game.missionWon && this.game.mission <= 10) {
            this.hudFont.setImageIndex(2);

            this.hudFont.drawText(g, this.texts[170].toCharArray(), 176 / 2, 31 + 10 - (this.hudFontSize + 2 * this.hudFont.bottomPadding), Graphics.HCENTER
                    | Graphics.VCENTER);
        } else {
            if (this.game.lost) {
                this.hudFont.setImageIndex(2);
                this.hudFont.drawText(g,
                        texts[171].toCharArray(), 176 / 2, 31 + 10 - (this.hudFontSize + 2 * this.hudFont.bottomPadding), Graphics.HCENTER
                                | Graphics.VCENTER);
            }
        }

        // Mission 10 won with no lives left adds entry 98 near the top and entry 172 near the
        // bottom.
        if (this.game.mission == 10 && this.game.missionWon && this.game.lives == 0) {
            this.hudFont.setImageIndex(2);
            this.hudFont
                    .drawText(g, this.texts[98].toCharArray(),
                            176 / 2, 31 + 10 - (this.hudFontSize + this.hudFont.bottomPadding) + 2, Graphics.HCENTER
                                    | Graphics.TOP);

            this.hudFont.drawText(g, this.texts[172].toCharArray(),
                    176 / 2, 208 - 3 * this.hudFontSize + this.hudFont.bottomPadding, Graphics.BOTTOM
                            | Graphics.HCENTER);
        }

        this.hudFont.setImageIndex(1);
        // The label is right-aligned by hand: its measured width is taken from 176 with a 5-pixel
        // margin.
        this.hudFont
                .drawText(
                        g,
                        this.texts[1].toCharArray(),
                        176
                                - this.hudFont.measureText(this.texts[1].toCharArray())
                                - 5, 208 - this.hudFontSize + 4, Graphics.BOTTOM
                                | Graphics.LEFT);
    }

    /**
     * Draws the two cockpit gauges at the bottom corners with a needle in each, layering sprite
     * frames 0 to 3 around the needles, and blinks a HEAT warning when game.heat exceeds 90.
     */
    public final void drawGauges(final Graphics g, final byte cockpitIndex) {

        // Layer 0 goes first so the left needle is drawn over it, and layer 1 covers the needle
        // base afterwards; layers 2 and 3 do the same for the right gauge.
        this.gaugeSprite.drawAtTime(g, cockpitIndex, this.radarX, 0, 208, true, 0);
        // The needle's two base points lie on either side of the pivot (19, 190), from the cosine
        // and sine of 90 minus and 90 plus the heading, scaled by 3 and divided by 10000; its tip
        // is game.needleX, needleY.
        int ex1 = 3 * GameUtils.cos(90 - this.game.heading) / 10000 + 19;
        int ey1 = 3 * GameUtils.sin(90 - this.game.heading) / 10000 + 190;
        int ex2 = 3 * GameUtils.cos(90 + this.game.heading)
                / 10000 + 19;
        int ey2 = 3 * GameUtils.sin(90 + this.game.heading)
                / 10000 + 190;
        resetClip(g);
        g.setColor(0);
        // A black copy shifted 3 pixels right is drawn first as a shadow, then the white needle on
        // top.
        g.fillTriangle(this.game.needleX, this.game.needleY, ex1 + 3, ey1, ex2 + 3,
                ey2);
        g.setColor(255, 255, 255);
        g.fillTriangle(this.game.needleX, this.game.needleY, ex1, ey1, ex2, ey2);
        this.gaugeSprite.drawAtTime(g, 1, this.radarX, 0, 208, true, 0);
        this.gaugeSprite.drawAtTime(g, 2, this.radarX, 176, 208, true, 0);
        // The right needle uses the same method around pivot (158, 190) with gaugeAngle and tip
        // game.gaugeX, gaugeY.
        int hgx1 = 3 * GameUtils.cos(90 - this.game.gaugeAngle) / 10000 + 158;
        int hgy1 = 3 * GameUtils.sin(90 - this.game.gaugeAngle) / 10000 + 190;
        int hgx2 = 3 * GameUtils.cos(90 + this.game.gaugeAngle)
                / 10000 + 158;
        int hgy2 = 3 * GameUtils.sin(90 + this.game.gaugeAngle)
                / 10000 + 190;
        resetClip(g);
        g.setColor(0);
        g.fillTriangle(this.game.gaugeX, this.game.gaugeY, hgx1 + 3, hgy1, hgx2 + 3,
                hgy2);
        g.setColor(255, 255, 255);
        g.fillTriangle(this.game.gaugeX, this.game.gaugeY, hgx1, hgy1, hgx2, hgy2);
        this.gaugeSprite.drawAtTime(g, 3, this.radarX, 176, 208, true, 0);
        // The warning shares the blink timers with the prompts and puts the font back on image
        // index 1 after drawing.
        if (this.game.heat > 90) {
            this.updateCursorBlink();
            if (this.cursorVisible) {
                this.hudFont.setImageIndex(2);
                this.hudFont.drawText(g, "HEAT".toCharArray(),
                        176 - 26,
                        208 - 48 - this.hudFontSize - this.hudFont.bottomPadding, Graphics.HCENTER | Graphics.VCENTER);
                this.hudFont.setImageIndex(1);
            }
        }
    }

    /**
     * Flips cursorVisible when its deadline passes, giving roughly 500 ms on and 500 ms off.
     * Deadlines come from System.currentTimeMillis but are compared with game.time, so the two
     * must use the same clock for that rhythm.
     */
    private void updateCursorBlink() {
        if (!this.cursorVisible) {
            if (this.cursorOffTime < this.game.time) {
                this.cursorOnTime = System.currentTimeMillis() + 500;
                this.cursorVisible = true;
            }
        } else {
            if (this.cursorOnTime < this.game.time) {
                this.cursorOffTime = System.currentTimeMillis() + 500;
                this.cursorVisible = false;
            }
        }
    }

    /** Draws the logo with the cracked-glass overlays. */
    public final void drawLogo(final Graphics g) {
        this.drawMenuBackground(g);
        g.drawImage(this.logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        if (this.crackImage != null) {
            // Each crack overlay is drawn only when its x is not -1, so -1 marks a slot with no
            // crack.
            if (this.game.crackX1 != -1) {
                g.drawImage(crackImage, this.game.crackX1, this.game.crackY1, Graphics.TOP | Graphics.LEFT);
            }
            if (this.game.crackX2 != -1) {
                g.drawImage(crackImage, this.game.crackX2, this.game.crackY2, Graphics.TOP | Graphics.LEFT);
            }
            if (this.game.crackX3 != -1) {
                g.drawImage(crackImage, this.game.crackX3, this.game.crackY3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // dibujar entorno
    public final void drawScene(final Graphics g, final Aircraft[] planes,
            final Vehicle[] ground, final Aircraft player,
            final PlayerPlane context) {
        // Camera position and bomb count come from the player context; all world positions below
        // are drawn relative to this camera.
        final int vx = context.camX;
        final int vy = context.camY;
        final byte n = context.bombs;

        resetClip(g);

        // exterior
        g.setColor(0x00000000);
        // Layers are painted back to front: ground, night overlay, lower clouds, planes, player,
        // upper clouds, then arrows, HUD and cracked glass on top, so moving a call changes what
        // covers what.
        g.drawRect(0, 0, 176 - 1, 208 - 1);
        resetClip(g);

        // humo
        if (this.game.mission == 8 || this.game.mission == 5) {
            this.game.smoke.draw(g, vx, vy);
        }

        // blancos terrestres
        if (this.game.ground != null) {
            // Tracks are drawn before the ground so vehicles and craters cover them.
            this.drawTracks(g, vx, vy, this.game.ground);
        }

        // The player context draws the ground layer with craters, bombs and explosions.
        context.draw(g, ground, this.craterImage, this.bombSprite, this.glowExplosionSprite, this.game.time);

        // capas de terrestre
        if (this.game.mission == 3 || this.game.mission == 4 || this.game.mission == 9) {
            // In missions 3, 4 and 9 vehicles are drawn here, under the night overlay and clouds;
            // other missions draw them later above the planes, and mission 6 skips them in both
            // places.
            this.drawVehicles(g, ground, vx, vy);
        }

        // overlay nocturno
        if (context.overlay) {

            // Night tiles cover everything drawn so far, so later layers stay unshaded.
            g.setClip(0, 0, 176, 208);
            tileImage(g, 0, 0, 176, 208, nightImage, 0x20);
        }

        if (this.birdSprite != null) {
            this.drawBirds(g);
        }
        // The lower cloud layer sits under the planes; the upper layer is drawn after the player.
        this.drawClouds(g, false);

        this.drawPlanes(g, planes, vx, vy);
        if (this.game.mission != 3 && this.game.mission != 4
                && this.game.mission != 6 && this.game.mission != 9) {
            this.drawVehicles(g, ground, vx, vy);
        }
        // A player in state 3 is not drawn at all.
        if (player.state != 3) {

            this.drawPlayerPlane(g, vx, vy, player);
        }

        // nubes
        this.drawClouds(g, true);
        // capas del jugador

        this.drawPlaneArrows(g, game.player, planes, vx, vy);
        // Edge arrows come after all scene layers so they stay visible on top.
        this.drawVehicleArrows(g, player, ground, vx, vy);

        // blanco
        if (this.game.mission != 0 && this.game.showHud && this.game.world.targetState == 0) {
            // The target arrow shows only outside mission 0, with the HUD on and while the world's
            // target state is 0.
            this.drawTarget(g, player, this.game.targetX, this.game.targetY, vx, vy);
        }

        // iconografía
        if (this.game.showHud) {
            // Bomb icons start at (10, 10); bombCount is passed as the sprite type, so only a
            // value of 0 draws icons.
            this.drawBombIcons(g, n, 10, 10, this.game.showBombs,
                    this.game.time, this.game.bombStart, this.game.bombCount);
        }

        resetClip(g);
        // Cracked glass goes last so it covers the whole scene.
        this.drawCrack(g);
    }

    /**
     * Draws an aircraft with its shadow and effects.
     *
     * @param g Graphics object
     * @param vx Viewport X position
     * @param vy Viewport Y position
     * @param wp Aircraft to draw
     */
    private void drawPlayerPlane(final Graphics g, final int vx, final int vy, final Aircraft wp) {
        // State 4 draws only effects, with no plane body; any other state draws the plane and,
        // outside game states 16, 24 and 27, its shadow, shots and effects.
        if (wp.state != 4) {
            wp.draw(g, vx, vy);
            // sombra
            if (this.game.state != 16 && this.game.state != 24
                    && this.game.state != 27) {
                wp.drawWithEffects(g, this.shadowSprite,
                        this.planeEffectSprite, this.shotSprite, this.glowExplosionSprite, vx, vy);
            }
        } else {
            wp.drawEffects(g, this.planeEffectSprite,
                    this.fireballSprite, this.glowExplosionSprite, vx, vy);
        }
    }

    /**
     * Display information (footprint) beneath ground target
     */
    private void drawTracks(final Graphics g, final int vx, final int vy, final Vehicle[] vehicles) {
        for (int i = 0; i < vehicles.length; i++) {
            // Only vehicles with hp 0 leave tracks, and only once the footprint image is loaded.
            if (vehicles[i].hp == 0 && footprintImage != null) {
                int ex = (vehicles[i].posX - vx)
                        / 10000;
                int ey = (vehicles[i].posY - vy)
                        / 10000;
                // Screen x is the world offset in pixels plus 2, and the strip is pulled left by
                // tankFrames to line up with the tank.
                ex += 2;
                // angleIndex 0 clips the strip from the vehicle down to the bottom of the screen;
                // angleIndex 2 clips it from the top down to the vehicle. Other angles draw no
                // track.
                if (vehicles[i].angleIndex == 0) {
                    g.setClip(ex - tankFrames, ey, 20, 208);
                    drawVerticalTiles(g, ex - tankFrames, 0, 208,
                            footprintImage, footprintHeight);
                }
                if (vehicles[i].angleIndex == 2) {
                    g.setClip(ex - tankFrames, 0, 20, ey);
                    drawVerticalTiles(g, ex - tankFrames, 0, 208,
                            footprintImage, footprintHeight);
                }
            }
        }
    }

    /**
     * Gives each enemy plane not in state 3 or 5 a red edge arrow; drawEdgeArrow decides whether
     * it is off screen.
     */
    private void drawPlaneArrows(final Graphics g, final Aircraft plane,
            final Aircraft[] enemies, final int vx, final int vy) {
        resetClip(g);
        // draw label for enemies
        for (int i = 0; i < this.planeCount; i++) {
            if (enemies[i].state != 3
                    && enemies[i].state != 5) {
                this.drawEdgeArrow(g, enemies[i].x,
                        enemies[i].y, vx, vy, plane, 0xFF0000, false);
            }
        }
    }

    private void drawVehicleArrows(final Graphics g, final Aircraft plane,
            final Vehicle[] ground, final int vx, final int vy) {
        resetClip(g);
        // draw label for enemies
        for (int i = 0; i < this.groundCount; i++) {
            // Ground units with hp exactly 20 or 30 get no arrow, nor do units in state 3 or 5;
            // the rest get a blue arrow.
            if (ground[i].state != 3
                    && ground[i].state != 5
                    && ground[i].hp != 20 && ground[i].hp != 30) {
                this.drawEdgeArrow(g, ground[i].posX,
                        ground[i].posY, vx, vy, plane, 0xFF, false);
            }
        }
    }

    private void drawTarget(final Graphics g, final Aircraft player,
            final int gwx, final int gwy, final int vx, final int vy) {
        resetClip(g);
        // The mission target passes filled as true, which makes drawEdgeArrow draw its gold arrow
        // even while the target is on screen.
        this.drawEdgeArrow(g, gwx, gwy, vx, vy, player, 0xEAC553, true);
    }

    /**
     * Places a triangle on the screen edge that faces the point (gx, gy), pointing toward it, with
     * a length from its distance to the player. It draws nothing for on-screen points unless
     * filled is true.
     */
    private void drawEdgeArrow(final Graphics g, final int gx, final int gy, final int vx, final int vy, final Aircraft player,
            final int color, final boolean filled) {
        int px = 0;
        int py = 0;
        int dir = 0;
        // off-screen (or forced) targets get an arrow at the screen edge
        if (!PlayerPlane.inBounds(gx / 10000, gy / 10000, vx, vy, 10) || filled) {
            // The player's sector for the point picks the edge. Diagonal sectors compare
            // horizontal and vertical distance: wider than tall uses a side edge with y clamped to
            // 10 or 198, else the top or bottom edge with x clamped.
            switch (player.sectorAt(gx, gy)) {
            case 0: // N
                px = (gx - vx) / 10000;
                py = 10;
                dir = 0;
                break;
            case 1: // NE
                // Example: a point 100 px right and 40 px up is wider than tall, so the arrow goes
                // on the right edge at x 166 pointing right, at the point's screen y or 10 if that
                // is above the screen.
                if (Math.abs(player.x - gx)
                        - Math.abs(gy - player.y) > 0) {
                    if ((gy - vy) / 10000 < 0) {
                        py = 10;
                    } else {
                        py = (gy - vy)
                                / 10000;
                    }
                    px = 166;
                    dir = 2;
                } else {
                    if ((gx - vx) / 10000 > 176) {
                        px = 166;
                        py = 10;
                        dir = 0;
                    } else {
                        px = (gx - vx)
                                / 10000;
                        py = 10;
                        dir = 0;
                    }
                }
                break;
            case 2: // E
                px = 166;
                py = (gy - vy) / 10000;
                dir = 2;
                break;
            case 3: // SE
                if (Math.abs(player.x - gx)
                        - Math.abs(gy - player.y) > 0) {
                    if ((gy - vy) / 10000 > 208) {
                        py = 198;
                    } else {
                        py = (gy - vy)
                                / 10000;
                    }
                    px = 166;
                    dir = 2;
                } else {
                    if ((gx - vx) / 10000 > 176) {
                        px = 166;
                    } else {
                        px = (gx - vx)
                                / 10000;
                    }
                    py = 198;
                    dir = 3;
                }
                break;
            case 4: // S
                px = (gx - vx) / 10000;
                py = 198;
                dir = 3;
                break;
            case 5: // SW
                if (Math.abs(player.x - gx)
                        - Math.abs(gy - player.y) > 0) {
                    if ((gy - vy) / 10000 > 208) {
                        py = 198;
                    } else {
                        py = (gy - vy)
                                / 10000;
                    }
                    px = 10;
                    dir = 1;
                } else {
                    if ((gx - vx) / 10000 < 0) {
                        px = 10;
                    } else {
                        px = (gx - vx)
                                / 10000;
                    }
                    py = 198;
                    dir = 3;
                }
                break;
            case 6: // W
                px = 10;
                py = (gy - vy) / 10000;
                dir = 1;
                break;
            case 7: // NW
                if (Math.abs(player.x - gx)
                        - Math.abs(gy - player.y) > 0) {
                    if ((gy - vy) / 10000 < 0) {
                        py = 10;
                    } else {
                        py = (gy - vy)
                                / 10000;
                    }
                    px = 10;
                    dir = 1;
                } else {
                    if ((gx - vx) / 10000 < 0) {
                        px = 10;
                    } else {
                        px = (gx - vx)
                                / 10000;
                    }
                    py = 10;
                    dir = 0;
                }
                break;
            }
            // Closer points get longer arrows, see arrowLength.
            int length = arrowLength(gx, gy,
                    player);
            // keep bottom arrows clear of the side gauges
            if ((px < 70 || px > 116) && py == 198) {
                // Bottom arrows outside x 70 to 116 are lifted from 198 to 143 so they do not sit
                // on the corner gauges.
                py -= 55;
            }
            drawTriangle(g, px, py, color, 10, length,
                    dir);
        }
    }

    /**
     * Maps the distance between a point and the player's plane to an arrow length.
     *
     * @param x the X position
     * @param y the Y position
     * @param player the player's plane
     * @return the arrow length
     */
    private static int arrowLength(final int x, final int y,
            final Aircraft player) {
        // Uses the sum of the x and y distances in pixels, not a true distance, and maps it to
        // four lengths: up to 176 gives 15, up to 264 gives 7, up to 352 gives 5, beyond gives 3.
        // A point 200 px right and 100 px up, 300 total, gets 5.
        int distSquaredY = (Math.abs(x - player.x) + Math.abs(y - player.y))
                / 10000;
        if (distSquaredY > 176) {
            if (distSquaredY > 264) {
                if (distSquaredY > 352) {
                    distSquaredY = 3;
                } else {
                    distSquaredY = 5;
                }
            } else {
                distSquaredY = 7;
            }
        } else {
            distSquaredY = 15;
        }
        return distSquaredY;
    }

    private void drawBirds(final Graphics g) {
        // The flock's screen position is its scroll counter minus the camera in pixels, so it
        // moves with the world as the camera pans.
        final int vx = this.scrollX
                - this.game.world.camX
                / 10000;
        final int vy = this.scrollY
                - this.game.world.camY
                / 10000;
        this.birdSprite.drawAtTime(g, 0, this.game.time, vx, vy, true, 0);
        // Both counters drop by one per frame, drifting the flock up and left, and wrap to the
        // map's pixel width or height once they fall below 0.
        scrollX--;
        if (scrollX < 0) scrollX =
                this.game.world.mapCols
                        * this.game.world.tileWidth;
        scrollY--;
        if (scrollY < 0) scrollY =
                this.game.world.mapRows
                        * this.game.world.tileHeight;
    }

    /**
     * Draws one of two layers of 40 clouds, upper or lower, each with its own position arrays but
     * sharing the per-cloud frame array.
     */
    private void drawClouds(final Graphics g, final boolean upper) {
        if (this.cloudSprite != null) {
            int vx = 0;
            int vy = 0;

            // The clip is widened past the screen to x -140 and y -100 so large cloud frames
            // anchored off screen still draw their visible part.
            g.setClip(-140, -100, 316, 308);
            if (upper) {
                for (int i = 0; i < 40; ++i) {
                    vx = this.game.world.cloudX1[i]
                            - this.game.world.camX
                            / 10000;
                    vy = this.game.world.cloudY1[i]
                            - this.game.world.camY
                            / 10000;
                    // Clouds whose screen position lies outside -140 to 316 horizontally or -78 to
                    // 286 vertically are skipped.
                    if (vx > -140
                            && vx < 316
                            && vy > -78
                            && vy < 286) {
                        this.cloudSprite.drawFrame(g, this.game.world.cloudFrame[i], vx, vy, 0);
                    }
                }
            } else {
                for (int i = 0; i < 40; ++i) {
                    vx = this.game.world.cloudX2[i]
                            - this.game.world.camX
                            / 10000;
                    vy = this.game.world.cloudY2[i]
                            - this.game.world.camY
                            / 10000;
                    if (vx > -140
                            && vx < 316
                            && vy > -78
                            && vy < 286) {

                        this.cloudSprite.drawFrame(
                                g,
                                this.game.world.cloudFrame[i],
                                vx, vy,
                                0);
                    }
                }
            }
        }
    }

    /**
     * Draw the image, repeating vertically.
     *
     * @param g the graphics object
     * @param x the X position
     * @param y the Y position
     * @param h the height
     * @param image the image to draw
     * @param tile the tile size
     */
    private static void drawVerticalTiles(final Graphics g, final int x, final int y, final int h,
            final Image image, final int tile) {
        // Stacks the image every tile pixels from y to just past y + h and relies on the caller's
        // clip to trim it; x stays fixed.
        for (int ty = y; ty <= y + h + tile; ty += tile) {
            g.drawImage(image, x, ty, 0x14);
        }
    }

    private void drawPlanes(final Graphics g, final Aircraft[] planes, final int vx,
            final int vy) {

        for (int i = 0; i < this.planeCount; ++i) {
            // Planes in state 3 or 5, or outside the view check, skip the body and shadow through
            // the labelled break.
            RUN: if (planes[i].state != 3 && planes[i].state != 5) {
                if (!PlayerPlane.inBounds(this.game.planes[i].x
                        / 10000,
                        this.game.planes[i].y
                                / 10000, vx, vy, -1)) {
                    break RUN;
                }

                planes[i].draw(g, vx, vy);
                // Shadow, shots and effects are left out in game states 16 and 24.
                if (this.game.state != 16 && this.game.state != 24) {

                    planes[i].drawWithEffects(g, this.shadowSprite,
                            this.planeEffectSprite, this.shotSprite, this.glowExplosionSprite,
                            vx, vy);
                }
            }
            // drawEffects runs for every plane, including those skipped above for state or
            // position, so their effect animations are still drawn.
            planes[i].drawEffects(g, this.planeEffectSprite,
                    this.fireballSprite, this.glowExplosionSprite, vx, vy);
        }
    }

    private void drawVehicles(final Graphics g, final Vehicle[] ground, final int vx,
            final int vy) {

        for (int i = 0; i < this.groundCount; ++i) {
            // Same rules as drawPlanes: vehicles in state 3 or 5 or outside the view skip the
            // body, the bomber shadow and the sprite effects.
            RUN: if (ground[i].state != 3
                    && ground[i].state != 5) {
                // verificar límites
                if (!PlayerPlane.inBounds(this.game.ground[i].posX
                        / 10000,
                        this.game.ground[i].posY
                                / 10000, vx, vy, -1)) {
                    break RUN;
                }
                ground[i].draw(g, vx, vy);
                ground[i]
                        .paintSprite(g,
                                this.bomberShadowImage,
                                this.planeEffectSprite, this.glowExplosionSprite, vx, vy);
            }
            // paint runs for every vehicle regardless of state or position.
            ground[i].paint(g, this.planeEffectSprite,
                    this.glowExplosionSprite, vx, vy);
        }
    }

    /**
     * Draw tiled frame.
     *
     * @param g the graphics object
     * @param x the X position
     * @param y the Y position
     * @param width the width
     * @param height the height
     * @param ignoreRight skip the right edge
     * @param image the image to tile
     */
    private void drawTiledFrame(final Graphics g, final int x, final int y,
            final int width, final int height, final boolean ignoreRight, final Image image) {
        // b and c = tile size
        final int halfW = width - borderWidth * 2;
        // Middle sizes are the frame and image sizes minus both borders; width 146 with
        // borderWidth 12 leaves 122 pixels to fill.
        final int halfH = height - borderWidth * 2;
        final int b = image.getWidth() - borderWidth * 2;
        final int c = image.getHeight() - borderWidth * 2;
        // j walks across the top and bottom edges and y2 is the top of the bottom border strip.
        int j = x + borderWidth;
        int y2 = y + height - borderWidth;
        int k;
        int tw;

        // tileTop and tileBottom
        for (int i = 0; i <= halfW / b; i++) {
            // The last tile is trimmed to the space left: with b 16, 122 needs 8 tiles, the 8th
            // starts at x + 124 and gets 134 - 124 = 10 pixels. An exact fit makes one extra pass
            // with width 0, which draws nothing.
            if (j + b >= x + width - borderWidth) {
                tw = x + width - borderWidth - j;
            } else {
                tw = b;
            }

            // top
            g.setClip(j, y, tw, borderWidth);
            // The image is shifted left by borderWidth so its top middle section falls inside the
            // clip; the bottom edge shifts up so the image's bottom border lands in the strip.
            g.drawImage(image, j - borderWidth, y, 0x14);

            g.setClip(j, y2, tw, borderWidth);
            g.drawImage(image, j - borderWidth, y2
                    - (image.getHeight() - borderWidth), 0x14);

            j += b;
        }

        // tileLeftAndRightEdges
        j = x + width - borderWidth;
        // Left and right edges walk down the frame the same way, trimming the last tile to the
        // remaining height.
        k = y + borderWidth;
        int th;

        for (int i = 0; i <= halfH / c; i++) {

            if (k + c >= y + height - borderWidth) {
                th = y + height - borderWidth - k;
            } else {
                th = c;
            }

            // left
            g.setClip(x, k, borderWidth, th);
            g.drawImage(image, x, k - borderWidth, 0x14);

            if (!ignoreRight) {
                g.setClip(j, k, borderWidth, th);
                // The right edge uses the image's right border by shifting the image so that
                // border lines up with column j.
                g.drawImage(image, j - (image.getWidth() - borderWidth), k - borderWidth, 0x14);
            }
            k += c;
        }

        // corners
        k = y + height - borderWidth;

        // top-left
        g.setClip(x, y, borderWidth, borderWidth);
        // Corners are each clipped to one borderWidth square and take the matching corner of the
        // image; the right corners are skipped when ignoreRight is true.
        g.drawImage(image, x, y, 0x14);

        g.setClip(x, k, borderWidth, borderWidth);
        g.drawImage(image, x, k - (image.getWidth() - borderWidth),
                0x14);

        if (!ignoreRight) {
            j = x + width - borderWidth;
            g.setClip(j, y, borderWidth, borderWidth);
            g.drawImage(image, j - (image.getWidth() - borderWidth), y,
                    0x14);

            g.setClip(j, k, borderWidth, borderWidth);
            g.drawImage(image, j - (image.getWidth() - borderWidth),
                    k - (image.getWidth() - borderWidth), 0x14);
        }

        // tileBackground
        k = y + borderWidth;

        // rows
        for (int e = 0; e <= halfH / c; e++) {

            // The middle is filled row by row with the image's middle section, each cell clipped
            // and trimmed like the edges.
            j = x + borderWidth;

            // columns
            for (int i = 0; i <= halfW / b; i++) {

                if (j + b >= x + width - borderWidth) {
                    tw = x + width - borderWidth - j;
                } else {
                    tw = b;
                }
                if (k + c >= y + height - borderWidth) {
                    th = y + height - borderWidth - k;
                } else {
                    th = c;
                }
                g.setClip(j, k, tw, th);
                g.drawImage(image, j - borderWidth, k - borderWidth, 0x14);
                j = j + b;
            }

            k += c;
        }
    }

    /**
     * Restores the full-screen clip; many methods call it first because a clip set by earlier
     * drawing stays on the Graphics and would hide their output.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }
}
