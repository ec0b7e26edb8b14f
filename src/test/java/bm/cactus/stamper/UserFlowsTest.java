/*
 * Drives the program's screens on the JavaFX thread through the Fx helpers, one test per user
 * action. A test builds a Guice context whose file dialogs answer with dialogs.file, opens a PDF
 * from the launch screen, presses buttons and fires mouse, key and scroll events, then checks
 * titles, page controls, previews and the PDFs it saves. Saved files are checked by counting
 * images per page with Fx.images, or by rendering a page and measuring its ink. open sets context,
 * stage and editor, and save, click and assertPage rely on them, so open comes first. A test that
 * puts stamp files on disk builds its context before open so that open reuses it.
 */
package bm.cactus.stamper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bm.cactus.stamper.controllers.AddMultiStampController;
import bm.cactus.stamper.controllers.PdfEditorController;

import com.gluonhq.ignite.guice.GuiceContext;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * One test for each thing a user does with the program, through the program's own joins. What only
 * a premium licence allows is tried from behind the licence check, with the controllers and the
 * finder called directly.
 */
class UserFlowsTest {

    /**
     * The context is built with this object, and tests set its file before each open, save or
     * import so that the program's file dialog returns that file.
     */
    private final Fx.ChosenFile dialogs = new Fx.ChosenFile();
    /**
     * Left null until open or a test builds it. Because open keeps an existing context, a stamps
     * folder filled before open is still seen.
     */
    private GuiceContext context;
    private Stage stage;
    private PdfEditorController editor;

    @AfterEach
    void closeWindows() throws Exception {
        Fx.closeWindows();
    }

    /**
     * Opens the PDF from the launch screen, in a new program unless one was made.
     */
    private void open(File pdf) throws Exception {
        // Reusing the context keeps any stamp files or settings that a test prepared before
        // opening.
        if (context == null) {
            context = Fx.context(dialogs);
        }
        // Each call launches a fresh launch screen, so stage always refers to the latest launch.
        stage = Fx.launch(context);
        dialogs.file = pdf;
        Fx.press(stage, "Open PDF");
        // The editor controller is taken from the same context once the PDF is shown, so tests can
        // call it directly behind the licence check.
        editor = context.getInstance(PdfEditorController.class);
    }

    private File save() throws Exception {
        // Uses a new temporary file for each save, so each returned file holds only what that Save
        // wrote.
        dialogs.file = Files.createTempFile("saved", ".pdf").toFile();
        Fx.press(stage, "Save");
        return dialogs.file;
    }

    private void click(double x, double y) throws Exception {
        // A primary click on the page view at page coordinates. In the editor this places the
        // chosen stamp centred there.
        Fx.fire(Fx.node(stage, "imageView"), MouseEvent.MOUSE_CLICKED, x, y, MouseButton.PRIMARY);
    }

    /**
     * Shows a view loaded the way the controllers load theirs, and gives its loader.
     */
    private FXMLLoader show(String view) throws Exception {
        // The loader comes from the context, so the view's controller gets the same injected
        // objects the program uses. Loading and showing run on the JavaFX thread through Fx.call.
        FXMLLoader loader = context.getInstance(FXMLLoader.class);
        Fx.call(() -> {
            Stage dialog = new Stage();
            dialog.setScene(new Scene(loader.load(getClass().getResourceAsStream("/view/" + view))));
            dialog.show();
            return dialog;
        });
        return loader;
    }

    /**
     * A click at (100, 100) of the page, for the stamping behind the licence check.
     */
    private final MouseEvent corner = Fx.mouse(MouseEvent.MOUSE_CLICKED, 100, 100, MouseButton.PRIMARY);

    /**
     * Start and previous are disabled only on page 1, and next and end only on the last page. For
     * example, page 2 of 3 leaves all four enabled, and page 1 of 1 disables all four.
     */
    private void assertPage(int page, int pages) {
        assertEquals(String.valueOf(page), ((TextField) Fx.node(stage, "pageNumberTextField")).getText());
        assertEquals(" of " + pages, ((Label) Fx.node(stage, "pageNumberLabelSuffix")).getText());
        assertEquals(page == 1, Fx.node(stage, "startButton").isDisable());
        assertEquals(page == 1, Fx.node(stage, "prevButton").isDisable());
        assertEquals(page == pages, Fx.node(stage, "nextButton").isDisable());
        assertEquals(page == pages, Fx.node(stage, "endButton").isDisable());
    }

    /**
     * Counts opaque dark pixels: alpha above 128 and green and blue both below 60. White paper and
     * transparent areas add nothing, so zero means no dark ink.
     */
    private static long black(BufferedImage image) {
        long count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                count += (rgb >>> 24) > 128 && (rgb & 0xff) < 60 && (rgb >> 8 & 0xff) < 60 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void startShowsKeyDialogThenLaunchScreen() throws Exception {
        // Points user.home at a new empty folder before the program starts.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Stage main = Fx.call(Stage::new);
        // The start is queued without waiting for it to finish, and the test then looks for the
        // key dialog by its title.
        Fx.later(() -> {
            new StamperApplication().start(main);
            return null;
        });
        Stage keyDialog = Fx.window("Upgrade to Stamper Premium!");
        assertEquals(Modality.APPLICATION_MODAL, keyDialog.getModality());
        // The main window stays hidden while the modal key dialog is open.
        assertFalse(main.isShowing());
        Fx.call(() -> {
            Fx.button(keyDialog, "Cancel").fire();
            return null;
        });
        assertSame(main, Fx.window("Stamper"));
        assertEquals("launchScreenRoot", main.getScene().getRoot().getId());
        assertEquals(3, main.getIcons().size());
    }

    @Test
    void keyIsRefusedAndTheDialogCloses() throws Exception {
        Fx.standIn();
        // The configured licence URL is saved so that each pass can restore it as soon as its
        // context has been built.
        String licenseUrl = System.getProperty("stamper.licenseUrl");
        // The stand-in refuses; with no licence server at all, OK still closes the dialog.
        for (String url : List.of(licenseUrl, "http://localhost:" + Fx.freePort() + "/license")) {
            // Changing the property only around the context's creation means the second pass alone
            // talks to a port where nothing listens. Either the server refuses the key or there is
            // no server, and in both cases OK closes the dialog and the licence stays basic.
            System.setProperty("stamper.licenseUrl", url);
            context = Fx.context(dialogs);
            System.setProperty("stamper.licenseUrl", licenseUrl);
            Window dialog = ((Node) show("keyEntry.fxml").getRoot()).getScene().getWindow();
            Fx.call(() -> {
                ((TextArea) Fx.node(dialog, "keyField")).setText("ABCD-1234-EFGH");
                Fx.button(dialog, "OK").fire();
                return null;
            });
            assertFalse(dialog.isShowing());
            assertTrue(context.getInstance(LicenseInspector.class).isBasic());
        }
        // Cancel also closes the dialog, tried on the context of the last pass.
        Window dialog = ((Node) show("keyEntry.fxml").getRoot()).getScene().getWindow();
        Fx.call(() -> {
            Fx.button(dialog, "Cancel").fire();
            return null;
        });
        assertFalse(dialog.isShowing());
    }

    @Test
    void openPdf() throws Exception {
        // Fx.pdf takes a page count and a password; null gives an unprotected file, as the
        // protected cases below show.
        File pdf = Fx.pdf(3, null);
        open(pdf);
        assertEquals("Stamper - " + pdf.getName(), stage.getTitle());
        assertEquals("pdfEditorRoot", stage.getScene().getRoot().getId());
        // One pixel a point: a letter page is 612 points wide.
        assertEquals(612, ((ImageView) Fx.node(stage, "imageView")).getImage().getWidth());
        assertPage(1, 3);
        // Opening a second file from the editor replaces the first and resets the page controls to
        // 1 of 2.
        File other = Fx.pdf(2, null);
        dialogs.file = other;
        Fx.press(stage, "Open");
        assertEquals("Stamper - " + other.getName(), stage.getTitle());
        assertPage(1, 2);
    }

    @Test
    void openPasswordProtectedPdf() throws Exception {
        File pdf = Fx.pdf(2, "secret");
        context = Fx.context(dialogs);
        stage = Fx.launch(context);
        Button openPdf = Fx.button(stage, "Open PDF");
        // Cancelling the password dialog from the launch screen leaves the launch screen in place.
        cancel(openPdf, pdf);
        assertEquals("launchScreenRoot", Fx.call(() -> stage.getScene().getRoot().getId()));

        unlock(openPdf, pdf);
        // The editor's dialog, then after Close the launch screen's again, then the editor's again:
        // each showing answers through the dialog on screen.
        File other = Fx.pdf(1, "secret");
        unlock(Fx.button(stage, "Open"), other);
        Fx.press(stage, "Close");
        assertEquals("Stamper", stage.getTitle());
        // After Close, the launch screen's Open PDF button, held since the start of the test,
        // opens files again.
        unlock(openPdf, pdf);
        unlock(Fx.button(stage, "Open"), other);

        // Cancelling another protected PDF keeps the open one, which still stamps and saves.
        cancel(Fx.button(stage, "Open"), pdf);
        // The last PDF unlocked, the one-page file, is still open, so the click stamps it and the
        // save holds one image on its only page.
        click(300, 300);
        assertEquals(List.of(1), Fx.images(save()));
    }

    /**
     * Opens the PDF with the button and gives the password dialog, which shows the file's name and
     * no message.
     */
    private Stage passwordDialog(Button open, File pdf) throws Exception {
        dialogs.file = pdf;
        // The press is queued without waiting, and the dialog is then found as a window of its
        // own.
        Fx.later(() -> {
            open.fire();
            return null;
        });
        Stage dialog = Fx.window("passwordScreenRoot");
        assertEquals(pdf.getName(), ((Label) Fx.node(dialog, "fileNameLabel")).getText());
        assertEquals("", ((Label) Fx.node(dialog, "errorMessage")).getText());
        return dialog;
    }

    private void cancel(Button open, File pdf) throws Exception {
        Stage dialog = passwordDialog(open, pdf);
        Fx.call(() -> {
            Fx.button(dialog, "Cancel").fire();
            return null;
        });
    }

    /**
     * Opens the PDF, whose password is "secret", with the button: a wrong password first, then the
     * right one, which shows the PDF in the editor.
     */
    private void unlock(Button open, File pdf) throws Exception {
        // Each dialog is checked on a wrong password first: the dialog stays open, the field is
        // cleared and the error message is shown.
        Stage dialog = passwordDialog(open, pdf);
        PasswordField field = Fx.node(dialog, "passwordField");
        Fx.call(() -> {
            field.setText("wrong");
            Fx.button(dialog, "Open").fire();
            return null;
        });
        assertEquals("The given password is not correct", ((Label) Fx.node(dialog, "errorMessage")).getText());
        assertEquals("", field.getText());
        assertTrue(dialog.isShowing());
        Fx.call(() -> {
            field.setText("secret");
            Fx.button(dialog, "Open").fire();
            return null;
        });
        // The right password loads the PDF into the same stage, whose title now names the file.
        assertSame(stage, Fx.window("Stamper - " + pdf.getName()));
        assertEquals("pdfEditorRoot", stage.getScene().getRoot().getId());
    }

    @Test
    void moveBetweenPages() throws Exception {
        // The last page is A4, so its rendering can't reuse the letter pages' image.
        File mixed = Files.createTempFile("mixed", ".pdf").toFile();
        // Page index 2 gets an A4 media box while pages 1 and 2 stay letter size, so moving
        // between them changes the image height.
        try (PDDocument document = PDDocument.load(Fx.pdf(3, null))) {
            document.getPage(2).setMediaBox(PDRectangle.A4);
            document.save(mixed);
        }
        open(mixed);
        Fx.press(stage, "nextButton");
        assertPage(2, 3);
        Fx.press(stage, "endButton");
        assertPage(3, 3);
        Fx.press(stage, "prevButton");
        assertPage(2, 3);
        Fx.press(stage, "startButton");
        assertPage(1, 3);
        TextField field = Fx.node(stage, "pageNumberTextField");
        ImageView page = Fx.node(stage, "imageView");
        // "9" is past the 3 pages and clamps to 3. "0" clamps to 1. "x" leaves page 1 as the
        // previous pass left it.
        for (String typed : List.of("9", "0", "x")) {
            Fx.call(() -> {
                field.setText(typed);
                // A key release on the field makes it apply its text.
                field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT9, false, false, false, false));
                return null;
            });
            // Out of range is clamped; a non-number leaves the page as it was.
            assertPage(typed.equals("9") ? 3 : 1, 3);
            // At one pixel a point, the A4 page's 841.89 point height gives an 841 pixel image,
            // and a letter page gives 792.
            assertEquals(typed.equals("9") ? 841 : 792, page.getImage().getHeight());
        }
    }

    @Test
    void chooseStampAndItsLook() throws Exception {
        context = Fx.context(dialogs);
        Path stamps = Fx.stamps(context);
        // The file is backdated by its modification time and is then left out of the list, which
        // shows only Date and Newer.
        assertTrue(Fx.stampFile(stamps, "Older", "BUTTON", 200, 50).toFile().setLastModified(1_000_000));
        Fx.stampFile(stamps, "Newer", "BUTTON", 200, 50);
        open(Fx.pdf(1, null));
        ComboBox<Stamp> combo = Fx.node(stage, "stampComboBox");
        assertEquals(List.of("Date", "Newer"), combo.getItems().stream().map(Stamp::getName).collect(Collectors.toList()));

        // The caret is moved to the end before the typed "d", so the editor text becomes
        // "Approved" and is used as a text stamp.
        Fx.call(() -> {
            combo.getEditor().setText("Approve");
            combo.getEditor().end();
            combo.getEditor().fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "d", "", KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
        assertEquals("Approved", ((TextStamp) editor.getStamp()).getText());

        Slider slider = Fx.node(stage, "stampSizeSlider");
        ImageView page = Fx.node(stage, "imageView");
        Fx.call(() -> {
            // Item 1 is Newer. The scroll has control held and a vertical delta of 40, and it
            // raises the slider from 59 to 60.
            combo.getSelectionModel().select(1);
            slider.setValue(59);
            page.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, true, false, false, false,
                    false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                    ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
            return null;
        });
        Fx.press(stage, "Rotate right");
        Fx.fire(page, MouseEvent.MOUSE_MOVED, 300, 200, MouseButton.NONE);
        // Ctrl+scroll makes 60: 64 points high. The 200x50 stamp, turned, is 64 wide and 256 high,
        // centred on the mouse.
        Rectangle preview = Fx.ink(Fx.snapshot(Fx.node(stage, "stampCanvas")));
        assertSame(combo.getItems().get(1), editor.getStamp());
        assertEquals(300, preview.getCenterX(), 2);
        assertEquals(200, preview.getCenterY(), 2);
        assertEquals(64, preview.width, 2);
        assertEquals(256, preview.height, 2);
    }

    @Test
    void stampCurrentPage() throws Exception {
        context = Fx.context(dialogs);
        // Index 0 of the combo is the date stamp, so select(1) picks this 200 by 50 file.
        Fx.stampFile(Fx.stamps(context), "Block", "BUTTON", 200, 50);
        open(Fx.pdf(2, null));
        Fx.call(() -> {
            ((ComboBox<?>) Fx.node(stage, "stampComboBox")).getSelectionModel().select(1);
            return null;
        });
        click(300, 400);
        // Unrotated at the same size as in the preview case, the stamp is 256 wide and 64 high,
        // centred on the click at (300, 400).
        Rectangle stamp = Fx.ink(Fx.render(save(), 0));
        assertEquals(300, stamp.getCenterX(), 1);
        assertEquals(400, stamp.getCenterY(), 1);
        assertEquals(64, stamp.height, 1);
        assertEquals(256, stamp.width, 1);
        // Page 2 has no ink, so only the current page is stamped.
        assertNull(Fx.ink(Fx.render(dialogs.file, 1)));
        ImageView page = Fx.node(stage, "imageView");
        // The editor's page image has the same ink box as the saved page.
        assertEquals(stamp, Fx.ink(SwingFXUtils.fromFXImage(page.getImage(), null)));
    }

    @Test
    void stampAllOrSeveralPages() throws Exception {
        open(Fx.pdf(3, null));
        List<String> titles = List.of("Stamping All Pages", "Stamping Multiple Pages");
        for (int item = 0; item < 2; item++) {
            final int index = item;
            Fx.call(() -> {
                // The stage takes focus before each right click.
                stage.requestFocus();
                return null;
            });
            // A secondary click opens the page's context menu, which is then found among all open
            // windows.
            Fx.fire(Fx.node(stage, "imageView"), MouseEvent.MOUSE_CLICKED, 100, 100, MouseButton.SECONDARY);
            Fx.call(() -> {
                ContextMenu menu = (ContextMenu) Window.getWindows().stream()
                        .filter(w -> w instanceof ContextMenu).findFirst().orElseThrow();
                assertEquals("Stamp all pages", menu.getItems().get(0).getText());
                assertEquals("Stamp multiple pages", menu.getItems().get(1).getText());
                menu.getItems().get(index).fire();
                menu.hide();
                return null;
            });
            // Without a premium licence, each menu item shows a key dialog titled with the action.
            // Hiding the dialog stamps nothing, so no page gains an image.
            Stage keyDialog = Fx.window("Enter a license key to use: " + titles.get(index));
            Fx.call(() -> {
                keyDialog.hide();
                return null;
            });
        }
        assertEquals(List.of(0, 0, 0), Fx.images(save()));

        // Behind the check: all pages, then the pages typed into the range dialog.
        Fx.call(() -> {
            // addMultipleStamps takes zero-based page indexes, so 0, 1 and 2 are all three pages.
            editor.addMultipleStamps(corner, List.of(0, 1, 2));
            return null;
        });
        assertEquals(List.of(1, 1, 1), Fx.images(save()));
        FXMLLoader loader = show("addMultiStamp.fxml");
        AddMultiStampController range = loader.getController();
        TextField pages = (TextField) loader.getNamespace().get("pageRange");
        Window dialog = pages.getScene().getWindow();
        // The range dialog's stamper is wired to the editor here, with PageNumbers.extractPages
        // turning the typed text into page indexes.
        range.setPageStamper(typed -> editor.addMultipleStamps(corner,
                PageNumbers.extractPages(typed)));
        // Each malformed range keeps the dialog open with a "Must be like" message, and nothing is
        // stamped.
        for (String typed : List.of("1--3", "3-", "1, x")) {
            Fx.call(() -> {
                pages.setText(typed);
                Fx.button(dialog, "OK").fire();
                return null;
            });
            assertTrue(((Label) loader.getNamespace().get("errorLabel")).getText().startsWith("Must be like"));
            assertTrue(dialog.isShowing());
        }
        Fx.call(() -> {
            // The spaces and the reversed order are accepted. Pages 1 and 3 gain one stamp each,
            // so 1, 1, 1 becomes 2, 1, 2.
            pages.setText(" 3, 1 ");
            Fx.button(dialog, "OK").fire();
            return null;
        });
        assertFalse(dialog.isShowing());
        assertEquals(List.of(2, 1, 2), Fx.images(save()));
    }

    @Test
    void undoRemovesTheLastStampingOnEveryPage() throws Exception {
        open(Fx.pdf(3, null));
        Fx.call(() -> {
            // Pages 1 and 3 share one stamping, then a click adds a second on page 1, giving 2, 0,
            // 1.
            editor.addMultipleStamps(corner, List.of(0, 2));
            return null;
        });
        click(200, 200);
        assertEquals(List.of(2, 0, 1), Fx.images(save()));
        // The first Undo takes back only the click. The second takes back the shared stamping from
        // both pages at once.
        Fx.press(stage, "Undo");
        assertEquals(List.of(1, 0, 1), Fx.images(save()));
        Fx.press(stage, "Undo");
        assertEquals(List.of(0, 0, 0), Fx.images(save()));
        // No ink is left in the saved file or in the editor's page image.
        assertNull(Fx.ink(Fx.render(dialogs.file, 0)));
        ImageView page = Fx.node(stage, "imageView");
        assertNull(Fx.ink(SwingFXUtils.fromFXImage(page.getImage(), null)));
    }

    @Test
    void saveWithoutTheSourcesEncryption() throws Exception {
        // An owner password alone: the file opens without the password dialog but is encrypted.
        File source = Fx.pdf(2, "");
        try (PDDocument document = PDDocument.load(source)) {
            assertTrue(document.isEncrypted());
        }
        // The file opens straight into the editor with no password dialog.
        open(source);
        click(300, 300);
        // The saved copy is not encrypted, keeps both pages and holds the click's stamp on the
        // first page.
        try (PDDocument saved = PDDocument.load(save())) {
            assertFalse(saved.isEncrypted());
            assertEquals(2, saved.getNumberOfPages());
        }
        assertEquals(List.of(1, 0), Fx.images(dialogs.file));

        // A folder can't be written as a file, and the user is told.
        dialogs.file = Files.createTempDirectory("folder").toFile();
        Fx.press(stage, "Save");
        // The failure appears in an error alert instead of ending the flow.
        DialogPane message = (DialogPane) Fx.window("Error").getScene().getRoot();
        assertTrue(message.getContentText().startsWith("The PDF could not be saved"));
    }

    @Test
    void closeGoesBackToTheLaunchScreen() throws Exception {
        open(Fx.pdf(1, null));
        Fx.press(stage, "Close");
        assertEquals("Stamper", stage.getTitle());
        assertEquals("launchScreenRoot", stage.getScene().getRoot().getId());
    }

    @Test
    void downloadStampByCode() throws Exception {
        Fx.standIn();
        open(Fx.pdf(1, null));
        Button editStamps = Fx.button(stage, "Edit Stamps");
        Fx.later(() -> {
            editStamps.fire();
            return null;
        });
        // Without a licence, Edit Stamps warns in a key dialog first. Cancelling it still opens
        // the editor, in a code-only form with the stamp list and file import hidden.
        Stage keyDialog = Fx.window("Existing stamps will be disabled!");
        Fx.call(() -> {
            Fx.button(keyDialog, "Cancel").fire();
            return null;
        });
        Stage edit = Fx.window("Edit Stamps");
        assertFalse(Fx.node(edit, "stampsListBox").isVisible());
        assertFalse(Fx.node(edit, "loadStampFromFile").isVisible());
        TextField code = Fx.node(edit, "codeField");
        Label error = Fx.node(edit, "errorLabel");
        String failed = "Failed to load Stamp from code.";
        // Five failures: the empty one, an unknown code and one that is not letters and digits.
        List<String> codes = List.of("", "zz9", "a-b", "nope", "nope");
        List<String> says = List.of("A code must be provided.", failed, failed, failed,
                "Please email us for help: support@vendor.example");
        // An empty code gets its own message, and codes the server does not hold, or that are not
        // letters and digits, get the failure text. The fifth failure in a row shows a request to
        // ask for help instead.
        for (int i = 0; i < codes.size(); i++) {
            String typed = codes.get(i);
            assertEquals(says.get(i), Fx.call(() -> {
                code.setText(typed);
                Fx.button(edit, "OK").fire();
                return error.getText();
            }));
        }
        Fx.call(() -> {
            // The field upper-cases what is typed and keeps six characters, so "paid01x" becomes
            // "PAID01".
            code.setText("paid01x");
            return null;
        });
        assertEquals("PAID01", code.getText());
        Fx.call(() -> {
            Fx.button(edit, "OK").fire();
            return null;
        });
        // The downloaded stamp is saved under its code in the stamps folder, the dialog closes,
        // and the new stamp, named Paid, becomes both the combo's selection and the editor's
        // stamp.
        assertTrue(Files.exists(Fx.stamps(context).resolve("PAID01.json")));
        assertFalse(edit.isShowing());
        ComboBox<Stamp> combo = Fx.node(stage, "stampComboBox");
        assertEquals("Paid", combo.getSelectionModel().getSelectedItem().getName());
        assertSame(combo.getSelectionModel().getSelectedItem(), editor.getStamp());
    }

    @Test
    void importStampFile() throws Exception {
        context = Fx.context(dialogs);
        StampFinder finder = context.getInstance(StampFinder.class);
        FXMLLoader loader = show("addStamp.fxml");
        Label error = (Label) loader.getNamespace().get("fileErrorLabel");
        File png = Files.write(Files.createTempFile("seal", ".png"), Fx.png(30, 10, Color.BLACK)).toFile();
        File text = Files.writeString(Files.createTempFile("notes", ".json"), "{\"name\": \"x\"}").toFile();
        // The choices are a PNG, a stamp JSON file, a JSON file that is not a stamp, and no file
        // at all. A label of one space marks success.
        List<File> chosen = Arrays.asList(png, new File("stubs/stamps/SYND01.json"), text, null);
        List<String> says = Arrays.asList(" ", " ", "The provided file is not a valid stamp.", "No file was selected");
        for (int i = 0; i < chosen.size(); i++) {
            dialogs.file = chosen.get(i);
            Fx.press(error.getScene().getWindow(), "loadStampFromFile");
            assertEquals(says.get(i), error.getText());
        }
        List<? extends Stamp> stamps = finder.allStamps();
        // Only the two accepted files become stamps. The PNG becomes a BUTTON stamp named after
        // the file without ".png" and holding the same bytes.
        assertEquals(List.of("BUTTON", "SYNDICATE"), stamps.stream().map(Stamp::getType).sorted().collect(Collectors.toList()));
        Stamp imported = stamps.stream().filter(s -> "BUTTON".equals(s.getType())).findFirst().orElseThrow();
        assertEquals(png.getName().replace(".png", ""), imported.getName());
        assertArrayEquals(Fx.png(30, 10, Color.BLACK), imported.getBytes());
    }

    @Test
    void deleteStamp() throws Exception {
        context = Fx.context(dialogs);
        // This 20 by 10 file is the only one in the folder, so the list starts with one item.
        Path file = Fx.stampFile(Fx.stamps(context), "Gone", "BUTTON", 20, 10);
        FXMLLoader loader = show("addStamp.fxml");
        @SuppressWarnings("unchecked")
        ListView<Stamp> list = (ListView<Stamp>) loader.getNamespace().get("stampsList");
        assertEquals(1, list.getItems().size());
        Fx.call(() -> {
            list.getSelectionModel().select(0);
            return null;
        });
        // Delete removes the selected stamp's file from disk and its item from the list.
        Fx.press(list.getScene().getWindow(), "Delete");
        assertFalse(Files.exists(file));
        assertTrue(list.getItems().isEmpty());
    }

    @Test
    void fillInSyndicateStamp() throws Exception {
        context = Fx.context(dialogs);
        // The file is copied into the stamps folder and loaded directly through fromPath, since
        // only a premium licence would list it.
        Path file = Files.copy(Path.of("stubs/stamps/SYND01.json"), Fx.stamps(context).resolve("SYND01.json"));
        open(Fx.pdf(1, null));
        SyndicateStamp stamp = (SyndicateStamp) context.getInstance(StampFinder.class).fromPath(file);
        ComboBox<Stamp> combo = Fx.node(stage, "stampComboBox");
        // Behind the check: only a premium licence lists syndicate stamps.
        Fx.call(() -> {
            // Selecting the stamp opens its fill-in dialog, titled with the stamp's name.
            combo.getItems().add(stamp);
            combo.getSelectionModel().select(stamp);
            return null;
        });
        Stage dialog = Fx.window("Syndicate Stamp: Syndicate");
        Canvas preview = Fx.node(dialog, "preview");
        // The preview has no dark ink until text is typed. The right text is split into lines on
        // the stamp.
        assertEquals(0, black(Fx.snapshot(preview)));
        TextArea left = Fx.node(dialog, "contentLeft");
        Fx.call(() -> {
            left.setText("L1");
            ((TextArea) Fx.node(dialog, "contentCenter")).setText("ABCD");
            ((TextArea) Fx.node(dialog, "contentRight")).setText("R1\nR2");
            return null;
        });
        assertArrayEquals(new String[] {"R1", "R2"}, stamp.getRightText());
        assertTrue(black(Fx.snapshot(preview)) > 0);
        // Tab moves the focus on instead of typing a tab.
        Fx.call(() -> {
            left.requestFocus();
            // Tab in the left area moves focus to the centre area and leaves "L1" unchanged. The
            // later event sets the first flag, shift, and moves focus back.
            left.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, false, false, false, false));
            return null;
        });
        assertSame(Fx.node(dialog, "contentCenter"), dialog.getScene().getFocusOwner());
        assertEquals("L1", left.getText());
        Fx.call(() -> {
            dialog.getScene().getFocusOwner().fireEvent(
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, true, false, false, false));
            return null;
        });
        assertSame(left, dialog.getScene().getFocusOwner());
        Fx.call(() -> {
            Fx.button(dialog, "OK").fire();
            return null;
        });
        assertFalse(dialog.isShowing());
        // After OK, a click places the filled stamp, and its text shows as dark pixels on the
        // saved page.
        click(300, 300);
        assertTrue(black(Fx.render(save(), 0)) > 0);
    }

    @Test
    void dateStamp() throws Exception {
        open(Fx.pdf(1, null));
        ComboBox<Stamp> combo = Fx.node(stage, "stampComboBox");
        // Item 0 is the date stamp. It is the editor's stamp when the PDF opens and shows today's
        // date as dd/MM/yyyy.
        DateStamp date = (DateStamp) combo.getItems().get(0);
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), date.getText());
        assertSame(date, editor.getStamp());
        // Config.FONT renders a line as high as TextStamp's reference height, so text comes out at
        // the height asked for.
        assertEquals(64, date.getSize(64).getHeight(), 0.5);
        // A click with the default date stamp puts one image on the only page.
        click(300, 300);
        assertEquals(List.of(1), Fx.images(save()));
    }
}
