package bm.cactus.stamper;

/**
 * Stamps the pages that the user typed into the multiple pages dialog.
 */
public interface MultiPageStamper {

    /**
     * @param multiPages The page ranges as typed, such as "1-3, 5".
     */
    void stamp(String multiPages);
}
