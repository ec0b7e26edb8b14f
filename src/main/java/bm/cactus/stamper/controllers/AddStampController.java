/*
 * Drives the stamp-management dialog. It adds a stamp downloaded by a typed code or loaded from a
 * local file, deletes the selected stamp, and lists the stamps the finder reports. The controller
 * registers itself as a listener, so each add or delete triggers a reload of the list. Two error
 * channels, one for code downloads and one for files, each pair a message with a failure counter.
 * Bindings turn each pair into label text.
 */
package bm.cactus.stamper.controllers;

import bm.cactus.stamper.Config;
import bm.cactus.stamper.FileDialogs;
import bm.cactus.stamper.LicenseInspector;
import bm.cactus.stamper.Stamp;
import bm.cactus.stamper.StampAddedEvent;
import bm.cactus.stamper.StampDeletedEvent;
import bm.cactus.stamper.StampFinder;
import bm.cactus.stamper.StampsChangedListener;
import bm.cactus.stamper.exceptions.InvalidStampFile;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Callback;

import javax.inject.Inject;

public class AddStampController implements StampsChangedListener {

    @FXML private Button loadStampFromFile;
    @FXML private Label loadStampFromFileOr;
    @FXML private Label errorLabel;
    @FXML private Label fileErrorLabel;
    @FXML private TextField codeField;
    @FXML private Node addStampRoot;
    @FXML private ListView<Stamp> stampsList;
    @FXML private VBox stampsListBox;
    @FXML private VBox downloadStampBox;

    @Inject private LicenseInspector license;
    @Inject private StampFinder stampFinder;
    @Inject private FileDialogs fileDialogs;

    /**
     * A null message means no error is shown. Each counter counts failures in its channel and
     * decides when the help text replaces the message.
     */
    private final SimpleStringProperty fileErrorMessage = new SimpleStringProperty(null);
    private final SimpleStringProperty errorMessage = new SimpleStringProperty(null);
    private final IntegerProperty errorCount = new SimpleIntegerProperty(0);
    private final IntegerProperty fileErrorCount = new SimpleIntegerProperty(0);
    private final ObservableList<Stamp> stamps = FXCollections.observableArrayList();

    private Window getWindow() {
        return addStampRoot.getScene().getWindow();
    }

    /**
     * On success the code field is emptied and the download failure count resets. Under a basic
     * license the dialog also closes. Any exception from the download is shown as one generic
     * message and reported to Sentry together with the code that was tried.
     */
    public void handleOk(ActionEvent actionEvent) {
        clearErrors();
        try {
            if (codeField.getText().length() > 0) {
                stampFinder.downloadStamp(codeField.getText());
                codeField.setText("");
                errorCount.setValue(0);
                if (license.isBasic()) {
                    cancel();
                }
            } else {
                setErrorMessage("A code must be provided.");
            }
        } catch (Exception e) {
            setErrorMessage("Failed to load Stamp from code.");
            Sentry.addBreadcrumb("Adding stamp with code: " + codeField.getText());
            Sentry.captureException(e);
        }
    }

    void setFileErrorMessage(String msg) {
        fileErrorMessage.set(msg);
        fileErrorCount.setValue(fileErrorCount.getValue() + 1);
    }

    /**
     * Only the messages are cleared here; the counters are kept, so repeated failures still
     * accumulate toward the help text.
     */
    void clearErrors() {
        errorMessage.set(null);
        fileErrorMessage.set(null);
    }

    void setErrorMessage(String msg) {
        errorMessage.set(msg);
        errorCount.setValue(errorCount.getValue() + 1);
    }

    public void deleteStamp(ActionEvent actionEvent) {
        clearErrors();
        Stamp selectedStamp = stampsList.getSelectionModel().getSelectedItem();
        if (selectedStamp == null) return;
        stampFinder.deleteStamp(selectedStamp);
    }

    /**
     * Closing the dialog is the only place both counters reset. The file counter is otherwise
     * never reset.
     */
    void cancel() {
        errorCount.setValue(0);
        fileErrorCount.setValue(0);
        errorMessage.set(null);
        fileErrorMessage.set(null);
        getWindow().hide();
    }


    public void handleCancel(ActionEvent actionEvent) {
        cancel();
    }

    /**
     * A cancelled file browser counts as a file failure, the same as an invalid stamp file.
     */
    public void handleLoadStampFromFile(ActionEvent event) {
        clearErrors();
        Optional<File> stampFile = fileDialogs.openStampFileBrowser(getWindow());
        if (stampFile.isPresent()) {
            try {
                stampFinder.loadLocalStamp(stampFile.get());
            } catch (InvalidStampFile isf) {
                setFileErrorMessage(isf.getMessage());
            }
        } else {
            setFileErrorMessage("No file was selected");
        }

    }


    public void initialize() {
        // This reacts only when the length grows, so deletions pass through untouched. Input is
        // cut to six characters and upper-cased. Example: pasting "abc1234" gives length 7, and
        // the field becomes "ABC123". That shrinks the length, so the listener's own setText does
        // not trigger another rewrite.
        codeField.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(
                    ObservableValue<? extends Number> observableValue,
                    Number oldValue,
                    Number newValue
            ) {
                if (newValue.intValue() > oldValue.intValue()) {
                    String text = codeField.getText();
                    if (text.length() > 6) {
                        text = text.substring(0, 6);
                    }
                    codeField.setText(text.toUpperCase(Locale.ROOT));
                }
            }
        });
        // Registering before the first load means later adds and deletes refresh this list through
        // stampAdded and stampDeleted. A failed load leaves the list empty and is only reported.
        stampFinder.addStampsChangedListener(this);
        try {
            stamps.setAll(stampFinder.loadStamps());
        } catch (IOException ioe) {
            Sentry.captureException(ioe);
        }
        // Cells show the stamp name. Empty or recycled cells have their text cleared, so stale
        // names do not linger.
        stampsList.setCellFactory(new Callback<ListView<Stamp>, ListCell<Stamp>>() {
            @Override
            public ListCell<Stamp> call(ListView<Stamp> param) {
                return new ListCell<Stamp>() {
                    @Override
                    public void updateItem(Stamp stamp, boolean empty) {
                        super.updateItem(stamp, empty);
                        if (!empty && stamp != null) {
                            setText(stamp.getName());
                        } else {
                            setText(null);
                        }
                    }
                };
            }
        });
        stampsList.setItems(stamps);
        // The binding re-evaluates when either the count or the message changes. The first four
        // failures show their message. From the fifth on, with the count at 5 or more, a fixed
        // help text is shown instead. With no error the label shows a single space.
        fileErrorLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (fileErrorMessage.get() == null) {
                return " ";
            } else if (this.getFileErrorCount() < 5) {
                return fileErrorMessage.get();
            } else {
                return "Please email us for help: support@vendor.example";
            }
        }, fileErrorCount, fileErrorMessage));
        errorLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (errorMessage.get() == null) {
                return " ";
            } else if (this.getErrorCount() < 5) {
                return errorMessage.get();
            } else {
                return "Please email us for help: support@vendor.example";
            }
        }, errorCount, errorMessage));

        // Basic licenses get only the code entry. Both setVisible and setManaged are set false, so
        // the hidden parts also take no layout space.
        if (license.isBasic()) {
            stampsListBox.setVisible(false);
            stampsListBox.setManaged(false);
            loadStampFromFileOr.setText("");
            loadStampFromFile.setVisible(false);
            loadStampFromFile.setManaged(false);
        }
        if (!Config.ALLOW_DOWNLOADS) {
            this.downloadStampBox.setManaged(false);
            this.downloadStampBox.setVisible(false);
        }
    }

    public int getFileErrorCount() {
        return this.fileErrorCount.getValue();
    }

    public int getErrorCount() {
        return this.errorCount.getValue();
    }

    /**
     * The whole list is replaced from the finder rather than patched per event.
     */
    private void refreshStamps() {
        try {
            stamps.setAll(stampFinder.loadStamps());
        } catch (IOException ioe) {
            Sentry.captureException(ioe);
        }
    }

    @Override
    public void stampAdded(StampAddedEvent e) {
        refreshStamps();
    }

    @Override
    public void stampDeleted(StampDeletedEvent e) {
        refreshStamps();
    }
}
