/*
 * Shows the runs of one logged workout as swipeable pages, one WorkoutRunDetailsFragment per page,
 * and offers share, repeat and delete from an overlay menu. onCreate reads the intent extras and
 * asks a WorkoutLoader for the workout. Its onWorkoutLoaded callback fills the pager, starts a
 * cursor loader for comment and high-five totals, and asks the server to sync them. Bus events
 * that report a database change restart that loader, and the totals are handed to each page as it
 * is selected. currentIndex, set by selectPage, is the page that share and delete act on.
 */
package com.pelvivio.aps.runner.ui.view.log.details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.data.Workout;
import app.data.WorkoutSession;
import app.overlay.OverlayPanel;
import app.overlay.RulesPlacement;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.DataRequestedEvent;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentTotalsEvent;
import com.pelvivio.aps.runner.exception.MissingFacebookAppException;
import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.pelvivio.aps.runner.ui.view.base.ActivityShareController;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.base.ShareController;
import com.pelvivio.aps.runner.ui.view.log.WorkoutRunDetailsFragment;
import com.pelvivio.aps.runner.ui.widget.MainBackgroundView;
import com.pelvivio.aps.runner.ui.widget.WidgetShare;
import com.flurry.android.FlurryAgent;

import workout.WorkoutLoader;
import workout.WorkoutManager;
import workout.WorkoutView;

import app.runner.db.CommentTotalsLoader;
import helper.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements WorkoutView to receive load results, the page listener to track the visible run,
 * ShareController.ShareListener for the share outcome, and LoaderCallbacks for the totals cursor.
 */
public class LogDetailsActivity extends RunnerCompatBaseActivity implements WorkoutView, ViewPager.OnPageChangeListener,
		ShareController.ShareListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogDetailsActivity.class.getSimpleName();

	private ViewPager viewPager;
	private ViewGroup dotsLayout;

	private TextView dateText;
	/**
	 * One indicator per page, rebuilt by updateDots; index i matches pager position i.
	 */
	private ImageView[] dots;
	private LogDetailsPagerAdapter pagerAdapter;
	/**
	 * Pager position of the visible run; share and delete read it, and selectPage writes it.
	 */
	private int currentIndex;
	/**
	 * Session index the caller asked for through the intent; showWorkout uses it to choose the
	 * opening page, also after a delete reloads the workout.
	 */
	private int runIndex;
	private WorkoutManager workoutManager;
	/**
	 * Totals read from the local table; null until the first cursor load finishes, and passed as
	 * is to each page on selection.
	 */
	private ArrayList<HighFiveCommentTotal> highFives;
	/**
	 * Null until the more button is first pressed; replaced with a new panel on each press.
	 */
	private OverlayPanel actionsDialog;

	private ShareController presenter;
	/**
	 * Last confirmation dialog built here; it is dismissed before a new one replaces it, so only
	 * one is open.
	 */
	private Dialog dialog;
	private View progressBar;
	private WidgetShare shareWidget;

	@Override
	protected boolean isActionBarEnabled() {
		return true;
	}

	/** The synced comment and high-five totals come back on the bus (onEvent below). */
	@Override
	protected boolean shouldRegisterForEvents() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_workout_log_details);

		((MainBackgroundView) findViewById(R.id.view_main_background)).refreshTrainer();

		findViewById(R.id.action_back).setOnClickListener(view -> goBack());
		findViewById(R.id.action_more).setOnClickListener(view -> showActions());

		presenter = new ActivityShareController(this);
		presenter.setListener(this);

		shareWidget = findViewById(R.id.viewShare);
		shareWidget.setLoading(false);
		// Clears the widget's loading state and builds the image from the page currently shown.
		shareWidget.setOnShareListener(() -> {
			shareWidget.setLoading(false);
			prepareShare();
			});

		dateText = findViewById(R.id.tv_workout_log_date);

		// Defaults are workout 0, not free, run 0; startFreeWorkout puts no workout index, so free
		// runs read 0 here.
		int workoutIndex = getIntent().getIntExtra("workout.index", 0);
		boolean freeRun = getIntent().getBooleanExtra("workout.is.free", false);
		runIndex = getIntent().getIntExtra("workout.run.index", 0);

		dotsLayout = findViewById(R.id.layout_pager_dots);
		viewPager = findViewById(R.id.view_pager);
		viewPager.addOnPageChangeListener(this);

		// The adapter starts with no workout, so the pager is empty and no dots show until
		// onWorkoutLoaded fills it.
		setupPager();
		progressBar = findViewById(com.facebook.R.id.progress_bar);

		workoutManager = new WorkoutLoader();
		workoutManager.setListener(this);
		// The result arrives through onWorkoutLoaded or onWorkoutError.
		loadWorkout(freeRun, workoutIndex);
	}

	/**
	 * The snapshot needs the page's data, so if the fragment has not loaded yet the image is built
	 * from its load callback instead of capturing an empty page.
	 */
	private void prepareShare() {
		WorkoutRunDetailsFragment details = pagerAdapter.fragmentAt(currentIndex);
		if (details.isDataLoaded()) {
			buildShareImage();
		} else {
			details.whenDataLoaded(() -> buildShareImage());
		}
	}

	/**
	 * Stacks the action bar capture above the page snapshot on a canvas as wide as the action bar;
	 * a 1080x160 bar and a 1080x1800 snapshot give a 1080x1960 image with the snapshot drawn at y
	 * 160.
	 */
	private void buildShareImage() {
		Bitmap detailsBitmap = pagerAdapter.fragmentAt(currentIndex).getSnapshot();
		Bitmap actionBitmap = captureActionBar();
		int finalWidth = actionBitmap.getWidth();
		int finalHeight = actionBitmap.getHeight() + detailsBitmap.getHeight();
		int actionsTopMargin = actionBitmap.getHeight();

		Bitmap mergedBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mergedBitmap);

		Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
		// These theme values are color resource ids, resolved below through getResources.
		int startColor = trainer.getTheme().getBackgroundStartColor();
		int endColor = trainer.getTheme().getBackgroundEndColor();

		// The trainer's gradient fills the full height first, so areas the images leave uncovered
		// still show the theme colors.
		Paint paint = new Paint();
		LinearGradient linearGradient = new LinearGradient(0, 0, 0, finalHeight, getResources().getColor(startColor),
				getResources().getColor(endColor), Shader.TileMode.CLAMP);
		paint.setShader(linearGradient);
		canvas.drawRect(new Rect(0, 0, finalWidth, finalHeight), paint);

		// The background drawable is looked up by a name built from the trainer id; when decoding
		// gives null, only the gradient stays behind.
		int backgroundId = getResources().getIdentifier(String.format("img_main_bkg_%s", trainer.getTrainerId()), "drawable", getPackageName());
		Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), backgroundId);
		if (backgroundImage != null) {
			// Scaled to full width with the aspect ratio kept: a 540x960 image gets ratio 2.0 and
			// becomes 1080x1920, drawn from the top, and anything past finalHeight falls outside
			// the canvas.
			float ratio = (float) finalWidth / backgroundImage.getWidth();
			int bkgHeight = (int) (backgroundImage.getHeight() * ratio);
			Bitmap scaled = Bitmap.createScaledBitmap(backgroundImage, finalWidth, bkgHeight, true);

			canvas.drawBitmap(scaled, 0, 0, new Paint());
		}

		// Action bar first at the top, then the snapshot directly below it at actionsTopMargin.
		canvas.drawBitmap(actionBitmap, 0, 0, null);
		canvas.drawBitmap(detailsBitmap, 0, actionsTopMargin, null);

		presenter.shareBitmap(0, mergedBitmap, LogDetailsActivity.this);
	}

	@Override
	public void onShared() {
		FlurryAgent.logEvent("Workout Log Details Shared successfully");
	}

	/**
	 * A visible actions panel is closed first and the back press stops there; only otherwise does
	 * the activity go back.
	 */
	@Override
	public void onBackPressed() {
		if (hideActionsDialog()) {
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Reports result code 256 with the workout's free flag and week number under the same extra
	 * keys the activity is started with, then closes.
	 */
	private void returnRepeatResult() {
		Intent data = new Intent();
		data.putExtra("workout.is.free", workoutManager.getResult().isFree());
		data.putExtra("workout.index", workoutManager.getResult().getWorkout().getWeekNumber());

		setResult(256, data);
		finish();
	}

	/**
	 * Draws the action bar into a bitmap of its current size with the back and more buttons
	 * hidden, so they stay out of the shared image, then shows them again; the bar must already be
	 * laid out with a nonzero size.
	 */
	private Bitmap captureActionBar() {
		View actionBar = findViewById(com.facebook.R.id.action_bar);
		View actionBack = findViewById(R.id.action_back);
		View actionMore = findViewById(R.id.action_more);

		actionBack.setVisibility(View.GONE);
		actionMore.setVisibility(View.GONE);

		Bitmap bmp = Bitmap.createBitmap(actionBar.getWidth(), actionBar.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		actionBar.draw(c);

		actionBack.setVisibility(View.VISIBLE);
		actionMore.setVisibility(View.VISIBLE);

		return bmp;
	}

	/**
	 * Returns true only when the panel exists and was visible, in which case it is dismissed; a
	 * panel never created or already hidden gives false.
	 */
	private boolean hideActionsDialog() {
		if (actionsDialog == null) {
			return false;
		}

		boolean wasVisible = !actionsDialog.isHidden();
		if (wasVisible) {
			actionsDialog.dismiss();
		}

		return wasVisible;
	}

	private void setupPager() {
		pagerAdapter = new LogDetailsPagerAdapter(getSupportFragmentManager(), viewPager);
		viewPager.setAdapter(pagerAdapter);
		updateDots();
	}

	/**
	 * Rebuilds the indicators from scratch for the adapter's page count, all gray except page 0;
	 * with zero pages the layout is left empty and dots keeps its previous array.
	 */
	private void updateDots() {
		int count = pagerAdapter.getCount();
		dotsLayout.removeAllViews();

		if (count > 0) {
			dots = new ImageView[count];

			for (int i = 0; i < dots.length; i++) {
				dots[i] = new ImageView(this);
				dots[i].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_gray));

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				// Margins are in pixels, 4 on each side.
				params.setMargins(4, 0, 4, 0);
				dotsLayout.addView(dots[i], params);
			}

			dots[0].setImageDrawable(getResources().getDrawable(R.drawable.shape_dot_white));
		}
	}

	private void goBack() {
		onBackPressed();
	}

	/**
	 * Reached only from the actions panel, so actionsDialog is set here; the confirm action sits
	 * on the negative button, and the positive button just closes.
	 */
	private void showDeleteDialog() {
		if (!actionsDialog.isHidden()) {
			actionsDialog.dismiss();
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.log_details_dialog_delete_title));
		builder.setMessage(getResources().getString(R.string.log_details_dialog_delete_msg));

		builder.setNegativeButton(R.string.log_details_dialog_delete_yes, (dialogInterface, which) -> {
            // For a free run the adapter holds one index, the requested run, so entry 0 is used;
            // otherwise the session index of the current page is taken, and currentIndex goes on
            // as deleteWorkout's runIndex argument.
            int pendingIndex = pagerAdapter.indexes.get(0);

            // this is the index to delete.
            deleteWorkout(workoutManager.getResult().isFree() ?
							pendingIndex : pagerAdapter.indexes.get(currentIndex),
					currentIndex);
        });

		builder.setPositiveButton(R.string.log_details_dialog_delete_no, null);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Runs on every page change and once from showWorkout: recolors the dots, shows the completion
	 * date of that page's session (left unchanged when there is no session), hands the totals to
	 * the page's fragment and records the page.
	 */
	private void selectPage(int page) {
		int count = pagerAdapter.getCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				int backgroundId = i == page ? R.drawable.shape_dot_white : R.drawable.shape_dot_gray;
				dots[i].setImageDrawable(getResources().getDrawable(backgroundId));
			}
		}

		// Expects page to be a valid position in the loaded entries.
		WorkoutLoader.WorkoutEntry entry = workoutManager.getResult().getEntries().get(page);
		WorkoutSession session = entry.getSession();

		if (session != null) {
			Date date = session.getStats().getDateOfCompletion();
			dateText.setText(formatDate(date));
		}

		WorkoutRunDetailsFragment fragment = pagerAdapter.fragmentAt(page);
		if (fragment != null) {
			// highFives can still be null here if the totals cursor has not finished.
			fragment.selectUserComment(highFives);
		}

		currentIndex = page;
	}

	/**
	 * Places the overlay just below the action bar by using the bar's bottom edge as top margin;
	 * each listener callback runs one of the three actions.
	 */
	private void showActions() {
		View actionsBar = findViewById(com.facebook.R.id.action_bar);
		int actionBarBottom = actionsBar.getBottom();

		RulesPlacement.RulesBuilder builder = new RulesPlacement.RulesBuilder();
		builder.marginTop(actionBarBottom);

		actionsDialog = LogMoreDialog.show(this, R.id.dialog_container, builder.build(), new LogMoreDialog.ActionListener() {
			@Override
			public void onShare() {
				shareWorkout();
			}

			@Override
			public void onDelete() {
				showDeleteDialog();
			}

			@Override
			public void onRepeat() {
				showRepeatDialog();
			}
		});
	}

	/**
	 * As in the delete dialog, the confirm action is the negative button; choosing it returns the
	 * repeat result and finishes.
	 */
	private void showRepeatDialog() {
		if (!actionsDialog.isHidden()) {
			actionsDialog.dismiss();
		}

		if (dialog != null) {
			dialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.prompt_repeat_workout_name));
		builder.setMessage(getResources().getString(R.string.prompt_repeat_workout_msg));

		builder.setNegativeButton(R.string.workout_button_repeat, (dialogInterface, which) -> {
            returnRepeatResult();
        });

		builder.setPositiveButton(R.string.btn_cancel, null);
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Gives the current page's session to the share widget; the widget's listener, set in
	 * onCreate, runs prepareShare when the widget fires it.
	 */
	private void shareWorkout() {
		if (!actionsDialog.isHidden()) {
			actionsDialog.dismiss();
		}

		WorkoutLoader.WorkoutEntry entry = workoutManager.getResult().getEntries().get(currentIndex);
		WorkoutSession session = entry.getSession();
		shareWidget.shareSession(session);
	}

	private void refreshHighFives() {
		HighFiveCommentTotalsEvent.post(highFives);
	}

	/**
	 * Logs the view with the week number and the id of the free-run plan or of the default
	 * training plan.
	 */
	private void logJournalView(boolean freeRun) {
		Map<String, String> params = new HashMap<>();
		params.put("index", String.valueOf(workoutManager.getResult().getWorkout().getWeekNumber()));
		params.put("trainingPlanId", freeRun ? RunnerAndroidApplication.getInstance().getFreeRunPlan().getId() :
				RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getId());
		FlurryAgent.logEvent("JOURNAL_VIEW_WORKOUT", params);
	}

	public void initEventBus() {
		DataRequestedEvent.post();
	}

	/**
	 * Only a change reported in the database rereads the totals; restartLoader reruns the query
	 * with id 0 and ends in onLoadFinished.
	 */
	public void onEvent(HighFiveCommentTotalsEvent event) {
		if (event.isDbChanged()) {
			getSupportLoaderManager().restartLoader(0, null, LogDetailsActivity.this);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onLoadingChanged(boolean loading) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {
		selectPage(position);
	}

	/**
	 * Loads the adapter, rebuilds the dots, then opens on the requested run at its position in the
	 * adapter's index list: indexes [0, 2, 5] and runIndex 2 give page 1, while a free run or an
	 * index not in the list gives page 0.
	 */
	private void showWorkout(WorkoutLoader.JacksonConverter workout) {
		pagerAdapter.setWorkout(workout, runIndex);
		updateDots();

		int index = workout.isFree() ? 0 : pagerAdapter.indexes.indexOf(runIndex);
		if (index < 0) {
			index = 0;
		}

		// selectPage runs directly before the pager moves, so dots, date and currentIndex are set
		// without relying on the page listener.
		selectPage(index);
		viewPager.setCurrentItem(index, false);
	}

	/**
	 * Both starters use startActivityForResult so the caller can receive the repeat result.
	 */
	public static void startWorkout(Fragment fragment, int workoutIndex, int runIndex, int requestCode) {
		Intent detailsIntent = new Intent(fragment.getContext(), LogDetailsActivity.class);
		detailsIntent.putExtra("workout.index", workoutIndex);
		detailsIntent.putExtra("workout.run.index", runIndex);
		detailsIntent.putExtra("workout.is.free", false);
		fragment.startActivityForResult(detailsIntent, requestCode);
	}

	public static void startFreeWorkout(Fragment fragment, int runIndex, int requestCode) {
		Intent detailsIntent = new Intent(fragment.getContext(), LogDetailsActivity.class);
		detailsIntent.putExtra("workout.is.free", true);
		detailsIntent.putExtra("workout.run.index", runIndex);
		fragment.startActivityForResult(detailsIntent, requestCode);
	}

	/**
	 * Removes the entry from the manager; if it was the only page the screen closes, otherwise the
	 * same workout is loaded again so onWorkoutLoaded rebuilds the pager.
	 */
	private void onWorkoutDeleted(int position, int runIndex) {
		workoutManager.removeWorkout(position);

		if (pagerAdapter.getCount() == 1) {
			finish();
		} else {
			loadWorkout(workoutManager.getResult().isFree(), workoutManager.getResult().getWorkout().getWeekNumber());
			// Reset because the pager is rebuilt; when the reload completes, showWorkout selects a
			// page again from the runIndex field.
			currentIndex = 0;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader id 0 reads every row of the totals table.
		return new CommentTotalsLoader(this, "select * from high_five_comment_total");
	}

	/**
	 * Builds a fresh list on each load, empty when the cursor is null or has no rows, with one
	 * HighFiveCommentTotal per row, then publishes it.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		highFives = new ArrayList<>();

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			do {
				highFives.add(new HighFiveCommentTotal(cursor));
			} while (cursor.moveToNext());
		}

		refreshHighFives();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * No entries closes the screen; otherwise it logs the view, starts the totals loader, asks for
	 * a sync, sets the title and fills the pager. initLoader reuses an existing loader with id 0,
	 * so a reload after a delete does not query again, while bus events do through restartLoader.
	 */
	@Override
	public void onWorkoutLoaded(WorkoutLoader.JacksonConverter jacksonConverter) {
		progressBar.setVisibility(View.GONE);

		if (jacksonConverter.getEntries() == null || jacksonConverter.getEntries().isEmpty()) {
			finish();
		} else {
			logJournalView(jacksonConverter.isFree());
			getSupportLoaderManager().initLoader(0, null, LogDetailsActivity.this);
			syncCommentTotals();
			((TextView) findViewById(R.id.tv_workout_log_title)).setText(ToastHelper.formatWorkoutName(jacksonConverter.getWorkout().getName()));
			showWorkout(jacksonConverter);
		}
	}

	private void loadWorkout(boolean isFree, int workoutIndex) {
		workoutManager.load(this, isFree, workoutIndex);
	}

	/**
	 * A null date gives null text; the US locale keeps month abbreviations in English on any
	 * device.
	 */
	private String formatDate(Date date) {
		if (date == null) {
			return null;
		}

		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		return format.format(date);
	}

	@Override
	public void onWorkoutError(Exception error) {
		// One specific exception type shows its own message; any other error shows a generic
		// string resource.
		if (error instanceof MissingFacebookAppException) {
			Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.facebook_error_msg), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs only with a passport session and a network connection: gathers the guid of each session
	 * of the current workout, by position from 0 to size-1, and asks the comment dispatcher to
	 * sync their totals.
	 */
	public void syncCommentTotals() {

		if (RunnerAndroidApplication.getPassportSession() != null
				&& RunnerAndroidApplication.isNetworkConnected()) {
			ArrayList<String> guids = new ArrayList<>();
			Workout workout = workoutManager.getResult().getWorkout();
			for (int i = 0; i < workout.getSessions().size(); i++) {
				guids.add(workout.getSessionData(i).getGuid());
			}
			CommentDispatcher.getInstance().syncCommentHighFiveTotals(guids, true);
		}
	}

	/**
	 * When logged in and online, the user is asked whether to delete the run from the cloud as
	 * well, and both answers then remove it locally through onWorkoutDeleted; otherwise it is
	 * removed locally at once.
	 */
	private void deleteWorkout(final int position, final int runIndex) {
		if (RunnerAndroidApplication.getPassportSession() != null
				&& RunnerAndroidApplication.isNetworkConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.log_delete_cloud_title));
			builder.setMessage(getResources().getString(R.string.log_delete_cloud_msg));

			builder.setNegativeButton(R.string.log_details_dialog_delete_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					int planId = ((RunnerAndroidApplication) getApplication()).getDefaultTrainingPlan().getUniqueId();
					Workout workout = workoutManager.getResult().getWorkout();

					// A session with a guid is deleted by that guid. Otherwise the delete goes by
					// plan, workout name and the 1-based session number.
					if (!TextUtils.isEmpty(workout.findSessionById(position).getStats().getGuid())) {
						WorkoutDispatcher.getInstance().deleteEnduranceWorkoutByGuid(workout.findSessionById(position).getStats().getGuid());
					} else {
						WorkoutDispatcher.getInstance().deleteEnduranceWorkout(String.valueOf(planId), workout.getName(), position + 1);
					}

					onWorkoutDeleted(position, runIndex);
				}
			});
			builder.setPositiveButton(R.string.log_details_dialog_delete_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					//Canceled
					onWorkoutDeleted(position, runIndex);
				}
			});
			builder.show();
		} else {
			onWorkoutDeleted(position, runIndex);
		}
	}
}
