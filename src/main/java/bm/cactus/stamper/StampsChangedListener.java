/*
 * Callback contract for being told when a stamp is added or deleted.
 */
package bm.cactus.stamper;

public interface StampsChangedListener {
	public void stampAdded(StampAddedEvent event);
	public void stampDeleted(StampDeletedEvent event);
}
