/*
 * Routes RecyclerView's create and bind calls to the subclass hooks. It forwards mode and
 * close-all requests to the one SwipeItemManager that each adapter owns.
 */
package adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.activenetwork.android.provider.swipelayout.util.Attributes;

import provider.ItemIdProvider;
import swipe.SwipeItemManager;

/**
 * RecyclerView adapter whose rows can be swiped open. Subclasses build and bind rows through
 * createItemViewHolder / bindItemViewHolder, name the swipe layout of a row through
 * {@link ItemIdProvider}, and register each swipeable row with {@link #swipeItemManager}.
 */
public abstract class BaseAdapter2<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements ItemIdProvider {

    /**
     * Built in a field initializer, so it exists before any subclass constructor body runs. It is
     * constructed with this adapter. Every row of the list shares this one manager and its mode.
     */
    protected final SwipeItemManager swipeItemManager = new SwipeItemManager(this);

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItemViewHolder(VH holder, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindItemViewHolder(holder, position);
    }

    public Attributes.Mode getMode() {
        return swipeItemManager.getMode();
    }

    public void setMode(Attributes.Mode mode) {
        swipeItemManager.setMode(mode);
    }

    /**
     * Closes every open row through the shared manager, whichever row opened it.
     */
    public void closeAllItems() {
        swipeItemManager.closeAllItems();
    }
}
