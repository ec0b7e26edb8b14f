/*
 * Checks how a syndicate stamp lays out its left, centre and right text over its template image,
 * and how its image handler picks a mode: SINGLE for one image, TRIPLE_BY_BOUNDS for one image cut
 * into header, body and footer by row bounds, or TRIPLE for three separate images. Each test
 * builds a stamp, sets the public fields that choose the mode, then decodes the stamp's bytes and
 * measures the ink with Fx.ink. Expected positions follow from the given points plus any header or
 * body heights above them.
 */
package bm.cactus.stamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SyndicateStampTest {

    /**
     * A white, opaque template part.
     */
    private static String part(int width, int height) throws IOException {
        // Gives the PNG from Fx.png as Base64, the form in which a stamp takes its image data.
        return Base64.getEncoder().encodeToString(Fx.png(width, height, Color.WHITE));
    }

    /**
     * Places one left, one centre and one right point at x 50, 60 and 70, all at y 30, with a zero
     * offset. A null imageData lets a test supply separate part images afterwards.
     */
    private static SyndicateStamp stamp(String imageData, String... leftText) {
        SyndicateStamp stamp = new SyndicateStamp("S", imageData, new Point[] {new Point(50, 30)},
                new Point[][] {{new Point(60, 30)}}, new Point[] {new Point(70, 30)});
        stamp.offset = new Point(0, 0);
        stamp.setLeftText(leftText);
        return stamp;
    }

    private static BufferedImage render(SyndicateStamp stamp) throws IOException {
        // Decodes the stamp's encoded image so its pixels can be measured.
        return ImageIO.read(new ByteArrayInputStream(stamp.getBytes()));
    }

    @Test
    void singleImageTextLandsAtItsPoints() throws IOException {
        SyndicateStamp stamp = new SyndicateStamp("S", part(300, 100), new Point[] {new Point(150, 30)},
                new Point[][] {{new Point(20, 90), new Point(60, 90)}}, new Point[] {new Point(160, 60)},
                new String[] {"WW"}, new String[] {"AB"}, new String[] {"WW"});
        stamp.offset = new Point(0, 0);
        BufferedImage image = render(stamp);
        // One template image and no header or footer bounds give SINGLE mode.
        assertEquals(SyndicateStamp.Mode.SINGLE, stamp.imgHandler.getMode());
        assertEquals(300, image.getWidth());
        assertEquals(100, image.getHeight());
        // Left text ends at its point, right text starts at its point, centre text is one
        // character a point.
        Rectangle left = Fx.ink(image.getSubimage(0, 0, 300, 35));
        // The bands at rows 0–34, 35–64 and 65–99 hold the left, right and centre text, so each
        // text's ink is measured apart from the others. The 3 pixel tolerance allows for the space
        // beside glyphs.
        assertTrue(left.x < 120 && Math.abs(left.x + left.width - 150) <= 3, left.toString());
        Rectangle right = Fx.ink(image.getSubimage(0, 35, 300, 30));
        assertTrue(Math.abs(right.x - 160) <= 3 && right.width > 30, right.toString());
        Rectangle centre = Fx.ink(image.getSubimage(0, 65, 300, 35));
        // With centre points at x 20 and 60, "AB" puts A at 20 and B at 60, so the ink ends past
        // 60 but short of 85.
        assertTrue(Math.abs(centre.x - 20) <= 3 && centre.x + centre.width > 60 && centre.x + centre.width < 85,
                centre.toString());
    }

    @Test
    void splitByBoundsRepeatsTheBodyForEachRow() throws IOException {
        SyndicateStamp stamp = stamp(part(100, 60), "a", "b", "WWWWWWWW");
        stamp.headerBottom = 9;
        stamp.footerTop = 50;
        // Three left lines give three rows.
        assertEquals(SyndicateStamp.Mode.TRIPLE_BY_BOUNDS, stamp.imgHandler.getMode());
        assertEquals(3, stamp.imgHandler.getRowCount());
        // A 10 pixel header, three 40 pixel bodies and a 10 pixel footer. The points already
        // include the header, so row 2 lies two bodies further down.
        BufferedImage image = render(stamp);
        // headerBottom 9 makes rows 0–9 the header and footerTop 50 makes rows 50–59 the footer,
        // leaving a 40 pixel body: 10 + 3 × 40 + 10 = 140. Row 2's left point is 30 + 2 × 40 =
        // 110.
        assertEquals(140, image.getHeight());
        assertEquals(new Point(50, 110), stamp.imgHandler.getLeftStartPoint(2));
        // The margin also makes room for the long line in the last body.
        assertEquals(render(stamp(part(100, 60), "WWWWWWWW")).getWidth(), image.getWidth());
    }

    @Test
    void separatePartsAreStackedAndCentred() throws IOException {
        SyndicateStamp stamp = stamp(null, "a", "b", "c");
        stamp.headerImageData = part(100, 10);
        stamp.bodyImageData = part(80, 40);
        stamp.footerImageData = part(100, 10);
        // With no single image set, the three part images give TRIPLE mode.
        assertEquals(SyndicateStamp.Mode.TRIPLE, stamp.imgHandler.getMode());
        BufferedImage image = render(stamp);
        assertEquals(100, image.getWidth());
        // The height is 10 + 3 × 40 + 10 = 140. The 80 pixel body sits (100 − 80) / 2 = 10 in, so
        // row 2's left point is x 50 + 10 = 60 and y 30 + 10 + 2 × 40 = 120.
        assertEquals(140, image.getHeight());
        // The narrower body is centred, and its points are below the header.
        assertEquals(new Point(60, 120), stamp.imgHandler.getLeftStartPoint(2));
    }
}
