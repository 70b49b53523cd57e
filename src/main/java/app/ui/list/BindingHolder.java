package app.ui.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that keeps the view type it was created with. The list2 adapters read it back through
 * getViewType to pick what to bind.
 */
public abstract class BindingHolder<T> extends RecyclerView.ViewHolder {
    private int viewType;

    public BindingHolder(View itemView, int viewType) {
        super(itemView);

        this.viewType = viewType;
    }

    public abstract void bind(T obj);

    public int getViewType() {
        return viewType;
    }
}
