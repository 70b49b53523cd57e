/*
 * Contract for sticky section headers: positions that share a getHeaderId share one header view.
 */
package app.workoutlog;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface HeaderAdapter<H extends RecyclerView.ViewHolder> {

    H createViewHolder(ViewGroup parent);

    void bindHeaderViewHolder(H holder, int position);

    long getHeaderId(int position);
}
