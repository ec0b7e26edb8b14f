/*
 * Edits a syndicate stamp in a dialog. Three text areas feed the left, centre and right lines into
 * the stamp, and a canvas preview is redrawn after each change. setSyndicateStamp supplies the
 * stamp before the dialog is shown.
 */
package bm.cactus.stamper.controllers;

import bm.cactus.stamper.SyndicateStamp;

import com.google.inject.Singleton;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SyndicateStampController {
	private static final Logger LOG = LoggerFactory.getLogger( SyndicateStampController.class );

	@FXML
	private Node syndicateStampRoot;

	@FXML
	private TextArea contentLeft;

	@FXML
	private TextArea contentCenter;

	@FXML
	private TextArea contentRight;

	@FXML
	private Canvas preview;

	private SyndicateStamp syndicateStamp;

	private GraphicsContext previewGraphicsContext = null;

	public void handleOk( ActionEvent actionEvent ) {
		syndicateStampRoot.getScene().getWindow().hide();
	}

	/**
	 * Clearing the fields fires their listeners, so each part of the new stamp is set to a single
	 * empty line. The null checks cover a call made before the view has loaded.
	 */
	public void setSyndicateStamp( SyndicateStamp syndicateStamp ) {
		this.syndicateStamp = syndicateStamp;
		if( contentLeft != null ) {
			contentLeft.setText( "" );
		}
		if( contentRight != null ) {
			contentRight.setText( "" );
		}
		if( contentCenter != null ) {
			contentCenter.setText( "" );
		}

		updatePreview();
	}

	public void initialize() {
		// The fields are cleared before the listeners are attached, while no stamp may be set yet.
		contentLeft.setText( "" );
		contentRight.setText( "" );
		contentCenter.setText( "" );

		previewGraphicsContext = preview.getGraphicsContext2D();

		contentLeft.textProperty().addListener( ( obs, oldText, newText ) -> {
			// Splits on newlines together with any CRs around them, so "A\r\nB" becomes ["A",
			// "B"].
			syndicateStamp.setLeftText( newText.split( "\r*\n\r*" ) );
			updatePreview();
		} );

		contentLeft.addEventFilter( KeyEvent.KEY_PRESSED, new TextAreaTabToFocusEventHandler() );

		contentRight.textProperty().addListener( ( obs, oldText, newText ) -> {
			syndicateStamp.setRightText( newText.split( "\r*\n\r*" ) );
			updatePreview();
		} );

		contentRight.addEventFilter( KeyEvent.KEY_PRESSED, new TextAreaTabToFocusEventHandler() );

		contentCenter.textProperty().addListener( ( obs, oldText, newText ) -> {
			syndicateStamp.setCenterText( newText.split( "\r*\n\r*" ) );
			updatePreview();
		} );
		contentCenter.addEventFilter( KeyEvent.KEY_PRESSED, new TextAreaTabToFocusEventHandler() );

		updatePreview();
	}

	/**
	 * Scales a larger image down to fit and centres a smaller one. For example, a 400×100 image in
	 * a 200×100 canvas gives scaleX 0.5 and scaleY 1, so it is drawn 200×50 at the top. A 100×400
	 * image gives scaleY 0.25, so it is drawn 25×100 at x = 87.5.
	 */
	private void updatePreview() {
		if( preview != null && previewGraphicsContext != null && syndicateStamp != null ) {
			Image image = syndicateStamp.getImage();

			previewGraphicsContext.clearRect( 0, 0, preview.getWidth(), preview.getHeight() );

			LOG.debug( "Preview width {} height {}", preview.getWidth(), preview.getHeight() );

			if( image.getWidth() > preview.getWidth() || image.getHeight() > preview.getHeight() ) {
				double scaleX = preview.getWidth() / image.getWidth();
				double scaleY = preview.getHeight() / image.getHeight();

				if( scaleX > scaleY ) {
					double h = preview.getHeight();
					double w = image.getWidth() * scaleY;
					double x = ( preview.getWidth() - w ) / 2;
					previewGraphicsContext.drawImage( image, x, 0, (int) w, (int) h );
				}
				else {
					double h = image.getHeight() * scaleX;
					double w = preview.getWidth();

					previewGraphicsContext.drawImage( image, 0, 0, (int) w, (int) h );
				}
			}
			else {
				double x = ( preview.getWidth() - image.getWidth() ) / 2;
				double y = ( preview.getHeight() - image.getHeight() ) / 2;
				previewGraphicsContext.drawImage( image, x, y );
			}
		}
	}
}
