/*
 * Pages through the completed runs of one week, one WorkoutRunDetailsFragment per page, with page
 * dots and the run's completion date above the pager. onCreate builds a WeekSelector from intent
 * extras and finishes at once for a week with no completed sessions. Otherwise it sets up the
 * pager and the share widget, starts a loader over the high_five_comment_total table, and asks
 * CommentDispatcher to sync totals when signed in and online. Each cursor delivery is turned into
 * a HighFiveCommentTotal list, posted as an event and handed to the shown page. Sharing draws the
 * action bar above the current page's map image and passes the combined bitmap to the
 * ShareController.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.g_2;
import androidx.fragment.app.k_2;
import androidx.loader.content.c_2;
import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentTotalsEvent;
import com.pelvivio.aps.runner.exception.MissingFacebookAppException;
import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.presenter.WeekSelector;
import com.pelvivio.aps.runner.ui.view.base.ActivityShareController;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.base.ShareController;
import com.pelvivio.aps.runner.ui.widget.WidgetShare;
import com.facebook.R;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.data.Workout;
import app.data.WorkoutSession;
import app.runner.db.CommentTotalsLoader;

@Deprecated
public class WorkoutLogDetailsActivity extends RunnerCompatBaseActivity implements ViewPager.i_2, d0.a.a_2<Cursor>, ShareController.ShareListener {

	private TextView dateText;
	private ImageView[] dotViews;
	private ViewGroup dotContainer;
	private ViewPager viewPager;
	private WorkoutLogPagerAdapter pagerAdapter;
	/**
	 * Index of the page last shown. showPage sets it, and the share path reads it to pick the
	 * fragment to capture.
	 */
	private int currentPage;
    private WidgetShare shareWidget;
    private ShareController shareController;
	private WeekSelector presenter;
	/**
	 * Stays null until the loader first delivers rows. showPage passes it to the fragment as it
	 * is, so early pages may receive null.
	 */
	private ArrayList<HighFiveCommentTotal> highFiveTotals;

    @Override
    protected boolean isEventBusEnabled() {
        // Turns on event bus delivery, so onEvent receives HighFiveCommentTotalsEvent.
        return true;
    }

    /**
     * If the current page's fragment reports it is not ready, capture waits for runWhenReady, so
     * getMapImage is only called once the fragment allows it.
     */
    private void shareWhenReady(){
        final WorkoutRunDetailsFragment fragment = pagerAdapter.getPageFragment(currentPage);
        if(fragment.isRunEnabled()) {
            captureAndShare();
        } else {
            fragment.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    captureAndShare();
                }
            });
        }
    }

    private void captureAndShare(){
        Bitmap fragmentBitmap = pagerAdapter.getPageFragment(currentPage).getMapImage();
        Bitmap bitmap = captureActionBar();

        // The output is as wide as the action bar and as tall as both images stacked. For example,
        // a 1080x168 bar over a 1080x900 map gives a 1080x1068 bitmap, with the map drawn at
        // y=168.
        int height = fragmentBitmap.getHeight() + bitmap.getHeight();
        int y = bitmap.getHeight();
        Bitmap theBigOne = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas bigCanvas = new Canvas(theBigOne);
        bigCanvas.drawBitmap(bitmap, 0, 0, null);
        bigCanvas.drawBitmap(fragmentBitmap, 0, y, null);
        shareController.share(0, theBigOne, this);
    }

    private Bitmap captureActionBar() {
        View rootView = findViewById(R.id.action_bar);
        View actionBarBack = findViewById(com.pelvivio.aps.c25k.R.id.action_back);
        // The back button is hidden while the bar is drawn so it is left out of the snapshot, then
        // restored before returning.
        actionBarBack.setVisibility(View.GONE);
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The canvas is first filled with workout_log_bg, so transparent parts of the bar take the
        // log background in the shared image.
        paint.setColor(getResources().getColor(com.pelvivio.aps.c25k.R.color.workout_log_bg));
        canvas.drawPaint(paint);
        rootView.draw(canvas);
        actionBarBack.setVisibility(View.VISIBLE);
        return bitmap;
    }

    private void setupPageDots() {
		// The adapter's a() returns the page count: 1 for a free run, or otherwise the number of
		// completed sessions.
		int pageCount = pagerAdapter.a();

		// Clearing first means a repeat call rebuilds the dots instead of appending more.
		dotContainer.removeAllViews();

		if (pageCount > 0) {
			dotViews = new ImageView[pageCount];

			for (int i = 0; i < pageCount; i++) {
				dotViews[i] = new ImageView(this);
				dotViews[i].setImageDrawable(getResources().getDrawable(com.pelvivio.aps.c25k.R.drawable.shape_dot_gray));

				// -2 is WRAP_CONTENT for both width and height.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
				params.setMargins(4, 0, 4, 0);
				dotContainer.addView(dotViews[i], params);
			}
			// Page 0 starts highlighted. showPage later moves the white dot.
			dotViews[0].setImageDrawable(getResources().getDrawable(com.pelvivio.aps.c25k.R.drawable.shape_dot_white));
		}
	}

    private void goBack() {
		onBackPressed();
	}

	private void postHighFiveTotals() {
		HighFiveCommentTotalsEvent.post(highFiveTotals);
	}

	/**
	 * Assumes dotViews was sized by setupPageDots for the same page count, since it indexes
	 * dotViews up to the adapter's count.
	 */
	private void showPage(int page) {
		// Update page dot
		int pageCount = pagerAdapter.a();
		if (pageCount > 0) {
			for (int i = 0; i < pageCount; i++) {
				int dotRes = i == page ? com.pelvivio.aps.c25k.R.drawable.shape_dot_white : com.pelvivio.aps.c25k.R.drawable.shape_dot_gray;
				dotViews[i].setImageDrawable(getResources().getDrawable(dotRes));
			}
		}

		// Update date
		WorkoutRunDetailsFragment runUI = pagerAdapter.getPageFragment(page);
		WorkoutSession run = runUI.getWorkoutRunData();
		// The date and the high-five selection update only when the fragment has run data, while
		// currentPage is updated in every case.
		if (run != null) {
			Date date = run.getStats().getDateOfCompletion();
			dateText.setText(formatDate(date));
			runUI.selectUserComment(highFiveTotals);
		}

		currentPage = page;
	}

	private void logJournalView(boolean freeWorkout) {
		Workout currentWeek = presenter.getSelectedWeek();

		Map<String, String> params = new HashMap<String, String>();
		params.put("index", String.valueOf(currentWeek.getWeekNumber()));
		// The plan id comes from the free-run plan or the default training plan, matching the week
		// the WeekSelector picked.
		params.put("trainingPlanId", freeWorkout ? RunnerAndroidApplication.getInstance().getFreeRunPlan().getPlanId() : RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getPlanId());

		FlurryAgent.logEvent("JOURNAL_VIEW_WORKOUT", params);
	}

	public void syncHighFives() {
		// Return if not logged in or if no network connectivity
		if (RunnerAndroidApplication.getPassportSession() == null || !RunnerAndroidApplication.isNetworkAvailable()) {
			return;
		}

        Workout selectedWeek = presenter.getSelectedWeek();
        ArrayList<String> guidList = new ArrayList<String>();

        // Collects one session guid per page position, 0 up to the page count minus one, taken
        // from the selected week by that position.
        for (int i = 0; i < pagerAdapter.a(); i++) {
            WorkoutSession workoutSession = selectedWeek.getSessionData(i);
            guidList.add(workoutSession.getGuid());
        }

        CommentDispatcher.getInstance().syncCommentHighFiveTotals(guidList, true);
	}

    @Override
    public void onShareError(Exception e) {
        // A missing Facebook app shows the exception's own message; any other error shows the
        // generic facebook_error_msg string.
        if(e instanceof MissingFacebookAppException)
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(com.pelvivio.aps.c25k.R.string.facebook_error_msg), Toast.LENGTH_LONG).show();
    }

	@Override
	public void c(int page) {
		showPage(page);
	}

    @Override
    public void onShareSuccess() {
        FlurryAgent.logEvent("Workout Log Details Shared successfully");
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get workout
		int workoutIndex = getIntent().getIntExtra("workout.index", 0);
        boolean freeWorkout = getIntent().getBooleanExtra("workout.is.free", false);
		int runIndex = getIntent().getIntExtra("workout.run.index", 0);

        presenter = new WeekSelector(workoutIndex, freeWorkout);

        // A week with no completed runs has nothing to show, so onCreate stops after finish().
        if(presenter.getSelectedWeek().getCompletedSessionCount() == 0) {
            finish();
            return;
        }


        // The analytics event is logged before any layout is set up.
        logJournalView(freeWorkout);

		setContentView(com.pelvivio.aps.c25k.R.layout.activity_workout_log_details);

        shareController = new ActivityShareController(this);
        shareController.setShareListener(this);

		// Buttons
		findViewById(com.pelvivio.aps.c25k.R.id.action_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		// Set week header
		TextView titleText = (TextView) findViewById(com.pelvivio.aps.c25k.R.id.tv_workout_log_title);
		titleText.setText(presenter.getSelectedWeek().getName());

		// Pager dots
		dateText = (TextView) findViewById(com.pelvivio.aps.c25k.R.id.tv_workout_log_date);
		dotContainer = (ViewGroup) findViewById(com.pelvivio.aps.c25k.R.id.layout_pager_dots);

		// View pager
		viewPager = (ViewPager) findViewById(com.pelvivio.aps.c25k.R.id.view_pager);
		viewPager.a(this);

		// Pager adapter
		setupPager(freeWorkout, runIndex);

        shareWidget = ((WidgetShare) findViewById(com.pelvivio.aps.c25k.R.id.viewShare));
        // The share button starts disabled and is disabled again on each click, before
        // shareWhenReady starts the capture.
        shareWidget.setShareEnabled(false);
        shareWidget.setOnShareListener(new WidgetShare.onShareListener() {
            @Override
            public void onShareClick() {
                shareWidget.setShareEnabled(false);
                shareWhenReady();
            }
        });

		// High five totals
		getSupportLoaderManager().a(0, null, this);

		// Import high fives
		syncHighFives();
	}

	/**
	 * Only events that report a database change call the loader manager again for id 0. Other
	 * events of this type are ignored here.
	 */
	public void onEvent(HighFiveCommentTotalsEvent event) {
		if (event.isDbChanged()) {
			getSupportLoaderManager().b(0, null, this);
		}
	}

	private void setupPager(boolean freeWorkout, int runIndex) {
		Workout workout = presenter.getSelectedWeek();

		// Set adapter
		pagerAdapter = new WorkoutLogPagerAdapter(getSupportFragmentManager(), viewPager, workout, freeWorkout, runIndex);
		viewPager.setAdapter(pagerAdapter);

		// Setup dots after adapter assigned
		setupPageDots();

		// Set current page
		final int pageIndex = freeWorkout || pagerAdapter.runIndexes == null ? 0 : pagerAdapter.runIndexes.indexOf(runIndex);
		// Posting defers this to the view's message queue, so it runs after onCreate returns
		// rather than while the pager is still being set up.
		viewPager.post(new Runnable() {
			public void run() {
				showPage(pageIndex);
				viewPager.a(pageIndex, true);
			}
		});
	}

	/*
	 * Format run date
	 */
	private String formatDate(Date date) {
		if (date == null) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.US);
		return df.format(date);
	}


	/*
	 * Load high five totals
	 */
	@Override
	public c_2<Cursor> a(int id, Bundle args) {
		// Reads every row of the totals table, with no filter by week or run.
		String query = "select * from high_five_comment_total";
		return new CommentTotalsLoader(this, query);
	}

	/*
	 * Get high five totals
	 */
	@Override
	public void a(c_2<Cursor> loader, Cursor data) {
		// A new list is built on each delivery. A null or empty cursor leaves it empty, and the
		// event is still posted.
		highFiveTotals = new ArrayList<HighFiveCommentTotal>();
		if (data != null && data.getCount() > 0) {
			// Moving to the first row is needed before the do-while reads each row into a
			// HighFiveCommentTotal.
			data.moveToFirst();
			do {
				HighFiveCommentTotal total = new HighFiveCommentTotal(data);
				highFiveTotals.add(total);
			} while (data.moveToNext());
		}
		postHighFiveTotals();
	}

	@Override
	public void a(int arg0, float arg1, int arg2) {
	}

	@Override
	public void a(c_2<Cursor> loader) {
	}

	@Override
	public void onShareProgress(boolean inProgress) {
	}

	@Override
	public void b(int arg0) {
	}

	/*
	 * Pager adapter for the completed runs of a workout
	 */
	private static class WorkoutLogPagerAdapter extends k_2 {

		private ViewGroup container;
		private Workout workout;
		private boolean freeWorkout;
		private int workoutIndex;
		private ArrayList<Integer> runIndexes;

		/**
		 * The last parameter receives the run index from setupPager, despite its name.
		 */
		WorkoutLogPagerAdapter(g_2 fm, ViewGroup container, Workout workout, boolean freeWorkout, int workoutIndex) {
			super(fm);
			this.container = container;
			this.workout = workout;
			this.freeWorkout = freeWorkout;
			this.workoutIndex = workoutIndex;

            // runIndexes exists only for plan weeks; null marks the single-page free-run case,
            // which a() and setupPager both test.
            if (!freeWorkout) {
                loadRunIndexes(workout);
            } else {
                runIndexes = null;
            }
		}

		@Override
		public Fragment e(int position) {
			WorkoutRunDetailsFragment ui;

			// Free runs build the same free instance for any position, since a() reports one page.
			if (freeWorkout) {
				ui = WorkoutRunDetailsFragment.newFreeInstance(workoutIndex, false);
			} else {
                // The pager position maps to a session index through runIndexes, so position 0 is
                // the first entry built by loadRunIndexes.
                int sessionIndex = runIndexes.get(position);
				// Each page shows the run at its session index in this week.
				ui = WorkoutRunDetailsFragment.newInstance(workout.getWeekNumber(), sessionIndex, false);
			}

			return ui;
		}

		public WorkoutRunDetailsFragment getPageFragment(int position) {
			return (WorkoutRunDetailsFragment) a(container, position);
		}

		/**
		 * Walks the sessions from last to first and keeps those whose stats status is 3. For
		 * example, sessions with indexes 0 to 3 where only 1 and 3 have status 3 give [3, 1].
		 */
		void loadRunIndexes(Workout workout) {
			runIndexes = new ArrayList<Integer>();

			ArrayList<WorkoutSession> sessions = workout.getSessions();
			for (int i = sessions.size() - 1; i >= 0; i--) {
				WorkoutSession session = sessions.get(i);
				if (session.getStats().getStatus() == 3) {
					runIndexes.add(session.getIndex());
				}
			}
		}

		@Override
		public int a() {
			// One page for a free run; otherwise one page per collected session.
			return runIndexes == null ? 1 : runIndexes.size();
		}

		@Override
		public int a(Object obj) {
			// Always returns POSITION_NONE (-2), forcing the item fragments
			// to be re-instantiated on every notifyDataSetChanged().
			return -2;
		}
	}
}
