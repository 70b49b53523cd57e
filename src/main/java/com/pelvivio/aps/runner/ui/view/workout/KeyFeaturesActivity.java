package com.pelvivio.aps.runner.ui.view.workout;

import android.os.Bundle;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;

/**
 * Displays a brief description of the main app features and dismisses itself when the user
 * touches the Got it button.
 */
public class KeyFeaturesActivity extends RunnerBaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.key_features_layout);

    // Tapping the Got it text is the only in-screen way to close this activity; finish() returns
    // the user to whatever screen launched it.
    findViewById(R.id.textViewGotIt).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        KeyFeaturesActivity.this.finish();
      }
    });
  }

}
