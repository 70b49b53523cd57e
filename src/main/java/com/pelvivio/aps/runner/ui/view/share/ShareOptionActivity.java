/*
 * Shows a pick-one list of share options and returns the chosen index to the caller. start
 * launches it for result with the current index. onCreate reads that index, then buildOptions
 * inflates one row per option from ShareOptionRes.loadOptions and marks the selected row with a
 * tick. Tapping a row only moves the tick: the right button returns RESULT_OK with
 * EXTRA_OPTION_INDEX, while the left button or back returns RESULT_CANCELED with no data.
 */
package com.pelvivio.aps.runner.ui.view.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareOptionActivity extends RunnerCompatBaseActivity {
    private   View             leftButton;
    private   View             rightButton;
    private   LinearLayout     optionsLayout;
    private   List<ShareOptionViewHolder> optionViews;
    /**
     * Defaults to 0, the same as ShareOptionRes's default index; replaced by the incoming extra
     * when one is present.
     */
    private   int              selectedIndex = 0;

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void confirm() {
        Intent i = new Intent();
        i.putExtra("EXTRA_OPTION_INDEX", this.selectedIndex);

        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Rebuilds from scratch by dropping the old rows and holders first, so calling it twice does
     * not duplicate options.
     */
    private void buildOptions() {
        this.optionViews = new ArrayList<>();
        this.optionsLayout.removeAllViews();

        final List<ShareOptionRes> options = ShareOptionRes.loadOptions(getResources());

        for (int i = 0; i < options.size(); i++) {
            final ShareOptionRes item   = options.get(i);
            ShareOptionViewHolder              holder = ShareOptionViewHolder.create(this);
            holder.bind(item);
            this.optionViews.add(holder);
            this.optionsLayout.addView(holder.rootView);

            // A copy of the loop index, so each click listener keeps its own row position.
            final int optionIndex = i;
            holder.rootView.setOnClickListener(v -> selectOption(optionIndex));
        }

        updateSelection(this.selectedIndex);
    }

    /**
     * The result goes to the calling activity's onActivityResult under actionRequestCode.
     */
    public static void start(Activity context, int currentOptionIndex, int actionRequestCode) {
        Intent i = new Intent(context.getBaseContext(), ShareOptionActivity.class);
        i.putExtra("EXTRA_OPTION_INDEX", currentOptionIndex);
        context.startActivityForResult(i, actionRequestCode);
    }

    private void selectOption(int optionIndex) {
        this.selectedIndex = optionIndex;
        updateSelection(optionIndex);
    }

    /**
     * Exactly one row shows its tick when the index is in range, e.g. index 2 of 3 ticks only the
     * third row; an out-of-range index leaves every tick hidden.
     */
    private void updateSelection(int selectedIndex) {
        for (int i = 0; i < this.optionViews.size(); i++) {
            this.optionViews.get(i).setSelected(i == selectedIndex);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_options);

        // Must run before buildOptions, whose final updateSelection ticks this index.
        this.selectedIndex = getIntent().getIntExtra("EXTRA_OPTION_INDEX", this.selectedIndex);
        applyTrainerTheme(RunnerAndroidApplication.getInstance().getTrainer());

        // Find views.
        this.leftButton = findViewById(R.id.text_view_left);
        this.rightButton = findViewById(R.id.text_view_right);
        this.optionsLayout = findViewById(R.id.linear_layout_options);

        // Bind listeners.
        this.leftButton.setOnClickListener(v -> cancel());

        this.rightButton.setOnClickListener(v -> confirm());

        // Init views.
        buildOptions();
    }

    /**
     * Wraps one inflated item_share_with row. bind fills the icon, title and description and
     * starts with the tick hidden; setSelected alone shows it.
     */
    private static class ShareOptionViewHolder {
        View rootView;
        ImageView iconView;
        TextView  titleView;
        TextView  descriptionView;
        View  tickView;

        ShareOptionViewHolder(View rootView) {

            this.rootView = rootView;
            this.iconView = rootView.findViewById(R.id.image_view_icon);
            this.titleView = rootView.findViewById(R.id.text_view_share_title);
            this.descriptionView = rootView.findViewById(R.id.text_view_share_description);
            this.tickView = rootView.findViewById(R.id.image_view_tick);
        }

        static ShareOptionViewHolder create(Context context) {
            return new ShareOptionViewHolder(View.inflate(context, R.layout.item_share_with, null));
        }

        void bind(final ShareOptionRes item) {
            this.iconView.setImageResource(item.getIconRes());
            this.titleView.setText(item.getTitle());
            this.descriptionView.setText(item.getDescription());
            this.tickView.setVisibility(View.GONE);
        }

        void setSelected(boolean selected) {
            this.tickView.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }
}
