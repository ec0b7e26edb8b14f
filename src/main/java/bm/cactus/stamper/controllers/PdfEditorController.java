/*
 * Drives the PDF editing screen: it shows the current page image from the PDF controller and lets
 * the user pick a stamp or type one. The chosen stamp is previewed as an image drawn on a canvas
 * over the page, and a click places it on one page, on every page or on chosen pages. Page
 * navigation, rotation and size changes go to the PDF controller, and the page image and page
 * controls are refreshed afterwards. The chosen stamp is held in activeStamp, and while that is
 * null the editable custom text stamp is used. initialize must run after FXML injection, because
 * it wires the combo box, the slider and the canvas size.
 */
package bm.cactus.stamper.controllers;

import bm.cactus.stamper.FileDialogs;
import bm.cactus.stamper.LicenseInspector;
import bm.cactus.stamper.MultiPageStamper;
import bm.cactus.stamper.PDFController;
import bm.cactus.stamper.PageNumbers;
import bm.cactus.stamper.Rotate;
import bm.cactus.stamper.Stamp;
import bm.cactus.stamper.StampAddedEvent;
import bm.cactus.stamper.StampDeletedEvent;
import bm.cactus.stamper.StampFinder;
import bm.cactus.stamper.StampsChangedListener;
import bm.cactus.stamper.SyndicateStamp;
import bm.cactus.stamper.TextStamp;

import com.google.inject.Singleton;

import io.sentry.Sentry;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton controller for the PDF editor view. It is also registered with the stamp finder so the
 * stamp list follows additions and deletions. Each dialog scene is loaded once, on first use, and
 * reused after that, except the password dialog, which is loaded anew before each showing.
 */
@Singleton
public class PdfEditorController implements StampsChangedListener {
	private static final Logger LOG = LoggerFactory.getLogger( PdfEditorController.class );

	@FXML
	private BorderPane pdfEditorRoot;

	@FXML
	private Label pageNumberLabelPrefix;
	@FXML
	private Label pageNumberLabelSuffix;

	@FXML
	private ScrollPane scrollPane;

	@FXML
	private ImageView imageView;

	@FXML
	private Button prevButton;

	@FXML
	private Button nextButton;

	@FXML
	private Button startButton;

	@FXML
	private Button endButton;

	@FXML
	private ComboBox<Stamp> stampComboBox;

	@FXML
	private Slider stampSizeSlider;

	@FXML
	private Pane canvasPane;

	@FXML
	private Canvas stampCanvas;

	@FXML
	private StackPane stackPane;

	@FXML
	private TextField pageNumberTextField;

	@Inject
	public PasswordScreenController passwordScreenController;

	@Inject
	private FileDialogs fileDialogs;

	@Inject
	private SyndicateStampController syndicateStampController;

	@Inject
	private PDFController pdfController;

	@Inject
	private StampFinder stampFinder;

	@Inject
	private AddMultiStampController addMultiStampController;

	@Inject
	private LicenseInspector licenseInspector;

	@Inject
	private FXMLLoader keyEntryFXMLLoader;

	@Inject
	private FXMLLoader addStampFXMLLoader;

	@Inject
	private FXMLLoader addMultiStampFXMLLoader;

	@Inject
	private FXMLLoader syndicateStampFXMLLoader;

	@Inject
	FXMLLoader passwordScreenFXMLLoader;

	/**
	 * Stamp used for typed text. Its text is changed in place by updateStampText and the
	 * converter, so the same object is kept for the controller's lifetime.
	 */
	private final TextStamp customTextStamp = new TextStamp( "", "Custom" );

	/**
	 * The chosen stamp, or null while the user is typing custom text. getStamp falls back to
	 * customTextStamp when this is null.
	 */
	private Stamp activeStamp = null;

	private Scene addStampsScene = null;
	private Scene syndicateStampScene = null;
	private Scene keyEntryScene = null;

	/**
	 * Scene the window goes back to when the editor is closed. It is supplied through
	 * setSendingScene.
	 */
	private Scene sendingScene = null;

	private Scene addMultiStampsScene = null;

	/**
	 * The stamp rendered at the current size and rotation. adjustStampPointer rebuilds it and
	 * drawStamp paints it.
	 */
	private WritableImage stampCursorImage;

	/**
	 * Last pointer position taken from a mouse event, or null, in which case drawStamp centres the
	 * preview on the canvas.
	 */
	private Point2D.Double stampPoint = null;

	@Inject
	public PdfEditorController() {

	}

	/**
	 * Resolves an FXML under the /view/ classpath folder. getResourceAsStream yields null when the
	 * resource is absent.
	 */
	private InputStream viewFile( String name ) {
		return getClass().getResourceAsStream( "/view/" + name );
	}

	/**
	 * Also loads the stamp list. An IOException is reported and rethrown unchecked, so the view
	 * fails to load.
	 */
	public void initialize() {
		stampFinder.addStampsChangedListener( this );
		imageView.setImage( pdfController.getImage() );

		try {
			this.stampComboBox.getItems().setAll( stampFinder.findStamps() );
		}
		catch( IOException ioe ) {
			Sentry.captureException( ioe );
			throw new RuntimeException( ioe );
		}

		// toString shows a stamp's name, but shows the typed text for the custom stamp or for
		// null. fromString keeps the active stamp while the editor text still equals its name; any
		// other text becomes the custom stamp's text. For example, if "Approved" is active and the
		// user edits it to "Approved!", the custom stamp takes "Approved!".
		stampComboBox.setConverter( new StringConverter<>() {
			@Override
			public String toString( Stamp stamp ) {
				return stamp != null && stamp != customTextStamp ? stamp.getName() : customTextStamp.getText();
			}

			@Override
			public Stamp fromString( String s ) {
				if( activeStamp == null ) {
					return customTextStamp;
				}
				else if( activeStamp.getName().equals( s ) ) {
					return activeStamp;
				}

				customTextStamp.setText( s );

				return customTextStamp;
			}
		} );

		// Every key typed in the editor switches to the custom text stamp.
		stampComboBox.getEditor().setOnKeyTyped( this::updateStampText );
		stampComboBox.getSelectionModel().selectFirst();
		stampSizeSlider.valueProperty().addListener( ( observable, oldValue, newValue ) -> adjustStampPointer() );
		adjustStampPointer();

		// The canvas is bound to the pane's size so the preview covers the whole pane and
		// clearRect wipes all of it.
		stampCanvas.heightProperty().bind( canvasPane.heightProperty() );
		stampCanvas.widthProperty().bind( canvasPane.widthProperty() );

		// Takes the first selected stamp as active, so clicks place it rather than the empty
		// custom text.
		activeStamp = this.stampComboBox.getSelectionModel().getSelectedItem();
	}

	/**
	 * A null event redraws at the last point, as happens after a size or rotation change.
	 */
	public void drawStamp( MouseEvent mouseEvent ) {
		if( mouseEvent != null ) {
			stampPoint = new Point2D.Double( mouseEvent.getX(), mouseEvent.getY() );
		}

		if( stampCursorImage == null ) {
			Sentry.captureMessage( "Attempted to draw cursor without having set it" );
		}
		else {
			GraphicsContext gc = stampCanvas.getGraphicsContext2D();

			gc.clearRect( 0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight() );

			if( this.stampPoint == null ) {
				this.stampPoint = new Point2D.Double(
					gc.getCanvas().getWidth() / 2.0,
					gc.getCanvas().getHeight() / 2.0 );
			}

			// The scroll offset is the hidden part of the image times the scroll fraction. For
			// example, an image 1200 wide in an 800 viewport with hvalue 0.5 gives dX = 400 × 0.5
			// = 200. The offset is 0 when the image fits.
			Bounds viewportBounds = scrollPane.getViewportBounds();
			Bounds imageBounds = imageView.getBoundsInLocal();
			double dX = Math.max( 0, imageBounds.getWidth() - viewportBounds.getWidth() ) * scrollPane.getHvalue();
			double dY = Math.max( 0, imageBounds.getHeight() - viewportBounds.getHeight() ) * scrollPane.getVvalue();

			// The image is centred on the point rather than hung from its top-left corner.
			gc.drawImage(
				stampCursorImage,
				stampPoint.getX() - stampCursorImage.getWidth() / 2 - dX,
				stampPoint.getY() - stampCursorImage.getHeight() / 2 - dY );
		}
	}

	@Override
	public void stampAdded( StampAddedEvent e ) {
		try {
			List<? extends Stamp> stamps = stampFinder.findStamps();
			if( stampComboBox != null ) {
				stampComboBox.getItems().setAll( stamps );
				// The refreshed list holds new objects, so the new stamp is found by its file and
				// becomes the selection.
				List<Path> locations = stamps.stream().map( Stamp::getLocation ).collect( Collectors.toList() );
				// A null new stamp passes -1, and indexOf also returns -1 for a location not in
				// the list; either way nothing is selected.
				stampComboBox.getSelectionModel().clearAndSelect( e.getNewStamp() == null ? -1 : locations.indexOf( e.getNewStamp().getLocation() ) );
			}
		}
		catch( IOException ioe ) {
			Sentry.captureException( ioe );
			throw new RuntimeException( ioe );
		}
	}

	@Override
	public void stampDeleted( StampDeletedEvent e ) {
		try {
			List<? extends Stamp> stamps = stampFinder.findStamps();
			if( stampComboBox != null ) {
				stampComboBox.getItems().setAll( stamps );
				// The deleted stamp is no longer listed, so the first stamp is selected instead.
				stampComboBox.getSelectionModel().clearAndSelect( 0 );
			}
		}
		catch( IOException ioe ) {
			Sentry.captureException( ioe );
			throw new RuntimeException( ioe );
		}
	}

	/**
	 * Reports and rethrows. InvalidPasswordException is an IOException, so it reaches handleOpen,
	 * which asks for a password.
	 */
	public void openFile( File file, String password ) throws IOException {
		try {
			pdfController.setFile( file, password );
		}
	    catch( IOException e ) {
			Sentry.captureException( e );
			throw e;
		}
	}

	/**
	 * Needs the editor to be showing in a Stage, because getStage casts its window.
	 */
	public void updateMetaData( File file ) {
		updatePageNumber();
		getStage().setTitle( "Stamper - " + file.getName() );
	}

	/**
	 * The file is first opened without a password. Only a password failure brings up the modal
	 * password dialog, and other IO errors are logged without a dialog.
	 */
	public void handleOpen( ActionEvent actionEvent ) {
		fileDialogs.openPdfFileBrowser( getWindow() ).ifPresent( file -> {
			try {
				try {
					openFile( file, null );
					imageView.setImage( pdfController.getImage() );
					updateMetaData( file );
				}
				catch( InvalidPasswordException ipe ) {
					// Loaded anew, so the singleton controller's fields belong to the dialog on
					// screen. The loader's last root and controller are cleared first.
					passwordScreenFXMLLoader.setRoot( null );
					passwordScreenFXMLLoader.setController( null );
					Parent parent = passwordScreenFXMLLoader.load( viewFile( "passwordScreen.fxml" ) );
					Scene passwordScene = new Scene( parent );

					// The callback is a lambda, so the result is kept in a mutable holder that it
					// can capture.
					AtomicBoolean completed = new AtomicBoolean();

					passwordScreenController.setFile( file );

					Stage passwordStage = new Stage();
					passwordScreenController.setPasswordScreenCaller( state -> completed.set( state.completed ) );
					passwordStage.setScene( passwordScene );
					passwordStage.initModality( Modality.APPLICATION_MODAL );
					// showAndWait blocks until the dialog closes, so completed is read only after
					// the user has finished.
					passwordStage.showAndWait();

					LOG.debug( "Returned from password screen, completed is {}", completed );

					// When the dialog did not complete, the view is left as it was.
					if( completed.get() ) {
						imageView.setImage( pdfController.getImage() );
						updateMetaData( file );
					}
				}
			}
			catch( IOException e ) {
				Sentry.captureException( e );
				LOG.error( "IOException: " + e.getMessage() );
			}
		} );
	}

	/**
	 * Save failures are reported, and the user is told in an error dialog.
	 */
	public void handleSave( ActionEvent actionEvent ) {
		fileDialogs.savePdfFileBrowser( getWindow() ).ifPresent( file -> {
			try {
				pdfController.save( file );
			}
			catch( IOException e ) {
				Sentry.captureException( e );
				new Alert( Alert.AlertType.ERROR, "The PDF could not be saved: " + e.getMessage() ).show();
			}
		} );
	}

	/**
	 * Loads the key entry scene once and caches it; handleAddStampClick and showKeyEntryDialog
	 * both use it. A load failure becomes unchecked.
	 */
	private Scene getKeyEntryScene() {
		try {
			if( keyEntryScene == null ) {
				Parent parent = keyEntryFXMLLoader.load( viewFile( "keyEntry.fxml" ) );
				keyEntryScene = new Scene( parent );
			}

			return keyEntryScene;
		}
		catch( IOException ioe ) {
			LOG.error( "Failed whilst loading key: {}", ioe.getMessage(), ioe );
			Sentry.captureException( ioe );
			throw new RuntimeException( ioe );
		}
	}

	/**
	 * Under a basic licence the key entry dialog blocks first. The Edit Stamps dialog opens
	 * afterwards in every case, without blocking.
	 */
	public void handleAddStampClick( ActionEvent actionEvent ) throws IOException {
		if( licenseInspector.isBasic() ) {
			Stage keyEntryStage = new Stage();
			keyEntryStage.setScene( getKeyEntryScene() );
			keyEntryStage.setTitle( "Existing stamps will be disabled!" );
			keyEntryStage.initModality( Modality.APPLICATION_MODAL );
			keyEntryStage.showAndWait();
		}

		if( addStampsScene == null ) {
			Parent parent = addStampFXMLLoader.load( viewFile( "addStamp.fxml" ) );
			addStampsScene = new Scene( parent );
		}

		Stage stage = new Stage();
		stage.setScene( addStampsScene );
		stage.setTitle( "Edit Stamps" );
		stage.initModality( Modality.APPLICATION_MODAL );
		stage.show();
	}

	/**
	 * A primary click stamps the current page at the click point. A secondary click builds a new
	 * context menu each time, and its actions reuse this event's coordinates, so stamps land where
	 * the user right-clicked.
	 */
	public void handleImageViewMouseClick( MouseEvent mouseEvent ) {
		if( mouseEvent.getButton() == MouseButton.PRIMARY ) {
			addMultipleStamps( mouseEvent, List.of( pdfController.getCurrentPage() ) );
		}
		else if( mouseEvent.getButton() == MouseButton.SECONDARY ) {
			ContextMenu contextMenu = new ContextMenu();

			MenuItem allPages = new MenuItem( "Stamp all pages" );
			allPages.setOnAction( event -> {
				if( stampFinder.getInspector().isBasic() ) {
					showKeyEntryDialog( "Stamping All Pages" );
				}
				else {
					// Page indexes are zero-based; a 3-page document gives [0, 1, 2].
					addMultipleStamps( mouseEvent, IntStream.range( 0, pdfController.size() )
						.boxed()
						.collect( Collectors.toList() ) );
				}
			} );

			MenuItem multiplePages = new MenuItem( "Stamp multiple pages" );

			contextMenu.getItems().addAll( allPages, multiplePages );

			multiplePages.setOnAction( e -> {
				if( stampFinder.getInspector().isBasic() ) {
					showKeyEntryDialog( "Stamping Multiple Pages" );
				}
				else {
					showMultiplePageDialog( new MultiPageStamper() {
						@Override
						public void stamp( String multiPages ) {
							List<Integer> pages = PageNumbers.extractPages( multiPages );
							// A null or empty page list from the typed text stamps nothing.
							if( pages != null && !pages.isEmpty() ) {
								addMultipleStamps( mouseEvent, pages );
							}
						}
					} );
				}
			} );

			contextMenu.show( this.getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY() );
		}
	}

	/**
	 * The field shows 1-based numbers while setPage takes zero-based ones, so typing "3" selects
	 * index 2. Text that does not parse leaves the page unchanged, and updatePageNumber then
	 * rewrites the field with the current page, so the bad character disappears.
	 */
	public void pageNumberChanged( KeyEvent keyEvent ) throws IOException {
		String textFieldValue = ( (TextField) keyEvent.getSource() ).getText();
		if( !textFieldValue.isEmpty() ) {
			try {
				int targetPage = Integer.parseInt( textFieldValue );
				pdfController.setPage( targetPage - 1 );
				imageView.setImage( pdfController.getImage() );
			} catch( NumberFormatException e ) {
				// consume the character
			}
			updatePageNumber();
		}
	}

	public void handlePreviousButton( ActionEvent actionEvent ) throws IOException {
		pdfController.previousPage();
		imageView.setImage( pdfController.getImage() );
		updatePageNumber();
	}

	public void handleNextButton( ActionEvent actionEvent ) throws IOException {
		pdfController.nextPage();
		imageView.setImage( pdfController.getImage() );
		updatePageNumber();
	}

	public void handleEndButton( ActionEvent actionEvent ) throws IOException {
		pdfController.endPage();
		imageView.setImage( pdfController.getImage() );
		updatePageNumber();
	}

	public void handleStartButton( ActionEvent actionEvent ) throws IOException {
		pdfController.startPage();
		imageView.setImage( pdfController.getImage() );
		updatePageNumber();
	}

	/**
	 * Next and End are disabled when there is no next page, and Previous and Start when there is
	 * no previous page. The caret is saved and restored because setText would move it.
	 */
	private void updatePageNumber() {
		nextButton.setDisable( !pdfController.hasNext() );
		endButton.setDisable( !pdfController.hasNext() );
		prevButton.setDisable( !pdfController.hasPrevious() );
		startButton.setDisable( !pdfController.hasPrevious() );
		int caretPosition = pageNumberTextField.getCaretPosition();
		pageNumberTextField.setText( String.format("%d",pdfController.getCurrentPage() + 1) );
		pageNumberTextField.positionCaret( caretPosition );
		pageNumberLabelSuffix.setText( String.format( " of %d", pdfController.size() ) );
	}

	/**
	 * The stamp comes from getStamp and its height from the slider. Errors are logged and reported
	 * but not shown to the user.
	 */
	public void addMultipleStamps( MouseEvent mouseEvent, List<Integer> pages ) {
		try {
			pdfController.addStamps(
				mouseEvent.getX(),
				mouseEvent.getY(),
				getStamp(),
				pages,
				getTargetStampHeight() );
		}
		catch( IndexOutOfBoundsException | IOException e ) {
			LOG.error( "Error writing multiple stamps: {}", e.getMessage(), e );
			Sentry.captureException( e );
		}
	}

	/**
	 * The dialog scene is loaded once. A load failure is logged and the dialog is not shown. The
	 * shared controller receives the stamper before the stage is shown.
	 */
	private void showMultiplePageDialog( MultiPageStamper multiPageStamper ) {
		if( addMultiStampsScene == null ) {
			try {
				Parent parent = addMultiStampFXMLLoader.load( viewFile( "addMultiStamp.fxml" ) );
				addMultiStampsScene = new Scene( parent );
			}
			catch( IOException ioe ) {
				LOG.error( "Error showing multiple stamp dialog: {}", ioe.getMessage(), ioe );
				Sentry.captureException( ioe );
				return;
			}
		}

		Stage stage = new Stage();

		stage.setScene( addMultiStampsScene );

		stage.setTitle( "Add Multiple Stamps" );
		stage.initModality( Modality.APPLICATION_MODAL );

		addMultiStampController.setPageStamper( multiPageStamper );
		stage.show();
	}

	/**
	 * Unlike the prompt in handleAddStampClick, this dialog does not block.
	 */
	private void showKeyEntryDialog( String restrictedFunction ) {
		Stage stage = new Stage();

		stage.setScene( getKeyEntryScene() );

		stage.setTitle( "Enter a license key to use: " + restrictedFunction );

		stage.initModality( Modality.APPLICATION_MODAL );

		stage.show();
	}

	private Window getWindow() {
		return pdfEditorRoot.getScene().getWindow();
	}

	private Stage getStage() {
		return (Stage) pdfEditorRoot.getScene().getWindow();
	}

	/**
	 * The cursor image is rebuilt so the preview matches the new rotation.
	 */
	public void setRotateAntiClockwise( ActionEvent actionEvent ) {
		pdfController.setStampRotation( Rotate.ANTI_CLOCKWISE );
		adjustStampPointer();
	}

    public void setRotateFlat( ActionEvent actionEvent ) {
		pdfController.setStampRotation( Rotate.FLAT );
		adjustStampPointer();
	}

    public void setRotateClockwise( ActionEvent actionEvent ) {
		pdfController.setStampRotation( Rotate.CLOCKWISE );
		adjustStampPointer();
	}

	public void handleUndoButtonClick( ActionEvent actionEvent ) throws IOException {
		pdfController.undo();
	}

	/**
	 * Swaps the window back to the scene that was supplied through setSendingScene.
	 */
	public void handleCloseButtonClick( ActionEvent actionEvent ) throws IOException {
		getStage().setTitle( "Stamper");
		getStage().setScene( sendingScene );
	}

	/**
	 * A syndicate stamp also opens its editor dialog, and the shared controller is given the stamp
	 * before the dialog appears.
	 */
	public void stampComboAction( ActionEvent actionEvent ) throws IOException {
		activeStamp = stampComboBox.getSelectionModel().getSelectedItem();

		if( activeStamp instanceof SyndicateStamp ) {
			SyndicateStamp syndicateStamp = (SyndicateStamp) activeStamp;

			if( syndicateStampScene == null ) {
				Parent parent = syndicateStampFXMLLoader.load( viewFile( "syndicateStamp.fxml" ) );
				syndicateStampScene = new Scene( parent );
			}

			Stage stage = new Stage();
			syndicateStampController.setSyndicateStamp( syndicateStamp );
			stage.setScene( syndicateStampScene );
			stage.setTitle( "Syndicate Stamp: " + syndicateStamp.getName() );
			stage.initModality( Modality.APPLICATION_MODAL );
			stage.show();
		}

		adjustStampPointer();
	}

	/**
	 * Each 10 slider units double the height: a value of 50 gives 2^5 = 32 and 60 gives 64.
	 */
	public double getTargetStampHeight() {
		return Math.pow( 2, stampSizeSlider.getValue() / 10 );
	}

	public Stamp getStamp() {
		return this.activeStamp == null ? customTextStamp : this.activeStamp;
	}

	/**
	 * Once the cursor image is built, the system cursor is hidden and the canvas preview replaces
	 * it. If rendering fails the cursor falls back to a hand, and the previous cursor image is
	 * kept.
	 */
	public void adjustStampPointer() {
		try {
			this.stampCursorImage = SwingFXUtils.toFXImage( getStamp().asCursor( getTargetStampHeight(), pdfController.getStampRotation() ), null );
			imageView.setCursor( Cursor.NONE );
			drawStamp( null );
		}
		catch( IOException e ) {
			imageView.setCursor( Cursor.HAND );
		}
	}

	/**
	 * Clearing the point makes the next draw start from the centre again.
	 */
	public void resetMousePointer( MouseEvent mouseEvent ) {
		imageView.setCursor( Cursor.DEFAULT );

		GraphicsContext gc = stampCanvas.getGraphicsContext2D();
		gc.clearRect( 0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight() );
		this.stampPoint = null;
	}

	/**
	 * Ctrl or Cmd with the scroll wheel moves the size by one step within the slider's range. The
	 * event is consumed so the scroll pane does not also scroll; plain scrolling passes through.
	 */
	public void scrollMouse( ScrollEvent scrollEvent ) {
		if( ( scrollEvent.isControlDown() || scrollEvent.isMetaDown() ) ) {
			if( scrollEvent.getDeltaY() > 0 ) {
				stampSizeSlider.setValue( Math.min( stampSizeSlider.getValue() + 1, stampSizeSlider.getMax() ) );
			}
			else if( scrollEvent.getDeltaY() < 0 ) {
				stampSizeSlider.setValue( Math.max( stampSizeSlider.getValue() - 1, stampSizeSlider.getMin() ) );
			}

			adjustStampPointer();
			scrollEvent.consume();
		}
	}


	public void setStampMousePointer( MouseEvent mouseEvent ) {
		adjustStampPointer();
	}

	public void setSendingScene( Scene scene ) {
		this.sendingScene = scene;
	}

	/**
	 * Nulling activeStamp makes getStamp return the custom text stamp.
	 */
	public void updateStampText( KeyEvent keyEvent ) {
		customTextStamp.setText( this.stampComboBox.getEditor().getText() );
		this.activeStamp = null;
		adjustStampPointer();
	}

}
