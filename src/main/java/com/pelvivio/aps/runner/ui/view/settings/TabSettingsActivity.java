/*
 * Hosts a single settings fragment in R.id.content, chosen from the launching intent's action. The
 * passport listener methods do nothing: shouldHandle accepts every tag, and getLastError and
 * getToken return null.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.server.PassportError;

public class TabSettingsActivity extends RunnerCompatBaseActivity implements ActivePassport.PassportListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_settings_layout);

        Fragment settings;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Actions are compared ignoring case. A null or unrecognised action falls back to
        // SystemSettingsFragment.
        if (getIntent().getAction() != null ) {
            if ( getIntent().getAction().equalsIgnoreCase("workoutOptions") ) {
                settings = new WorkoutOptionsSettingsFragment();
                Bundle args = new Bundle();
                // Tells WorkoutOptionsSettingsFragment that it was opened from within a workout.
                args.putBoolean("ARGS_IN_WORKOUT", true);
                settings.setArguments(args);
                // The tab spacer is hidden only for the workoutOptions and selectTrainer actions.
                // The system settings screen keeps it.
                findViewById(R.id.viewTabSpace).setVisibility(View.GONE);
            }
            else if ( getIntent().getAction().equalsIgnoreCase("selectTrainer") ) {
                settings = new SelectTrainerFragment();
                findViewById(R.id.viewTabSpace).setVisibility(View.GONE);
            }
            else {
                settings = new SystemSettingsFragment();
            }
        }
        else {
            settings = new SystemSettingsFragment();
        }

        // After a recreation the fragment manager restores the earlier fragment itself. Adding
        // again here would stack a second copy, so the newly built fragment is dropped in that
        // case.
        if (savedInstanceState == null) {
            ft.add(R.id.content, settings);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean shouldHandle(String fragmentTag) {
        // Accepts every fragment tag without inspecting it.
        return true;
    }

    @Override
    public void onSessionReady(PassportSession session) {

    }

    @Override
    public void onSessionCleared() {

    }

    @Override
    public void onFragmentSwitch(Fragment activeFragment) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onRequestStarted() {

    }

    @Override
    public void onPassportError(PassportError passportError, String s) {

    }

    @Override
    public PassportError getLastError() {
        return null;
    }

    @Override
    public String getToken() {
        return null;
    }
}
