package bm.cactus.stamper;

import java.awt.Font;

/**
 * Settings fixed at build time.
 */
public final class Config {

    /**
     * The font that text is stamped in. At 157 points its rendered line is 183 pixels high, the
     * reference height of {@link TextStamp}, so text stamps come out at the height asked for.
     */
    public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 157);

    /**
     * Shows the box that downloads stamps by code.
     */
    public static final boolean ALLOW_DOWNLOADS = true;

    private Config() {
    }
}
