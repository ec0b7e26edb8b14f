/*
 * Tests StampFinder through a fresh injector whose stamps folder starts empty. It covers code
 * validation before any download, which stamps each listing returns under the basic licence, and
 * how files that are not stamps are refused both when loading and when copying.
 */
package bm.cactus.stamper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bm.cactus.stamper.exceptions.InvalidCode;
import bm.cactus.stamper.exceptions.InvalidStampFile;

import com.gluonhq.ignite.guice.GuiceContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StampFinderTest {

    private StampFinder finder;
    private Path stamps;

    @BeforeEach
    void newProgram() throws IOException {
        // Fx.context points user.home at a new temporary folder, so every test starts with an
        // empty stamps folder.
        GuiceContext context = Fx.context(new Fx.ChosenFile());
        finder = context.getInstance(StampFinder.class);
        stamps = Fx.stamps(context);
    }

    private static List<String> names(List<? extends Stamp> stamps) {
        return stamps.stream().map(Stamp::getName).collect(Collectors.toList());
    }

    @Test
    void codesAreUpperCasedAndOnlyLettersAndDigitsPass() {
        // The code is upper-cased before it is put into the URL template: ab12 becomes AB12.json.
        assertTrue(finder.getDownloadURL("ab12").endsWith("/AB12.json"));
        assertEquals("Code cannot be empty.", assertThrows(InvalidCode.class, () -> finder.getDownloadURL("")).getMessage());
        // A dash, a path and a space are all refused before anything is fetched, which is why the
        // folder is still empty afterwards.
        for (String code : List.of("a-b", "../X", "AB 1")) {
            assertThrows(InvalidCode.class, () -> finder.downloadStamp(code));
        }
        assertEquals(0, stamps.toFile().list().length);
    }

    @Test
    void basicLicenceGetsOnlyTheNewestButtonStamp() throws IOException {
        assertTrue(finder.loadStamps().isEmpty());
        // The modified times give B the newest, at 3,000,000 ms, then A, then C.
        assertTrue(Fx.stampFile(stamps, "A", "BUTTON", 2, 2).toFile().setLastModified(2_000_000));
        assertTrue(Fx.stampFile(stamps, "B", "BUTTON", 2, 2).toFile().setLastModified(3_000_000));
        assertTrue(Fx.stampFile(stamps, "C", "BUTTON", 2, 2).toFile().setLastModified(1_000_000));
        Files.copy(Path.of("stubs/stamps/SYND01.json"), stamps.resolve("SYND01.json"));
        // Under the basic licence only the newest BUTTON stamp is loaded, and the syndicate stamp
        // is left out.
        assertEquals(List.of("B"), names(finder.loadStamps()));
        // allStamps lists every stamp file regardless of licence, in the order A, B, C, then the
        // syndicate stamp.
        assertEquals(List.of("A", "B", "C", "Syndicate"), names(finder.allStamps()));
        // findStamps puts the Date stamp ahead of the loaded stamps.
        assertEquals(List.of("Date", "B"), names(finder.findStamps()));
    }

    @Test
    void filesThatAreNotStampsAreRefused() throws IOException {
        // Three kinds of bad file: one with no type, one with truncated JSON, and an empty file.
        Path untyped = Files.writeString(stamps.resolve("untyped.json"), "{\"name\": \"x\"}");
        Path broken = Files.writeString(stamps.resolve("broken.json"), "{\"type\": ");
        Path empty = Files.writeString(stamps.resolve("empty.json"), "");
        // fromPath answers null for each of them rather than throwing.
        assertNull(finder.fromPath(untyped));
        assertNull(finder.fromPath(empty));
        assertNull(finder.fromPath(broken));
        assertInstanceOf(SyndicateStamp.class, finder.fromPath(Path.of("stubs/stamps/SYND01.json")));
        // The bad files are skipped, so allStamps finds no stamps at all.
        assertTrue(finder.allStamps().isEmpty());

        File target = stamps.resolve("new.json").toFile();
        // An upper-case .PNG name holding bytes that are not an image.
        File fakePng = Files.writeString(Files.createTempFile("fake", ".PNG"), "not an image").toFile();
        assertThrows(InvalidStampFile.class, () -> finder.copyStampData(fakePng, target));
        assertThrows(InvalidStampFile.class, () -> finder.copyStampData(untyped.toFile(), target));
        assertThrows(InvalidStampFile.class, () -> finder.copyStampData(new File("missing.json"), target));
        // None of the failed copies leaves a target file behind.
        assertFalse(target.exists());
    }
}
