/*
 * Takes a licence key typed by the user and passes it to the licence inspector, then closes the
 * dialog.
 */
package bm.cactus.stamper.controllers;

import bm.cactus.stamper.LicenseInspector;

import io.sentry.Sentry;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

import javax.inject.Inject;

public class KeyEntryController {

    @FXML private Button okButton;
    @FXML private Button cancelButton;
    @FXML private TextArea keyField;
    @FXML private Node keyEntryRoot;

    @Inject private LicenseInspector licenseInspector;

    /**
     * The window closes whether or not submission succeeds. An IOException is only reported to
     * Sentry, and the user sees no message.
     */
    public void handleOk(ActionEvent actionEvent) {
        try {
            licenseInspector.submitKey(keyField.getText());
        } catch (IOException ioe) {
            Sentry.captureException(ioe);
        }
        keyEntryRoot.getScene().getWindow().hide();
    }

    public void handleCancel(ActionEvent actionEvent) {
        keyEntryRoot.getScene().getWindow().hide();
    }

    public void initialize() {

    }

}
