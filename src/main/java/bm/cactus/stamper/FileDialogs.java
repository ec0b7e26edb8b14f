/*
 * Opens JavaFX file choosers for PDFs and for stamp files. Each public method builds a fresh
 * chooser through fileChooser with its own title and one extension filter, then wraps the result
 * in an Optional, which is empty when the dialog returns null because the user cancelled.
 */
package bm.cactus.stamper;

import java.io.File;
import java.util.Optional;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Window;

/**
 * The file dialogs of the program. Each gives the chosen file, or nothing when the user cancels.
 */
public class FileDialogs {

    /**
     * Lists both letter cases of the extension, so files named either way match the filter.
     */
    private static final ExtensionFilter PDF_FILES = new ExtensionFilter("PDF files", "*.pdf", "*.PDF");

    /**
     * A stamp is either a PNG image or a JSON stamp file; only lower-case .json is listed.
     */
    private static final ExtensionFilter STAMP_FILES = new ExtensionFilter("Stamp files", "*.png", "*.PNG", "*.json");

    public Optional<File> openPdfFileBrowser(Window owner) {
        return Optional.ofNullable(fileChooser("Open PDF", PDF_FILES).showOpenDialog(owner));
    }

    public Optional<File> savePdfFileBrowser(Window owner) {
        return Optional.ofNullable(fileChooser("Save PDF", PDF_FILES).showSaveDialog(owner));
    }

    public Optional<File> openStampFileBrowser(Window owner) {
        return Optional.ofNullable(fileChooser("Load Stamp", STAMP_FILES).showOpenDialog(owner));
    }

    /**
     * A new chooser on every call means no title or filter carries over from an earlier dialog.
     */
    private FileChooser fileChooser(String title, ExtensionFilter filter) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.getExtensionFilters().add(filter);
        return fileChooser;
    }
}
