package bm.cactus.stamper;

/**
 * The rotation state of the stamp.
 */
public enum Rotate {
    /**
     * The stamp shall be exported 90 degrees clockwise.
     */
    CLOCKWISE(-Math.PI / 2),
    /**
     * The stamp shall be exported as-is
     */
    FLAT(0),
    /**
     * The stamp shall be exported 90 degrees anti-clockwise.
     */
    ANTI_CLOCKWISE(Math.PI / 2);

    /**
     * The theta in radians
     */
    public final double theta;

    /**
     * Positive theta turns anti-clockwise in PDF's upward y axis, so clockwise is negative.
     */
    Rotate(double theta) {
        this.theta = theta;
    }
}
