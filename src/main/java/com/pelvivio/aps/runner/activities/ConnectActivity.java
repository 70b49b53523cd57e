/*
 * Shows a sign-in prompt with two choices: the remind-later screen or passport registration. Each
 * choice is reported to analytics together with the page that opened the prompt. Both paths start
 * a child activity for a result; when it returns, its result code is handed back to this
 * activity's caller and the prompt closes. The launch extras are kept for the whole flow and
 * decide whether the workout complete screen follows.
 */
package com.pelvivio.aps.runner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ActivityIntents;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class ConnectActivity extends RunnerBaseActivity {

  private View signInNoButton;
  private View signInNowButton;
  private Bundle extras;
  private String fromPage;

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		// check from value
		fromPage = getIntent().getStringExtra("EXTRA_FROM");
		// A launch without a source page is reported as coming from settings.
		if (null == fromPage) {
	    fromPage = "settings";
    }
		
		((RunnerAndroidApplication) getApplication()).onSignInPromptShown();
		
		setContentView(R.layout.sign_in_layout);
		
		signInNoButton = findViewById(R.id.textViewSignInNo);
		signInNowButton = findViewById(R.id.textViewSignInNow);
		
		signInNoButton.setOnClickListener(new SignInNoClickListener(this));
		signInNowButton.setOnClickListener(new SignInNowClickListener(this));
	}
	
	final void remindLater(int result) {
		setResult(result);
		// Go to the remind later screen
		Intent intent = ActivityIntents.createIntent(this, RemindAccountActivity.class);
		// The full launch extras, source page included, are forwarded to the remind-later screen.
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivityForResult(intent, 0);
		Map<String, String> Indexparams = new HashMap<String, String>();
		Indexparams.put("accept", "true");
		Indexparams.put("fromPage", fromPage);
		FlurryAgent.logEvent("SIGN_IN_RESPONSE", Indexparams);
	}
	
	final void startRegistration() {
		// Go to registration screen
		Intent intent = ActivityIntents.createIntent(this, PassportActivity.class);
		// Registration gets only a do-not-sync flag, added whenever launch extras exist, rather
		// than the extras themselves.
		if (extras != null) {
			intent.putExtra("EXTRA_DO_NOT_SYNC", true);
		}
		startActivityForResult(intent, 101);
		Map<String, String> Indexparams = new HashMap<String, String>();
		Indexparams.put("accept", "false");
		Indexparams.put("fromPage", fromPage);
		FlurryAgent.logEvent("SIGN_IN_RESPONSE", Indexparams);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The child's result is passed back to the caller and this screen closes. With extras
		// beyond the source page, the workout complete screen opens next with the same data.
		setResult(resultCode);
		finish();
		// Example: extras holding only EXTRA_FROM have size 1 against a threshold of 1, so nothing
		// opens; one more key makes the size 2 and the workout screen starts.
		if(extras!=null && extras.size() > (extras.containsKey("EXTRA_FROM") ? 1 : 0)){
			Intent intent = ActivityIntents.createIntent(this,WorkoutCompleteActivity.class);
			intent.putExtras(extras);
			startActivity(intent);
		}
	}
}
