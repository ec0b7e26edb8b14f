package bm.cactus.stamper;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The bindings of the program. The server URLs are settings, read from the system properties
 * stamper.downloadUrl and stamper.licenseUrl; by default they point at the stand-ins in stubs/ on
 * this machine.
 */
public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(String.class).annotatedWith(DownloadUrl.class)
                .toInstance(System.getProperty("stamper.downloadUrl", "http://localhost:8765/stamps/%s.json"));
        bind(String.class).annotatedWith(LicenseUrl.class)
                .toInstance(System.getProperty("stamper.licenseUrl", "http://localhost:8765/license"));
        bind(String.class).annotatedWith(DefaultDateFormat.class).toInstance("dd/MM/yyyy");
    }

    /**
     * The stamps folder, Stamper/stamps under the user's home.
     * @return The folder, created when missing.
     * @throws IOException If the folder cannot be created.
     */
    @Provides @Singleton @StampPath
    Path provideStampPath() throws IOException {
        return Files.createDirectories(Path.of(System.getProperty("user.home"), "Stamper", "stamps"));
    }
}
