package bm.cactus.stamper.exceptions;

/**
 * Thrown when a file cannot be read or converted as a stamp.
 */
public class InvalidStampFile extends RuntimeException {

    public InvalidStampFile(String message) {
        super(message);
    }

    public InvalidStampFile(String message, Throwable cause) {
        super(message, cause);
    }
}
