/*
 * Builds on EventViewHolder. It widens the surface to the screen width and wires the remove button
 * to the favourite binder. It also makes only the surface open the event, so taps on the uncovered
 * action do not open it.
 */
package app.ui.list2;

import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.as3client.domain.Event;

import app.ui.list.Binder2;
import swipe.SwipeItemManager;

/**
 * Row of the favourite events: an event row laid over a remove action. Swiping the row uncovers
 * the action; tapping it closes the row and hands the event to the favourite binder.
 */
public class FavoriteEventViewHolder extends EventViewHolder {

    public FavoriteEventViewHolder(View view, int viewType, int screenWidth, final SwipeItemManager itemManager,
                                   final Binder2<Event> favoriteClickListener, Binder2<Event> eventClickListener) {
        super(view, viewType, eventClickListener);

        // The event part covers the full screen width, so the remove action stays hidden until
        // the row is swiped.
        View surface = view.findViewById(R.id.layout_event_surface);
        if (surface != null) {
            ViewGroup.LayoutParams params = surface.getLayoutParams();
            if (params != null) {
                // The width is set through fresh layout params so the change takes effect on the
                // next layout pass.
                params.width = screenWidth;
                surface.setLayoutParams(params);
            }
        }

        View removeButton = view.findViewById(R.id.button_remove_favorite);
        if (removeButton != null) {
            removeButton.setOnClickListener(v -> {
                // All rows are closed through the shared manager before the binder runs, so no row
                // is left swiped open after the favourite changes.
                itemManager.closeAllItems();
                if (favoriteClickListener != null && getEvent() != null) {
                    favoriteClickListener.bind(getEvent());
                }
            });
        }
    }

    @Override
    protected View getClickableView() {
        // This runs from the superclass constructor, before this class's own setup. It looks the
        // surface up from itemView rather than from a field of this class. Without a surface, the
        // whole row stays clickable.
        View surface = itemView.findViewById(R.id.layout_event_surface);
        return surface != null ? surface : itemView;
    }
}
