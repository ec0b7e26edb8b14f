package bm.cactus.stamper.exceptions;

/**
 * Thrown when a stamp code is empty or holds characters other than letters and digits.
 */
public class InvalidCode extends RuntimeException {

    public InvalidCode(String message) {
        super(message);
    }
}
