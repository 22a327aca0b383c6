package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Gestion de renderizado del juego en pantalla y carga recursos
// Organiza y almacena las imágenes, sprites y fuentes
public final class GameScreenRenderer {
    // Referencia al canvas
    private GameCanvas game;

    // Imágenes para la interfaz
    private Image logoImage = null;
    /**
     * Mission map shown on the intro screen. Its size is cached in barWidth and barHeight when
     * load step 23 reads it.
     */
    private Image frameImage = null;

    // Imágenes de elementos del escenario
    public Image craterImage = null;
    public Image transImage = null;
    public Image nightImage = null;
    public Image huellaImage = null;
    /**
     * Horizontal offset for the huella strips. Load step 63 takes it from the tank sprite's widest
     * frame.
     */
    public int tankHeight = 0;

    // Imágenes para ventanas auxiliares
    private Image popupImage = null;

    // Imágenes de vehículos y aeronaves
    public Image b17Image = null;
    public Image dirigibleLargeImage = null;
    public Image dirigibleSmallImage = null;
    public Image lanchaImage = null;
    public Image c47Image = null;
    public Image shadowBomberImage = null;

    /**
     * Size in pixels of each border and corner slice that drawPanel cuts from a panel image.
     */
    public byte borderSize = 12;

    // Imágenes para pantallas especiales
    public Image splashCoverImage = null;
    public Image bgImage = null;
    public Image flagImage = null;
    public Image aceImage = null;
    public Image flagMask = null;
    public Image menuFrame = null;

    /**
     * Extra left offset and width reduction for the text in drawLogoImage.
     */
    public byte mode = 0;

    // Sprites de elementos del juego
    private AnimatedSprite explosionSprite = null;
    private AnimatedSprite shadowSprite = null;
    private AnimatedSprite cloudSprite = null;
    private AnimatedSprite searchlightSprite = null;
    private AnimatedSprite iconoSprite = null;
    public AnimatedSprite reserved = null;
    public AnimatedSprite planeEffectSprite = null;
    public AnimatedSprite effectsSprite = null;
    public AnimatedSprite bombSprite = null;
    public AnimatedSprite craftSprite = null;
    public AnimatedSprite flakExplosionSprite = null;
    public AnimatedSprite tankSprite = null;
    public AnimatedSprite bf109Sprite = null;
    public AnimatedSprite spitfireSprite = null;
    public AnimatedSprite p40Sprite = null;
    public AnimatedSprite zeroSprite = null;

    /**
     * Number of game.planes entries that drawing, edge markers and release step 3 walk. The array
     * must hold at least this many non-null entries.
     */
    public int planeCount;
    /**
     * Number of game.ground entries walked the same way. The ground array must hold at least this
     * many non-null entries.
     */
    public int enemyCount;

    /**
     * Vertical offset shared by the intro and compass screens. The intro title moves at half this
     * rate.
     */
    private short scrollY = 0;

    private short barHeight = 0;
    private short barWidth = 0;
    private byte iconWidth = 0;
    private byte iconHeight = 0;

    // Control del efecto de escritura (typing)
    public static int typeDelay = 80;
    /**
     * Game time after which the next character may appear.
     */
    private long typeNextTime = 0L;
    public int introCharsShown = 0;
    public int creditsCharsShown = 0;
    public boolean typingDone = false;

    /**
     * Per-frame step of the menu arrows. drawHealthBarsTitle shrinks it by a third each frame.
     */
    public int scrollSpeed;
    public int arrowLeftX;
    public int arrowRightX;

    public int cornerSize = 8;
    public int rowHeight = 20;

    //todos los textos
    public String[] texts = null;

    //opciones
    public String[] menuItems = null;

    public int menuItemWidth;

    // Fuentes bitmap de diferentes tamaños
    public BitmapFont smallFont;
    public BitmapFont largeFont;
    public BitmapFont mediumFont;

    // Alturas de línea de las fuentes
    public int titleHeight;
    public int lineSpacing;
    public int largeLineSpacing;
    public int mediumLineSpacing;

    // Reproductor de música y sonidos
    public SoundPlayer musicPlayer = new SoundPlayer();

    /**
     * Handles returned by SoundPlayer.loadSound. -1 means not loaded. game.playingMusic uses -1
     * for nothing playing.
     */
    public int menuTrack = -1;
    public int trackA;
    public int trackB;
    public int trackC;
    public int trackD;
    public int trackE;
    public int trackF;
    public int winTrack = -1;
    public int loseTrack = -1;
    public int percussionTrack = -1;
    public int trackAlt = -1;

    /**
     * One blink state serves every flashing prompt, so all of them flash in step.
     */
    private boolean cursorVisible = false;
    private long cursorOnUntil = 0L;
    private long cursorOffUntil = 0L;
    public ResourceLoader resourceLoader;
    /**
     * Progress counter advanced by both loadResource and releaseResource, never past loadTotal.
     */
    public int loadStep;

    public int loadTotal = 0;

    /**
     * Huella image size cast to byte, so the image must be at most 127 pixels on each side.
     */
    public byte huellaWidth = 0;
    public byte huellaHeight = 0;

    /**
     * Top of the menu frame image, which is drawn with anchor TOP|HCENTER.
     */
    public byte menuY = 10;

    public String introText;
    public String visibleIntroText;
    public String creditsText;
    public String visibleCreditsText;

    public int textBoxY;

    public String briefingText;
    public String helpText;
    public int textBoxHeight;
    public int searchX;
    public int searchY;

    // Constructor - recibe referencia al canvas principal
    public GameScreenRenderer(GameCanvas game) {
        // One loader serves the renderer's whole lifetime. Every stream-based resource is opened
        // through it.
        this.game = game;
        resourceLoader = new ResourceLoader();
    }

    // Carga todos los textos desde el archivo de idioma
    public final void loadStrings() {
        // Reads 180 strings, so every texts index used in this class must stay below 180.
        texts = GameUtils.readStringArray(resourceLoader.openResourceStream("idioma.dat"), 180);
        // The briefing joins entries 42 to 46 with newlines, so the wrapper starts a new line for
        // each entry.
        briefingText = new StringBuffer().append(texts[42]).append("\n").append(texts[43]).append("\n").append(texts[44]).append("\n")
                .append(texts[45]).append("\n").append(texts[46]).toString();
        // Help joins entries 133 to 135 the same way.
        helpText = new StringBuffer().append(texts[133]).append("\n").append(texts[134]).append("\n").append(texts[135]).toString();
        // Entry 92 holds placeholders that are replaced in place here. drawHelpHint shows the
        // result.
        texts[92] = GameUtils.replace(texts[92], "$SRL$", "LQLGKU900");
        // The version comes from the MIDlet-Version attribute, so game.midlet must already be set.
        texts[92] = GameUtils.replace(texts[92], "$VERSION$", game.midlet.getAppProperty("MIDlet-Version"));
    }

    // Carga un recurso específico según el paso de carga actual
    public final void loadResource(int step) {
        // Step numbers match releaseResource, so a resource loaded at step n is freed by step n
        // there. A step with no case only advances the counter and repaints.
        switch (step) {
            case 0:
                logoImage = ResourceLoader.loadImage("logo.png");
                break;
            case 1:
                shadowSprite = new AnimatedSprite(resourceLoader.openResourceStream("sombra.lqa"));
                break;
            case 5:
                planeEffectSprite = new AnimatedSprite(resourceLoader.openResourceStream("planeEfects.lqa"));
                break;
            case 7:
                popupImage = ResourceLoader.loadImage("popup1.png");
                break;
            case 8:
                splashCoverImage = ResourceLoader.loadImage("splash_cover.png");
                break;
            case 10:
                // lineSpacing mirrors this font's topPadding, and most layouts below are computed
                // from it.
                smallFont = new BitmapFont(resourceLoader.openResourceStream("1942.ssf"), new int[][]{new int[]{12823166}, new int[]{16758016}});
                lineSpacing = smallFont.topPadding;
                "W".toCharArray();
                break;
            case 12:
                lanchaImage = ResourceLoader.loadImage("lancha.png");
                break;
            case 14:
                menuFrame = ResourceLoader.loadImage("menu_b.png");
                break;
            case 19:
                // The large font is built here with its own colours. Step 23 builds a fallback
                // only if this step has not run.
                largeFont = new BitmapFont(resourceLoader.openResourceStream("diary.ssf"), new int[][]{new int[]{16777215}, new int[]{16758272}});
                largeLineSpacing = largeFont.topPadding;
                "W".toCharArray();
                break;
            case 20:
                // The medium font's line spacing drives the panels, results and HUD text.
                mediumFont = new BitmapFont(resourceLoader.openResourceStream("ateam.ssf"), new int[][]{new int[]{16777215}, new int[]{16758016}});
                mediumLineSpacing = mediumFont.topPadding;
                "W".toCharArray();
                break;
            case 23:
                // Keeps a largeFont built by step 19 and its colours. Only when none exists is a
                // fallback created.
                if (largeFont == null) {
                    largeFont = new BitmapFont(resourceLoader.openResourceStream("diary.ssf"), new int[][]{new int[]{16777215}, new int[]{0}});
                    largeLineSpacing = largeFont.topPadding;
                }
                // Mission 6 uses the map of mission 7. Every other mission loads map<mission>.png.
                if (game.mission != 6) {
                    frameImage = ResourceLoader.loadImage("map" + game.mission + ".png");
                } else {
                    frameImage = ResourceLoader.loadImage("map7.png");
                }
                // drawIntro outlines the map using these values, so they must be read right after
                // the image loads.
                barHeight = (short) frameImage.getHeight();
                barWidth = (short) frameImage.getWidth();
                break;
            case 25:
                explosionSprite = new AnimatedSprite(resourceLoader.openResourceStream("disparos.lqa"));
                break;
            case 27:
                ResourceLoader.loadImage("splash_die.png");
                break;
            case 29:
                bombSprite = new AnimatedSprite(resourceLoader.openResourceStream("bomba.lqa"));
                // The 15-slot bomb arrays are allocated only when absent and otherwise reused.
                // Release step 29 nulls them, so the next load allocates fresh ones.
                if (game.world.bombX == null) {
                    game.world.bombX = new int[15];
                    game.world.bombY = new int[15];
                    game.world.bombDelay = new int[15];
                    game.world.bombPhase = new int[15];
                    game.world.bombSpawn = new long[15];
                    game.world.bombStart = new long[15];
                    game.world.bombEnd = new long[15];
                    game.world.bombLife = new long[15];
                    game.world.bombActive = new boolean[15];
                }
                // Clears the slots whether they were just created or left over from a previous
                // mission.
                game.world.resetBombs();
                craterImage = ResourceLoader.loadImage("crater.png");
                break;
            case 31:
                ResourceLoader.loadImage("cruzroja.png");
                break;
            case 32:
                // Music steps do nothing when there is no player, so the handle keeps its previous
                // value.
                if (musicPlayer != null) {
                    menuTrack = musicPlayer.loadSound(ResourceLoader.readResourceBytes("menu.mid"), 0);
                }
                break;
            case 33:
                if (musicPlayer != null) {
                    percussionTrack = musicPlayer.loadSound(ResourceLoader.readResourceBytes("percusion.mid"), 0);
                }
                break;
            case 34:
                if (musicPlayer != null) {
                    winTrack = musicPlayer.loadSound(ResourceLoader.readResourceBytes("win.mid"), 0);
                }
                break;
            case 35:
                if (musicPlayer != null) {
                    loseTrack = musicPlayer.loadSound(ResourceLoader.readResourceBytes("lose.mid"), 0);
                }
                break;
            case 43:
                if (musicPlayer != null) {
                    // Unlike the other tracks, this one is read by absolute path through GameUtils
                    // with a different last argument. Release step 43 unloads it instead of just
                    // stopping it.
                    trackF = musicPlayer.loadSound(GameUtils.readResourceBytes("/1942.3gp"), 4);
                }
                break;
            case 44:
                iconoSprite = new AnimatedSprite(resourceLoader.openResourceStream("iconoBomba.lqa"));
                // Icon size is taken from frame 0 and cast to byte, so it must stay below 128.
                iconWidth = (byte) iconoSprite.getMaxWidth(0);
                iconHeight = (byte) iconoSprite.getMaxHeight(0);
                break;
            case 45:
                // Missions outside 1..10 get the same flag as mission 6.
                switch (game.mission) {
                    case 1:
                        flagImage = ResourceLoader.loadImage("britishc.png");
                        break;
                    case 2:
                        flagImage = ResourceLoader.loadImage("germanc.png");
                        break;
                    case 3:
                        flagImage = ResourceLoader.loadImage("britishp.png");
                        break;
                    case 4:
                        flagImage = ResourceLoader.loadImage("germanp.png");
                        break;
                    case 5:
                        flagImage = ResourceLoader.loadImage("japanp.png");
                        break;
                    case 6:
                        flagImage = ResourceLoader.loadImage("usac.png");
                        break;
                    case 7:
                        flagImage = ResourceLoader.loadImage("usap.png");
                        break;
                    case 8:
                        flagImage = ResourceLoader.loadImage("japanc.png");
                        break;
                    case 9:
                        flagImage = ResourceLoader.loadImage("british.png");
                        break;
                    case 10:
                        flagImage = ResourceLoader.loadImage("usa.png");
                        break;
                    default:
                        flagImage = ResourceLoader.loadImage("usac.png");
                        break;
                }
                break;
            case 46:
                aceImage = ResourceLoader.loadImage("ace.png");
                break;
            case 47:
                bf109Sprite = new AnimatedSprite(resourceLoader.openResourceStream("bf109.lqa"));
                break;
            case 48:
                spitfireSprite = new AnimatedSprite(resourceLoader.openResourceStream("spitfire.lqa"));
                break;
            case 49:
                p40Sprite = new AnimatedSprite(resourceLoader.openResourceStream("P40.lqa"));
                break;
            case 50:
                zeroSprite = new AnimatedSprite(resourceLoader.openResourceStream("Zero.lqa"));
                break;
            case 51:
                b17Image = ResourceLoader.loadImage("B17.png");
                break;
            case 52:
                c47Image = ResourceLoader.loadImage("C47.png");
                break;
            case 53:
                // Shares the world's sprite instead of loading a copy. Release step 53 only drops
                // this reference.
                craftSprite = game.world.sprites[1];
                break;
            case 54:
                ResourceLoader.loadImage("Do17.png");
                break;
            case 55:
                dirigibleSmallImage = ResourceLoader.loadImage("dirigiblepequenno.png");
                dirigibleLargeImage = ResourceLoader.loadImage("dirigiblegrande.png");
                break;
            case 56:
                ResourceLoader.loadImage("splash_win.png");
                break;
            case 57:
                shadowBomberImage = ResourceLoader.loadImage("sombra_bombardero.png");
                break;
            case 58:
                huellaImage = ResourceLoader.loadImage("huella.png");
                // The height becomes the step between repeated huella images. It must be positive
                // or drawVerticalTiles never ends.
                huellaHeight = (byte) huellaImage.getHeight();
                huellaWidth = (byte) huellaImage.getWidth();
                break;
            case 59:
                nightImage = ResourceLoader.loadImage("night.png");
                break;
            case 60:
                transImage = ResourceLoader.loadImage("trans.png");
                break;
            case 62:
                flakExplosionSprite = new AnimatedSprite(resourceLoader.openResourceStream("explosion-antiaerea.lqa"));
                break;
            case 63:
                tankSprite = new AnimatedSprite(resourceLoader.openResourceStream("tank.lqa"));
                // Uses the widest frame's width. drawEnemyShadows shifts the huella strip left by
                // this amount.
                tankHeight = tankSprite.getMaxWidth(0);
                break;
            case 64:
                new AnimatedSprite(resourceLoader.openResourceStream("train.lqa"));
                break;
            default:
                break;
        }
        // Capping at loadTotal keeps the counter from running past the end when extra steps are
        // called.
        if (loadStep < loadTotal) {
            loadStep++;
        }
        // Repainting and servicing after each step lets the loading screen advance between steps.
        // drawStats reads loadStep for its dots.
        game.flush();
        game.repaint();
        game.serviceRepaints();
    }

    // Dibuja íconos de bombas (solo para el tipo 0)
    private void drawPlaneIcons(Graphics graphics, byte count, int x, int y, boolean isActive, long frameA, long frameB, byte type) {
        // Only type 0 draws anything. Icons sit 10 pixels right of x and repeat every iconWidth.
        // With iconWidth 12 and x 10, icon 2 starts at 10 + 24 + 10 = 44.
        resetClip(graphics);
        if (type == 0) {
            for (int i = 0; i < count; i++) {
                // Each icon gets its own clip so frame 0 cannot spill into its neighbour.
                graphics.setClip(x + (iconWidth * i + 10), y, iconWidth, iconHeight);
                iconoSprite.drawFrame(graphics, 0, x + (iconWidth * i + 10), y, 0);
            }
            // The animated icon takes the slot right after the static ones and plays by time
            // elapsed since frameB.
            if (isActive && count > -1) {
                iconoSprite.drawAtTime(graphics, 0, frameA - frameB, x + (iconWidth * count + 10), y, false, 0);
            }
        }
    }

    // Función principal de renderizado de pantalla
    // Dibuja el fondo y el contenido según el modo de pantalla actual
    public final void drawScreen(Graphics graphics, byte screen) {
        // Restaura el clipping
        resetClip(graphics);
        // The screen is 240 by 298. Every full-screen fill in this class uses that size, and 120,
        // 149 is its centre.
        graphics.setColor(13487815);
        graphics.fillRect(0, 0, 240, 298);

        // Dibuja el contenido según el modo de pantalla
        switch (screen) {
            // Any other screen value draws only the background and the footer.
            case 0:
                drawTitle(graphics);
                break;
            case 1:
                drawIntro(graphics);
                break;
            case 2:
                drawCredits(graphics);
                break;
        }

        // Dibuja el texto inferior izquierdo
        smallFont.drawText(graphics, texts[169].toCharArray(), smallFont.charSpacing * 3, 298 - lineSpacing * 2, 20);

        // En el modo 2 dibuja también el texto inferior derecho
        if (screen == 2) {
            smallFont.drawText(graphics, texts[177].toCharArray(), 240 - smallFont.charSpacing * 3, 298 - lineSpacing * 2, 24);
        }
    }

    // Inicializa los elementos del menú principal
    // Configura los textos según los ajustes actuales
    public final void initMenuItems() {
        // Crea el array de elementos del menú y define cuántos son
        menuItems = new String[5];
        // Menu loops run to menuCount, so it must match the array length. The selection restarts
        // at the top.
        game.menuCount = menuItems.length;
        game.menuIndex = 0;

        // Slot order matters: toggleMusic and toggleSound receive the slot index they rewrite.
        if (game.vibrate) {
            menuItems[0] = texts[25];
        } else {
            menuItems[0] = texts[24];
        }

        // Configura el texto de música según su estado (encendida/apagada)
        if (game.musicOn) {
            menuItems[1] = texts[16];
        } else {
            menuItems[1] = texts[17];
        }

        // Configura el texto de sonido según su estado (encendido/apagado)
        if (game.sfxOn) {
            menuItems[2] = texts[5];
        } else {
            menuItems[2] = texts[6];
        }

        // Define el resto de los textos del menú principal
        menuItems[3] = texts[7];
        menuItems[4] = texts[23];
    }

    // Cambia el estado del sonido y actualiza el texto del menú
    public final void toggleSound(int index) {
        // Invierte el estado del sonido
        game.sfxOn = !game.sfxOn;

        // Actualiza el texto del menú según el nuevo estado
        if (game.sfxOn) {
            // Only switching sound on calls syncMenu.
            menuItems[index] = texts[5];
            game.syncMenu();
        } else {
            menuItems[index] = texts[6];
        }
    }

    // Cambia el estado de la música y actualiza el texto del menú
    public final void toggleMusic(int index) {
        // Invierte el estado de la música
        game.musicOn = !game.musicOn;

        // Actualiza el texto del menú según el nuevo estado
        if (game.musicOn) {
            if (game.state == 28) {
            }
            menuItems[index] = texts[16];
            // En el estado 6 reanuda la percusión
            if (game.state == 6) {
                // In state 6 turning music on plays the percussion track, and in state 18 the menu
                // track. Returning early keeps the handle in playingMusic.
                musicPlayer.play(percussionTrack);
                game.playingMusic = percussionTrack;
                return;
            }
            // En el estado 18 reanuda la música del menú
            if (game.state == 18) {
                musicPlayer.play(menuTrack);
                game.playingMusic = menuTrack;
                return;
            }
            // In any other state music is only flagged on, and no track starts here.
            game.playingMusic = -1;
        } else {
            if (game.state == 28) {
            }
            menuItems[index] = texts[17];
            // Detiene la pista que suena en el estado actual
            if (game.state == 6) {
                if (musicPlayer.isPlaying(percussionTrack)) {
                    musicPlayer.stop(percussionTrack);
                }
            } else if (game.state == 18 && musicPlayer.isPlaying(menuTrack)) {
                musicPlayer.stop(menuTrack);
            }
            // Turning music off always clears playingMusic, even when no track was stopped.
            game.playingMusic = -1;
        }
    }

    // Dibuja el título y las opciones del menú
    private void drawCredits(Graphics graphics) {
        // Credits screen: a title from entry 2, then the large-font menu.
        smallFont.drawText(graphics, texts[2].toCharArray(), 120, lineSpacing, 3);
        drawMenuText(graphics);
    }

    // Dibuja la pantalla de introducción con texto e imagen
    private void drawIntro(Graphics graphics) {
        // Dibuja el título en la parte superior de la pantalla
        smallFont.drawText(graphics, texts[28].toCharArray(), 120, scrollY / 2, 3);

        // Dibuja el texto según el país
        largeFont.drawWrapped(graphics, texts[156 + game.mission].toCharArray(), 30, scrollY, 210, 223, 20);

        // Restaura el clipping
        resetClip(graphics);

        // Dibuja el marco y la imagen superior
        graphics.setColor(0);
        // The outline uses the size cached in step 23. It lines up with the image drawn
        // TOP|HCENTER at 120, 59. With barWidth 100, both start at x 70.
        graphics.drawRect(120 - barWidth / 2, 59, barWidth, barHeight);
        graphics.drawImage(frameImage, 120, 59, 17);

        // Indicador parpadeante
        updateCursorBlink();
        // The prompt flashes on the 500 ms rhythm of updateCursorBlink.
        if (cursorVisible) {
            smallFont.drawText(graphics, texts[22].toCharArray(), 240 - smallFont.charSpacing * 3, 298 - lineSpacing * 2, 24);
        }
    }

    // Dibuja la pantalla de título con dos textos que se escriben progresivamente
    private void drawTitle(Graphics graphics) {
        // Dibuja el título en la parte superior
        smallFont.drawText(graphics, texts[27].toCharArray(), 120, lineSpacing, 17);

        // Mostrar el texto carácter por carácter
        if (typingDone) {
            // Once typing is done, both texts are shown in full every frame. introText and
            // creditsText must be set before this screen draws.
            introCharsShown = introText.length();
            creditsCharsShown = creditsText.length();
            visibleIntroText = introText.substring(0, introCharsShown);
            visibleCreditsText = creditsText.substring(0, creditsCharsShown);
        } else if (typeNextTime < game.time) {
            if (introCharsShown < introText.length()) {
                introCharsShown++;
                visibleIntroText = introText.substring(0, introCharsShown);
            } else if (creditsCharsShown < creditsText.length()) {
                creditsCharsShown++;
                visibleCreditsText = creditsText.substring(0, creditsCharsShown);
            } else {
                typingDone = true; // fin, no más animaciones de typing
            }
            typeNextTime = game.time + typeDelay;
        }

        int introTextHeight = 0;

        // Before the first tick nothing is visible yet, so each block is skipped while its string
        // is null.
        if (visibleIntroText != null) {
            // Dibuja el primer bloque de texto
            int lineCount = smallFont.wrap(visibleIntroText.toCharArray(), 180).length;
            // A single line needs no padding, and more lines add bottomPadding to each. With
            // lineSpacing 10 and padding 2, three lines take 36 pixels.
            introTextHeight = lineCount == 1 ? lineCount * lineSpacing
                    : lineCount * (smallFont.bottomPadding + lineSpacing);
            smallFont.drawWrapped(graphics, visibleIntroText.toCharArray(), 30, lineSpacing * 3, 180, introTextHeight, 20);
        }

        if (visibleCreditsText != null) {
            // Dibuja el segundo bloque de texto
            drawTypedText(graphics, null, visibleCreditsText.toCharArray(), 20, 37 + introTextHeight + lineSpacing, 210, game.textScroll,
                    298 - (37 + introTextHeight + lineSpacing) - 2 * lineSpacing, largeFont);
        }

        // Indicador parpadeante
        updateCursorBlink();
        if (cursorVisible) {
            smallFont.drawText(graphics, texts[22].toCharArray(), 240 - smallFont.charSpacing * 3, 298 - lineSpacing * 2, 24);
        }
    }

    // Dibuja un triángulo (para los indicadores en el borde de la pantalla)
    private void drawTriangle(Graphics g, int x, int y, int color, int baseLen, int heightLen, int direction) {
        // The tip is at x, y, and the base lies heightLen away with half of baseLen on each side.
        // Odd base lengths lose one pixel to the shift.
        resetClip(g);
        g.setColor(color);
        // Direction 0 points up, 1 left, 2 right, 3 down. Any other value draws nothing.
        switch (direction) {
            case 0: // ▲
                g.fillTriangle(x, y, x - (baseLen >> 1), y + heightLen, x + (baseLen >> 1), y + heightLen);
                break;
            case 1: // ◀
                g.fillTriangle(x, y, x + heightLen, y - (baseLen >> 1), x + heightLen, y + (baseLen >> 1));
                break;
            case 2: // ▶
                g.fillTriangle(x, y, x - heightLen, y - (baseLen >> 1), x - heightLen, y + (baseLen >> 1));
                break;
            case 3: // ▼
                g.fillTriangle(x, y, x - (baseLen >> 1), y - heightLen, x + (baseLen >> 1), y - heightLen);
                break;
        }
    }

    // Dibuja las flechas < > a ambos lados del texto seleccionado y las acerca
    private void drawHealthBarsTitle(Graphics graphics, int nameLength, int textY) {
        // Arrows start away from the selected label and slide toward it each frame.
        smallFont.drawText(graphics, "<".toCharArray(), arrowLeftX, textY, 20); // izquierda
        smallFont.drawText(graphics, ">".toCharArray(), arrowRightX, textY, 24); // derecha

        // Mueve las flechas mientras no lleguen al texto
        if (arrowLeftX - scrollSpeed > 120 + nameLength / 2 + 4) {
            arrowLeftX -= scrollSpeed;
        }
        if (arrowRightX + scrollSpeed < 120 - nameLength / 2 - 4) {
            arrowRightX += scrollSpeed;
        }
        // Reducir velocidad exponencialmente
        scrollSpeed -= scrollSpeed / 3;
    }

    // Dibuja una pantalla de texto con desplazamiento (texto 18)
    public final void drawBriefing(Graphics graphics) {
        // Briefing screen: scrolling text 18 under a title, with a prompt in the bottom right.
        resetClip(graphics);
        graphics.setColor(4074002);
        graphics.fillRect(0, 0, 240, 298);
        // Passing bgImage only triggers a second background clear inside drawTypedText. The image
        // itself is never drawn.
        drawTypedText(graphics, bgImage, texts[18].toCharArray(), 20, (lineSpacing + smallFont.bottomPadding) * 2, 210, game.textScroll, 298 - lineSpacing * 6,
                smallFont);
        // The title uses palette 2, then the index goes back to 1. Later draws use whichever index
        // was set last.
        smallFont.setImageIndex(2);
        smallFont.drawText(graphics, texts[7].toCharArray(), 120, 10, 17);
        smallFont.setImageIndex(1);
        smallFont.drawText(graphics, texts[30].toCharArray(), 230, 298 - lineSpacing, 40);
    }

    // Dibuja una pantalla de texto con desplazamiento (texto 92) con mayor interlineado
    public final void drawHelpHint(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(4074002);
        graphics.fillRect(0, 0, 240, 298);
        // Widens line gaps by 2 for this text only. The matching decrement at the end must stay,
        // because the font is shared by every screen.
        smallFont.bottomPadding = smallFont.bottomPadding + 2;
        drawTypedText(graphics, bgImage, texts[92].toCharArray(), 20, (lineSpacing + smallFont.bottomPadding) * 2, 210, game.textScroll, 298 - lineSpacing * 6,
                smallFont);
        smallFont.setImageIndex(2);
        smallFont.drawText(graphics, texts[9].toCharArray(), 120, 10, 17);
        smallFont.setImageIndex(1);
        smallFont.drawText(graphics, texts[30].toCharArray(), 230, 288, 72);
        smallFont.bottomPadding = smallFont.bottomPadding - 2;
    }

    // Dibuja un texto con desplazamiento dentro de un área
    private void drawTypedText(Graphics graphics, Image bg, char[] text, int x, int startY, int maxWidth, int textBottom, int area, BitmapFont font) {
        // Si se indica imagen de fondo, rellena la pantalla con el color de fondo
        if (bg != null) {
            // The bg argument is only tested for null and never drawn.
            resetClip(graphics);
            graphics.setColor(13487815);
            graphics.fillRect(0, 0, 240, 298);
        }
        // Restaura el clipping
        resetClip(graphics);
        // Dibuja el texto con ajuste de ancho y guarda la posición inferior
        if (text.length > 0) {
            // The returned scroll position is stored back so the next frame continues from it.
            game.textScroll = font.drawScrolledText(graphics, text, x, startY, maxWidth, area, 20, textBottom, 8, 0);
        }
    }

    // Dibuja una pantalla de texto con desplazamiento (texto 18) con fuente grande
    public final void drawCompass(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(13487815);
        graphics.fillRect(0, 0, 240, 298);
        // Text starts 1.5 lines plus twice the padding below scrollY and stops 3 lines above the
        // bottom. With scrollY 0, lineSpacing 10 and padding 2, it starts at 19 and gets 298 - 19
        // - 30 = 249 pixels.
        int startY = scrollY + 3 * lineSpacing / 2 + smallFont.bottomPadding * 2;
        int displayAreaHeight = 298 - startY - lineSpacing * 3;
        drawTypedText(graphics, null, texts[18].toCharArray(), 20, startY, 210, game.textScroll, displayAreaHeight, largeFont);
        smallFont.drawText(graphics, texts[7].toCharArray(), 120, scrollY + titleHeight / 2, 17);
        smallFont.drawText(graphics, texts[30].toCharArray(), 230, 298 - lineSpacing, 40);
    }

    /**
     * Shared dark fill behind menus and prompts, with a full-screen clip.
     */
    private void clearBackground(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(4074002);
        graphics.fillRect(0, 0, 240, 298);
    }

    // Dibuja un mensaje centrado con dos opciones en la parte inferior
    public final void drawPrompt(Graphics graphics, char[] text) {
        clearBackground(graphics);
        smallFont.setImageIndex(0);
        int lineCount = smallFont.wrap(text, 210).length;
        // The box is (2n + 1) line spacings tall for n lines. Two lines at lineSpacing 10 give 50,
        // centred on y 149, so the top is at 124.
        int lineHeight = lineCount * lineSpacing + (lineCount + 1) * lineSpacing;
        smallFont.drawWrapped(graphics, text, 15, 149 - lineHeight / 2, 210, lineHeight, 3);
        // Two choices share the bottom line: one left at x 8, the other right-aligned 8 pixels
        // from the edge by measuring its text.
        smallFont.drawText(graphics, texts[20].toCharArray(), 8, 298 - lineSpacing - smallFont.bottomPadding, 20);
        smallFont.drawText(graphics, texts[21].toCharArray(), 240 - smallFont.measureText(texts[21].toCharArray()) - 8, 298 - lineSpacing - smallFont.bottomPadding, 20);
    }

    // Indica si no se está reproduciendo ninguna de las pistas A, B y D
    public final boolean allPlanesGone() {
        // Only tracks A, B and D are checked. C, E, F and the others are ignored.
        if (!musicPlayer.isPlaying(trackA) && !musicPlayer.isPlaying(trackB) && !musicPlayer.isPlaying(trackD)) {
            return true;
        }
        return false;
    }

    // Dibuja el menú principal con flechas alrededor del elemento seleccionado
    public final void drawArrowMenu(Graphics graphics) {
        // Rows start at y 178 and step lineSpacing plus bottomPadding. Only the selected row uses
        // palette 2 and gets the sliding arrows.
        clearBackground(graphics);
        graphics.drawImage(menuFrame, 120, menuY, 17);
        smallFont.setImageIndex(1);
        for (int i = 0; i < game.menuCount; i++) {
            if (game.menuIndex == i) {
                // Si es el seleccionado, usa la segunda paleta y dibuja las flechas
                smallFont.setImageIndex(2);
                // The arrows use the same y as the row they frame.
                drawHealthBarsTitle(graphics, smallFont.measureText(menuItems[i].toCharArray()), 178 + i * (lineSpacing + smallFont.bottomPadding));
                smallFont.drawWrapped(graphics, menuItems[i].toCharArray(), 0, 178 + i * (lineSpacing + smallFont.bottomPadding), 240, 298, 17);
                smallFont.setImageIndex(1);
            } else {
                // Si no es el seleccionado, centra el texto
                smallFont.drawWrapped(graphics, menuItems[i].toCharArray(), 0, 178 + i * (lineSpacing + smallFont.bottomPadding), 240, 298, 17);
            }
        }
    }

    // Limpia toda la pantalla (negro)
    public static void clearBlack(Graphics graphics) {
        // Static and sets its own full-screen clip, so it needs no loaded resource.
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 298);
        graphics.fillRect(0, 0, 240, 298);
    }

    // Dibuja el texto de briefing o el de ayuda según el estado del juego
    public final void drawFinalScore(Graphics graphics) {
        // Restaura el clipping
        resetClip(graphics);
        // State 10 shows the briefing text. Every other state shows the help text.
        graphics.setColor(13487815);
        graphics.fillRect(0, 0, 240, 298);
        if (game.state == 10) {
            largeFont.drawWrapped(graphics, briefingText.toCharArray(), 40, textBoxY, 160, textBoxHeight, 20);
        } else {
            largeFont.drawWrapped(graphics, helpText.toCharArray(), 40, textBoxY, 160, textBoxHeight, 20);
        }
        updateCursorBlink();
        if (cursorVisible) {
            mediumFont.drawText(graphics, texts[22].toCharArray(), 230, 288, 72);
        }
    }

    // Dibuja el menú principal con flechas en los lados
    public final void drawMenuWithArrows(Graphics g) {
        clearBackground(g);
        resetClip(g);
        g.drawImage(menuFrame, 120, menuY, 17);
        smallFont.setImageIndex(1);
        // A disabled current item is drawn with palette 2, an enabled one with palette 1.
        if (!game.itemEnabled[game.menuIndex]) {
            smallFont.setImageIndex(2);
        } else {
            smallFont.setImageIndex(1);
        }
        smallFont.drawWrapped(g, menuItems[game.menuIndex].toCharArray(), 0, 198, 240, 298, 17);
        // Dibuja flechas si no está en el primer o último elemento
        if (game.menuIndex != 0) {
            // Arrows appear only on sides where there is another item to move to.
            smallFont.drawWrapped(g, "<".toCharArray(), smallFont.charSpacing * 2, 198, 240, 298, 20); // flecha izquierda
        }
        // The right arrow hides on the last index of menuItems.
        if (game.menuIndex != menuItems.length - 1) {
            smallFont.drawWrapped(g, ">".toCharArray(), 240 - smallFont.charSpacing * 2, 198, 240, 298, 20); // flecha derecha
        }
        resetClip(g);
        // Footer choices use palette 2, one baseline-left at x 10 and one baseline-right at x 230.
        smallFont.setImageIndex(2);
        smallFont.drawText(g, texts[29].toCharArray(), 10, 288, 68);
        smallFont.drawText(g, texts[30].toCharArray(), 230, 288, 72);
    }

    // Dibuja el elemento seleccionado del menú con ambas flechas
    public final void drawArrowsOnly(Graphics graphics) {
        clearBackground(graphics);
        graphics.drawImage(menuFrame, 120, menuY, 17);
        smallFont.setImageIndex(2);
        smallFont.drawWrapped(graphics, menuItems[game.menuIndex].toCharArray(), 0, 198, 240, 298, 17);
        smallFont.drawWrapped(graphics, "<".toCharArray(), smallFont.charSpacing * 2, 198, 240, 298, 20);
        smallFont.drawWrapped(graphics, ">".toCharArray(), 240 - smallFont.charSpacing * 2, 198, 240, 298, 20);
        smallFont.drawText(graphics, texts[30].toCharArray(), 230, 288, 72);
        smallFont.drawText(graphics, texts[29].toCharArray(), 10, 288, 68);
    }

    // Dibuja las opciones del menú principal
    private void drawMenuText(Graphics graphics) {
        // The last item is pushed down by one extra large line spacing.
        byte italicWidth = (byte) largeLineSpacing;
        // The first item is pinned at y 59, and the others sit at 74 + u * (largeLineSpacing + 7).
        // With largeLineSpacing 12, item 2 is at 112 and the last of five items at 74 + 76 + 12 =
        // 162.
        for (int u = 0; u < game.menuCount; u++) {
            // Restaura el clipping
            resetClip(graphics);
            // Si la opción está seleccionada, dibuja el recuadro gris y el texto entre > <
            if (game.menuIndex == u) {
                if (u == game.menuCount - 1) {
                    graphics.setColor(177, 177, 177);
                    // A selected row gets a grey box, menuItemWidth wide and centred, 1.5 large
                    // lines tall, and its label is wrapped in > <.
                    graphics.fillRect((240 - menuItemWidth) / 2, 74 + u * (largeLineSpacing + 7) + italicWidth, menuItemWidth,
                            3 * largeLineSpacing / 2);
                    largeFont.drawWrapped(graphics, new StringBuffer().append("> ").append(menuItems[u]).append(" <").toString().toCharArray(), 0,
                            74 + u * (largeLineSpacing + 7) + italicWidth, 240, 298, 17);
                } else {
                    if (u == 0) {
                        graphics.setColor(177, 177, 177);
                        graphics.fillRect((240 - menuItemWidth) / 2, 59, menuItemWidth, 3 * largeLineSpacing / 2);
                        largeFont.drawWrapped(graphics, new StringBuffer().append("> ").append(menuItems[u]).append(" <").toString().toCharArray(), 0, 59, 240,
                                298, 17);
                        // continue keeps item 0 from also being drawn at the generic row position.
                        continue;
                    }
                    graphics.setColor(177, 177, 177);
                    graphics.fillRect((240 - menuItemWidth) / 2, 74 + u * (largeLineSpacing + 7), menuItemWidth, 3 * largeLineSpacing / 2);
                    largeFont.drawWrapped(graphics, new StringBuffer().append("> ").append(menuItems[u]).append(" <").toString().toCharArray(), 0,
                            74 + u * (largeLineSpacing + 7), 240, 298, 17);
                }
            } else {
                // Si la opción no está seleccionada, solo muestra el texto
                if (u == game.menuCount - 1) {
                    largeFont.drawWrapped(graphics, menuItems[u].toCharArray(), 0, 74 + u * (largeLineSpacing + 7) + italicWidth, 240, 298, 17);
                } else if (u == 0) {
                    largeFont.drawWrapped(graphics, menuItems[u].toCharArray(), 0, 59, 240, 298, 17);
                } else {
                    largeFont.drawWrapped(graphics, menuItems[u].toCharArray(), 0, 74 + u * (largeLineSpacing + 7), 240, 298, 17);
                }
            }
        }
    }

    // Dibuja la pantalla de presentación (splash)
    public final void drawSplash(Graphics graphics) {
        // Restaura el clipping
        resetClip(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 298);
        // Anchor 3 (HCENTER|VCENTER) centres the cover on the screen.
        graphics.drawImage(splashCoverImage, 120, 149, 3);
    }

    // Dibuja un submenú en un panel de altura personalizada
    public final void drawSubMenu(Graphics graphics, int panelHeight) {
        resetClip(graphics);
        // The panel is 190 wide at x 25 and centred vertically. Items start 12 pixels below its
        // top and step mediumLineSpacing + 7.
        drawPanel(graphics, 25, (298 - panelHeight) / 2, 190, panelHeight, false, popupImage);
        mediumFont.setImageIndex(1);
        for (int i = 0; i < game.menuCount; i++) {
            if (game.menuIndex == i) {
                mediumFont.setImageIndex(2);
                mediumFont.drawWrapped(graphics, menuItems[i].toCharArray(), 0, (298 - panelHeight) / 2 + 12 + i * (mediumLineSpacing + 7), 240, 298, 17);
                mediumFont.setImageIndex(1);
            } else {
                mediumFont.drawWrapped(graphics, menuItems[i].toCharArray(), 0, (298 - panelHeight) / 2 + 12 + i * (mediumLineSpacing + 7), 240, 298, 17);
            }
        }
    }

    // Dibuja un panel con texto desplazable y una opción
    public final void drawConfirmMenu(Graphics graphics) {
        // Restaura el clipping
        resetClip(graphics);
        // Dibuja el panel de fondo del menú
        drawPanel(graphics, 25, (298 - game.dialogHeight) / 2, 190, game.dialogHeight, false, popupImage);
        // Dibuja el texto principal
        drawTypedText(graphics, null, texts[18].toCharArray(), 35, (298 - game.dialogHeight) / 2 + 5, 170, game.textScroll, game.dialogHeight - 40,
                mediumFont);
        // Dibuja el texto de la opción
        mediumFont.setImageIndex(2);
        // The option sits 4 pixels above the panel's bottom edge, at x 205 inside the 25..215
        // panel.
        mediumFont.drawText(graphics, texts[30].toCharArray(), 205, (298 - game.dialogHeight) / 2 + game.dialogHeight - 4, 40);
        // Restaura la paleta por defecto
        mediumFont.setImageIndex(1);
    }

    // Dibuja un panel con un mensaje centrado y dos opciones
    public final void drawLoading(Graphics g) {
        resetClip(g);
        // Dibuja el panel de fondo del menú
        drawPanel(g, 25, (298 - game.dialogHeight) / 2, 190, game.dialogHeight, false, popupImage);
        // Calcula el alto que ocuparán las líneas del texto principal
        int lineCount = mediumFont.wrap(texts[175].toCharArray(), 170).length;
        // Same (2n + 1) line height as drawPrompt, centred on y 149.
        int h = lineCount * mediumLineSpacing + (lineCount + 1) * mediumLineSpacing;
        // Dibuja el texto central del menú
        mediumFont.drawWrapped(g, texts[175].toCharArray(), 35, 149 - h / 2, 170, h, 3); // Centrado vertical
        // Opción alineada a la derecha
        mediumFont.setImageIndex(2);
        mediumFont.drawText(g, texts[21].toCharArray(), 205, (298 - game.dialogHeight) / 2 + game.dialogHeight - 4, 40);
        // Opción alineada a la izquierda
        mediumFont.drawText(g, texts[20].toCharArray(), 35, (298 - game.dialogHeight) / 2 + game.dialogHeight - 4, 36);
        // Restaura la paleta por defecto
        mediumFont.setImageIndex(1);
    }

    // Dibuja la pantalla de carga con puntos animados según el progreso
    public final void drawStats(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);
        smallFont.setImageIndex(2);
        String loadingText = texts[15];
        // loadStep modulo 3 picks one, two or three dots on each side, so the label changes as
        // each step completes.
        if (loadStep % 3 == 0) {
            smallFont.drawText(graphics, new StringBuffer().append(". ").append(loadingText).append(" .").toString().toCharArray(), 120, 149, 3);
            return;
        }
        if (loadStep % 3 == 1) {
            smallFont.drawText(graphics, new StringBuffer().append(".. ").append(loadingText).append(" ..").toString().toCharArray(), 120, 149, 3);
            return;
        }
        smallFont.drawText(graphics, new StringBuffer().append("... ").append(loadingText).append(" ...").toString().toCharArray(), 120, 149, 3);
    }

    // Libera un recurso específico por ID y actualiza progreso de carga
    public final void releaseResource(int step) {
        // Step numbers mirror loadResource. Steps with no case only collect garbage, advance the
        // counter and repaint.
        switch (step) {
            case 0:
                logoImage = null;
                break;
            case 1:
                shadowSprite = null;
                break;
            case 2:
                // game.player must still be set here, and it is dropped after release.
                game.player.release();
                game.player = null;
                break;
            case 3:
                if (game.planes != null) {
                    // Walks planeCount and enemyCount entries, so both arrays must be at least
                    // that long with no null slot.
                    for (int i = 0; i < planeCount; i++) {
                        game.planes[i].release();
                        game.planes[i] = null;
                    }
                    game.planes = null;
                }
                if (game.ground != null) {
                    for (int i = 0; i < enemyCount; i++) {
                        game.ground[i].release();
                        game.ground[i] = null;
                    }
                    game.ground = null;
                }
                if (game.smoke != null) {
                    game.smoke.release();
                    game.smoke = null;
                }
                break;
            case 4:
            case 9:
            case 16:
            case 17:
            case 28:
            default:
                break;
            case 5:
                planeEffectSprite = null;
                break;
            case 6:
                reserved = null;
                break;
            case 7:
                popupImage = null;
                break;
            case 8:
                splashCoverImage = null;
                break;
            case 10:
                smallFont = null;
                break;
            case 13:
                // Music steps stop their track but keep it loaded. Only step 43 unloads.
                if (musicPlayer != null) {
                    if (musicPlayer.isPlaying(menuTrack)) {
                        musicPlayer.stop(menuTrack);
                    }
                    game.playingMusic = -1;
                }
                break;
            case 14:
                bgImage = null;
                menuFrame = null;
                break;
            case 19:
                largeFont = null;
                break;
            // Step 23 also drops largeFont, which step 19 loads as well.
            case 23:
                largeFont = null;
                frameImage = null;
                break;
            case 25:
                explosionSprite = null;
                break;
            case 26:
                effectsSprite = null;
                break;
            case 29:
                // Nulling the arrays makes the next run of load step 29 allocate new ones.
                game.world.bombX = null;
                game.world.bombDelay = null;
                game.world.bombPhase = null;
                game.world.bombX = null;
                game.world.bombY = null;
                game.world.bombSpawn = null;
                game.world.bombStart = null;
                game.world.bombEnd = null;
                game.world.bombLife = null;
                game.world.bombActive = null;
                craterImage = null;
                bombSprite = null;
                break;
            case 30:
                cloudSprite = null;
                break;
            case 32:
                if (musicPlayer != null) {
                    if (musicPlayer.isPlaying(menuTrack)) {
                        musicPlayer.stop(menuTrack);
                    }
                    game.playingMusic = -1;
                }
                break;
            case 33:
                if (musicPlayer != null) {
                    if (musicPlayer.isPlaying(percussionTrack)) {
                        musicPlayer.stop(percussionTrack);
                    }
                    game.playingMusic = -1;
                }
                break;
            case 34:
                if (musicPlayer != null) {
                    if (musicPlayer.isPlaying(winTrack)) {
                        musicPlayer.stop(winTrack);
                    }
                    game.playingMusic = -1;
                }
                break;
            case 35:
                if (musicPlayer != null) {
                    if (musicPlayer.isPlaying(loseTrack)) {
                        musicPlayer.stop(loseTrack);
                    }
                    game.playingMusic = -1;
                }
                break;
            case 36:
                if (musicPlayer != null && musicPlayer.isPlaying(trackA)) {
                    musicPlayer.stop(trackA);
                }
                break;
            case 37:
                if (musicPlayer != null && musicPlayer.isPlaying(trackB)) {
                    musicPlayer.stop(trackB);
                }
                break;
            case 38:
                if (musicPlayer != null && musicPlayer.isPlaying(trackC)) {
                    musicPlayer.stop(trackC);
                }
                break;
            case 39:
                if (musicPlayer != null && musicPlayer.isPlaying(trackD)) {
                    musicPlayer.stop(trackD);
                }
                break;
            case 40:
                if (musicPlayer != null) {
                    if (musicPlayer.isPlaying(trackAlt)) {
                        musicPlayer.stop(trackAlt);
                    }
                    game.playingMusic = -1;
                }
                break;
            case 42:
                if (musicPlayer != null && musicPlayer.isPlaying(trackE)) {
                    musicPlayer.stop(trackE);
                }
                break;
            case 43:
                if (musicPlayer != null) {
                    musicPlayer.stopPlayer(trackF);
                    musicPlayer.unload(trackF);
                }
                break;
            case 44:
                iconoSprite = null;
                break;
            case 45:
                flagImage = null;
                flagMask = null;
                break;
            case 46:
                aceImage = null;
                break;
            case 47:
                bf109Sprite = null;
                break;
            case 48:
                spitfireSprite = null;
                break;
            case 49:
                p40Sprite = null;
                break;
            case 50:
                zeroSprite = null;
                break;
            case 51:
                b17Image = null;
                break;
            case 52:
                c47Image = null;
                break;
            case 53:
                craftSprite = null;
                break;
            case 57:
                shadowBomberImage = null;
                break;
            case 58:
                huellaImage = null;
                break;
            case 59:
                nightImage = null;
                break;
            case 62:
                flakExplosionSprite = null;
                break;
            case 63:
                tankSprite = null;
                break;
        }
        // Collects after every step so memory freed by one release is available to the next load.
        System.gc();
        if (loadStep < loadTotal) {
            loadStep++;
        }
        game.repaint();
        game.serviceRepaints();
    }

    // Dibuja un texto que se escribe progresivamente y un pie parpadeante
    public final void drawTypedCaption(Graphics graphics, String introText, String footerText) {
        // The introText parameter shadows the field. The visible part is still kept in the
        // visibleIntroText field, which the title screen also uses.
        resetClip(graphics);
        graphics.setColor(13487815);
        graphics.fillRect(0, 0, 240, 298);
        resetClip(graphics);
        // Dibuja la parte ya visible del texto
        if (visibleIntroText != null) {
            // The visible part is drawn before the tick, so a newly added character shows on the
            // next frame.
            smallFont.drawWrapped(graphics, visibleIntroText.toCharArray(), 15, 199, 210, lineSpacing * 4, 3);
        }
        // Efecto de mostrar texto progresivamente
        if (typeNextTime < game.time) {
            if (introCharsShown < introText.length()) {
                introCharsShown++;
                visibleIntroText = introText.substring(0, introCharsShown);
            } else if (game.sfxOn) {
                if (musicPlayer.isPlaying(trackAlt)) {
                    musicPlayer.stop(trackAlt);
                }
                game.playingMusic = -1;
            }
            typeNextTime = game.time + typeDelay;
        }
        // Manejo del parpadeo del cursor
        updateCursorBlink();
        // Dibuja el texto del pie
        if (cursorVisible) {
            smallFont.drawText(graphics, footerText.toCharArray(), 230, 288, 72);
        }
    }

    // Dibuja la pantalla de la tabla de puntuaciones
    public final void drawScoreTable(Graphics graphics) {
        new String();
        resetClip(graphics);
        resetClip(graphics);
        graphics.setColor(13487815);
        graphics.fillRect(0, 0, 240, 298);
        int y = 0;
        y += lineSpacing;
        smallFont.drawText(graphics, texts[8].toCharArray(), 120, y, 17);
        y += lineSpacing * 2;
        // One row per score entry. The byte cast limits this to 127 rows.
        byte rowCount = (byte) game.scoreTable.length;
        for (int u = 0; u < rowCount; u++) {
            int score;
            String rank;
            // Column 1 holds the score as a string, and a non-numeric value throws
            // NumberFormatException. Ranks: below 5000 entry 93, below 10000 entry 94, below 16000
            // entry 95, below 23000 entry 96, otherwise entry 97. So 12000 shows entry 95.
            if ((score = Integer.valueOf(game.scoreTable[u][1])) < 5000) {
                rank = texts[93];
            } else if (score < 10000) {
                rank = texts[94];
            } else if (score < 16000) {
                rank = texts[95];
            } else if (score < 23000) {
                rank = texts[96];
            } else {
                rank = texts[97];
            }
            // The name is left at 8, the rank centred, and the score right-aligned at 232.
            smallFont.drawText(graphics, game.scoreTable[u][0].toCharArray(), 8, y, 20);
            smallFont.drawText(graphics, rank.toCharArray(), 120, y, 17);
            smallFont.drawText(graphics, new StringBuffer().append("").append(score).toString().toCharArray(), 232, y, 24);
            y += lineSpacing;
        }
        smallFont.drawText(graphics, texts[30].toCharArray(), 230, 288, 72);
    }

    // Dibuja la pantalla de la puntuación final
    public final void drawFinalScore2(Graphics graphics) {
        new String();
        resetClip(graphics);
        resetClip(graphics);
        graphics.setColor(13487815);
        graphics.fillRect(0, 0, 240, 298);
        int textLines;
        // Height of the wrapped explanation plus bottomPadding for each line and two more. Three
        // lines at lineSpacing 10 and padding 2 give 30 + 10 = 40.
        int rangeTextHeight = (textLines = smallFont.wrap(texts[99].toCharArray(), 200).length) * lineSpacing + smallFont.bottomPadding * (textLines + 2);
        // Título
        smallFont.drawText(graphics, texts[98].toCharArray(), 120, 0 + lineSpacing, 17);
        // Texto explicativo
        smallFont.drawWrapped(graphics, texts[99].toCharArray(), 20, 3 * lineSpacing, 200, rangeTextHeight, 17);
        // Puntuación final
        smallFont.drawText(graphics, new StringBuffer().append("").append(game.finalScore).toString().toCharArray(), 120,
                3 * lineSpacing + lineSpacing + rangeTextHeight, 17);
        // Cartel centrado
        game.medal.draw(graphics, 120 - game.medal.width / 2, 149);
        smallFont.drawText(graphics, texts[29].toCharArray(), 10, 288, 68);
    }

    // Dibuja las explosiones antiaéreas activas
    public final void drawFlakExplosions(Graphics graphics, int[] explosionX, int[] explosionY, int[][] explosionFrame, boolean[] active, long[] timeStart, int worldG,
                                         int worldH, long now) {
        // The loop bound is explosionFrame.length, so the other arrays must be at least that long.
        // Positions are world units of 1/10000 pixel: x 1,250,000 with worldG 1,000,000 draws at
        // pixel 25. Frames follow the time since timeStart.
        for (int i = 0; i < explosionFrame.length; i++) {
            // Restaura el clipping por si cambió
            resetClip(graphics);
            if (active[i]) {
                flakExplosionSprite.drawAtTime(graphics, 0, now - timeStart[i], (explosionX[i] - worldG) / 10000, (explosionY[i] - worldH) / 10000, false, 0);
            }
        }
    }

    // Igual que drawFlakExplosions, fijando el color negro en cada iteración
    public final void drawCreditsBlack(Graphics graphics, int[] explosionX, int[] explosionY, int[][] explosionFrame, boolean[] active, long[] timeStart, int worldG,
                                       int worldH, long now) {
        // Same loop and bounds as drawFlakExplosions.
        for (int i = 0; i < explosionFrame.length; i++) {
            // Restaura el clipping por si cambió
            resetClip(graphics);
            graphics.setColor(0);
            if (active[i]) {
                flakExplosionSprite.drawAtTime(graphics, 0, now - timeStart[i], (explosionX[i] - worldG) / 10000, (explosionY[i] - worldH) / 10000, false, 0);
            }
        }
    }

    // Dibuja un texto centrado con un efecto de escritura progresiva
    public final void drawCreditsLine(Graphics graphics, String creditLine) {
        // Uses creditsCharsShown and the visibleIntroText field as its buffer, both shared with
        // the title screen. visibleIntroText must be non-null before the first draw.
        if (typingDone) {
            creditsCharsShown = creditLine.length();
            visibleIntroText = creditLine.substring(0, creditsCharsShown);
        } else if (typeNextTime < game.time) {
            if (creditsCharsShown < creditLine.length()) {
                creditsCharsShown++;
                visibleIntroText = creditLine.substring(0, creditsCharsShown);
            } else {
                // When the line completes with sound on, trackAlt is stopped just before
                // typingDone ends the effect.
                if (game.sfxOn) {
                    if (musicPlayer.isPlaying(trackAlt)) {
                        musicPlayer.stop(trackAlt);
                    }
                    game.playingMusic = -1;
                }
                typingDone = true; // fin, no más animaciones de typing
            }
            typeNextTime = game.time + typeDelay;
        }
        // Dibuja el texto con ajuste de ancho
        mediumFont.drawWrapped(graphics, visibleIntroText.toCharArray(), 0, 149, 240, 149, 17);
    }

    // Dibuja una imagen repetida en mosaico dentro de un área
    public static void tileImage(Graphics graphics, int x, int y, int width, int height, Image tile, int tileSize) {
        // The clip limits drawing to the area. The loops overshoot by one tile so a partial last
        // row and column are still covered.
        graphics.setClip(x, y, width, height);
        for (int j = y; j <= y + height + tileSize; j += tileSize) {
            for (int i = x; i < width + tileSize; i += tileSize) {
                graphics.drawImage(tile, i, j, 20);
            }
        }
    }

    // Dibuja la pantalla de resultados de la misión
    public final void drawHighScores(Graphics graphics) {
        // Fondo en mosaico
        tileImage(graphics, 0, 0, 240, 298, transImage, 32);
        // Título de la pantalla
        mediumFont.setImageIndex(1);
        // Results screen: labels on the left at x 10 and values right-aligned at 230 in palette 2.
        // Rows are two medium line spacings apart.
        mediumFont.drawText(graphics, texts[136].toCharArray(), 120, 29, 17);
        // Línea debajo del título
        resetClip(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(40, 29 + 3 * mediumLineSpacing / 2, 160, 2);
        int rowY = 29 + mediumLineSpacing * 2;
        mediumFont.drawText(graphics, texts[137].toCharArray(), 10, rowY, 20);
        mediumFont.setImageIndex(2);
        mediumFont.drawText(graphics, new StringBuffer().append("").append(game.planesShot).toString().toCharArray(), 230, rowY, 24);
        rowY += mediumLineSpacing * 2;
        mediumFont.setImageIndex(1);
        mediumFont.drawText(graphics, texts[138].toCharArray(), 10, rowY, 20);
        mediumFont.setImageIndex(2);
        mediumFont.drawText(graphics, new StringBuffer().append("").append(game.losses).toString().toCharArray(), 230, rowY, 24);
        rowY += mediumLineSpacing * 2;
        mediumFont.setImageIndex(1);
        mediumFont.drawText(graphics, texts[139].toCharArray(), 10, rowY, 20);
        mediumFont.setImageIndex(2);
        mediumFont.drawText(graphics, new StringBuffer().append("").append(game.enemiesThrough).toString().toCharArray(), 230, rowY, 24);
        rowY += mediumLineSpacing * 2;
        mediumFont.setImageIndex(1);
        mediumFont.drawText(graphics, texts[140].toCharArray(), 10, rowY, 20);
        mediumFont.setImageIndex(2);
        // The time bonus needs timeLeft of at least 1000 ms, or the division by timeLeft / 1000
        // throws. With timeLeft 60000 and bonusRate 5000: 3000 / 60 = 50, times 5 = 250, shown as
        // 2750.
        if (game.missionWon) {
            mediumFont.drawText(graphics,
                    new StringBuffer().append("").append(3000L - 3000L / (game.timeLeft / 1000L) * (game.bonusRate / 1000L)).toString()
                            .toCharArray(),
                    230, rowY, 24);
        } else {
            mediumFont.drawText(graphics, "0".toCharArray(), 230, rowY, 24);
        }
        rowY += mediumLineSpacing * 2;
        // A won mission adds a fixed 150 row.
        if (game.missionWon) {
            mediumFont.setImageIndex(1);
            mediumFont.drawText(graphics, texts[141].toCharArray(), 10, rowY, 20);
            mediumFont.setImageIndex(2);
            mediumFont.drawText(graphics, new StringBuffer().append("").append(150).toString().toCharArray(), 230, rowY, 24);
            rowY += mediumLineSpacing * 2;
        }
        // Missions 4, 7, 9 and 10 add another 150 row when no enemy got through.
        if ((game.mission == 4 || game.mission == 7 || game.mission == 9 || game.mission == 10) && game.enemiesThrough == 0) {
            mediumFont.setImageIndex(1);
            mediumFont.drawText(graphics, texts[142].toCharArray(), 10, rowY, 20);
            mediumFont.setImageIndex(2);
            mediumFont.drawText(graphics, new StringBuffer().append("").append(150).toString().toCharArray(), 230, rowY, 24);
            rowY += mediumLineSpacing * 2;
        }
        resetClip(graphics);
        graphics.fillRect(40, rowY - mediumLineSpacing / 2, 160, 2);
        mediumFont.setImageIndex(1);
        int lineCount = mediumFont.wrap(texts[143].toCharArray(), 210).length;
        // Footer height is the lines times the spacing, plus bottomPadding per line and one more.
        int threeLinesHeight = lineCount * mediumLineSpacing + (lineCount + 1) * mediumFont.bottomPadding;
        mediumFont.drawWrapped(graphics, texts[143].toCharArray(), 15, rowY + 3, 210, threeLinesHeight, 17);
        // The total is drawn one medium line plus 3 pixels below the top of the footer block's
        // area.
        int totalY = rowY + (mediumLineSpacing + threeLinesHeight + 3);
        mediumFont.setImageIndex(2);
        mediumFont.drawText(graphics,
                new StringBuffer().append("").append(game.bonus).toString().toCharArray(), 120,
                totalY, 17);
    }

    // Dibuja una imagen a la izquierda y un texto centrado verticalmente a su derecha
    public final void drawLogoImage(Graphics graphics, Image image, String text) {
        resetClip(graphics);
        // Anchor 6 (VCENTER|LEFT) centres the image vertically at x 10.
        graphics.drawImage(image, 10, 149, 6);
        short[][] wrappedLines;
        int lineCount;
        // Text width is 220 minus mode and starts at 13 + mode. Height is worked out as in
        // drawTitle, then the block is centred on the 298-pixel screen.
        int textHeight = (lineCount = (wrappedLines = mediumFont.wrap(text.toCharArray(), 220 - mode)).length) == 1 ? lineCount * mediumLineSpacing
                : lineCount * (mediumFont.bottomPadding + mediumLineSpacing);
        mediumFont.drawWrappedPage(graphics, text.toCharArray(), 3 + mode + 10, (298 - textHeight) / 2, 220 - mode, textHeight, 20, 0, wrappedLines.length);
    }

    // Dibuja los textos de resultado según el estado del juego
    public final void drawHelpHint2(Graphics graphics) {
        resetClip(graphics);
        clearBackground(graphics);
        // The win header shows only for missions up to 10. Otherwise the lost header shows when
        // game.lost is set.
        if (game.missionWon && game.mission <= 10) {
            mediumFont.setImageIndex(2);
            mediumFont.drawText(graphics, texts[170].toCharArray(), 120, 59 - (mediumLineSpacing + 2 * mediumFont.bottomPadding), 3);
        } else if (game.lost) {
            mediumFont.setImageIndex(2);
            mediumFont.drawText(graphics, texts[171].toCharArray(), 120, 59 - (mediumLineSpacing + 2 * mediumFont.bottomPadding), 3);
        }
        // Extra lines when mission 10 is won with no lives left.
        if (game.mission == 10 && game.missionWon && game.lives == 0) {
            mediumFont.setImageIndex(2);
            mediumFont.drawText(graphics, texts[98].toCharArray(), 120, 59 - (mediumLineSpacing + mediumFont.bottomPadding) + 2, 17);
            mediumFont.drawText(graphics, texts[172].toCharArray(), 120, 298 - 3 * mediumLineSpacing + mediumFont.bottomPadding, 33);
        }
        mediumFont.setImageIndex(1);
        // Right-aligned 5 pixels from the edge by measuring the text.
        mediumFont.drawText(graphics, texts[1].toCharArray(), 240 - mediumFont.measureText(texts[1].toCharArray()) - 5, 298 - mediumLineSpacing + 4, 36);
    }

    // Alterna la visibilidad del cursor parpadeante
    private void updateCursorBlink() {
        // Alternates 500 ms on and 500 ms off. Deadlines come from System.currentTimeMillis but
        // are compared with game.time, so both must count the same milliseconds.
        if (!cursorVisible) {
            if (cursorOffUntil < game.time) {
                // Si el cursor está apagado pero ya pasó su tiempo, lo encendemos
                cursorOnUntil = System.currentTimeMillis() + 500L; // calcular cuándo apagarlo
                cursorVisible = true;
            }
        } else if (cursorOnUntil < game.time) {
            // Si el cursor está encendido y el tiempo de visibilidad terminó, lo apagamos
            cursorOffUntil = System.currentTimeMillis() + 500L; // calcular cuándo encenderlo
            cursorVisible = false;
        }
    }

    // Dibuja el logo centrado
    public final void drawLogo(Graphics graphics) {
        clearBackground(graphics);
        // Anchor 3 centres the logo on the screen.
        graphics.drawImage(logoImage, 120, 149, 3);
    }

    // Dibuja la escena de juego completa
    public final void drawCursor(Graphics graphics, Aircraft[] planes, Vehicle[] bombers, Aircraft player, PlayerPlane collision) {
        // Posición de la cámara y número de bombas
        int cameraX = collision.camX, cameraY = collision.camY;
        // Camera position in world units (1/10000 pixel) and the bomb count both come from the
        // collision layer.
        byte bombCount = collision.bombs;
        // Restaura el clipping completo para dibujar sin recortes
        resetClip(graphics);
        // Marco negro alrededor del área de juego
        graphics.setColor(0);
        graphics.drawRect(0, 0, 239, 297);
        // Restaura el clipping
        resetClip(graphics);
        // Call order is the layer order: smoke in missions 5 and 8, huella strips, then the
        // collision layer. Missions 3, 4 and 9 draw ground units below the night overlay and
        // clouds. Other missions except 6 draw them above the planes.
        if (game.mission == 8 || game.mission == 5) {
            game.smoke.draw(graphics, cameraX, cameraY);
        }
        if (game.ground != null) {
            drawEnemyShadows(graphics, cameraX, cameraY, game.ground);
        }
        collision.draw(graphics, bombers, craterImage, bombSprite, effectsSprite, game.time);
        if (game.mission == 3 || game.mission == 4 || game.mission == 9) {
            drawEnemies(graphics, bombers, cameraX, cameraY);
        }
        // The night overlay is tiled over everything drawn so far.
        if (collision.overlay) {
            graphics.setClip(0, 0, 240, 298);
            tileImage(graphics, 0, 0, 240, 298, nightImage, 32);
        }
        // Dibuja el haz de luz si su sprite está cargado
        if (searchlightSprite != null) {
            drawSearchlightBeam(graphics);
        }
        drawClouds(graphics, false);
        drawPlanes(graphics, planes, cameraX, cameraY);
        if (game.mission != 3 && game.mission != 4 && game.mission != 6 && game.mission != 9) {
            drawEnemies(graphics, bombers, cameraX, cameraY);
        }
        // Player state 3 hides the player plane.
        if (player.state != 3) {
            drawPlayerPlane(graphics, cameraX, cameraY, player);
        }
        drawClouds(graphics, true);
        // Indicadores en el borde de la pantalla
        drawBombs(graphics, game.player, planes, cameraX, cameraY);
        drawPlayerShots(graphics, player, bombers, cameraX, cameraY);

        // The target marker shows only outside mission 0, with the HUD on and world.targetState 0.
        if (game.mission != 0 && game.showHud && game.world.targetState == 0) {
            drawTarget(graphics, player, game.targetX, game.targetY, cameraX, cameraY);
        }
        // Iconos de bombas
        if (game.showHud) {
            drawPlaneIcons(graphics, bombCount, 10, 10, game.showBombs, game.time, game.bombStart, game.bombCount);
        }
        // Restaura el clipping despues
        resetClip(graphics);
    }

    // Avion del jugador
    private void drawPlayerPlane(Graphics graphics, int shadowX, int shadowY, Aircraft plane) {
        // State 4 draws only trailing effects. In game states 16, 24 and 27 the extra effects are
        // skipped.
        if (plane.state != 4) {
            // Dibuja el avión principal del jugador en su posición relativa al "mundo"
            plane.draw(graphics, shadowX, shadowY);
            if (game.state != 16 && game.state != 24 && game.state != 27) {
                // Dibujar efectos si no está en estado especial (16, 24 o 27)
                plane.drawWithEffects(graphics, shadowSprite, planeEffectSprite, explosionSprite, effectsSprite, shadowX, shadowY);
            }
        } else {
            // En el estado 4 dibuja solo los efectos
            plane.drawEffects(graphics, planeEffectSprite, reserved, effectsSprite, shadowX, shadowY);
        }
    }

    // Huellas (huella.png) de los enemigos de tipo 0
    private void drawEnemyShadows(Graphics graphics, int worldG, int worldH, Vehicle[] bombers) {
        // The parameter holds ground units. Only those with hp 0 get a 20-pixel-wide huella strip,
        // shifted left by tankHeight. Angle 0 clips from the unit down to the bottom, and angle 2
        // from the top down to the unit.
        for (int i = 0; i < bombers.length; i++) {
            if (bombers[i].hp == 0 && huellaImage != null) {
                // Calcula posición relativa a la cámara
                int g1 = (bombers[i].posX - worldG) / 10000; // Coordenada X
                int h1 = (bombers[i].posY - worldH) / 10000; // Coordenada Y
                // Dirección 0: huellas desde la posición hacia abajo
                if (bombers[i].angleIndex == 0) {
                    graphics.setClip(g1 - tankHeight, h1, 20, 298);
                    drawVerticalTiles(graphics, g1 - tankHeight, 0, 298, huellaImage, huellaHeight);
                }
                // Dirección 2: huellas desde arriba hasta la posición
                if (bombers[i].angleIndex == 2) {
                    graphics.setClip(g1 - tankHeight, 0, 20, h1);
                    drawVerticalTiles(graphics, g1 - tankHeight, 0, 298, huellaImage, huellaHeight);
                }
            }
        }
    }

    // Dibuja indicadores (rojos) para los aviones fuera de pantalla
    private void drawBombs(Graphics graphics, Aircraft player, Aircraft[] entities, int worldG, int worldH) {
        // One marker per plane not in state 3 or 5. drawShot skips those still in view.
        resetClip(graphics);
        for (int i = 0; i < planeCount; i++) {
            if (entities[i].state != 3 && entities[i].state != 5) {
                drawShot(graphics, entities[i].x, entities[i].y, worldG, worldH, player, 16711680, false);
            }
        }
    }

    // Dibuja indicadores (azules) para los enemigos fuera de pantalla
    private void drawPlayerShots(Graphics graphics, Aircraft enemies, Vehicle[] playerBombs, int worldG, int worldH) {
        // Restaura el clipping para asegurarse de que se dibuje todo
        resetClip(graphics);
        // Units with hp 20 or 30 also get no marker.
        for (int i = 0; i < enemyCount; i++) {
            // Omite los enemigos en estado 3 o 5 y los de tipo 20 o 30
            if (playerBombs[i].state != 3 && playerBombs[i].state != 5 && playerBombs[i].hp != 20 && playerBombs[i].hp != 30) {
                drawShot(graphics, playerBombs[i].posX, playerBombs[i].posY, worldG, worldH, enemies, 255, false);
            }
        }
    }

    // Dibuja el indicador del objetivo
    private void drawTarget(Graphics graphics, Aircraft player, int targetX, int targetY, int worldG, int worldH) {
        // Restaura el clipping antes de dibujar
        resetClip(graphics);
        // Dibuja el indicador del objetivo aunque esté en pantalla
        drawShot(graphics, targetX, targetY, worldG, worldH, player, 15385939, true);
    }

    // Dibuja un indicador triangular en el borde de la pantalla para un objeto fuera de vista
    private void drawShot(Graphics graphics, int shotX, int shotY, int worldG, int worldH, Aircraft player, int color, boolean isTarget) {
        int markerX = 0, markerY = 0; // posición del indicador
        int direction = 0; // dirección del triángulo
        // An object that passes the bounds test with margin 10 gets no marker, except the target,
        // which always gets one.
        if (!PlayerPlane.inBounds(shotX / 10000, shotY / 10000, worldG, worldH, 10) || isTarget) {
            // Calcula la posición y la dirección según el sector respecto al jugador
            switch (player.sectorAt(shotX, shotY)) {
                case 0:
                    markerX = (shotX - worldG) / 10000;
                    markerY = 10;
                    direction = 0;
                    break;
                case 1:
                    if (Math.abs(player.x - shotX) - Math.abs(shotY - player.y) > 0) {
                        markerY = (shotY - worldH) / 10000 < 0 ? 10 : (shotY - worldH) / 10000;
                        markerX = 230;
                        direction = 2;
                        break;
                    }
                    if ((shotX - worldG) / 10000 > 240) {
                        markerX = 230;
                        markerY = 10;
                        direction = 0;
                    } else {
                        markerX = (shotX - worldG) / 10000;
                        markerY = 10;
                        direction = 0;
                    }
                    break;
                case 2:
                    markerX = 230;
                    markerY = (shotY - worldH) / 10000;
                    direction = 2;
                    break;
                case 3:
                    if (Math.abs(player.x - shotX) - Math.abs(shotY - player.y) > 0) {
                        markerY = (shotY - worldH) / 10000 > 298 ? 288 : (shotY - worldH) / 10000;
                        markerX = 230;
                        direction = 2;
                        break;
                    }
                    if ((shotX - worldG) / 10000 > 240) {
                        markerX = 230;
                    } else {
                        markerX = (shotX - worldG) / 10000;
                    }
                    markerY = 288;
                    direction = 3;
                    break;
                case 4:
                    markerX = (shotX - worldG) / 10000;
                    markerY = 288;
                    direction = 3;
                    break;
                case 5:
                    if (Math.abs(player.x - shotX) - Math.abs(shotY - player.y) > 0) {
                        markerY = (shotY - worldH) / 10000 > 298 ? 288 : (shotY - worldH) / 10000;
                        markerX = 10;
                        direction = 1;
                        break;
                    }
                    if ((shotX - worldG) / 10000 < 0) {
                        markerX = 10;
                    } else {
                        markerX = (shotX - worldG) / 10000;
                    }
                    markerY = 288;
                    direction = 3;
                    break;
                case 6:
                    markerX = 10;
                    markerY = (shotY - worldH) / 10000;
                    direction = 1;
                    break;
                case 7:
                    if (Math.abs(player.x - shotX) - Math.abs(shotY - player.y) > 0) {
                        markerY = (shotY - worldH) / 10000 < 0 ? 10 : (shotY - worldH) / 10000;
                        markerX = 10;
                        direction = 1;
                        break;
                    }
                    if ((shotX - worldG) / 10000 < 0) {
                        markerX = 10;
                    } else {
                        markerX = (shotX - worldG) / 10000;
                    }
                    markerY = 10;
                    direction = 0;
                    break;
            }
            // Dibuja el triángulo (dirección según borde)
            drawTriangle(graphics, markerX, markerY, color, 10, shotSize(shotX, shotY, player), direction);
        }
    }

    // Calcula el tamaño del indicador según la distancia al jugador
    private static int shotSize(int entityX, int entityY, Aircraft player) {
        // Manhattan distance in pixels sets the marker length: up to 240 gives 15, up to 360 gives
        // 7, up to 480 gives 5, beyond that 3. An object 300 pixels away gets 7.
        int distanceToPlayer = (Math.abs(entityX - player.x) + Math.abs(entityY - player.y)) / 10000;
        int size;

        if (distanceToPlayer > 240) {
            if (distanceToPlayer > 360) {
                size = distanceToPlayer > 480 ? 3 : 5;
            } else {
                size = 7;
            }
        } else {
            size = 15;
        }
        return size;
    }

    // Dibuja el haz de luz
    private void drawSearchlightBeam(Graphics g) {
        // Calcula la posición del haz relativa a la cámara
        int relSearchX = searchX - game.world.camX / 10000;
        int relSearchY = searchY - game.world.camY / 10000;
        // Dibuja el haz de luz usando el sprite correspondiente al tiempo actual
        searchlightSprite.drawAtTime(g, 0, game.time, relSearchX, relSearchY, true, 0);
        // Desplaza el haz hacia la izquierda; reinicia al salir del mapa
        searchX--;
        // Moves one pixel up and left per frame. Each axis wraps to the far edge of the map in
        // pixels.
        if (searchX < 0) {
            searchX = game.world.mapCols * game.world.tileWidth;
        }
        // Desplazamiento vertical similar
        searchY--;
        if (searchY < 0) {
            searchY = game.world.mapRows * game.world.tileHeight;
        }
    }

    // Nubes
    private void drawClouds(Graphics g, boolean upper) {
        // Si hay nubes cargadas
        if (cloudSprite != null) {
            // Each layer has 40 clouds with their own positions but shares the cloudFrame indices.
            // Only clouds inside -140..380 by -78..376 are drawn.
            g.setClip(-140, -100, 380, 298 + 100); // Ajusta el clip al área visible con margen amplio
            if (upper) {
                // Capa de nubes que se dibuja por encima de los aviones
                for (int j = 0; j < 40; j++) {
                    int cloudX = game.world.cloudX1[j] - game.world.camX / 10000;
                    int cloudY = game.world.cloudY1[j] - game.world.camY / 10000;
                    // Solo dibuja la nube si está cerca de la pantalla
                    if (cloudX > -140 && cloudX < 380 && cloudY > -78 && cloudY < 298 + 78) {
                        cloudSprite.drawFrame(g, game.world.cloudFrame[j], cloudX, cloudY, 0);
                    }
                }
            } else {
                // Capa de nubes que se dibuja por debajo de los aviones
                for (int j = 0; j < 40; j++) {
                    int cloudX = game.world.cloudX2[j] - game.world.camX / 10000;
                    int cloudY = game.world.cloudY2[j] - game.world.camY / 10000;
                    // Solo dibuja la nube si está cerca de la pantalla
                    if (cloudX > -140 && cloudX < 380 && cloudY > -78 && cloudY < 298 + 78) {
                        cloudSprite.drawFrame(g, game.world.cloudFrame[j], cloudX, cloudY, 0);
                    }
                }
            }
        }
    }

    // Dibuja mosaicos verticales de imagen
    private static void drawVerticalTiles(Graphics g, int startX, int startY, int heightPerTile, Image image, int tileHeight) {
        // Draws from startY through one tile past startY + heightPerTile. tileHeight must be
        // positive or the loop never ends. The caller's clip trims the overshoot.
        for (int i = startY; i <= startY + heightPerTile + tileHeight; i += tileHeight) {
            g.drawImage(image, startX, i, 20);
        }
    }

    // Control de la barra de vida y de la barra de calor
    public final void drawHealthBars(Graphics g) {
        // Restaura el clipping
        resetClip(g);
        // Si vida menor a 5
        if (game.health < 5) {
            // Cambia el color a  rojo
            g.setColor(16711680);
        } else if (game.health < 10) {
            // Cambia el color a amarillo si vida está entre 5 y 9
            g.setColor(0xFFFF00); // amarillo
        } else {
            // Cambia el color a verde si vida es alta
            g.setColor(0x00FF00); // verde
        }
        // Bar height equals health, filled from the bottom, so health is expected in 0..20. At
        // health 12 the fill starts at y 281 and reaches 293, the bottom of the border.
        g.fillRect(5, 273 + (20 - game.health), 5, 20 - (20 - game.health)); // 20 altura total
        g.setColor(0xFFFFFF); // blanco
        g.drawRect(4, 272, 6, 21); // borde barra completa
        // Control de la barra de calor
        if (game.heat > 90) {
            // Heat 0..120 maps to 0..20 pixels, so heat 60 fills 10 pixels from y 283. Above 90
            // the HEAT label also flashes.
            g.setColor(16711680);
        } else if (game.heat > 60) {
            g.setColor(16776960);
        } else {
            g.setColor(0x00FF00);
        }
        // y comienza desde abajo, altura proporcional al calor
        g.fillRect(230, 293 - game.heat * 20 / 120, 5, game.heat * 20 / 120);
        g.setColor(0xFFFFFF); // borde blanco
        g.drawRect(229, 272, 6, 21);

        if (game.heat > 90) {
            updateCursorBlink();
            // Si el cursor está visible, muestro la palabra "HEAT" junto a la barra de calor
            if (cursorVisible) {
                mediumFont.setImageIndex(2);
                mediumFont.drawText(g, "HEAT".toCharArray(), 225, 293 - mediumLineSpacing - mediumFont.bottomPadding, 10);
                mediumFont.setImageIndex(1);
            }
        }
    }

    // Dibuja los aviones
    private void drawPlanes(Graphics graphics, Aircraft[] planes, int worldG, int worldH) {
        // The bounds test reads game.planes while drawing the passed array, so callers must pass
        // game.planes. Trailing effects are drawn for every plane, even hidden or off-screen ones.
        for (int k = 0; k < planeCount; k++) {
            // Solo si no está en estado 3 o 5 y es visible
            if (planes[k].state != 3 && planes[k].state != 5 && PlayerPlane.inBounds(game.planes[k].x / 10000, game.planes[k].y / 10000, worldG, worldH, -1)) {
                planes[k].draw(graphics, worldG, worldH);
                if (game.state != 16 && game.state != 24) {
                    planes[k].drawWithEffects(graphics, shadowSprite, planeEffectSprite, explosionSprite, effectsSprite, worldG, worldH);
                }
            }
            planes[k].drawEffects(graphics, planeEffectSprite, reserved, effectsSprite, worldG, worldH);
        }
    }

    // Dibuja a los enemigos
    private void drawEnemies(Graphics graphics, Vehicle[] bombers, int worldG, int worldH) {
        // Same rule as drawPlanes: bounds come from game.ground, so the passed array must be that
        // one.
        for (int k = 0; k < enemyCount; k++) {
            // Solo si no está en estado 3 o 5 y es visible
            if (bombers[k].state != 3 && bombers[k].state != 5 && PlayerPlane.inBounds(game.ground[k].posX / 10000, game.ground[k].posY / 10000, worldG, worldH, -1)) {
                // Dibuja el sprite principal del enemigo y su sombra
                bombers[k].draw(graphics, worldG, worldH);
                bombers[k].paintSprite(graphics, shadowBomberImage, planeEffectSprite, effectsSprite, worldG, worldH);
            }
            bombers[k].paint(graphics, planeEffectSprite, effectsSprite, worldG, worldH);
        }
    }

    // Dibuja un panel con bordes y esquinas tomados de la imagen y el interior en mosaico.
    // Si leftOnly es true no se dibujan el borde ni las esquinas derechas.
    private void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean leftOnly, Image image) {
        // Tamaño interior del panel y de la parte central de la imagen
        int innerWidth = width - borderSize * 2;
        // Nine-slice panel: borderSize corners and edge strips come from the image's edges, and
        // its middle is tiled inside. The image must be wider and taller than twice borderSize, or
        // the tile size is zero.
        int innerHeight = height - borderSize * 2;
        int tileWidth = image.getWidth() - borderSize * 2;
        int tileHeight = image.getHeight() - borderSize * 2;
        int tileX = x + borderSize;
        int bottomY = y + height - borderSize;

        // Bordes superior e inferior
        for (int i = 0; i <= innerWidth / tileWidth; i++) {
            // With a 40-pixel image and width 190, tiles are 16 wide. The inner width of 166 takes
            // 11 steps, and the last is clipped to 6 pixels.
            int clipWidth;
            if (tileX + tileWidth >= x + width - borderSize) {
                clipWidth = x + width - borderSize - tileX;
            } else {
                clipWidth = tileWidth;
            }
            graphics.setClip(tileX, y, clipWidth, borderSize);
            // Shifting by borderSize shows the image's middle strip inside the clip.
            graphics.drawImage(image, tileX - borderSize, y, 20);
            graphics.setClip(tileX, bottomY, clipWidth, borderSize);
            // The bottom strip is shifted so the image's bottom border lands in the clip.
            graphics.drawImage(image, tileX - borderSize, bottomY - (image.getHeight() - borderSize), 20);
            tileX += tileWidth;
        }

        // Bordes izquierdo y derecho
        int rightX = x + width - borderSize;
        int tileY = y + borderSize;
        for (int i = 0; i <= innerHeight / tileHeight; i++) {
            int clipHeight;
            if (tileY + tileHeight >= y + height - borderSize) {
                clipHeight = y + height - borderSize - tileY;
            } else {
                clipHeight = tileHeight;
            }
            graphics.setClip(x, tileY, borderSize, clipHeight);
            graphics.drawImage(image, x, tileY - borderSize, 20);
            // leftOnly skips the right edge and, below, the right corners.
            if (!leftOnly) {
                graphics.setClip(rightX, tileY, borderSize, clipHeight);
                graphics.drawImage(image, rightX - (image.getWidth() - borderSize), tileY - borderSize, 20);
            }
            tileY += tileHeight;
        }

        // Esquinas
        int cornerY = y + height - borderSize;
        graphics.setClip(x, y, borderSize, borderSize);
        graphics.drawImage(image, x, y, 20);
        graphics.setClip(x, cornerY, borderSize, borderSize);
        graphics.drawImage(image, x, cornerY - (image.getWidth() - borderSize), 20);
        if (!leftOnly) {
            int cornerX = x + width - borderSize;
            graphics.setClip(cornerX, y, borderSize, borderSize);
            graphics.drawImage(image, cornerX - (image.getWidth() - borderSize), y, 20);
            graphics.setClip(cornerX, cornerY, borderSize, borderSize);
            graphics.drawImage(image, cornerX - (image.getWidth() - borderSize), cornerY - (image.getWidth() - borderSize), 20);
        }

        // Interior en mosaico
        int fillY = y + borderSize;
        // The interior uses the same last-tile clipping on both axes.
        for (int i = 0; i <= innerHeight / tileHeight; i++) {
            int fillX = x + borderSize;
            for (int j = 0; j <= innerWidth / tileWidth; j++) {
                int clipWidth;
                if (fillX + tileWidth >= x + width - borderSize) {
                    clipWidth = x + width - borderSize - fillX;
                } else {
                    clipWidth = tileWidth;
                }
                int clipHeight;
                if (fillY + tileHeight >= y + height - borderSize) {
                    clipHeight = y + height - borderSize - fillY;
                } else {
                    clipHeight = tileHeight;
                }
                graphics.setClip(fillX, fillY, clipWidth, clipHeight);
                graphics.drawImage(image, fillX - borderSize, fillY - borderSize, 20);
                fillX += tileWidth;
            }
            fillY += tileHeight;
        }
    }

    // Restaura el área de recorte a toda la pantalla (240x298)
    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, 240, 298);
    }
}
