package app.ui.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that keeps the number it was created with. The list2 adapters pass the row's view
 * type there and read it back through getItemPosition to pick what to bind.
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
     * Returns the number given at construction (the view type, in the list2 adapters); it is not
     * the holder's current adapter position.
     */
    public int getItemPosition() {
        return position;
    }
}
