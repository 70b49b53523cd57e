/*
 * Shows three pace rows (steady, tempo and fast), each with a title and a description, and plays
 * an audio cue through the application's volume controller when a row is tapped. Each onResume
 * plays the cue for sound index 1 and then rebuilds the rows. onPause stops any cue that is still
 * playing. Tapping a row marks it selected, clears the other two and plays that pace's cue. The
 * screen uses the default trainer theme, which is set once in onCreate.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

import app.data.AudioCueResources;

public class PaceDescriptionsActivity extends RunnerCompatBaseActivity {

    /**
     * Holds the three pace rows. It is looked up in onCreate and filled by addPaceRows.
     */
    private LinearLayout paceContainer;
    private LayoutInflater inflater;

    /**
     * Clears the container first, so each onResume rebuilds exactly three rows instead of adding
     * another set. All rows share one item layout and differ only in their text. No row is marked
     * selected until the user taps one.
     */
    private void addPaceRows() {
        paceContainer.removeAllViews();

        final View steadyRunningView = inflater.inflate(R.layout.pace_description_item_layout, null);
        ((TextView) steadyRunningView.findViewById(R.id.text1)).setText(R.string.settings_pace_steady_run);
        ((TextView) steadyRunningView.findViewById(com.facebook.R.id.text2)).setText(R.string.settings_pace_steady_run_desc);
        paceContainer.addView(steadyRunningView);

        final View tempoRunningView = inflater.inflate(R.layout.pace_description_item_layout, null);
        ((TextView) tempoRunningView.findViewById(R.id.text1)).setText(R.string.settings_pace_tempo_run);
        ((TextView) tempoRunningView.findViewById(com.facebook.R.id.text2)).setText(R.string.settings_pace_tempo_run_desc);
        paceContainer.addView(tempoRunningView);

        final View fastRunningView = inflater.inflate(R.layout.pace_description_item_layout, null);
        ((TextView) fastRunningView.findViewById(R.id.text1)).setText(R.string.settings_pace_fast_run);
        ((TextView) fastRunningView.findViewById(com.facebook.R.id.text2)).setText(R.string.settings_pace_fast_run_desc);
        paceContainer.addView(fastRunningView);

        // Each listener sets all three rows explicitly, so exactly one row shows as selected after
        // any tap. The cue indices are 4 for steady, 3 for tempo and 2 for fast.
        steadyRunningView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRowSelected(steadyRunningView, true);
                setRowSelected(tempoRunningView, false);
                setRowSelected(fastRunningView, false);
                selectPace(4);
            }
        });

        tempoRunningView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRowSelected(steadyRunningView, false);
                setRowSelected(tempoRunningView, true);
                setRowSelected(fastRunningView, false);
                selectPace(3);
            }
        });

        fastRunningView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRowSelected(steadyRunningView, false);
                setRowSelected(tempoRunningView, false);
                setRowSelected(fastRunningView, true);
                selectPace(2);
            }
        });
    }

    /**
     * Themes the screen with no particular trainer by passing null to the base activity.
     */
    private void applyDefaultTrainer() {
        applyTrainerTheme((Trainer) null);
    }

    /**
     * Plays the audio cue for the given pace
     * 
     * @param soundIndex the sound index in our events
     */
    private void selectPace(int soundIndex) {
        ((RunnerAndroidApplication) getApplication()).getVolumeController().playResource(this, AudioCueResources.getAudioResourceId(this, soundIndex));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pace_description_layout);

        paceContainer = findViewById(R.id.paces);
        // Both the container and the inflater must be set here, because addPaceRows runs from
        // onResume and uses them.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        applyDefaultTrainer();
    }

    /**
     * Stops the volume controller before the base pause, so a cue started on this screen does not
     * keep playing after it leaves the foreground.
     */
    @Override
    protected void onPause() {
        ((RunnerAndroidApplication) getApplication()).getVolumeController().stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TransparentActionBar actionBar = findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText(R.string.settings_pace_description);
            actionBar.applyDefaultStyle();
        }

        // The cue for index 1 plays on every resume. Rebuilding the rows afterwards also drops any
        // earlier selection highlight.
        selectPace(1);
        addPaceRows();
    }

    /**
     * opens the pace description activity
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PaceDescriptionsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Set selected pace background
     */
    private void setRowSelected(View view, boolean isSelected) {
        // The row layout must contain a divider view. The selected row hides it with INVISIBLE,
        // which keeps its space so the row height stays the same, and takes the
        // pace_row_background color. Unselected rows show the divider on white.
        View divider = view.findViewById(R.id.divider);
        if (isSelected) {
            divider.setVisibility(View.INVISIBLE);
            view.setBackgroundResource(R.color.pace_row_background);
        } else {
            divider.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.color.white);
        }
    }

}
