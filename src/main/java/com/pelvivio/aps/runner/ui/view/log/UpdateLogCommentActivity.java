/*
 * Lets the user edit one finished run's notes and its community share option, and returns the
 * result to the fragment that started it. startForResult packs the week index, the run id and the
 * free-run flag into extras. onCreate reads them back, resolves the session through loadWorkout,
 * fills the notes box and shows the share row only to logged-in users. Picking a share option goes
 * through ShareOptionActivity, and the chosen index comes back in onActivityResult. Submitting
 * writes the notes and the share option into the session stats, saves them and returns the stored
 * notes. Cancelling returns RESULT_CANCELED without saving.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvivio.runner.pojo.CommunityShareOption;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.share.ShareOptionActivity;
import com.pelvivio.aps.runner.ui.view.share.ShareOptionRes;
import com.pelvivio.aps.runner.ui.widget.MainBackgroundView;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.data.Workout;
import app.data.WorkoutSession;
import app.data.WorkoutUserData;

public class UpdateLogCommentActivity extends RunnerCompatBaseActivity {

	/**
	 * Request code that onActivityResult matches to tell a share-option pick apart from any other
	 * result.
	 */
	private static final int REQUEST_CODE_EDIT_SHARE_OPTION = 4011;

	/**
	 * The session being edited is set by loadWorkout during onCreate. Every other method reads its
	 * stats, so none of them may run before that point.
	 */
	private WorkoutSession run;

	private EditText notesInput;
	private View shareOptionView;
	private TextView shareOptionText;
	private ImageView shareOptionIcon;

	/**
	 * shareOptionIndex and shareOption are kept in step: the index is what ShareOptionActivity
	 * receives, and the resolved option is what saveNotes stores.
	 */
	private int shareOptionIndex;
	private ShareOptionRes shareOption;

	/*
	 * Cancel
	 */
	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/*
	 * Submit log
	 */
	private void submitLog() {
		// Saving first means the comments read back below are the final stored text, which may
		// have been generated rather than typed.
		saveNotes();

		WorkoutUserData stats = run.getStats();

		Intent data = new Intent();
		// The result carries the stored comments, not the raw input, so a blank entry returns the
		// generated text.
		data.putExtra("workout.run.notes", stats.getComments());
		setResult(RESULT_OK, data);
		finish();
	}

	/*
	 * Open edit share option screen
	 */
	private void openShareOptions() {
		ShareOptionActivity.start(this, shareOptionIndex, REQUEST_CODE_EDIT_SHARE_OPTION);
	}

	/*
	 * Load share option
	 */
	private void refreshShareOption() {
		WorkoutUserData stats = run.getStats();
		CommunityShareOption option = stats.getShareOption();

		// Turns the stored CommunityShareOption into a position in the ShareOptionRes list, then
		// resolves that position back to the option whose title and light icon are displayed.
		shareOptionIndex = ShareOptionRes.findIndex(getResources(), option);
		shareOption = ShareOptionRes.getOption(getResources(), shareOptionIndex);

		showShareOption(shareOption.getTitle(), shareOption.getLightIconRes());
	}

	/*
	 * Save notes
	 */
	private void saveNotes() {
		WorkoutUserData stats = run.getStats();

		String notes = notesInput.getText().toString();

		if (notes != null) {
			// Trimming makes whitespace-only input count as empty; for example "   " becomes ""
			// and takes the generated-comments branch below.
			notes = notes.trim();
		}

		// Save note
		if (notes.length() > 0) {
			stats.setComments(notes);
		} else {
			// With no typed text, comments are generated from the run, using imperial units when
			// the distance preference is imperial and metric units otherwise.
			boolean isImperial = DistanceUnit.fromPreferences(this) == DistanceUnit.imperial;
			stats.generateComments(this, isImperial, 35.0f, 0.0f);
		}

		// Save share option
		stats.setShareOption(shareOption.toCommunityShareOption());

		// A single save persists both the notes and the share option. The share option is stored
		// even if the picker was never opened, because refreshShareOption loaded it into
		// shareOption in onCreate.
		stats.save(this);
	}

	/*
	 * Open UpdateLogCommentActivity
	 */
	public static void startForResult(Fragment parent, int workoutIndex, int id, boolean freeRun, int requestCode) {
		// These extra keys must match the ones onCreate reads; a missing run index defaults to -1
		// there.
		Intent intent = new Intent(parent.getActivity(), UpdateLogCommentActivity.class);
		intent.putExtra("workout.index", workoutIndex);
		intent.putExtra("workout.run.index", id);
		intent.putExtra("workout.run.is.free", freeRun);
		// Starting from the fragment makes the fragment's onActivityResult receive RESULT_OK with
		// the notes extra, or RESULT_CANCELED.
		parent.startActivityForResult(intent, requestCode);
	}

	/*
	 * Select sharing option
	 */
	private void applyShareOption(int shareOptionIndex) {
		this.shareOptionIndex = shareOptionIndex;
		shareOption = ShareOptionRes.getOption(getResources(), shareOptionIndex);
		showShareOption(shareOption.getTitle(), shareOption.getLightIconRes());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks, or results without data, leave the current option unchanged.
		if (requestCode == REQUEST_CODE_EDIT_SHARE_OPTION && resultCode == RESULT_OK && data != null) {
			// If the extra is absent, the current index is kept, and applyShareOption simply
			// redisplays the same option.
			shareOptionIndex = data.getIntExtra("EXTRA_OPTION_INDEX", shareOptionIndex);
			applyShareOption(shareOptionIndex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_log_comment);

		MainBackgroundView bg = findViewById(R.id.view_main_background);
		bg.refreshTrainer();

        // Defaults when extras are missing: not a free run, week 0, run id -1.
        boolean isFreeWorkout = getIntent().getBooleanExtra("workout.run.is.free", false);
		int workoutIndex = getIntent().getIntExtra("workout.index", 0);
		int runIndex = getIntent().getIntExtra("workout.run.index", -1);

		// Must come before notesInput.setText below, which reads run.
		loadWorkout(isFreeWorkout, workoutIndex, runIndex);

		// Buttons
		findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		TextView logButton = findViewById(R.id.action_log);
		// The label is set in code, so it replaces whatever text the layout gives this button.
		logButton.setText("UPDATE LOG");
		logButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitLog();
			}
		});

		// Share option
		shareOptionView = findViewById(R.id.view_share_option);
		// These views must be found before setShareClickListener and refreshShareOption, both of
		// which use them.
		shareOptionText = findViewById(R.id.tv_share_option);
		shareOptionIcon = findViewById(R.id.iv_share_option);

		// Notes
		notesInput = findViewById(R.id.et_notes);
		notesInput.setText(run.getStats().getComments());

		// Share option is only available for logged in user
		if (RunnerAndroidApplication.isUserLoggedIn()) {
			// Logged-out users get the row set to GONE with no click listener. refreshShareOption
			// still fills it, though, and saveNotes still stores its option.
			setShareClickListener(true, new View.OnClickListener() {
				public void onClick(View v) {
					openShareOptions();
				}
			});
		} else {
			setShareClickListener(false, null);
		}

		// Runs last, because it needs both run and the share views.
		refreshShareOption();
	}

	/*
	 * Load details from Intent extras
	 */
	private void loadWorkout(boolean freeWorkout, int workoutIndex, int runIndex) {
		Workout workout;

        if (freeWorkout) {
            // Free runs are all taken from week 0 of the free-run plan, so workoutIndex is ignored
            // in this branch.
            workout = RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0);
        } else {
            workout = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(workoutIndex);
        }

        // runIndex is used as a session id for the lookup, not as a list position.
        run = workout.findSessionById(runIndex);
		((TextView) findViewById(R.id.tv_workout_run_name)).setText(workout.getName());
		((TextView) findViewById(R.id.tv_workout_run_date)).setText(formatDate(run.getStats().getDateOfCompletion()));
	}

	/*
	 * Format run date
	 */
	private String formatDate(Date date) {
		// A missing completion date yields null, which the TextView shows as empty.
		if (date == null) {
			return null;
		}
		// A fixed US locale keeps the month abbreviation in English whatever the device language
		// is.
		SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		return df.format(date);
	}

	private void setShareClickListener(boolean visible, View.OnClickListener listener) {
		// GONE also removes the row's space from the layout, unlike INVISIBLE.
		shareOptionView.setVisibility(visible ? View.VISIBLE : View.GONE);
		shareOptionView.setOnClickListener(listener);
	}

	private void showShareOption(String text, int iconResId) {
		shareOptionText.setText(text);
		shareOptionIcon.setImageResource(iconResId);
	}
}
