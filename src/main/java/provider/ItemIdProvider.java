package provider;

/**
 * Tells which view id inside a row is its swipe layout.
 */
public interface ItemIdProvider {

    /**
     * Returns the id of the swipe layout in the row at the given position.
     */
    int getSwipeLayoutResourceId(int position);
}
