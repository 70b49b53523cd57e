/*
 * Hosts one settings fragment in the content container, chosen by the launching intent's action.
 * "workoutOptions" opens the workout options, "selectTrainer" opens trainer selection, and any
 * other or missing action opens the main settings tab. The screen starts with the default trainer
 * theme.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;

public class SettingsContainerActivity extends RunnerCompatBaseActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_settings_layout);
        applyTrainerTheme((Trainer) null);

        /**
         * Add fragment here
         */
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Actions are null-checked and then compared ignoring case, so an intent without an action
        // falls through to the settings tab.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("workoutOptions")) {
            transaction.add(com.facebook.R.id.content, new WorkoutOptionsSettingsFragment()).commit();
        } else if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("selectTrainer")) {
            transaction.add(com.facebook.R.id.content, new SelectTrainerFragment()).commit();
        } else {
            transaction.add(com.facebook.R.id.content, new SettingsTabFragment()).commit();
        }

    }

}
