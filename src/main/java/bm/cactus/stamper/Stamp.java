package bm.cactus.stamper;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;

import javafx.geometry.Dimension2D;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

/**
 * A Stamp, as saved on disk.
 */
public abstract class Stamp {

    /**
     * The type string decides how a stamp file is parsed. StampFinder rejects files without one.
     */
    public abstract String getType();

    Stamp() {
        
    }

    Stamp(String name) {
        this.name = name;
    }

    /**
     * The modification time of the stamp.
     */
    private long lastModified = 0;

    /**
     * The name of the stamp.
     */
    private String name;

    /**
     * The path of the stamp.
     */
    private Path location;

    /**
     * The reference height of the stamp, used for scaling.
     */
    private Double referenceHeight = null;

    /**
     * Get the bytes of the stamp image.
     * @return The bytes of the PNG.
     */
    public abstract byte[] getBytes();

    /**
     * Get the {@link Image} of the stamp.
     * @return The {@link Image} of the stamp.
     */
    public abstract Image getImage();
    
    /**
     *  Get the name of the stamp.
     * @return The name of the stamp
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(Path location) {
        this.location = location;
    }

    public Path getLocation() {
        return location;
    }

    /**
     * Returns the last modification time of the stamp.
     * @return The last modification time of the stamp.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns the reference height (if it exists).
     * @return null if no height is specified.
     */
    public Double getReferenceHeight() {
        return referenceHeight;
    }

    public void setReferenceHeight(Double referenceHeight) {
        this.referenceHeight = referenceHeight;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Gets the scale of an image
     * @param targetHeight The height of the stamp on the page
     * @return The scale of the stamp cursor image
     */
    public double getScale(double targetHeight) {
        // A reference height, when set, overrides the image's pixel height. With reference 200 and
        // target 50 the scale is 0.25.
        if (getReferenceHeight() == null) {
            return targetHeight / getHeight();
        } else {
            return targetHeight / getReferenceHeight();
        }
    }

    /**
     * Gets the stamp as an AWT BufferedImage with a specified height and rotation. Uses Java AWT to do this.
     * @param targetHeight The height of the stamp on the page
     * @param rotation The rotation of the image.
     * @return The BufferedImage of the stamp at the desired rotation and size.
     * @throws IOException If the ImageIO library fails
     */
    public BufferedImage asCursor(double targetHeight, Rotate rotation) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(this.getBytes());
        BufferedImage image = ImageIO.read(bis);

        double scale = getScale(targetHeight);
        AffineTransform transform = getCursorTransform(scale, rotation);
        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
        // With a null destination the op creates an output image sized for the transform.
        return op.filter(image, null);
    }

    /**
     * Gets the size of a stamp when exported
     * @param targetHeight The height of the output image
     * @return The size of the image when exported
     */
    public Dimension2D getSize(double targetHeight) {
        Image image = getImage();
        double scale = getScale(targetHeight);
        // Width and height share one factor, so the aspect ratio is kept. A 400x100 image with
        // target 50 and no reference height gives 200x50.
        float width = (float) (image.getWidth() * scale);
        float height = (float) (image.getHeight() * scale);
        return new Dimension2D(width, height);
    }

    /**
     * Gets the width of the loaded image
     * @return The width of the image
     */
    public double getWidth() {
        return this.getImage().getWidth();
    }

    /**
     * Gets the height of the loaded image
     * @return The height of the image
     */
    public double getHeight() {
        return this.getImage().getHeight();
    }

    /**
     * Gets the affine transform of a cursor
     * @param scale The scale of the image on the page
     * @param rotation The rotation of the image on the page
     * @return The AffineTransform of the stamp cursor
     */
    public AffineTransform getCursorTransform(double scale, Rotate rotation) {
        // rotate and translate concatenate on the right, so they act on unscaled image pixels
        // before the scale.
        AffineTransform transform = new AffineTransform(scale, 0, 0, scale, 0, 0);
        if (rotation == Rotate.CLOCKWISE) {
            if (getWidth() > getHeight()) {
                // Clockwise, both branches map pixel (x, y) to (h - y, x). The rotated image then
                // starts at the origin; a 400x100 image's corner (0, 0) lands at (100, 0).
                transform.rotate(Math.toRadians(90), getHeight() / 2, getHeight() / 2);
            } else {
                transform.rotate(Math.toRadians(90), getWidth() / 2, getHeight() - getWidth() / 2);
                transform.translate(getWidth() - getHeight(), 0);
            }
        } else if (rotation == Rotate.ANTI_CLOCKWISE) {
            if (getWidth() > getHeight()) {
                // Anti-clockwise, both branches map (x, y) to (y, w - x), again keeping every
                // pixel at non-negative coordinates.
                transform.rotate(Math.toRadians(-90), getHeight() / 2, getHeight() / 2);
                transform.translate(getHeight() - getWidth(), 0);
            } else {
                transform.rotate(Math.toRadians(-90), getHeight() - getWidth() / 2, getWidth() / 2);
                transform.translate(getHeight() - getWidth(), getWidth() - getHeight());
            }
        }
        return transform;
    }

    /**
     * Gets the transform for a given stamp, at a given location on a page, at a given height in PDF coordinates.
     * @param w The width of the stamp displayed.
     * @param h The height of the stamp displayed.
     * @param x The x of the stamp in PDF coordinates.
     * @param y The y of the stamp in PDF coordinates.
     * @param rotation The stamp's desired rotation.
     * @return An AffineTransform of the stamp at the location on the screen.
     */
    public static AffineTransform getStampTransform(double w, double h, double x, double y, Rotate rotation) {
        switch (rotation) {
            case CLOCKWISE:
            case ANTI_CLOCKWISE:
                // PDF images are drawn into the unit square, so the matrix scales that square to
                // the stamp size. For a quarter turn the box is h wide and w tall. Rotating about
                // (0.5, 0.5) turns the image inside that box, keeping it centred on (x, y).
                AffineTransform transform = new AffineTransform(h, 0, 0, w, x - (h / 2), y - (w / 2));
                transform.rotate(rotation.theta, 0.5, 0.5);
                return transform;
            default:
                // Centres the stamp on (x, y). A 200x50 stamp at (300, 400) has its lower-left
                // corner at (200, 375).
                return new AffineTransform(w, 0, 0, h, x - (w / 2), y - (h / 2));
        }
    }

    /**
     * Trims all transparent regions of an image.
     * @param image The image to trim.
     * @return The cropped image.
     */
    public static BufferedImage trimImage(BufferedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("image can not be null");
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int[] rowPixels = new int[width];

        // Bounds start inverted so the first opaque pixel sets all four.
        int x1 = Integer.MAX_VALUE;
        int y1 = Integer.MAX_VALUE;
        int x2 = 0;
        int y2 = 0;

        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, rowPixels, 0, width);
            for (int x = 0; x < width; x++) {
                // getRGB returns ARGB, so alpha is the top byte; any nonzero alpha counts as
                // opaque.
                int a = (rowPixels[x] >> 24) & 0xFF;

                if (a > 0) { // opaque region found
                    if (x1 > x) x1 = x;
                    if (x2 < x) x2 = x;
                    if (y1 > y) y1 = y;
                    if (y2 < y) y2 = y;
                }
            }
        }

        // A single opaque row or column is kept; only an image with no opaque pixel takes the else
        // branch.
        if (x1 <= x2 && y1 <= y2) { // opaque region found
            // x2 and y2 are inclusive, hence + 1. x1 = 3 and x2 = 10 give width 8.
            return image.getSubimage(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
        } else {
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }
}
