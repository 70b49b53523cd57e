/*
 * Shows the remind-account layout. Its "got it" view only finishes the activity, which returns the
 * user to whatever screen launched it.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.os.Bundle;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;

public class RemindAccountActivity extends RunnerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.remind_account_layout);

        View got_it = findViewById(R.id.textViewGotIt);
        got_it.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
