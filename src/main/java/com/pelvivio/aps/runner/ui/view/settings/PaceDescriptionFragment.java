/*
 * Builds a three-row pace list each time the fragment resumes and routes row taps to the
 * application's volume controller. onActivityCreated caches the list container and an inflater,
 * and onResume relies on both: it sets the action bar title, plays the cue for pace value 1 and
 * then rebuilds the rows. Each row's click handler restyles all three rows, so after a tap only
 * the tapped row uses the highlight style, and then plays the cue for that row's pace value.
 * onPause stops playback through the same controller.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import app.data.AudioCueResources;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment2;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;

/**
 * Settings screen listing the steady, tempo and fast paces. Tapping a row highlights only that row
 * and plays the audio cue AudioCueResources gives for that row's pace value.
 */
public class PaceDescriptionFragment extends BaseFragment2 {

    /**
     * Container that startRefreshing fills. It is assigned in onActivityCreated, so it is null
     * before that callback runs.
     */
    private LinearLayout paceList;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pace_description_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        paceList = getView().findViewById(R.id.paces);

        // Inflater used only to build the row views in startRefreshing.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public void onResume() {
        super.onResume();

        TransparentActionBar actionBar = getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText(R.string.settings_pace_description);
            actionBar.refresh();
        }

        // Plays the cue for pace value 1 on every resume, before any row is tapped.
        applyPace(1);
        // Runs on every resume; the removeAllViews at the top of startRefreshing keeps repeated
        // resumes from stacking duplicate rows.
        startRefreshing();
    }

    @Override
    public void onPause() {
        RunnerAndroidApplication app = (RunnerAndroidApplication) getActivity().getApplication();
        // Stops any cue still playing, so audio started here does not continue after the screen is
        // left.
        app.getVolumeController().stop();
        super.onPause();
    }


    private void startRefreshing() {

        paceList.removeAllViews();

        // Inflated with no parent, so the item layout's root layout attributes are not resolved
        // against paceList.
        final View steadyView = inflater.inflate(R.layout.pace_description_item_layout, null);
        TextView txt = steadyView.findViewById(R.id.text1);
        txt.setText(R.string.settings_pace_steady_run);
        txt = steadyView.findViewById(R.id.text2);
        txt.setText(R.string.settings_pace_steady_run_desc);
        paceList.addView(steadyView);

        final View tempoView = inflater.inflate(R.layout.pace_description_item_layout, null);
        txt = tempoView.findViewById(R.id.text1);
        txt.setText(R.string.settings_pace_tempo_run);
        txt = tempoView.findViewById(R.id.text2);
        txt.setText(R.string.settings_pace_tempo_run_desc);
        paceList.addView(tempoView);

        final View fastView = inflater.inflate(R.layout.pace_description_item_layout, null);
        txt = fastView.findViewById(R.id.text1);
        txt.setText(R.string.settings_pace_fast_run);
        txt = fastView.findViewById(R.id.text2);
        txt.setText(R.string.settings_pace_fast_run_desc);
        paceList.addView(fastView);

        // Row-to-pace mapping: steady plays value 4, tempo plays 3 and fast plays 2.
        steadyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightItem(steadyView, true);
                highlightItem(tempoView, false);
                highlightItem(fastView, false);
                applyPace(4);
            }
        });

        tempoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightItem(steadyView, false);
                highlightItem(tempoView, true);
                highlightItem(fastView, false);
                applyPace(3);
            }
        });

        fastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highlightItem(steadyView, false);
                highlightItem(tempoView, false);
                highlightItem(fastView, true);
                applyPace(2);
            }
        });
    }

    /**
     * The highlighted style is the background_list drawable with white text. The normal style is a
     * white background with a black title and a dark gray description.
     */
    private void highlightItem(View itemView, boolean highlight) {
        TextView txt;

        if ( highlight ) {
            itemView.setBackgroundResource(R.drawable.background_list);
            txt = itemView.findViewById(R.id.text1);
            txt.setTextColor(getResources().getColor(R.color.white));
            txt = itemView.findViewById(R.id.text2);
            txt.setTextColor(getResources().getColor(R.color.white));
        }
        else {
            itemView.setBackgroundResource(R.color.white);
            txt = itemView.findViewById(R.id.text1);
            txt.setTextColor(getResources().getColor(R.color.black));
            txt = itemView.findViewById(R.id.text2);
            txt.setTextColor(getResources().getColor(R.color.darker_gray));
        }
    }

    private void applyPace(int pace) {

        // The cue needs the activity as a Context, so nothing plays once the fragment is detached.
        if( getActivity() != null ){
            RunnerAndroidApplication.getInstance().getVolumeController().playResource(getActivity(), AudioCueResources.getAudioResourceId(getActivity(), pace));
        }
    }
}
