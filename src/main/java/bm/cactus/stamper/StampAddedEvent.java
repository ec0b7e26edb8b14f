package bm.cactus.stamper;

/**
 * The event invoked when a stamp is added.
 */
public class StampAddedEvent {
    private final Stamp newStamp;

    /**
     * The stamp is read back from disk after saving, so it can be null when that read fails.
     */
    public StampAddedEvent(Stamp newStamp) {
        this.newStamp = newStamp;
    }

    public Stamp getNewStamp() {
        return newStamp;
    }
}
