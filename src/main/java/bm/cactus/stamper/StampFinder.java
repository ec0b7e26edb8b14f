package bm.cactus.stamper;

import bm.cactus.stamper.exceptions.InvalidCode;
import bm.cactus.stamper.exceptions.InvalidStampFile;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Singleton;

import io.sentry.Sentry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import kong.unirest.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@Singleton
public class StampFinder {


    /**
     * One or more uppercase letters or digits. It is matched after upper-casing, so lower-case
     * codes pass.
     */
    public final Pattern VALID_CODE_PATTERN = Pattern.compile("^[A-Z0-9]+$");

    @Inject @StampPath
    private Path root;

    @Inject @DownloadUrl
    private String downloadUrl;

    @Inject @DefaultDateFormat
    private String dateFormat;

    private final List<StampsChangedListener> stampsChangedListeners = new ArrayList<>();

    @Inject
    private LicenseInspector license;

    /**
     * Adds a stamp changed listener that will be invoked when:
     * <ul>
     *     <li>Stamps are added</li>
     *     <li>Stamps are deleted</li>
     * </ul>
     * @param listener The StampsChangedListener to be called.
     */
    public void addStampsChangedListener(StampsChangedListener listener) {
        // The list is guarded by its own lock. Notifications hold it as well, so registration
        // waits while listeners run.
        synchronized (stampsChangedListeners) {
            stampsChangedListeners.add(listener);
        }
    }

    /**
     * Returns null instead of throwing for unreadable files, malformed JSON or untyped files.
     */
    public Stamp fromPath(Path path) {
        try {
            Gson gson = new Gson();
            String stampJson = Files.readString(path);
            // A first parse reads the type. SYNDICATE files are parsed again as SyndicateStamp so
            // that class's fields are filled.
            Stamp stamp = gson.fromJson(stampJson, FixedStamp.class);
            if (stamp != null && "SYNDICATE".equals(stamp.getType()))
                stamp = gson.fromJson(stampJson, SyndicateStamp.class);

            if (stamp == null || stamp.getType() == null) {
                // if a file is a stamp, the type is a required field.
                return null;
            }

            // The file's modification time replaces any value from the JSON. loadStamps uses it to
            // pick the newest stamp.
            stamp.setLastModified(Files.getLastModifiedTime(path).toMillis());
            stamp.setLocation(path);
            return stamp;
        } catch (JsonSyntaxException | IOException e) {
            final String msg = "Failed to read stamp file from path: " + path;
            Sentry.addBreadcrumb(msg);
            return null;
        }
    }

    /**
     * Reads all files in the stamp directory, sorted by name, and returns their contents as a
     * list of {@link Stamp}s. Files that are not valid stamps are ignored.
     *
     * @return The list of stamps.
     * @throws IOException An exception if we encounter an error with file IO.
     */
    public List<? extends Stamp> allStamps() throws IOException {
        // Entries that fromPath cannot read drop out as nulls. Names are sorted ignoring case.
        try (Stream<Path> paths = Files.list(root)) {
            return paths
                    .map(this::fromPath)
                    .filter(Objects::nonNull)
                    .sorted((s1, s2) -> s1.getName().compareToIgnoreCase(s2.getName()))
                    .collect(Collectors.toList());
        }
    }
    
    
    public List<? extends Stamp> loadStamps() throws IOException {
        final List<? extends Stamp> allStamps = allStamps();

        if (license.isPremium()) {
            // if they have a premium license, render all stamps
            return allStamps;
        } else {
            // if they don't, get the newest json button
            Stamp stamp = null;
            // Keeps the most recently modified BUTTON stamp; on equal times, the first in name
            // order wins.
            for (Stamp s : allStamps) {
                if (stamp == null || s.getLastModified() > stamp.getLastModified()) {
                    if ("BUTTON".equals(s.getType())) {
                        stamp = s;
                    }
                }
            }
            // Always returns an immutable list, empty when no BUTTON stamp exists.
            return stamp == null ? List.of() : List.of(stamp);
        }
    }

    /**
     * Removes a stamp from the filesystem. This will not be undoable. Calls the
     * {@link #stampDeleted(StampDeletedEvent)} method with the deleted stamp.
     * @param stamp The stamp to delete
     */
    public void deleteStamp(Stamp stamp) {
        Path stampPath = stamp.getLocation();
        // Stamps with no file on disk have nothing to delete and send no event.
        if (stampPath == null) {
            return;
        }
        // The delete result is not checked, so listeners are told either way.
        stampPath.toFile().delete();
        stampDeleted(new StampDeletedEvent(stamp));
    }

    /**
     * Loads all possible stamps, with the date stamp at the start.
     * @return A list of all possible Stamps, including the default DateStamp.
     * @throws IOException An exception if we encounter an error with file IO.
     */
    public List<? extends Stamp> findStamps() throws IOException {
        ArrayList<Stamp> allStamps = new ArrayList<>();
        // The Date stamp is always first and is included with or without a premium license.
        allStamps.add(new DateStamp("Date", dateFormat));
        allStamps.addAll(loadStamps());
        return allStamps;
    }

    /**
     * Generates the URL for a given code. Note that this code is
     * validated before it is embedded in the template. The code is converted
     * into an uppercase alphanumeric format, and rejected if this
     * is not the case.
     * @param code The code as a String.
     * @return The URL of the signature as a String.
     */
    public String getDownloadURL(String code) {
        // Locale.ROOT keeps upper-casing independent of the default locale, such as Turkish dotted
        // i.
        String upperCaseCode = code.toUpperCase(Locale.ROOT);
        if (VALID_CODE_PATTERN.matcher(upperCaseCode).matches()) {
            // downloadUrl is a format template whose %s receives the validated code.
            return String.format(downloadUrl, upperCaseCode);
        } else {
            // An empty code fails the pattern because + needs one character, so it gets its own
            // message.
            if (code.isEmpty()) {
                throw new InvalidCode("Code cannot be empty.");
            }
            throw new InvalidCode(String.format("Only alphanumeric characters are allowed in a code, \"%s\" is therefore invalid.", code));
        }
    }

    /**
     * Calls all listeners attached to this stamp finder about a stamp being added.
     * @param e The event class attached to the stamp.
     */
    private void stampAdded(StampAddedEvent e) {
        synchronized (stampsChangedListeners) {
            for (StampsChangedListener listener : stampsChangedListeners) {
                listener.stampAdded(e);
            }
        }
    }

    /**
     * Called when a stamp is deleted.
     * @param e The event class attached to the stamp.
     */
    private void stampDeleted(StampDeletedEvent e) {
        synchronized (stampsChangedListeners) {
            for (StampsChangedListener listener : stampsChangedListeners) {
                listener.stampDeleted(e);
            }
        }
    }

    /**
     * Creates a standard json stamp file from a png file
     * @param srcFile The png file to read
     * @param targetFile The json stamp file to create
     * @throws IOException if an IO error occurs
     */
    private void makeStampFromPng(File srcFile, File targetFile) throws IOException {
        byte[] fileContent = Files.readAllBytes(srcFile.toPath());
        // First let's check that the bytes we read form a valid image so that no one can create a json file that isn't a valid png file.
        try (ByteArrayInputStream buff = new ByteArrayInputStream(fileContent)) {
            // ImageIO.read returns null when no reader recognises the bytes. Any format ImageIO
            // can read passes, not only PNG.
            if (ImageIO.read(buff) == null) {
                throw new InvalidStampFile("Unable to convert PNG to stamp.");
            }
        }
        // The image is stored as Base64 under imageData with type BUTTON. The name is the file
        // name without its extension, so "sig.png" becomes "sig".
        String data = Base64.getEncoder().encodeToString(fileContent);
        JSONObject stamp = new JSONObject();
        stamp.put("type", "BUTTON");
        stamp.put("name", FilenameUtils.getBaseName(srcFile.getName()));
        stamp.put("imageData", data);

        FileWriter file = new FileWriter(targetFile);
        file.write(stamp.toString());
        file.close();

    }

    /**
     * Copies a json stamp file to the stamps folder
     * @param srcFile The json stamp file to read
     * @param targetFile The destination for the copied file
     * @throws IOException if an IO error occurs
     */
    private void copyJsonStampData(File srcFile, File targetFile) throws IOException {
        // We need to check that the user didn't give us an invalid stamp file before copying it.
        if (fromPath(srcFile.toPath()) != null) {
            // File dates are not preserved, so the copy gets the current time and counts as the
            // newest stamp in loadStamps.
            FileUtils.copyFile(srcFile, targetFile, false);
        } else {
            throw new InvalidStampFile("The provided file is not a valid stamp.");
        }
    }

    /**
     * Copies a stamp image file (either png or json format) and copies to the stamps folder in json format
     * @param srcFile The stamp file to read
     * @param targetFile The destination for the copied/converted file
     */
    public void copyStampData(File srcFile, File targetFile) {
        try {
            // The extension is compared in lower case, so ".PNG" counts too; every other file is
            // treated as a JSON stamp.
            if (FilenameUtils.isExtension(srcFile.getName().toLowerCase(Locale.ROOT), "png")) {
                makeStampFromPng(srcFile, targetFile);
            } else {
                copyJsonStampData(srcFile, targetFile);
            }
        } catch (IOException ioe) {
            final String msg = "Unable to load file: " + srcFile + ": " + ioe.getMessage();
            Sentry.addBreadcrumb(msg);
            throw new InvalidStampFile(msg, ioe);
        }
    }

    /**
     * Load a local stamp file (png or json) into the stamps folder
     * A notification will be sent to all registered listeners
     * @param srcFile The source file
     */
    public void loadLocalStamp(File srcFile) {
        UUID uuid = UUID.randomUUID();
        // A random name keeps imported files from colliding with each other or with code-named
        // downloads.
        File file = root.resolve(uuid + ".json").toFile();
        copyStampData(srcFile, file);
        // The event carries the stamp re-read from the new file, which may be null.
        stampAdded(new StampAddedEvent(fromPath(file.toPath())));
    }

    /**
     * Downloads a stamp by a code, validating it as it does.
     * @param code The code of the stamp to download.
     * @throws RuntimeException An exception if there's a syntactic problem with the URL, or we can't find the stamp.
     */
    public void downloadStamp(String code) {
        try {
            // The code is validated here first, so only uppercase alphanumerics reach the file
            // name on the next line.
            URL url = new URL(getDownloadURL(code));
            // Downloading the same code again overwrites the same file.
            File file = root.resolve(code.toUpperCase(Locale.ROOT) + ".json").toFile();
            // Connect and read timeouts are 10 seconds each, given in milliseconds.
            FileUtils.copyURLToFile(url, file, 10000, 10000);
            // once the file is downloaded, we need to add it to the set of valid files.
            stampAdded(new StampAddedEvent(fromPath(file.toPath())));
        } catch (MalformedURLException mue) {
            final String msg = String.format("Failed to create URL for code: %s: %s", code, mue.getMessage());
            Sentry.addBreadcrumb(msg);
            // Checked failures become unchecked so callers need no throws clause.
            throw new RuntimeException(msg, mue);
        } catch (IOException ioe) {
            final String msg = String.format("Unable to download signature for code: %s: %s", code, ioe.getMessage());
            Sentry.addBreadcrumb(msg);
            throw new RuntimeException(msg, ioe);
        }
    }

    public LicenseInspector getInspector() {
        return license;
    }
}
