/*
 * Drives PDFController directly on a three-page blank letter PDF with a 20 by 20 black BUTTON
 * stamp. It checks page clamping, the page listener, stamping several pages at once, and undo.
 * Results are read back by saving to a temporary file and counting images, or by finding the inked
 * pixels, on each page.
 */
package bm.cactus.stamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PDFControllerTest {

    private final PDFController pdf = new PDFController();
    private final List<String> heard = new ArrayList<>();
    private Stamp stamp;

    @BeforeEach
    void openThreePages() throws IOException {
        // Records each page change as "page/size", so the order of notifications can be compared.
        pdf.onNewPageNumber((page, size) -> heard.add(page + "/" + size));
        pdf.setFile(Fx.pdf(3, null), null);
        stamp = new StampFinder().fromPath(Fx.stampFile(Files.createTempDirectory("stamps"), "S", "BUTTON", 20, 20));
    }

    private File saved() throws IOException {
        File file = Files.createTempFile("saved", ".pdf").toFile();
        pdf.save(file);
        return file;
    }

    @Test
    void pagesStayInBounds() throws IOException {
        assertEquals(List.of("0/3"), heard);
        assertThrows(IllegalStateException.class, pdf::previousPage);
        assertThrows(IllegalStateException.class, pdf::startPage);
        // The index 12 is past the end and clamps to the last index, 2; -3 later clamps to 0.
        pdf.setPage(12);
        assertEquals(2, pdf.getCurrentPage());
        assertThrows(IllegalStateException.class, pdf::nextPage);
        assertThrows(IllegalStateException.class, pdf::endPage);
        pdf.setPage(-3);
        assertEquals(List.of("0/3", "2/3", "0/3"), heard);
        // The test expects a refusal for points where a centred 20-point stamp would cross the
        // page edge: x 0, and y 792, the letter height.
        assertThrows(IllegalArgumentException.class, () -> pdf.addStamp(0, 50, stamp, 0, 20));
        assertThrows(IllegalArgumentException.class, () -> pdf.addStamp(50, 792, stamp, 0, 20));
    }

    @Test
    void severalPagesAreStampedAndUndoneTogether() throws IOException {
        pdf.setPage(2);
        // Page 5 is past the end and is skipped, so only pages 0 and 2 gain an image.
        pdf.addStamps(50, 50, stamp, List.of(5, 0, 2), 20);
        assertEquals(List.of(1, 0, 1), Fx.images(saved()));
        // Only pages past the end: nothing is stamped, and the undo entry is empty.
        pdf.addStamps(50, 50, stamp, List.of(7), 20);
        // This undo removes the empty entry. The next removes the three-page entry, and the third
        // finds nothing left and changes nothing.
        pdf.undo();
        assertEquals(List.of(1, 0, 1), Fx.images(saved()));
        pdf.undo();
        pdf.undo();
        assertEquals(List.of(0, 0, 0), Fx.images(saved()));
    }

    @Test
    void undoRemovesTheLastStampOfAPage() throws IOException {
        pdf.addStamps(100, 100, stamp, List.of(0), 20);
        pdf.addStamps(300, 300, stamp, List.of(0), 20);
        pdf.undo();
        // The remaining stamp is centred on (100, 100) at 20 points, so it inks the square from 90
        // to 110 on both axes.
        assertEquals(new Rectangle(90, 90, 20, 20), Fx.ink(Fx.render(saved(), 0)));
        // A new file drops the old file's undo entries.
        pdf.setFile(Fx.pdf(1, null), null);
        pdf.undo();
        assertEquals(List.of(0), Fx.images(saved()));
    }
}
