/*
 * Lists past search queries under a header row, in reverse array order. getItemCount adds one slot
 * for the header, and getItemViewType gives position 0 type 1 and every other position type 2.
 * onBindViewHolder maps each type-2 position back into the queries array from its end. Row clicks
 * hand the shown text to queryClickListener or deleteListener, and the header's clear-all text
 * calls clearHistoryListener.
 */
package app.ui.list2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvivio.aps.c25k.R;

import app.ui.list.Binder2;
import app.ui.list.BindingHolder;

public class QueryHistoryAdapter extends RecyclerView.Adapter<BindingHolder> {
    private final Binder2 queryClickListener;
    private final OnClearHistoryListener clearHistoryListener;
    private final OnQueryDeleteListener deleteListener;

    /**
     * Held as given; null means an empty list with no header.
     */
    private String[] queries;


    // region Inter faces

    public interface OnQueryDeleteListener {
        void onQueryDelete(String query);
    }

    public interface OnClearHistoryListener {
        void onClearAll();
    }

    // endregion
    public QueryHistoryAdapter(final Binder2 queryClickListener,
                               final OnClearHistoryListener clearHistoryListener,
                               final OnQueryDeleteListener deleteListener) {
        this.queryClickListener = queryClickListener;
        this.clearHistoryListener = clearHistoryListener;
        this.deleteListener = deleteListener;
    }

    public void setQueries(String[] queries) {
        // No notify call happens here, so the list reflects the new array only after the caller
        // notifies the adapter.
        this.queries = queries;
    }

    @Override
    public void onBindViewHolder(BindingHolder viewHolder, int position) {
        if (1 == viewHolder.getViewType()) {
            // The clear-all text in the header is shown only when at least five queries exist.
            viewHolder.bind(queries != null && queries.length >= 5);
        } else if (2 == viewHolder.getViewType()) {
            // queries.length - (position - 1) - 1 reduces to queries.length - position: with three
            // queries, position 1 shows index 2 and position 3 shows index 0.
            viewHolder.bind(queries[queries.length - (position - 1) - 1]);
        }
    }

    @Override
    public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 2 or 3 falls through to the header holder.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_query_history, parent, false);
            return new QueryHistoryViewHolder(view, queryClickListener, deleteListener);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clear_history, parent, false);
            return new ClearHistoryFooterViewHolder(view, clearHistoryListener);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_query_history_header, parent, false);
            return new ClearHistoryHeaderViewHolder(view, clearHistoryListener);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the header; a null array yields no rows at all, header included.
        return queries == null ? 0 : queries.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }

    public static class ClearHistoryHeaderViewHolder extends BindingHolder<Boolean> {
        private TextView clearAllText;

        public ClearHistoryHeaderViewHolder(View itemView, OnClearHistoryListener clearHistoryListener) {
            super(itemView, 1);
            clearAllText = itemView.findViewById(R.id.tv_clear_all_history);

            // Without a listener the clear-all text stays inert.
            if (clearHistoryListener != null) {
                clearAllText.setOnClickListener((v) -> clearHistoryListener.onClearAll());
            }
        }

        @Override
        public void bind(Boolean value) {
            clearAllText.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    public static class QueryHistoryViewHolder extends BindingHolder<String> {
        private TextView queryText;

        public QueryHistoryViewHolder(View itemView,
                                      Binder2 queryClickListener,
                                      OnQueryDeleteListener deleteListener) {
            super(itemView, 2);

            queryText = itemView.findViewById(R.id.tv_history);
            View deleteButton = itemView.findViewById(R.id.action_history_delete);

            // Both listeners are attached only when the layout has a delete button.
            if (deleteButton != null) {
                if (queryClickListener != null) {
                    // The query is read from the text view at click time, so it is whatever bind
                    // last set for this recycled holder.
                    itemView.setOnClickListener((v) ->
                            queryClickListener.bind(queryText.getText() == null ? null : queryText.getText().toString()));
                }
                if (deleteListener != null){
                    deleteButton.setOnClickListener((v) ->
                            deleteListener.onQueryDelete(queryText.getText() == null ? null : queryText.getText().toString()));
                }
            }
        }

        @Override
        public void bind(String query) {
            queryText.setText(query);
        }
    }

    public static class ClearHistoryFooterViewHolder extends BindingHolder<Void> {

        public ClearHistoryFooterViewHolder(View itemView,
                                            OnClearHistoryListener clearHistoryListener) {
            super(itemView, 3);

            if (clearHistoryListener != null) {
                // When a listener is given, the whole footer row acts as the clear-all trigger;
                // bind has nothing to update.
                itemView.setOnClickListener((v) -> clearHistoryListener.onClearAll());
            }
        }

        @Override
        public void bind(Void value) {

        }
    }
}
