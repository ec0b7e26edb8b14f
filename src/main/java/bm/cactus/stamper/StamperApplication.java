/*
 * Starts the JavaFX application. The @Inject fields are filled through a Guice context built from
 * GuiceModule, so guiceContext.init() must run before any of them is read. When the license
 * inspector reports a basic license, a modal key-entry window is shown first and start blocks
 * until it closes. Only then does the main stage get its title, three icon sizes and the
 * launch-screen view.
 */
package bm.cactus.stamper;

import com.gluonhq.ignite.guice.GuiceContext;

import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

public class StamperApplication extends Application {

	private final GuiceContext guiceContext = new GuiceContext(this, () -> List.of(new GuiceModule()));
	private Scene keyEntryScene = null;

	@Inject
	private LicenseInspector licenseInspector;
	@Inject
	private FXMLLoader keyEntryFxmlLoader;

	@Inject
	private FXMLLoader launchScreenFxmlLoader;

	@Override
	public void start(Stage stage) throws IOException {
		guiceContext.init();

		if (licenseInspector.isBasic()) {
			if (keyEntryScene == null) {
				Parent parent = keyEntryFxmlLoader.load(getClass().getResourceAsStream("/view/keyEntry.fxml"));
				keyEntryScene = new Scene(parent);
			}
			var keyEntryStage = new Stage();
			keyEntryStage.setScene(keyEntryScene);
			keyEntryStage.setTitle("Upgrade to Stamper Premium!");
			keyEntryStage.initModality(Modality.APPLICATION_MODAL);
			keyEntryStage.showAndWait();
		}

		stage.setTitle("Stamper");
		stage.getIcons().add(new Image(StamperApplication.class.getResourceAsStream("/t-icon-16.png")));
		stage.getIcons().add(new Image(StamperApplication.class.getResourceAsStream("/t-icon-32.png")));
		stage.getIcons().add(new Image(StamperApplication.class.getResourceAsStream("/t-icon-48.png")));
		// If the launch screen fails to load, the error is printed and swallowed, and the stage is
		// then never shown.
		try {
			var root = (Parent) launchScreenFxmlLoader.load(getClass().getResourceAsStream("/view/launchScreen.fxml"));
			stage.setScene(new Scene(root));
			stage.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
