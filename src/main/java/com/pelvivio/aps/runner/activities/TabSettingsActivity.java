/*
 * Hosts one settings fragment: workout options, with ARGS_IN_WORKOUT set true, when launched with
 * the "workoutOptions" action in any letter case, and system settings otherwise. In the
 * workout-options case the tab spacer is hidden. Most Passport callbacks do nothing; a restored
 * connection posts a ConnectionStatusEvent with false.
 */
package com.pelvivio.aps.runner.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.fragments.SystemSettingsFragment;
import com.pelvivio.aps.runner.fragments.WorkoutOptionsSettingsFragment;
import com.pelvivio.passport.data.PassportSession;

import an.PassportCallbacks;
import v.ConnectionStatusEvent;

public class TabSettingsActivity extends RunnerBaseActivity implements PassportCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_settings_layout);
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment f;
        
        // The null check comes first because an intent may carry no action.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("workoutOptions")) {
        	f = new WorkoutOptionsSettingsFragment();
        	Bundle args = new Bundle();
        	args.putBoolean("ARGS_IN_WORKOUT", true);
        	f.setArguments(args);
        	
        	findViewById(R.id.viewTabSpace).setVisibility(View.GONE);        	
        } else {
        	f = new SystemSettingsFragment();
        }
        
        tx.add(R.id.content, f);
        tx.commit();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }	

    @Override
    public void onFragmentChanged(Fragment argFragment) {
    }

	@Override
	public void onError(Exception argE) {
	}

	@Override
	public void onConnectionRestored() {
		ConnectionStatusEvent.post(false);
	}

	@Override
	public void onSessionChanged(PassportSession argAccount) {
		
	}

	/**
	 * Reports every URL as handled.
	 */
	@Override
	public boolean shouldHandleUrl(String argUrl) {
		return true;
	}

	@Override
	public void onLogout() {
		
	}
}
