/*
 * Builds one mission's world from a seed and draws it. The constructor lays out a tile map and 40
 * cloud positions from a single seeded Random, so the same seed and size always give the same map.
 * Tile 0 is sea; tiles 1 and 2 are land. Each frame, update recenters the camera on the player,
 * drifts the clouds and moves each bomb from falling to bursting to crater. draw then paints the
 * visible tiles, the target and the bombs. Positions and the camera are in 1/10000 px, so they are
 * divided by 10000 before any tile or screen math.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The world of one mission: map, camera, clouds, bombs and craters, the target. Camera in 1/10000 px. */
public final class PlayerPlane {

    private GameCanvas game;
    public int camX;
    public int camY;
    public byte bombs;
    public boolean overlay;
    /** 0 the target stands, 1 destroyed. */
    public int targetState;
    public AnimatedSprite[] sprites;
    public int mapCols;
    public int mapRows;
    public int tileWidth = 32;
    public int tileHeight = 32;
    private byte[] tiles;
    public int[] cloudX1 = new int[40];
    public int[] cloudY1 = new int[40];
    public int[] cloudX2 = new int[40];
    public int[] cloudY2 = new int[40];
    public int[] cloudFrame = new int[40];
    public int[] bombX;
    public int[] bombY;
    /** Milliseconds a bomb falls. */
    public int[] bombDelay;
    /** 0 free, 1 falling, 2 bursting, 3 crater. */
    public int[] bombPhase;
    public long[] bombSpawn;
    public long[] bombStart;
    public long[] bombEnd;
    public long[] bombLife;
    public boolean[] bombActive;

    public PlayerPlane(GameCanvas game, int mapCols, int mapRows, int seed, boolean night) {
        this.game = game;
        this.mapCols = mapCols;
        this.mapRows = mapRows;
        this.overlay = night;
        Random random = new Random(seed);
        tiles = new byte[mapCols * mapRows];
        // land on one side of a coast line that wanders down the map, fields on the land
        int coast = mapCols / 2;
        for (int r = 0; r < mapRows; r++) {
            // The coast moves by -1, 0 or +1 columns per row and is clamped to [2, mapCols-2].
            // This keeps at least two sea columns on the left and some land on the right.
            coast = Math.max(2, Math.min(mapCols - 2, coast + random.nextInt(3) - 1));
            for (int c = 0; c < mapCols; c++) {
                // nextInt(4) is only drawn for land cells, so the rest of the random sequence,
                // clouds included, depends on where the coast fell. About one land tile in four
                // becomes kind 2.
                tiles[r * mapCols + c] = (byte) (c < coast ? 0 : random.nextInt(4) == 0 ? 2 : 1);
            }
        }
        for (int i = 0; i < 40; i++) {
            cloudX1[i] = random.nextInt(mapCols * tileWidth);
            cloudY1[i] = random.nextInt(mapRows * tileHeight);
            cloudX2[i] = random.nextInt(mapCols * tileWidth);
            cloudY2[i] = random.nextInt(mapRows * tileHeight);
            cloudFrame[i] = random.nextInt(3);
        }
    }

    /**
     * Converts the camera from 1/10000 px to px and checks the screen position against the 176x208
     * screen shrunk by margin. For example, x=110 with vx=1,000,000 gives sx=10, which passes
     * margin 10. A negative margin widens the accepted area past the edges.
     */
    public static boolean inBounds(int x, int y, int vx, int vy, int margin) {
        int sx = x - vx / 10000;
        int sy = y - vy / 10000;
        return sx >= margin && sx <= 176 - margin && sy >= margin && sy <= 208 - margin;
    }

    public final void resetBombs() {
        for (int i = 0; i < 15; i++) {
            bombPhase[i] = 0;
            bombActive[i] = false;
        }
    }

    /** Drops a bomb at (x, y); false when none is left or every slot is in use. */
    public final boolean dropBomb(int x, int y, long time) {
        if (bombs <= 0) {
            return false;
        }
        for (int i = 0; i < 15; i++) {
            // A slot whose bomb is already a crater is reused, so its crater stops being drawn.
            if (!bombActive[i] || bombPhase[i] == 3) {
                bombX[i] = x;
                bombY[i] = y;
                bombDelay[i] = 800;
                bombPhase[i] = 1;
                bombSpawn[i] = time;
                bombActive[i] = true;
                // A bomb is only spent once a slot is found. With every slot falling or bursting,
                // the call returns false and the count is unchanged.
                bombs--;
                return true;
            }
        }
        return false;
    }

    /** Advances the camera, the clouds and the bombs; returns the index of a bomb that bursts now, or -1. */
    public final int update(Aircraft player, long time) {
        // Centers the player (88 and 104 are half the screen) and clamps so the view never passes
        // the map's right or bottom edge. For a 20-column map, the upper bound is (640-176)*10000
        // = 4,640,000. If the map is narrower than the screen, the bound is negative and max gives
        // 0.
        camX = Math.max(0, Math.min((mapCols * tileWidth - 176) * 10000, player.x - 88 * 10000));
        camY = Math.max(0, Math.min((mapRows * tileHeight - 208) * 10000, player.y - 104 * 10000));
        for (int i = 0; i < 40; i++) {
            // Only the first x coordinate drifts, by 1 px per update, and wraps at the map width.
            cloudX1[i] = (cloudX1[i] + 1) % (mapCols * tileWidth);
        }
        int burst = -1;
        for (int i = 0; i < 15; i++) {
            // A bomb bursts bombDelay (800) ms after its drop. The burst ends 300 ms later, and
            // the bomb becomes a crater at the first update after that.
            if (bombActive[i] && bombPhase[i] == 1 && time - bombSpawn[i] >= bombDelay[i]) {
                bombPhase[i] = 2;
                bombStart[i] = time;
                bombEnd[i] = time + 300;
                // If several bombs burst in the same update, only the highest index is returned.
                burst = i;
            } else if (bombActive[i] && bombPhase[i] == 2 && time > bombEnd[i]) {
                bombPhase[i] = 3;
                bombLife[i] = time;
            }
        }
        return burst;
    }

    /** Is the world point (x, y) over the sea? */
    public final boolean sea(int x, int y) {
        int c = x / 10000 / tileWidth;
        int r = y / 10000 / tileHeight;
        // Anything off the map counts as sea. Division truncates toward zero, so a point less than
        // one tile left of or above the map still maps to column or row 0.
        return c < 0 || r < 0 || c >= mapCols || r >= mapRows || tiles[r * mapCols + c] == 0;
    }

    public final void draw(Graphics g, Vehicle[] ground, Image crater, AnimatedSprite bomb, AnimatedSprite glow, long time) {
        int vx = camX / 10000;
        int vy = camY / 10000;
        g.setClip(0, 0, 176, 208);
        // The tile range runs from the tile under the view's top-left corner through the tile
        // under its far edge, inclusive. It is capped by the map size so partial tiles at the
        // edges are painted without indexing past the map.
        for (int r = vy / tileHeight; r <= (vy + 208) / tileHeight && r < mapRows; r++) {
            for (int c = vx / tileWidth; c <= (vx + 176) / tileWidth && c < mapCols; c++) {
                int t = tiles[r * mapCols + c];
                g.setColor(t == 0 ? 0x2A5A8A : t == 1 ? 0x6E8A4A : 0x8A8A4A);
                g.fillRect(c * tileWidth - vx, r * tileHeight - vy, tileWidth, tileHeight);
            }
        }
        // The target is only shown when the mission's goal is 1; targetState picks the intact or
        // destroyed color.
        if (GameCanvas.GOAL[game.mission] == 1) {
            int tx = game.targetX / 10000 - vx;
            int ty = game.targetY / 10000 - vy;
            g.setColor(targetState == 0 ? 0x9A9A9A : 0x3A3026);
            g.fillRect(tx - 12, ty - 8, 24, 16);
            g.setColor(0);
            g.drawRect(tx - 12, ty - 8, 24, 16);
        }
        for (int i = 0; i < 15; i++) {
            if (!bombActive[i]) {
                continue;
            }
            int bx = (bombX[i] - camX) / 10000;
            int by = (bombY[i] - camY) / 10000;
            // The clip is reset to the full screen before each bomb, so one sprite's drawing
            // cannot cut off the next.
            g.setClip(0, 0, 176, 208);
            if (bombPhase[i] == 1) {
                bomb.drawAtTime(g, 0, time - bombSpawn[i], bx, by, false, 0);
            } else if (bombPhase[i] == 2) {
                glow.drawAtTime(g, 0, time - bombStart[i], bx, by, false, 0);
            } else if (crater != null) {
                g.drawImage(crater, bx, by, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
