/*
 * Checks the geometry of Stamp. Cursor transforms turn and scale an image while keeping every
 * pixel at non-negative coordinates. Stamp transforms map the image's unit square onto a box
 * centred on the clicked point. Trimming crops an image to its opaque pixels.
 */
package bm.cactus.stamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StampTest {

    /**
     * A black PNG stamp of the given size, loaded the way a stamp file is.
     */
    private static Stamp stamp(int width, int height) throws IOException {
        return new StampFinder().fromPath(Fx.stampFile(Files.createTempDirectory("stamps"), "S", "BUTTON", width, height));
    }

    private static void assertMaps(AffineTransform transform, double x, double y, double toX, double toY) {
        Point2D to = transform.transform(new Point2D.Double(x, y), null);
        assertEquals(toX, to.getX(), 1e-9);
        assertEquals(toY, to.getY(), 1e-9);
    }

    @Test
    void cursorsTurnAndKeepEveryPixelOnTheImage() throws IOException {
        Stamp wide = stamp(400, 100);
        Stamp tall = stamp(100, 400);
        // Clockwise (x, y) goes to (h - y, x); anti-clockwise to (y, w - x).
        assertMaps(wide.getCursorTransform(1, Rotate.CLOCKWISE), 0, 0, 100, 0);
        // For the 400 by 100 image, h - y = 0 and x = 400, so the far corner lands at (0, 400).
        assertMaps(wide.getCursorTransform(1, Rotate.CLOCKWISE), 400, 100, 0, 400);
        assertMaps(tall.getCursorTransform(1, Rotate.CLOCKWISE), 0, 0, 400, 0);
        assertMaps(wide.getCursorTransform(1, Rotate.ANTI_CLOCKWISE), 0, 0, 0, 400);
        // For the 100 by 400 image, the corner (100, 400) goes to (y, w - x) = (400, 0).
        assertMaps(tall.getCursorTransform(1, Rotate.ANTI_CLOCKWISE), 100, 400, 400, 0);
        // Flat at scale 0.5 only halves: (400, 100) becomes (200, 50).
        assertMaps(wide.getCursorTransform(0.5, Rotate.FLAT), 400, 100, 200, 50);
        // Size 50 scales the 100-pixel height by 0.5, giving 200 by 50. Turned, that is 50 by 200,
        // still starting at the origin.
        assertEquals(new Rectangle(0, 0, 50, 200), Fx.ink(wide.asCursor(50, Rotate.CLOCKWISE)));
        assertEquals(new Rectangle(0, 0, 50, 200), Fx.ink(wide.asCursor(50, Rotate.ANTI_CLOCKWISE)));
        assertEquals(new Rectangle(0, 0, 200, 50), Fx.ink(wide.asCursor(50, Rotate.FLAT)));
    }

    @Test
    void stampsAreCentredOnThePointInEachRotation() {
        // The image's unit square: (0, 1) is its top left corner.
        AffineTransform flat = Stamp.getStampTransform(200, 50, 300, 400, Rotate.FLAT);
        // A 200 by 50 box centred on (300, 400) spans x 200 to 400 and y 375 to 425.
        assertMaps(flat, 0, 0, 200, 375);
        assertMaps(flat, 1, 1, 400, 425);
        AffineTransform clockwise = Stamp.getStampTransform(200, 50, 300, 400, Rotate.CLOCKWISE);
        // Turned, the box becomes 50 wide and 200 tall around the same centre: x 275 to 325, y 300
        // to 500.
        assertMaps(clockwise, 0, 1, 325, 500);
        assertMaps(clockwise, 1, 0, 275, 300);
        AffineTransform antiClockwise = Stamp.getStampTransform(200, 50, 300, 400, Rotate.ANTI_CLOCKWISE);
        assertMaps(antiClockwise, 0, 1, 275, 300);
        assertMaps(antiClockwise, 1, 0, 325, 500);
    }

    @Test
    void trimmingKeepsASingleOpaqueRowAndEmptiesATransparentImage() {
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
        // A fully transparent image trims to nothing inked.
        assertNull(Fx.ink(Stamp.trimImage(image)));
        image.setRGB(2, 3, 0xff000000);
        image.setRGB(6, 3, 0xff000000);
        // Opaque pixels at x 2 and x 6 in row 3 trim to a 5 by 1 strip moved to the origin.
        assertEquals(new Rectangle(0, 0, 5, 1), Fx.ink(Stamp.trimImage(image)));
    }
}
