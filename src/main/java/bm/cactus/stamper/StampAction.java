/*
 * Records the page index and image resource name of one drawn stamp, so PDFController's undo can
 * remove that image's Do call and resource entry.
 */
package bm.cactus.stamper;

import org.apache.pdfbox.cos.COSName;

/**
 * This represents the undoable elements of a stamp.
 *
 */
public class StampAction {

    private final int pageIndex;

    private final COSName imageName;

    public StampAction(int pageIndex, COSName imageName) {
        this.pageIndex = pageIndex;
        this.imageName = imageName;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public COSName getImageName() {
        return imageName;
    }
}
