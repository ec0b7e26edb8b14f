/*
 * Receives how a password prompt ended; each state's completed flag is true only for COMPLETED.
 */
package bm.cactus.stamper;

public interface PasswordScreenCaller {
    enum PasswordEntryState {
        COMPLETED(true), CANCELLED(false);

        public final boolean completed;

        PasswordEntryState(boolean completed) {
            this.completed = completed;
        }
    }

    void setState(PasswordEntryState state);
}
