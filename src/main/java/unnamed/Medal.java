package unnamed;

import javax.microedition.lcdui.Graphics;

/** The medal at the end of the campaign: bronze, silver or gold by the final number. */
public final class Medal {

    /**
     * Base size in pixels. The ribbon is drawn from half of it and the disc from all of it.
     */
    public int width = 30;
    /** 0 bronze, 1 silver, 2 gold. */
    public int grade;

    public Medal(int finalScore) {
        // Limits: below 10000 gives 0, from 10000 to 19999 gives 1, and 20000 or more gives 2. For
        // example, 15000 gives 1.
        grade = finalScore < 10000 ? 0 : finalScore < 20000 ? 1 : 2;
    }

    public final void draw(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x8A1E1E);
        // Ribbon square of side width/2, centred above the disc. With width 30 it is 15x15 at x+7,
        // and the disc starts 15 px below y.
        g.fillRect(x + width / 4, y, width / 2, width / 2);
        g.setColor(grade == 0 ? 0xB07030 : grade == 1 ? 0xC0C0C8 : 0xE8C040);
        g.fillArc(x, y + width / 2, width, width, 0, 360);
        g.setColor(0);
        g.drawArc(x, y + width / 2, width, width, 0, 360);
    }
}
