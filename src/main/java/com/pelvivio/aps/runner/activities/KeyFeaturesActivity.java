package com.pelvivio.aps.runner.activities;

import android.os.Bundle;

import com.pelvivio.aps.c25k.R;

/**
 * Shows the key-features screen and gives its got-it view a click listener that receives this
 * activity.
 */
public class KeyFeaturesActivity extends RunnerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_features_layout);
        findViewById(R.id.textViewGotIt).setOnClickListener(new GotItClickListener(this));
    }
}
