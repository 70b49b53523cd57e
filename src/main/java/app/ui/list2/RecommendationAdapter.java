/*
 * Shows an array of recommendation strings framed by a padding row at each end. getItemCount adds
 * two slots, and getItemViewType marks positions 1 to length as type 2. onBindViewHolder shifts
 * each of those positions down by one to index the array, and clicking a row hands its shown text
 * to the listener.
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

public class RecommendationAdapter extends RecyclerView.Adapter<BindingHolder> {
    /**
     * Must be non-null, since getItemCount and getItemViewType read its length.
     */
    private final String[] recommendations;
    private final Binder2 recommendationListener;

    public RecommendationAdapter(String[] recommendations, Binder2 recommendationListener) {
        this.recommendations = recommendations;
        this.recommendationListener = recommendationListener;
    }

    @Override
    public void onBindViewHolder(BindingHolder viewHolder, int position) {
        if (2 == viewHolder.getViewType()) {
            // With three recommendations, positions 1 to 3 bind indices 0 to 2, while positions 0
            // and 4 are padding.
            viewHolder.bind(recommendations[position - 1]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position > 0 && position <= recommendations.length) ? 2 : 1;
    }

    @Override
    public BindingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BindingHolder viewHolder;

        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommendation, parent, false);
            viewHolder = new RecommendationViewHolder(view, 2, recommendationListener);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommendation_padding, parent, false);
            // Padding rows keep the viewType they were created with, which is 1 from
            // getItemViewType.
            viewHolder = new PaddingViewHolder(view, viewType);
        }

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // One padding row before the items and one after them.
        return recommendations.length + 2;
    }

    public static class PaddingViewHolder extends BindingHolder<Void> {
        public PaddingViewHolder(View view, int viewType) {
            super(view, viewType);
        }

        @Override
        public void bind(Void value) {

        }
    }

    public static class RecommendationViewHolder extends BindingHolder<String> {
        private TextView recommendationText;

        public RecommendationViewHolder(View itemView, int viewType, Binder2 binding) {
            super(itemView, viewType);

            recommendationText = itemView.findViewById(R.id.tv_recommendation);

            if (binding != null) {
                // The text is read at click time, so the listener receives the recommendation last
                // bound to this holder.
                itemView.setOnClickListener((v) -> binding.bind(recommendationText.getText().toString()));
            }
        }

        @Override
        public void bind(String recommendation) {
            recommendationText.setText(recommendation);
        }
    }
}
