package bm.cactus.stamper;

/**
 * The event invoked when a stamp is deleted.
 */
public class StampDeletedEvent {
    private final Stamp oldStamp;

    /**
     * Sent after the file delete; the stamp keeps its old location.
     */
    public StampDeletedEvent(Stamp oldStamp) {
        this.oldStamp = oldStamp;
    }

    public Stamp getOldStamp() {
        return oldStamp;
    }
}
