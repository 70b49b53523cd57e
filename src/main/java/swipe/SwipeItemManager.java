/*
 * Remembers which list positions have their swipe layout open and keeps recycled row views in step
 * with that memory. bind gives each SwipeLayout one PositionListener, stored as a view tag, and
 * points it at the row's new position on every rebind. The listener's open and close callbacks
 * update openPositions. setMode, closeItem, closeAllExcept and closeAllItems act on the views
 * gathered in shownLayouts. openPositions is the state that decides what a row shows; shownLayouts
 * only lists the views that can be closed.
 */
package swipe;

import android.view.View;

import com.activenetwork.android.provider.swipelayout.SimpleSwipeListener;
import com.activenetwork.android.provider.swipelayout.SwipeLayout;
import com.activenetwork.android.provider.swipelayout.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import provider.ItemIdProvider;

/**
 * Keeps track of which rows of a list are swiped open. In {@link Attributes.Mode#Single} mode
 * opening a row closes every other; in {@link Attributes.Mode#Multiple} mode rows stay open until
 * closed. Rows are recycled, so the open state is kept by position and applied again when a row
 * is bound.
 */
public class SwipeItemManager {
    /**
     * Gives, per position, the resource id used both to find the SwipeLayout in a row and as the
     * tag key for its listener.
     */
    private final ItemIdProvider idProvider;
    private Attributes.Mode mode = Attributes.Mode.Single;
    /**
     * Holds positions rather than views, because a row view is reused for other positions while
     * scrolling. In Single mode openItem and onOpen clear the set before adding, so it holds one
     * entry.
     */
    private final Set<Integer> openPositions = new HashSet<>();
    /**
     * Holds every layout ever bound, so all of them can be closed at once. A layout is added only
     * on its first bind and is never removed.
     */
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();

    public SwipeItemManager(ItemIdProvider idProvider) {
        this.idProvider = idProvider;
    }

    public Attributes.Mode getMode() {
        return mode;
    }

    /**
     * Sets the mode; every row is closed and forgotten as open.
     */
    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) {
            layout.close();
        }
    }

    /**
     * Binds the swipe layout of a row shown at the given position: it opens or closes to match
     * the remembered state, and from now on reports its state changes here.
     */
    public void bind(View rowView, int position) {
        int layoutId = idProvider.getSwipeLayoutResourceId(position);
        SwipeLayout layout = rowView.findViewById(layoutId);
        if (layout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }

        // The tag key is the layout id, so a recycled layout already carries its listener. Reusing
        // that listener keeps a second one from being added to the same view when the row is bound
        // again.
        PositionListener listener = (PositionListener) layout.getTag(layoutId);
        if (listener == null) {
            listener = new PositionListener(position);
            layout.addSwipeListener(listener);
            layout.setTag(layoutId, listener);
            shownLayouts.add(layout);
        } else {
            listener.position = position;
        }

        // Runs on every bind, so a recycled view drops whatever open state it showed for its
        // previous position.
        if (openPositions.contains(position)) {
            layout.open(false, false);
        } else {
            layout.close(false, false);
        }
    }

    public void openItem(int position) {
        // Only records the position; the row's view follows when that position is next bound. In
        // Single mode the earlier position is dropped first, so openItem(3) then openItem(5)
        // leaves only 5.
        if (mode == Attributes.Mode.Single) {
            openPositions.clear();
        }
        openPositions.add(position);
    }

    public void closeItem(int position) {
        openPositions.remove(position);
        for (SwipeLayout layout : shownLayouts) {
            // Closes a layout only if its listener currently points at this position, since the
            // same view may now be showing another row.
            Object tag = layout.getTag(idProvider.getSwipeLayoutResourceId(position));
            if (tag instanceof PositionListener && ((PositionListener) tag).position == position) {
                layout.close();
            }
        }
    }

    /**
     * Closes views only and does not touch openPositions.
     */
    public void closeAllExcept(SwipeLayout keep) {
        for (SwipeLayout layout : shownLayouts) {
            if (layout != keep) {
                layout.close();
            }
        }
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) {
            layout.close();
        }
    }

    public boolean hasOpenItems() {
        return !openPositions.isEmpty();
    }

    public List<Integer> getOpenItems() {
        return new ArrayList<>(openPositions);
    }

    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    /**
     * Follows one recycled row layout; position is updated each time the row is bound again.
     */
    private class PositionListener extends SimpleSwipeListener {
        private int position;

        PositionListener(int position) {
            this.position = position;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            // Starts closing the other rows as soon as this one begins to open, rather than
            // waiting for it to finish.
            if (mode == Attributes.Mode.Single) {
                closeAllExcept(layout);
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Multiple) {
                openPositions.add(position);
            } else {
                // Repeated once the open finishes, because another row may have started opening in
                // between. The set is then reduced to this one position.
                closeAllExcept(layout);
                openPositions.clear();
                openPositions.add(position);
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            // Removing a position that is not in the set does nothing, so repeated close events
            // leave the set unchanged.
            openPositions.remove(position);
        }
    }
}
