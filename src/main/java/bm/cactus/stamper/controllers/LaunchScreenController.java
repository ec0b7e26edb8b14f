/*
 * Handles the launch screen's two actions: editing stamps and opening a PDF. Opening first tries
 * the file without a password. If that fails, it shows a modal password dialog and moves to the
 * editor only if that dialog reports completion. Moving to the editor swaps the launch stage's
 * scene for the editor scene and gives the editor the previous scene.
 */
package bm.cactus.stamper.controllers;

import bm.cactus.stamper.FileDialogs;
import bm.cactus.stamper.LicenseInspector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each FXML view is loaded once on first use and its Scene kept for reuse, except the password
 * screen, which is loaded anew before each showing.
 */
@Singleton
public class LaunchScreenController {

    private final static Logger LOG = LoggerFactory.getLogger(LaunchScreenController.class);

    @FXML private Node launchScreenRoot;

    @Inject public PdfEditorController pdfEditorController;
    @Inject public PasswordScreenController passwordScreenController;

    private Scene addStampScene;
    private Scene keyEntryScene;
    private Scene pdfEditorScene;

    @Inject public LicenseInspector licenseInspector;
    @Inject private FileDialogs fileDialogs;

    /**
     * One injected loader is used for each view. The cached scenes depend on each loader being
     * loaded only once, except the password loader.
     */
    @Inject FXMLLoader addStampFXMLLoader;
    @Inject FXMLLoader keyEntryFXMLLoader;
    @Inject FXMLLoader pdfEditorFXMLLoader;
    @Inject FXMLLoader passwordScreenFXMLLoader;

    /**
     * Views are read from the classpath under /view/. A missing resource yields null from
     * getResourceAsStream, and the load then fails.
     */
    private InputStream viewFile(String name) {
        return getClass().getResourceAsStream("/view/" + name);
    }

    /**
     * Under a basic license, the key-entry dialog blocks first. The stamp dialog opens afterwards
     * whatever happened there, and the licence is not checked again.
     */
    public void handleAddStampClick(ActionEvent actionEvent) throws IOException {
        if (licenseInspector.isBasic()) {
            if (keyEntryScene == null) {
                Parent parent = keyEntryFXMLLoader.load(viewFile("keyEntry.fxml"));
                keyEntryScene = new Scene(parent);
            }
            Stage keyEntryStage = new Stage();
            keyEntryStage.setScene(keyEntryScene);
            keyEntryStage.setTitle("Existing stamps will be disabled!");
            keyEntryStage.initModality(Modality.APPLICATION_MODAL);
            keyEntryStage.showAndWait();
        }
        Stage stage = new Stage();

        if (addStampScene == null) {
            Parent parent = addStampFXMLLoader.load(viewFile("addStamp.fxml"));
            addStampScene = new Scene(parent);
        }
        stage.setScene(addStampScene);
        stage.setTitle("Edit Stamps");
        stage.initModality(Modality.APPLICATION_MODAL);
        // Unlike the key dialog, this uses show rather than showAndWait, so the method returns
        // while the stamp dialog is still open.
        stage.show();
    }

    /**
     * A null password is tried first. Only InvalidPasswordException leads to the password dialog;
     * other IOExceptions propagate to the caller.
     */
    public void handleOpenButtonClick(ActionEvent actionEvent) throws IOException {
        Optional<File> pdfFile = fileDialogs.openPdfFileBrowser(getWindow());
        if (pdfFile.isPresent()) {
            File file = pdfFile.get();
            try {
                pdfEditorController.openFile(file, null);
                jumpToEditor(file);
            } catch (InvalidPasswordException ipe) {
                // Load the password screen anew, so the singleton controller's fields belong to the
                // dialog on screen. The loader keeps its last root and controller, so both are
                // cleared first.
                passwordScreenFXMLLoader.setRoot(null);
                passwordScreenFXMLLoader.setController(null);
                Parent parent = passwordScreenFXMLLoader.load(viewFile("passwordScreen.fxml"));
                Scene passwordScene = new Scene(parent);
                // An AtomicBoolean lets the callback lambda record the outcome while remaining
                // effectively final. It starts false, so closing the dialog without any report
                // counts as not completed.
                AtomicBoolean completed = new AtomicBoolean();
                passwordScreenController.setFile(file);
                passwordScreenController.setPasswordScreenCaller(state -> completed.set(state.completed));
                Stage passwordStage = new Stage();
                passwordStage.setScene(passwordScene);
                passwordStage.initModality(Modality.APPLICATION_MODAL);
                passwordStage.showAndWait();
                LOG.debug("Returned from password screen, completed is {}", completed);
                // Only a COMPLETED report moves on to the editor. Cancelling leaves the user on
                // the launch screen.
                if (completed.get()) {
                    jumpToEditor(file);
                }

            }
        }
    }

    /**
     * The current scene is handed to the editor before it is replaced, so the editor can return to
     * the launch screen. Metadata is updated only after the editor scene is in place.
     */
    private void jumpToEditor(File file) throws IOException {
        LOG.debug("Jump to editor");
        if (pdfEditorScene == null) {
            Parent parent = pdfEditorFXMLLoader.load(viewFile("pdfEditor.fxml"));
            pdfEditorScene = new Scene(parent);
        }
        pdfEditorController.setSendingScene(getStage().getScene());
        getStage().setScene(pdfEditorScene);
        pdfEditorController.updateMetaData(file);
    }

    private Window getWindow() {
        return launchScreenRoot.getScene().getWindow();
    }

    private Stage getStage() {
        return (Stage)launchScreenRoot.getScene().getWindow();
    }

}
