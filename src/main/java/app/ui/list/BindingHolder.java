package app.ui.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that keeps the adapter position it was created for. That position is fixed at
 * construction and is not updated when the item moves.
 */
public abstract class BindingHolder<T> extends RecyclerView.ViewHolder {
    private int position;

    public BindingHolder(View itemView, int position) {
        super(itemView);

        // set position
        this.position = position;
    }

    public abstract void bind(T obj);

    /**
     * Returns the position given at construction, which can differ from the holder's current
     * adapter position after items are inserted or removed.
     */
    public int getItemPosition() {
        return position;
    }
}
