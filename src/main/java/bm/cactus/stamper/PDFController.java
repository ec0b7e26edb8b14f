package bm.cactus.stamper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import io.sentry.Sentry;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.BiConsumer;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Dimension2D;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import javax.inject.Singleton;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper over PDFBox.
 */
@Singleton
public class PDFController {

    /**
     * PageNumberChangeCallback are invoked each time the page or the number of pages of the document change. The first
     * argument is the current page, and the second argument is the number of pages. (The page number is zero indexed.)
     */
    public interface PageNumberChangeCallback extends BiConsumer<Integer, Integer> {
    }

    private final static Logger LOG = LoggerFactory.getLogger(PDFController.class);

    /**
     * The current document.
     */
    private PDDocument document;

    /**
     * The zero-indexed current page.
     */
    private int currentPage;

    /**
     * The list of listeners to send page number change callbacks to.
     */
    private final List<PageNumberChangeCallback> pageNumberConsumers;

    /**
     * The rendered WritableImage of the current page.
     */
    private WritableImage pageWritableImage;

    /**
     * If the stamp should be rotated before it is saved to the PDF.
     */
    private Rotate stampRotation = Rotate.FLAT;

    /**
     * A stack of list of {@link StampAction} stacks. Each individual stamp has a {@link StampAction} that can be used to
     * undo it. However, we need a stack of stacks so that we can undo operations in the form of "undo X stamps for all
     * pages", or "undo 1 stamp for all these pages".
     */
    private final Stack<List<StampAction>> undoList;

    /**
     * Creates a new PDFController that can load documents.
     */
    public PDFController() {
        pageNumberConsumers = new ArrayList<>();
        undoList = new Stack<>();
    }

    /**
     * Sets the document to the given file, using the given password to decrypt it.
     * @param file The PDF file to load.
     * @param password The password for the file.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void setFile(File file, String password) throws IOException {
        Sentry.addBreadcrumb(file == null ? "null" : file.toString());
        // A null password loads the file without one.
        PDDocument loaded = password == null ? PDDocument.load(file) : PDDocument.load(file, password);
        // Release the previous document once the new one has loaded; the open PDDocument is held
        // only in this field, and a failed load keeps it.
        if (document != null) {
            document.close();
        }
        document = loaded;
        currentPage = 0;
        // Undo entries hold page indices and image names of the old document, so they cannot carry
        // over.
        undoList.clear();
        // Listeners hear about the new page count before the first page is rendered.
        newPageNumber();
        newPageImage();
    }

    /**
     * Listeners are called in the order they were added, on every file load and page change.
     */
    public void onNewPageNumber(PageNumberChangeCallback consumer) {
        pageNumberConsumers.add(consumer);
    }

    /**
     * Adds a stamp to the current document.
     * @param screenX The x offset, starting from the top left.
     * @param screenY The y offset, starting from the top left.
     * @param stamp The image to add at the offset.
     * @param pageIndex The index of the page to add the stamp to.
     * @param shortestEdge The length of the shorter stamp edge.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     * @return The {@link StampAction} representing the addition.
     */
    public StampAction addStamp(double screenX, double screenY, Stamp stamp, int pageIndex, double shortestEdge) throws IOException {
        // pageIndex is zero-based.
        PDPage page = document.getPage(pageIndex);
        float height = page.getMediaBox().getHeight();
        float width = page.getMediaBox().getWidth();

        // Both coordinates must be strictly inside the media box; 0 and the full width or height
        // are rejected.
        Preconditions.checkArgument(screenX < width && screenX > 0, "x invalid");
        Preconditions.checkArgument(screenY < height && screenY > 0, "y invalid");

        // Appends a new content stream after the existing ones. The last flag resets the graphics
        // state, so transforms left by the earlier content do not move the stamp.
        try (PDPageContentStream cs = new PDPageContentStream(document, page,
                PDPageContentStream.AppendMode.APPEND, true, true)) {
            PDImageXObject stampImage = PDImageXObject.createFromByteArray(document, stamp.getBytes(), stamp.getName());
            Dimension2D size = stamp.getSize(shortestEdge);
            double w = size.getWidth();
            double h = size.getHeight();
            double x = screenX;
            // Screen y grows downward from the top, while PDF y grows upward from the bottom. With
            // a 792-point page, screenY 100 becomes y 692.
            double y = height - screenY;

            AffineTransform transform = Stamp.getStampTransform(w, h, x, y, stampRotation);
            cs.drawImage(stampImage, new Matrix(transform));
        }

        // The last XObject name in the page resources is recorded as this stamp's image. Undo
        // removes the drawing and the resource by that name.
        return new StampAction(pageIndex, Iterators.getLast(page.getResources().getXObjectNames().iterator()));
    }

    /**
     * Save the current document to a file.
     * @param file The file to save to.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void save(File file) throws IOException {
        // The saved file is written without the source file's encryption.
        document.setAllSecurityToBeRemoved(true);
        document.save(file);
    }

    /**
     * Sets the current page, using zero indexing.
     * @param page The 0-indexed page to use.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void setPage(int page) throws IOException {
        // Out-of-range pages are clamped. For a 10-page document, -3 becomes 0 and 12 becomes 9.
        if (page < 0) {
            page = 0;
        } else if (page >= size()) {
            page = size() -1;
        }
        currentPage = page;
        newPageImage();
        newPageNumber();
    }

    /**
     * Moves to the next page.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void nextPage() throws IOException {
        // Throws IllegalStateException on the last page; check hasNext() first.
        Preconditions.checkState(currentPage < size() - 1);
        currentPage++;
        newPageImage();
        newPageNumber();
    }

    /**
     * Moves to the last page.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void endPage() throws IOException {
        // Also throws when already on the last page, not only when past it.
        Preconditions.checkState(currentPage < size() - 1);
        currentPage = size() - 1;
        newPageImage();
        newPageNumber();
    }

    /**
     * Moves to the first page.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void startPage() throws IOException {
        // Throws IllegalStateException when already on the first page.
        Preconditions.checkState(currentPage > 0);
        currentPage = 0;
        newPageImage();
        newPageNumber();
    }

    /**
     * Set's the stamp's export rotation.
     * @param stampRotation The rotation to use.
     */
    public void setStampRotation(Rotate stampRotation) {
        this.stampRotation = stampRotation;
    }

    /**
     * Moves to the previous page.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void previousPage() throws IOException {
        // Throws IllegalStateException on the first page; check hasPrevious() first.
        Preconditions.checkState(currentPage > 0);
        currentPage--;
        newPageImage();
        newPageNumber();
    }

    /**
     * @return True if there is a page ahead of the current one.
     */
    public boolean hasNext() {
        return currentPage < size() - 1;
    }

    /**
     * @return True if there is a page behind of the current one.
     */
    public boolean hasPrevious() {
        return currentPage > 0;
    }

    /**
     * @return The number of pages in the current document.
     */
    public int size() {
        return document.getNumberOfPages();
    }

    /**
     * @return The 0-indexed current page
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * @return The rendered WritableImage of the current document at the current page.
     */
    public Image getImage() {
        return pageWritableImage;
    }

    public Rotate getStampRotation() {
        return stampRotation;
    }

    /**
     * Applies the stamp to each of the given pages of the document.
     * @param x The x location to apply the stamp in screen coordinates
     * @param y The y location to apply the stamp in screen coordinates
     * @param stamp The stamp
     * @param pagesIn The list of pages to apply the stamp to
     * @param stampShortestEdge The size of the shorter stamp edge.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void addStamps(double x, double y, Stamp stamp, List<Integer> pagesIn, double stampShortestEdge) throws IOException {
        List<StampAction> stampActions = new ArrayList<>();
        // Copy so the caller's list is not reordered.
        ArrayList<Integer> pages = new ArrayList<>(pagesIn);

        if (pages.contains(currentPage)) {
            // this ensures that the current page is written to first.
            pages.remove(Integer.valueOf(currentPage));
            pages.add(0, Integer.valueOf(currentPage));
        }

        for (Integer page : pages) {
            // Indices at or past the page count are skipped without error.
            if (page >= size()) {
                continue;
            }

            stampActions.add(addStamp(x, y, stamp, page, stampShortestEdge));
            // Unboxes, so this compares page numbers, not Integer identity. Only the visible page
            // needs re-rendering.
            if (page == currentPage) {
                newPageImage();
            }
        }
        // One undo entry per call, even when every page was skipped and the list is empty.
        undoList.add(stampActions);
    }

    /**
     * Undoes the last {@link #addStamps(double, double, Stamp, java.util.List, double)} operation.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void undo() throws IOException {
        // With nothing to undo, this only re-renders the current page.
        if (!undoList.empty()) {
            for (StampAction stampAction : undoList.pop()) {
                undo(stampAction);
            }
        }
        newPageImage();
    }

    /**
     * Undoes the addition of a stamp.
     * @param stampAction A {@link StampAction} object representing the stamp.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    private void undo(StampAction stampAction) throws IOException {
        COSName name = stampAction.getImageName();
        int pageId = stampAction.getPageIndex();
        PDPage page = document.getPage(pageId);
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        ArrayList<Object> tokens = new ArrayList<>(parser.getTokens());
        // Starts at 1 because a Do operator's image name is the token just before it. Only the
        // first matching Do is removed.
        for (int index = 1; index < tokens.size(); ++index) {
            Object token = tokens.get(index);
            if (token instanceof Operator && "Do".equals(((Operator) token).getName())) {
                Object prev = tokens.get(index - 1);
                if (prev instanceof COSName && prev.equals(name)) {
                    // The operator is removed before its operand so that index - 1 still points at
                    // the name.
                    tokens.remove(index); //operator
                    tokens.remove(index - 1); //cosname
                    break;
                }
            }
        }

        PDResources res = page.getResources();
        COSDictionary resourceDictionary = res.getCOSObject();

        // Drops the image from the page's XObject resources so it is not kept in the saved file.
        resourceDictionary.getCOSDictionary(COSName.XOBJECT)
                .removeItem(name);

        resourceDictionary.removeItem(name);

        // The remaining tokens come from all of the page's content streams. They are written back
        // as one new stream that replaces them all.
        PDStream content = new PDStream(document);
        try (OutputStream out = content.createOutputStream()) {
            new ContentStreamWriter(out).writeTokens(tokens);
        }
        page.setContents(content);
    }

    /**
     * Changes the WritableImage of the current page.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    private void newPageImage() throws IOException {
        PDFRenderer renderer = new PDFRenderer(document);
        // Renders at scale 1, one pixel per PDF point, so screen pixels line up with the page
        // units that addStamp checks against.
        BufferedImage pageBufferedImage = renderer.renderImage(currentPage);
        // Passing the previous image lets SwingFXUtils reuse it when the size matches.
        pageWritableImage = SwingFXUtils.toFXImage(pageBufferedImage, pageWritableImage);
    }

    /**
     * Changes all of the registered {@link PageNumberChangeCallback}s with the new {@link #currentPage} and
     * {@link #size()}.
     */
    private void newPageNumber() {
        // Listeners receive the zero-based page and the page count.
        pageNumberConsumers.forEach(pnc -> pnc.accept(currentPage, size()));
    }

    /**
     * Closes the document.
     * @throws IOException If PDFBox throws an exception, or the PDF session isn't valid.
     */
    public void close() throws IOException {
        document.close();
    }
}
