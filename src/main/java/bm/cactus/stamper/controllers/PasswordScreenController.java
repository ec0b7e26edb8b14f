/*
 * Asks for the password of an encrypted PDF. It retries opening the file with that password
 * through the editor controller and reports the outcome back to whoever set the caller.
 */
package bm.cactus.stamper.controllers;

import bm.cactus.stamper.LicenseInspector;
import bm.cactus.stamper.PasswordScreenCaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PasswordScreenController {

    private final static Logger LOG = LoggerFactory.getLogger(PasswordScreenController.class);

    @FXML private Node passwordScreenRoot;
    @FXML private Label fileNameLabel;
    @FXML private PasswordField passwordField;
    @FXML private Label errorMessage;

    @Inject public PdfEditorController pdfEditorController;
    @Inject public LicenseInspector licenseInspector;

    private File file;
    private PasswordScreenCaller caller;

    private InputStream viewFile(String name) {
        return getClass().getResourceAsStream("/view/" + name);
    }

    public void setPasswordScreenCaller(PasswordScreenCaller caller) {
        LOG.debug("Caller set");
        this.caller = caller;
    }

    /**
     * This touches the injected label, so it must run after the FXML has loaded. The launch screen
     * calls it right after loading.
     */
    public void setFile(File file) {
        this.file = file;
        fileNameLabel.setText(file.getName());
        LOG.debug("Password file set to {}", file);
    }

    /**
     * The caller is told CANCELLED before the window hides, so the waiting showAndWait sees the
     * state once it returns.
     */
    public void handleCancelButtonClick(ActionEvent actionEvent) throws IOException {
        if (caller != null) {
            caller.setState(PasswordScreenCaller.PasswordEntryState.CANCELLED);
        }
        getWindow().hide();
    }

    /**
     * On success the caller gets COMPLETED and the window closes. A wrong password clears the
     * field, shows an error and keeps the dialog open for another try. Other IOExceptions
     * propagate.
     */
    public void handleOpenButtonClick(ActionEvent actionEvent) throws IOException {
        LOG.debug("File present");
        try {
            pdfEditorController.openFile(file, passwordField.getText());
            if (caller != null) {
                caller.setState(PasswordScreenCaller.PasswordEntryState.COMPLETED);
            }
            getWindow().hide();
        } catch (InvalidPasswordException ipe) {
            LOG.debug("Invald password, {}", ipe.getMessage());
            passwordField.setText("");
            errorMessage.setText("The given password is not correct");
        }
    }

    private Window getWindow() {
        return passwordScreenRoot.getScene().getWindow();
    }

    private Stage getStage() {
        return (Stage)getWindow();
    }

}
