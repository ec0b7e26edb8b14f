package bm.cactus.stamper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * A text stamp that holds today's date.
 */
public class DateStamp extends TextStamp {

    /**
     * @param name The name shown for the stamp.
     * @param format The {@link DateTimeFormatter} pattern of the date.
     */
    public DateStamp(String name, String format) {
        super(name);
        this.text = LocalDate.now().format(DateTimeFormatter.ofPattern(format));
    }
}
