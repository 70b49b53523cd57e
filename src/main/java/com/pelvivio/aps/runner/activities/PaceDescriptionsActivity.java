package com.pelvivio.aps.runner.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.PaceDescriptor;

/**
 * Presents the steady, tempo and fast pace choices, each inflated from the same item layout with a
 * title and a description. The list is rebuilt on every resume, and every click listener receives
 * all three views so it can restyle the whole set. selectPace stores the chosen descriptor in the
 * application's pace store, and onPause saves that store.
 */
public class PaceDescriptionsActivity extends RunnerBaseActivity {

    private LayoutInflater inflater;
    private LinearLayout paceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pace_description_layout);
        paceList = (LinearLayout) findViewById(R.id.paces);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUpdateDialog();
    }

    @Override
    protected void onPause() {
        ((RunnerAndroidApplication) getApplication()).getPaceStore().save();
        super.onPause();
    }

    private void showUpdateDialog() {
        // Clearing first keeps repeated onResume calls from stacking duplicate options.
        paceList.removeAllViews();

        // Inflating with a null parent means the item root's layout parameters are not applied
        // from XML; addView gives it the LinearLayout defaults.
        View option1 = inflater.inflate(R.layout.pace_description_item_layout, null);
        TextView text1 = (TextView) option1.findViewById(R.id.text1);
        text1.setText(R.string.settings_pace_steady_run);
        TextView text2 = (TextView) option1.findViewById(R.id.text2);
        text2.setText(R.string.settings_pace_steady_run_desc);
        paceList.addView(option1);

        View option2 = inflater.inflate(R.layout.pace_description_item_layout, null);
        text1 = (TextView) option2.findViewById(R.id.text1);
        text1.setText(R.string.settings_pace_tempo_run);
        text2 = (TextView) option2.findViewById(R.id.text2);
        text2.setText(R.string.settings_pace_tempo_run_desc);
        paceList.addView(option2);

        View option3 = inflater.inflate(R.layout.pace_description_item_layout, null);
        text1 = (TextView) option3.findViewById(R.id.text1);
        text1.setText(R.string.settings_pace_fast_run);
        text2 = (TextView) option3.findViewById(R.id.text2);
        text2.setText(R.string.settings_pace_fast_run_desc);
        paceList.addView(option3);

        // All three option views go to each listener, so a click can update the selected option
        // and the other two.
        option1.setOnClickListener(new SteadyPaceClickListener(this, option1, option2, option3));
        option2.setOnClickListener(new TempoPaceClickListener(this, option1, option2, option3));
        option3.setOnClickListener(new FastPaceClickListener(this, option1, option2, option3));
    }

    /**
     * A selected option gets the list background and white text. An unselected one gets a white
     * background, a black title and a dark gray description.
     */
    private void applySelectedStyle(View view, boolean isSelected) {
        if (isSelected) {
            view.setBackgroundResource(R.drawable.background_list);
            ((TextView) view.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.white));
            ((TextView) view.findViewById(R.id.text2)).setTextColor(getResources().getColor(R.color.white));
        } else {
            view.setBackgroundResource(R.color.white);
            ((TextView) view.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.black));
            ((TextView) view.findViewById(R.id.text2)).setTextColor(getResources().getColor(R.color.darker_gray));
        }
    }

    /**
     * Converts the type through PaceDescriptor.get and hands it to the application's pace store.
     * The store is written out in onPause, not here.
     */
    final void selectPace(int type) {
        ((RunnerAndroidApplication) getApplication()).getPaceStore().setPace(this, PaceDescriptor.get(this, type));
    }
}
