/*
 * Checks that the typed page list is well formed, then closes the dialog and hands the trimmed
 * text to the multi-page stamper. If the text is malformed, the dialog stays open and an example
 * format is shown instead.
 */
package bm.cactus.stamper.controllers;

import bm.cactus.stamper.MultiPageStamper;

import com.google.inject.Singleton;

import java.util.Arrays;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

@Singleton
public class AddMultiStampController {

    @FXML private Label errorLabel;
    @FXML private TextField pageRange;
    @FXML private Node addMultiStampRoot;

    private MultiPageStamper multiPageStamper = null;

    public void handleOk(ActionEvent actionEvent) {
        String txt = pageRange.getText().trim();
        // The first regex admits only digits, commas, spaces and hyphens. The split then requires
        // each comma-separated piece to be a number or a number range. Example: "1, 3 - 5" splits
        // into "1" and "3 - 5", and both match. In "1,,2" the empty middle piece fails.
        if (
            txt.matches("^[0-9, -]+$") &&
            Arrays.stream(txt.split(" *, *")).allMatch(rng -> rng.matches("^[0-9]+( *- *[0-9]+)?$"))
        ) {
            errorLabel.setText("");
            addMultiStampRoot.getScene().getWindow().hide();
            this.multiPageStamper.stamp(txt);
            pageRange.setText("");
        } else {
            errorLabel.setText("Must be like 1,2,3 or 1-3,5-7 or 1,7,10-15 etc.");
        }
    }

    public void handleCancel(ActionEvent actionEvent) {
        errorLabel.setText("");
        addMultiStampRoot.getScene().getWindow().hide();
    }

    public void initialize() {
        this.errorLabel.setText("");
    }

    /**
     * This must be called before OK is pressed, because handleOk stamps through this reference.
     */
    public void setPageStamper(MultiPageStamper multiPageStamper) {
        this.multiPageStamper = multiPageStamper;
    }

}
