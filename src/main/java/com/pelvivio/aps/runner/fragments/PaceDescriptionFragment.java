/*
 * Describes the three running paces (steady, tempo and fast) as rows inflated into a LinearLayout,
 * and plays a pace's audio description through the application's shared audio player. The
 * container and inflater are looked up in onActivityCreated, and onResume depends on both: it
 * plays pace 1 and then rebuilds the rows. Each row's click listener is given this fragment and
 * all three row views, and playback stops in onPause.
 */
package com.pelvivio.aps.runner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.PaceDescriptor;
import com.pelvivio.aps.runner.views.TransparentActionBar;

public class PaceDescriptionFragment extends RunnerBaseFragment {

    /**
     * Set in onActivityCreated; populatePaceList needs it, so rows cannot be built before that
     * callback.
     */
    private LayoutInflater layoutInflater;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.pace_description_layout, container, false);
        return fragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        paceList = (LinearLayout) getView().findViewById(R.id.paces);
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText(R.string.settings_pace_description);
            actionBar.resetButtons();
        }
        selectPace(1);
        populatePaceList();
    }

    @Override
    public void onPause() {
        ((RunnerAndroidApplication)getActivity().getApplication()).getAudioPlayer().stop();
        super.onPause();
    }

    private LinearLayout paceList;

    private void populatePaceList() {
        // Clears old rows because every resume calls this; otherwise each resume would append
        // three more.
        paceList.removeAllViews();
        View v;

        v = layoutInflater.inflate(R.layout.pace_description_item_layout, null);
        (( TextView )v.findViewById(R.id.text1)).setText(R.string.settings_pace_steady_run);
        (( TextView )v.findViewById(R.id.text2)).setText(R.string.settings_pace_steady_run_desc);
        paceList.addView(v);

        View tempoItem = layoutInflater.inflate(R.layout.pace_description_item_layout, null);
        (( TextView )tempoItem.findViewById(R.id.text1)).setText(R.string.settings_pace_tempo_run);
        (( TextView )tempoItem.findViewById(R.id.text2)).setText(R.string.settings_pace_tempo_run_desc);
        paceList.addView(tempoItem);

        View fastItem = layoutInflater.inflate(R.layout.pace_description_item_layout, null);
        (( TextView )fastItem.findViewById(R.id.text1)).setText(R.string.settings_pace_fast_run);
        (( TextView )fastItem.findViewById(R.id.text2)).setText(R.string.settings_pace_fast_run_desc);
        paceList.addView(fastItem);

        // Listeners are set only after all three rows exist, since each one receives every row
        // view in steady, tempo, fast order.
        v.setOnClickListener(new PaceSteadyClickListener(this, v, tempoItem, fastItem));
        tempoItem.setOnClickListener(new PaceTempoClickListener(this, v, tempoItem, fastItem));
        fastItem.setOnClickListener(new PaceFastClickListener(this, v, tempoItem, fastItem));
    }

    /**
     * Sets one row's look: a selected row gets the list background with white text, an unselected
     * one gets a white background with a black title and a dark gray description.
     */
    private void styleItem(View view, boolean selected) {
        if (selected) {
            view.setBackgroundResource(R.drawable.background_list);
            (( TextView )view.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.white));
            (( TextView )view.findViewById(R.id.text2)).setTextColor(getResources().getColor(R.color.white));
        }
        else {
            view.setBackgroundResource(R.color.white);
            (( TextView )view.findViewById(R.id.text1)).setTextColor(getResources().getColor(R.color.black));
            (( TextView )view.findViewById(R.id.text2)).setTextColor(getResources().getColor(R.color.darker_gray));
        }
    }

    final void selectPace(int paceId) {
        // Does nothing while detached, since both PaceDescriptor.fromPace and the player are given
        // the activity.
        if (getActivity() != null) {
            RunnerAndroidApplication.getInstance().getAudioPlayer().play(getActivity(), PaceDescriptor.fromPace(getActivity(), paceId));
        }
    }

}
