/*
 * Base for the connection list's row holders, each reporting a fixed type number.
 */
package app.connections2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    BaseViewHolder(View itemView) {
        super(itemView);
    }

    abstract int getViewType();
}
