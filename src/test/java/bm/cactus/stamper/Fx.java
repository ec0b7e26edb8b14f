package bm.cactus.stamper;

import com.gluonhq.ignite.guice.GuiceContext;
import com.google.common.collect.Iterables;
import com.google.inject.util.Modules;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Test helper: the JavaFX thread, the program's injector on a temporary home folder, a file dialog
 * that answers with a chosen file, PDFs and stamp files made for the tests, and the servers'
 * stand-in.
 */
public final class Fx {

    /**
     * Every file dialog answers with {@link #file}; null is a cancelled dialog.
     */
    public static class ChosenFile extends FileDialogs {
        public File file;

        @Override
        public Optional<File> openPdfFileBrowser(Window owner) {
            return Optional.ofNullable(file);
        }

        @Override
        public Optional<File> savePdfFileBrowser(Window owner) {
            return Optional.ofNullable(file);
        }

        @Override
        public Optional<File> openStampFileBrowser(Window owner) {
            return Optional.ofNullable(file);
        }
    }

    public interface Action<T> {
        T run() throws Exception;
    }

    private static Process standIn;

    static {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    private Fx() {
    }

    /**
     * Runs the action on the JavaFX thread and waits for its result.
     */
    public static <T> T call(Action<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.run());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Starts the action on the JavaFX thread without waiting, for code that blocks in showAndWait.
     */
    public static void later(Action<?> action) {
        Platform.runLater(() -> {
            try {
                action.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Waits for a showing stage whose title, or the fx:id of whose root, is the name.
     */
    public static Stage window(String name) throws Exception {
        for (int i = 0; i < 300; i++) {
            Stage stage = call(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                    .filter(s -> name.equals(s.getTitle()) || name.equals(s.getScene().getRoot().getId()))
                    .findFirst().orElse(null));
            if (stage != null) {
                return stage;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No window " + name);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Window window, String id) {
        return (T) window.getScene().lookup("#" + id);
    }

    public static Button button(Window window, String text) {
        return window.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    public static void closeWindows() throws Exception {
        call(() -> {
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /**
     * A new injector of the program, as StamperApplication makes it, on a new home folder and
     * with the given file dialogs.
     */
    public static GuiceContext context(ChosenFile dialogs) throws IOException {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GuiceContext context = new GuiceContext(new Object(), () -> List.of(Modules.override(new GuiceModule())
                .with(binder -> binder.bind(FileDialogs.class).toInstance(dialogs))));
        context.init();
        return context;
    }

    private static class StampsFolder {
        @javax.inject.Inject @StampPath
        private Path path;
    }

    /**
     * The program's stamps folder.
     */
    public static Path stamps(GuiceContext context) {
        StampsFolder folder = new StampsFolder();
        context.injectMembers(folder);
        return folder.path;
    }

    /**
     * Shows the launch screen in a stage titled "Stamper", the way StamperApplication does.
     */
    public static Stage launch(GuiceContext context) throws Exception {
        return call(() -> {
            Parent root = context.getInstance(FXMLLoader.class)
                    .load(Fx.class.getResourceAsStream("/view/launchScreen.fxml"));
            Stage stage = new Stage();
            stage.setTitle("Stamper");
            stage.setScene(new Scene(root));
            stage.show();
            return stage;
        });
    }

    public static MouseEvent mouse(EventType<MouseEvent> type, double x, double y, MouseButton button) {
        return new MouseEvent(type, x, y, x, y, button, 1, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null);
    }

    /**
     * Fires a mouse event at a point of the node, as the user's mouse would.
     */
    public static void fire(Node node, EventType<MouseEvent> type, double x, double y, MouseButton button)
            throws Exception {
        call(() -> {
            Point2D scene = node.localToScene(x, y);
            node.fireEvent(mouse(type, scene.getX(), scene.getY(), button));
            return null;
        });
    }

    /**
     * Fires the button of the window that has the text or fx:id.
     */
    public static void press(Window window, String button) throws Exception {
        call(() -> {
            Node node = window.getScene().lookup("#" + button);
            (node != null ? (Button) node : button(window, button)).fire();
            return null;
        });
    }

    /**
     * A new PDF of blank letter pages, with a user password when one is given.
     */
    public static File pdf(int pages, String password) throws IOException {
        File file = Files.createTempFile("doc", ".pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(PDRectangle.LETTER));
            }
            if (password != null) {
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            document.save(file);
        }
        return file;
    }

    /**
     * The number of images on each page of a PDF.
     */
    public static List<Integer> images(File pdf) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            List<Integer> counts = new ArrayList<>();
            for (PDPage page : document.getPages()) {
                counts.add(page.getResources() == null ? 0 : Iterables.size(page.getResources().getXObjectNames()));
            }
            return counts;
        }
    }

    /**
     * A page rendered at one pixel a point, the way the editor shows it.
     */
    public static BufferedImage render(File pdf, int page) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFRenderer(document).renderImage(page);
        }
    }

    public static BufferedImage snapshot(Node node) throws Exception {
        return call(() -> {
            SnapshotParameters parameters = new SnapshotParameters();
            parameters.setFill(javafx.scene.paint.Color.TRANSPARENT);
            return SwingFXUtils.fromFXImage(node.snapshot(parameters, null), null);
        });
    }

    /**
     * The bounds of the dark, opaque pixels of an image, or null when it has none.
     */
    public static Rectangle ink(BufferedImage image) {
        Rectangle bounds = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                Color c = new Color(image.getRGB(x, y), true);
                if (c.getAlpha() > 128 && c.getRed() + c.getGreen() + c.getBlue() < 200) {
                    bounds = bounds == null ? new Rectangle(x, y, 1, 1) : bounds.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return bounds;
    }

    /**
     * A PNG of one colour.
     */
    public static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", out);
        return out.toByteArray();
    }

    /**
     * Writes a stamp file of a black image into the folder.
     */
    public static Path stampFile(Path folder, String name, String type, int width, int height) throws IOException {
        return Files.writeString(folder.resolve(name + ".json"), String.format(
                "{\"type\": \"%s\", \"name\": \"%s\", \"imageData\": \"%s\"}",
                type, name, Base64.getEncoder().encodeToString(png(width, height, Color.BLACK))));
    }

    /**
     * Starts the servers' stand-in from stubs/ once, and points the program's URL settings at it.
     */
    public static synchronized void standIn() throws Exception {
        if (standIn == null) {
            int port = freePort();
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            standIn = new ProcessBuilder(java, "stubs/StandInServer.java", String.valueOf(port), "stubs/stamps")
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            for (int i = 0; !listening(port); i++) {
                if (i > 600) {
                    throw new AssertionError("The stand-in did not start");
                }
                Thread.sleep(100);
            }
            System.setProperty("stamper.downloadUrl", "http://localhost:" + port + "/stamps/%s.json");
            System.setProperty("stamper.licenseUrl", "http://localhost:" + port + "/license");
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
