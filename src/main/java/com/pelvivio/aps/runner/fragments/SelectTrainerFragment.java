/*
 * Shows the trainers to choose from in a list, with one TrainerListAdapter, built with this
 * fragment, acting as both the list's adapter and its item click listener. trainerIndex holds the
 * selection from the application's trainer manager. It is read when the view is built and again on
 * every resume before the adapter redraws, so the list shows the current choice. Audio from the
 * application-wide player stops when the screen pauses.
 */
package com.pelvivio.aps.runner.fragments;

import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.TrainerRepository;
import com.pelvivio.aps.runner.views.TransparentActionBar;

public class SelectTrainerFragment extends RunnerBaseFragment {

    TrainerRepository trainerStore;

    private float gravityFallback;
    private float initialSpeed;
    private float gravity;

    /**
     * Package-visible selected index, taken from the application's trainer manager.
     */
    int trainerIndex;
    private int selectedPosition;
    private String selectedTrainerId;

    TrainerListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.select_trainer_layout, container, false);

        initialSpeed = 0;
        gravity = SensorManager.GRAVITY_EARTH;
        gravityFallback = SensorManager.GRAVITY_EARTH;

        trainerStore = new TrainerRepository(getActivity());
        trainerIndex = ((RunnerAndroidApplication) getActivity().getApplication()).getTrainerManager().getSelectedIndex();

        ListView trainerListView = (ListView) fragmentLayout.findViewById(R.id.listViewSelectTrainer);
        adapter = new TrainerListAdapter(this, getActivity());
        trainerListView.setAdapter(adapter);
        // Taps go to the same adapter that supplies the rows.
        trainerListView.setOnItemClickListener(adapter);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        sharedPrefs.getString("settings_trainer", getResources().getString(R.string.default_trainer_id));

        selectedPosition = -1;
        selectedTrainerId = new String();

        return fragmentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        TransparentActionBar actionBar = (TransparentActionBar) getActivity().findViewById(R.id.transparentActionBar);
        if (actionBar != null) {
            actionBar.setCenterText(R.string.settings_trainer);
            actionBar.resetButtons();
        }
        // Re-read in case the selection changed while this screen was in the background.
        trainerIndex = ((RunnerAndroidApplication) getActivity().getApplication()).getTrainerManager().getSelectedIndex();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        ((RunnerAndroidApplication) getActivity().getApplication()).getAudioPlayer().stop();
        super.onPause();
    }

}
