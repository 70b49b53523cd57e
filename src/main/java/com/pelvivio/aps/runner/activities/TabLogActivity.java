/*
 * Shows the workout log as a sectioned list with a pinned header, under a swipeable report gallery
 * with three slide-point indicators. Section sizes come from the training plan's workout list,
 * followed by a free-run section. High-five and comment totals are fetched for synced workouts and
 * read back through a cursor loader into highFiveComments, which refreshes the list. The activity
 * observes the application for plan, workout and scroll-to-bottom notices. Deletes either remove
 * data at once or, with a session and sync enabled, ask first. Views, adapters and the handler are
 * created in onCreate, so the other methods rely on it having run.
 */
package com.pelvivio.aps.runner.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.data.ApiClient;
import com.pelvivio.aps.runner.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.data.TrainingPlan;
import com.pelvivio.aps.runner.data.WorkoutList;
import com.pelvivio.aps.runner.data.Workout2;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.pelvivio.aps.runner.views.pinnedheader.PinnedHeaderListView;
import com.pelvivio.aps.runner.views.pinnedheader.PinnedSection;

import ac.CommentTotalLoader;
import s.ActionBarConfig;
import s.ActionBarStyle;
import s.BackPressHandler;
import v.NetworkStateEvent;
import v.SessionChangedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TabLogActivity extends RunnerBaseActivity 
implements LoaderManager.LoaderCallbacks<Cursor>,
Observer,
BackPressHandler
{
	ReportGalleryAdapter reportGalleryAdapter;
	/**
	 * Cleared each time the gallery adapter is told its data changed.
	 */
	boolean reportsDirty = false;
	PinnedHeaderListView logList;
	LayoutInflater inflater;
	LogListAdapter logAdapter;
	private Handler handler;
	/**
	 * Replaced with a fresh empty array on resume and on plan or workout changes, so cached row
	 * views are dropped rather than reused.
	 */
	SparseArray<View> viewCache;
	Bitmap placeholderBitmap = null;
	/**
	 * Set by findExtremeWorkouts and stays -1 if no match is found; values at or above the plan's
	 * workout count index into the free-run workout's segments.
	 */
	int minIndex = -1;
	int maxIndex = -1;
	boolean editMode = false;
	View listHeader;
	private View listFooter;
	int pendingScrollPosition = 0;
	Dialog loadingDialog;
	Dialog confirmDialog;
	Dialog deleteDialog;
	boolean reportVisible = true;
	private View reportContainer;
	View reportView;
	private View noScrollSpace;
	private TransparentActionBar actionBar;
	/**
	 * Applied as the report container's top margin by showUpdateDialog.
	 */
	int reportTopMargin = 0;
	boolean noScrollSpaceShown = false;
	private Gallery reportGallery;
	private LinearLayout slidePointsContainer;
	/**
	 * Set by the "log_to_bottom" notice and consumed only in onResume.
	 */
	private boolean scrollToBottomPending = false;
	ArrayList<View> slidePoints;
	boolean pendingReload = false;
	private ApiClient highFiveStore;
	List<HighFiveCommentTotal> highFiveComments;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    ((RunnerAndroidApplication)getApplication()).addObserver(this);
	    setContentView(R.layout.tab_log_layout);
	    inflater = getLayoutInflater();
	    
	    highFiveStore = new ApiClient(RunnerAndroidApplication.getInstance(), RunnerAndroidApplication.getAppConfig());
        
		actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
		// Must follow the actionBar lookup above, since it sets the bar's buttons.
		updateEditButton();
		handler = new LogHandler(this);
		reportContainer = findViewById(R.id.viewReportContainer);
	    reportView = findViewById(R.id.viewReport);
	    noScrollSpace = findViewById(R.id.viewNoScrollSpace);
	    noScrollSpace.setVisibility(View.GONE);
	    slidePointsContainer = (LinearLayout) findViewById(R.id.viewSlidePoints);
	    slidePoints = new ArrayList<View>();
	    // Three indicator dots are inflated, and the first is marked selected once the list
	    // exists.
	    for (int i=0; i<3; i++) {
	    	slidePoints.add (inflater.inflate(R.layout.log_silde_point_item, null));
	    	slidePointsContainer.addView(slidePoints.get(i));
	    }
	    viewCache = new SparseArray<View>();
	    slidePoints.get(0).setSelected(true);
	    reportGallery = (Gallery) findViewById(R.id.galleryReports);
	    reportGalleryAdapter = new ReportGalleryAdapter(this);
        reportGallery.setAdapter(reportGalleryAdapter);
        reportGallery.setOnItemSelectedListener (new GalleryItemSelectedListener(this));	    
	    listHeader = inflater.inflate(R.layout.log_list_header, null);
	    listFooter = inflater.inflate(R.layout.view_tab_space, null);
	    final PinnedSection[] dataObjects = buildPinnedSections();
		logAdapter = new LogListAdapter(this, this, dataObjects);
	    logList = (PinnedHeaderListView) findViewById(R.id.listViewLogList);
	    // Header and footer are added before setAdapter, which older ListView versions require.
	    logList.addHeaderView(listHeader, null, false);
	    logList.addFooterView(listFooter, null, false);
	    logList.setDividerHeight(0);
	    logList.setPinnedHeaderView(findViewById(R.id.pinnedHeader));
	    logList.setClipChildren(true);
	    logList.setAdapter(logAdapter);	   
	    // The same adapter also handles scroll and item clicks.
	    logList.setOnScrollListener(logAdapter);
	    logList.setOnItemClickListener(logAdapter);
	    logAdapter.setRefreshListener(new LogRefreshListener(this));
	    
	    reportTopMargin = 0;
	    reportView.setVisibility(View.VISIBLE);
	    reportVisible = true;
	    
	    showUpdateDialog();
	    
	    highFiveComments = new ArrayList<HighFiveCommentTotal>();
	    
	    // semi-transparent bkg
	    int backgroundColor = getResources().getColor(R.color.actionbar_pull_bkg);
	    ColorDrawable background = new ColorDrawable(backgroundColor);
	    int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.transparent_action_bar_height);
	    ActionBarStyle style = new ActionBarStyle(background, actionBarHeight);
	    style.setShadowVisible(false);
	    style.setTitleVisible(false);	    
	    ActionBarConfig config = new ActionBarConfig();
	    config.style = style;

	    ListRefreshHelper.attach(logList, this);
	    
	    // Loader id 0 is the one restarted after onActivityResult and on session changes.
	    getSupportLoaderManager().initLoader(0, null, this);
	    syncHighFiveComments();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		View headerView = logList.getPinnedHeaderView();
		if (headerView != null) {
			logList.getPinnedHeaderView().setVisibility(View.INVISIBLE);
		}
		if (logAdapter != null) {
			logAdapter.notifyDataSetChanged();
		}
		viewCache = new SparseArray<View>();
		if (reportGalleryAdapter != null) {
			reportGalleryAdapter.notifyDataSetChanged();
			reportsDirty = false;
		}
		// The flag is consumed here so a scroll-to-bottom runs once per notice: the spacer is
		// shown if needed, then message 0 goes to the LogHandler made in onCreate.
		if (scrollToBottomPending) {
			scrollToBottomPending = false;
			if (!noScrollSpaceShown) {
				showNoScrollSpace();
			}
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		((RunnerAndroidApplication)getApplication()).removeObserver(this);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Restarted for any request and result code, so comment totals are reread whenever a
		// launched activity returns.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Only copies the report container's layout params and applies reportTopMargin as the top
	 * margin; no dialog is involved.
	 */
	final void showUpdateDialog()
	{
		RelativeLayout.LayoutParams params = 
		    new RelativeLayout.LayoutParams(reportContainer.getLayoutParams());
	    params.topMargin = reportTopMargin;
	    reportContainer.setLayoutParams(params);
	}
	
	final void hideNoScrollSpace()
	{
		noScrollSpaceShown = false;
		noScrollSpace.setVisibility(View.GONE);
		listHeader.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Resets the report to visible at margin 0, then swaps the list header for the spacer;
	 * hideNoScrollSpace reverses the swap.
	 */
	private void showNoScrollSpace()
	{
		reportTopMargin = 0;
		reportView.setVisibility(View.VISIBLE);
		reportVisible = true;
		showUpdateDialog();
		pendingReload = true;
		noScrollSpaceShown = true;
		noScrollSpace.setVisibility(View.VISIBLE);
		listHeader.setVisibility(View.GONE);
	}

	/**
	 * An item of type 0 starts a new section with count 0, and each later item adds one to the
	 * last section; items before the first type 0 are dropped. For types 0,1,1,0,1 the result is
	 * two sections with counts 2 and 1.
	 */
	final PinnedSection[] buildPinnedSections()
	{
		ArrayList<PinnedSection> results = new ArrayList<PinnedSection>(); 
		TrainingPlan trainingPlan = ((RunnerAndroidApplication)getApplication()).getTrainingPlan();
		WorkoutList workouts = trainingPlan.getWorkoutList(this);
		for (int i=0; i < workouts.getCount(); i++) {
			if (workouts.getItem(i).getType() == 0) {
				results.add(new PinnedSection(workouts.getItem(i).getTitle(), 0));
			} else {
				if (results.size() > 0) {
					PinnedSection section = results.get(results.size() - 1);
					section.setCount(section.getCount() + 1);
				}
			}
		}		
		TrainingPlan freeRunWorkouts = RunnerAndroidApplication.getInstance().getFreeRunPlan();
		if (freeRunWorkouts != null) {
			Workout2 freeRunWorkout = freeRunWorkouts.getWorkout(0);
			if (freeRunWorkout != null) {
				int numberOfFreeRun = freeRunWorkout.getCount();
				// The free-run section gets at least one row, even when its workout has no runs.
				results.add(new PinnedSection(getString(R.string.freerun_log_title), Math.max(1, numberOfFreeRun)));
			}
		}
		return results.toArray(new PinnedSection[0]);
	}
	
	@Override
	public void update(Observable arg0, Object arg1) {
		Log.d("TabLogActivity", "Observable has changed");
		// A settings_trainer notice is matched first, so it takes none of the actions below.
		if (arg1.equals("settings_trainer")) {
		} else if (arg1.equals("settings_training_plan") 
				|| arg1.equals("workout")) {
			// A plan or workout change leaves edit mode, refreshes both adapters, drops cached
			// views and refetches totals.
			editMode = false;
			updateEditButton();
			if (logAdapter != null) {
				logAdapter.notifyDataSetChanged();
			}
			viewCache = new SparseArray<View>();
			if (reportGalleryAdapter != null) {
				reportsDirty = false;
				reportGalleryAdapter.notifyDataSetChanged();
			}
			syncHighFiveComments();
		} else if ("log_to_bottom".equals(arg1)) {
			if (logList != null && logAdapter != null) {
				// Only records the request; the scroll happens on the next onResume.
				scrollToBottomPending = true;
			}
		}
	}
	
	final void updateEditButton()
	{
		if (editMode) {
			actionBar.setRightButton(R.string.log_btn_done, new DoneClickListener(this));
		} else {
			actionBar.setRightButton(R.string.log_btn_edit, new EditClickListener(this));
		}
		actionBar.setCenterText(R.string.log_label_log);
	}

	/**
	 * For workouts of type 3, the longest run is the largest primary metric and the fastest is the
	 * smallest positive secondary metric. Plan matches store the workout index, while free-run
	 * matches store the plan's workout count plus the segment index. With 10 plan workouts and
	 * free-run segment 2 longest, maxIndex becomes 12.
	 */
	final void findExtremeWorkouts()
	{
		TrainingPlan trainingPlan = ((RunnerAndroidApplication)getApplication()).getTrainingPlan();
		double longest = 0;
		double fastest = Double.MAX_VALUE;
		for (int i=0; i < trainingPlan.getWorkoutCount(); i++) {
			Workout2 workout = trainingPlan.getWorkout(i);
			for (int j=0; j < workout.getSegments().size(); j++) {
				if (workout.getType() == 3) {
					double t = workout.getMetric(this, j, 2, 
							false, 35, 0);
					if (t > longest) {
						longest = t;
						maxIndex = i;
					}
					t = workout.getSecondaryMetric(this, j, 2, 
							false, 35, 0);
					if (t > 0 && t < fastest) {
						fastest = t;
						minIndex = i;
					}
				}
			}
		}
		int sections = trainingPlan.getWorkoutCount();
		TrainingPlan freeRunPlan = ((RunnerAndroidApplication)getApplication()).getFreeRunPlan();
		// Without a free-run workout, the plan-only results stand.
		if (freeRunPlan == null || freeRunPlan.getWorkout(0) == null) {
			return;
		}
		Workout2 freeRunWorkout = freeRunPlan.getWorkout(0);
		for (int i=0; i < freeRunWorkout.getSegments().size(); i++) {
			if (freeRunWorkout.getType() == 3) {
				double t = freeRunWorkout.getMetric(this, i, 2, 
						false, 35, 0);
				if (t > longest) {
					longest = t;
					maxIndex = sections + i;
				}
				t = freeRunWorkout.getSecondaryMetric(this, i, 2, 
						false, 35, 0);
				if (t > 0 && t < fastest) {
					fastest = t;
					minIndex = sections + i;
				}
			}
		}		
	}
	
	final void deleteWorkout(final int workoutIndex, final int segmentIndex)
	{
		final TrainingPlan trainingPlan = ((RunnerAndroidApplication)getApplication()).getTrainingPlan();
		final Workout2 workout = trainingPlan.getWorkout(workoutIndex);
		// With no session or with sync off, the data is deleted at once; otherwise confirmation is
		// asked first.
		if ((RunnerAndroidApplication.getSession() == null) || 
				(!RunnerAndroidApplication.isSyncEnabled())) {
			boolean result = workout.deleteData(this, segmentIndex);
			logAdapter.notifyDataSetChanged();
			reportGalleryAdapter.refresh();
			Log.d("TabLogActivity", "Delete workoutdata: " + workoutIndex + " " + segmentIndex + " result: " + result);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle(getResources().getString(R.string.log_delete_cloud_title)); 
			builder.setMessage(getResources().getString(R.string.log_delete_cloud_msg));
			// The confirm action sits on the negative button and the cancel on the positive one.
			builder.setNegativeButton (R.string.log_details_dialog_delete_yes,
					new DeleteConfirmListener(this, segmentIndex, trainingPlan, workout, workoutIndex));
			builder.setPositiveButton(R.string.log_details_dialog_delete_no,
					new DeleteCancelListener(this, workout, segmentIndex, workoutIndex))
			.show();
		}
	}
	
	/**
	 * index is a segment of the free-run plan's first workout; the flow matches deleteWorkout.
	 */
	final void deleteFreeRunWorkout(final int index)
	{
		final TrainingPlan freeRunPlan = ((RunnerAndroidApplication)getApplication()).getFreeRunPlan();
		final Workout2 workout = freeRunPlan.getWorkout(0);
		if ((RunnerAndroidApplication.getSession() == null) || 
				(!RunnerAndroidApplication.isSyncEnabled())) {
			boolean result = workout.deleteData(this, index);
			logAdapter.notifyDataSetChanged();
			reportGalleryAdapter.refresh();
			Log.d("TabLogActivity", "Delete free run workoutdata: " + index + " result: " + result);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle(getResources().getString(R.string.log_delete_cloud_title)); 
			builder.setMessage(getResources().getString(R.string.log_delete_cloud_msg));
			builder.setNegativeButton (R.string.log_details_dialog_delete_yes,
					new FreeRunDeleteConfirmListener(this, workout, index, freeRunPlan));
			builder.setPositiveButton(R.string.log_details_dialog_delete_no,
					new FreeRunDeleteCancelListener(this, workout, index))
			.show();
		}
	}
	
	/**
	 * Runs only with a session and sync enabled. It gathers the guids of every type 3 segment
	 * workout from both plans and asks the server for their totals; the loader reads totals from
	 * the high_five_comment_total table.
	 */
	private void syncHighFiveComments()
	{
		if ((RunnerAndroidApplication.getSession() != null) && 
				RunnerAndroidApplication.isSyncEnabled()) {
			// collect workout guids
			ArrayList<String> guids = new ArrayList<String>();
			TrainingPlan rp = RunnerAndroidApplication.getInstance().getTrainingPlan();
			for (int i=0; i < rp.getWorkoutCount(); i++) {
				Workout2 workout = rp.getWorkout(i);
				for (int j=0; j< workout.getSegments().size(); j++) {
					if (workout.getSegments().get(j).getWorkout().getType() == 3) {
						guids.add(workout.getSegments().get(j).getWorkout().getGuid());
					}
				}
			}			
			TrainingPlan freeRunPlan = RunnerAndroidApplication.getInstance().getFreeRunPlan();
			// The null check sits in the loop condition, so a missing free-run plan just adds
			// nothing.
			for (int i=0; freeRunPlan != null && i < freeRunPlan.getWorkoutCount(); i++) {
				Workout2 workout = freeRunPlan.getWorkout(i);
				for (int j=0; j< workout.getSegments().size(); j++) {
					if (workout.getSegments().get(j).getWorkout().getType() == 3) {
						guids.add(workout.getSegments().get(j).getWorkout().getGuid());
					}
				}
			}			
					

			highFiveStore.fetchCommentTotals(guids, true);
		}	
	}
	
	public void onEvent(SessionChangedEvent event)
	{
		Log.v("TabLogActivity", "onEvent " + event);
		// The loader is restarted only when a session now exists; losing one leaves the current
		// totals in place.
		if (event.hasSession()) {
			// restart the comment total loader
			getSupportLoaderManager().restartLoader(0, null, this);
		}
	}

	// Listen for network connection status
	public void onEvent(NetworkStateEvent event)
	{
		Log.v("TabLogActivity", "onEvent " + event);
		if (event.isConnected()) {
			syncHighFiveComments();
		}
	}
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CommentTotalLoader(this, "select * from high_five_comment_total");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	List<HighFiveCommentTotal> result = new ArrayList<HighFiveCommentTotal>();
    	// A null or empty cursor yields an empty list; otherwise moveToFirst then do-while reads
    	// each row once.
    	if (data != null && data.getCount() > 0) { 
    		data.moveToFirst();
    		
    		do {
    			HighFiveCommentTotal total = new HighFiveCommentTotal(data);
    			result.add(total);
    		} while (data.moveToNext());
    	}
    	
    	// The list is replaced, not changed in place, before the adapter redraws.
    	highFiveComments = result;
        logAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	// Emptied so no totals built from the released cursor stay on screen.
    	highFiveComments = new ArrayList<HighFiveCommentTotal>();
        logAdapter.notifyDataSetChanged();
    }

	@Override
	public void onRefreshStarted(View view) {
		syncHighFiveComments();
		// The refresh helper is attached again after each pull-to-refresh.
		ListRefreshHelper.attach(logList, this);		
	}
}
