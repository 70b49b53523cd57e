/*
 * Shows the training log tab. At the top is a swipeable three-page report: a status summary, a
 * distance chart and a pace chart. Below it is a sectioned, pinned-header list of planned
 * workouts, followed by a free-run section, with high-five and comment counts for each row.
 * LogAdapter rebuilds its sections, counts and best-run indices from the application's training
 * plan and free-run plan on every notifyDataSetChanged. ReportPagerAdapter builds report pages
 * lazily into reportViewCache, which is replaced whenever plan data changes. High-five totals go
 * out through syncHighFives and come back through the onEvent handlers, which restart loader 0 so
 * that onLoadFinished swaps in new totals and the rows rebind.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.ApiResponseEvent;
import com.pelvivio.aps.runner.eventbus.CommunityStateEvent;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentTotalsEvent;
import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;
import com.pelvivio.aps.runner.ui.widget.ActiveRunnerChart;
import com.pelvivio.aps.runner.ui.widget.ProgressBarLite;
import com.pelvivio.aps.runner.ui.widget.RunnerSwipeRefreshLayout;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.pinnedheader.PinnedHeaderAdapter;
import com.pelvivio.aps.runner.ui.widget.pinnedheader.PinnedHeaderListView;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.runner.db.CommentTotalsLoader;
import app.data.TrainingPlan;
import app.data.Workout;
import plan.WorkoutList;
import plan.WorkoutRun;

/**
 * Serves three roles. It is the loader callback for the comment totals cursor, the pull-to-refresh
 * listener that resyncs high fives, and an Observer of plan-change notifications keyed by strings.
 */
public class TabLogActivity extends RunnerBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener,
        Observer
{
  protected RunnerSwipeRefreshLayout swipeRefreshLayout;
  private View reportContainer, reportView, noScrollSpace, listHeaderView, listFooterView;
  private Gallery reportGallery;
  private PinnedHeaderListView listView;
  private LayoutInflater layoutInflater;
  private ReportPagerAdapter reportAdapter;
  private LinearLayout slidePoints;
  private ArrayList<View> slidePointViews;
  /**
   * Holds report pages by gallery position 0 to 2, and page 0 may be swapped for an image snapshot
   * of itself. onResume, update and resetCache replace it with a fresh array so that each page is
   * rebuilt from current plan data.
   */
  private SparseArray<View> reportViewCache;
  /**
   * Drawing-cache bitmap of the status page; the adapter rebuilds the live status page if this is
   * null or recycled.
   */
  private Bitmap reportBitmap;
  /**
   * Keeps the last dialog of each kind so that opening a new one can first dismiss any that are
   * still showing.
   */
  private Dialog deleteDialog, deleteAllDialog, notCompletedDialog;
  private LogAdapter logAdapter;
  private TransparentActionBar actionBar;
  /**
   * Queues the scroll-to-bottom step on the main thread's message queue, so it runs after onResume
   * returns instead of inside it.
   */
  private Handler refreshHandler;
  /**
   * Set after a successful totals sync and cleared only in onLoaderReset; while it stays set,
   * every onResume restarts the loader.
   */
  private boolean reloadPending;

  /**
   * False until page 0 has been replaced by its bitmap snapshot; cleared whenever the live status
   * page has to be rebuilt.
   */
  private boolean reportCacheReady = false;
  /**
   * Adapter positions of the best runs, -1 until computeBestWorkouts finds a candidate. Planned
   * workouts store their workout index; free runs store the planned workout count plus the run
   * index.
   */
  private int fastestIndex = -1, longestIndex = -1;
  /**
   * Rows from the last loader result; onLoadFinished and onLoaderReset swap the whole list rather
   * than edit it.
   */
  private List<HighFiveCommentTotal> highFiveTotals;
  private boolean editMode = false;
  /**
   * Measured again on each scroll event, because the header reports height 0 until it has been
   * laid out.
   */
  private int headerHeight = 0;
  /**
   * Tracks whether the report view is visible, so setVisibility is only called when the state
   * flips.
   */
  private boolean headerVisible = true;
  /**
   * Top margin of the report container, ranging from 0 down to -headerHeight.
   */
  private int scrollOffset = 0;
  /**
   * True while the filler view stands in for the list header; set by showNoScrollSpace and cleared
   * by hideNoScrollSpace.
   */
  private boolean noScrollSpaceShown = false;
  /**
   * Set by update on log_to_bottom and consumed by the next onResume.
   */
  private boolean scrollToBottomPending = false;
  /**
   * Makes the scroll callback ignore exactly one event after showNoScrollSpace.
   */
  private boolean skipScrollCheck = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    ((RunnerAndroidApplication) this.getApplication()).inject(this);

    setContentView(R.layout.tab_log_layout);

    // Layout inflater
    layoutInflater = this.getLayoutInflater();

    // Action bar
    actionBar = (TransparentActionBar) this.findViewById(R.id.transparentActionBar);
    // Needs actionBar assigned first; because editMode starts false, this installs the Edit
    // button.
    updateEditButton();

    // Refresh handler
    refreshHandler = new Handler(){
      @Override
      public void handleMessage(Message msg)
      {
        // A message that arrives before the list and adapter exist is dropped.
        if (listView == null || logAdapter == null)
        {
          return;
        }
        // onResume hides the pinned header, so if the list is still at its top it is shown again
        // before the jump.
        if (listView.getFirstVisiblePosition() == 0)
        {
          listView.getPinnedHeaderView().setVisibility(View.VISIBLE);
        }
        // Jumps the list near its end; this runs from the queue after onResume has shown the
        // filler view.
        listView.setSelection(logAdapter.getCount() - 1);
      }
    };

    // Container and background report
    reportContainer = this.findViewById(R.id.viewReportContainer);
    reportView = this.findViewById(R.id.viewReport);

    // No scroll space
    noScrollSpace = this.findViewById(R.id.viewNoScrollSpace);
    // Stays hidden until showNoScrollSpace prepares a jump to the bottom.
    noScrollSpace.setVisibility(View.GONE);


    // Slide points
    slidePoints = (LinearLayout) this.findViewById(R.id.viewSlidePoints);
    slidePointViews = new ArrayList<View>();
    // Creates three dots, one per page returned by ReportPagerAdapter.getCount.
    for (int i = 0; i < 3; i++)
    {
      slidePointViews.add(layoutInflater.inflate(R.layout.log_silde_point_item, null));
      slidePoints.addView(slidePointViews.get(i));
    }

    // Report viewcache
    reportViewCache = new SparseArray<View>();

    // Set the selected point
    slidePointViews.get(0).setSelected(true);

    // Report sliding gallery
    reportGallery = (Gallery) this.findViewById(R.id.galleryReports);

    // Report adapter
    reportAdapter = new ReportPagerAdapter();
    reportGallery.setAdapter(reportAdapter);

    // Swipe listener
    reportGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Marks only the dot whose index equals the selected gallery page and clears every other,
        // so exactly one dot stays selected.
        for (int i = 0; i < slidePointViews.size(); i++)
        {
          if (i == position)
          {
            slidePointViews.get(i).setSelected(true);
          }
          else
          {
            slidePointViews.get(i).setSelected(false);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }

    });

    // List header view
    listHeaderView = layoutInflater.inflate(R.layout.log_list_header, null);

    // List footer whitespace
    listFooterView = layoutInflater.inflate(R.layout.view_tab_space, null);


    // Build workout list and adapter
    LogAdapter.SectionItem[] workoutItems = buildSectionItems();
    // Built before the list is set up so that the constructor can count rows and compute the best
    // runs; notifyDataSetChanged rebuilds the same data later.
    logAdapter = new LogAdapter(this, workoutItems);

    // List view
    listView = (PinnedHeaderListView) this.findViewById(R.id.listViewLogList);
    // Header and footer are added before setAdapter and cannot be selected; the header's scroll
    // position drives the report margin in the callback below.
    listView.addHeaderView(listHeaderView, null, false);
    listView.addFooterView(listFooterView, null, false);
    listView.setDividerHeight(0);
    listView.setPinnedHeaderView(this.findViewById(R.id.pinnedHeader));
    listView.setClipChildren(true);
    listView.setAdapter(logAdapter);
    // The adapter receives the list's scroll events and forwards them to the callback registered
    // next.
    listView.setOnScrollListener(logAdapter);
    listView.setOnItemClickListener(logAdapter);
    logAdapter.setScrollCallback(new PinnedHeaderAdapter.ScrollListener(){
      @Override
      public void onScroll(AbsListView view, int scrollX, int scrollY, int scrollZ)
      {
        // Guard
        if (listView.getChildAt(0) == null)
        {
          return;
        }

        // Skip one scroll event when using the no scroll hack
        if (noScrollSpaceShown)
        {
          // While the filler is shown, events are ignored until one arrives with scrollX 0 and the
          // first child's top at 0. The first event after showNoScrollSpace is skipped whatever
          // its values, and that same event clears skipScrollCheck.
          if (skipScrollCheck || scrollX != 0 || listView.getChildAt(0).getTop() != 0)
          {
            // Reset
            skipScrollCheck = false;

            // Don't check if user is not scrolling to the top
            return;
          }
          else
          {
            // Hide the whitespace once the list is scrolled back up
            hideNoScrollSpace();
          }
        }

        // Compute the scroll offset
        int deltaScroll = -listView.getChildAt(0).getTop();

        // Header height
        headerHeight = listHeaderView.getHeight();

        // Toggle header visibility
        if (deltaScroll < headerHeight && scrollX == 0)
        {
          // The report margin follows the header. With a header height of 300 and the first
          // child's top at -120, deltaScroll is 120 and the margin becomes -120. The layout params
          // are only re-applied when the value changes.
          if (-deltaScroll != scrollOffset)
          {
            scrollOffset = -deltaScroll;
            updateReportMargin();
          }

          if (!headerVisible)
          {
            reportView.setVisibility(View.VISIBLE);
            headerVisible = true;
          }
        }
        else
        {
          // Once the header has scrolled away, the margin is pinned at -headerHeight and the
          // report view is made invisible until the header returns.
          if (scrollOffset != -headerHeight)
          {
            scrollOffset = -headerHeight;
            updateReportMargin();
          }

          if (headerVisible)
          {
            reportView.setVisibility(View.INVISIBLE);
            headerVisible = false;
          }
        }
      }
    });

    // Initialize position
    scrollOffset = 0;
    // Starts with the report fully visible and aligned at the top, matching the unscrolled list.
    reportView.setVisibility(View.VISIBLE);
    headerVisible = true;
    updateReportMargin();

    // High Five Map
    highFiveTotals = new ArrayList<HighFiveCommentTotal>();

    swipeRefreshLayout = (RunnerSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    if (swipeRefreshLayout != null)
    {
      swipeRefreshLayout.setOnRefreshListener(this);
      swipeRefreshLayout.setColorSchemeResources(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
    }
    swipeRefreshLayout.setScrollableChildren(listView);

    reloadPending = false;

    // Trigger loading comment/highfives
    getSupportLoaderManager().initLoader(0, null, this);

    // Sync highfives
    syncHighFives();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Hide the pinned header
    View headerView = listView.getPinnedHeaderView();
    if (headerView != null)
    {
      // Hides the pinned header on return; the refresh handler shows it again when a bottom jump
      // starts from the top of the list.
      headerView.setVisibility(View.INVISIBLE);
    }

    // Make sure to update the log items
    if (logAdapter != null)
    {
      // Rebuilds the sections, counts and best runs so the rows match the current plans.
      logAdapter.notifyDataSetChanged();
    }

    // Dropping the cache forces getView to build every report page again from current plan data.
    reportViewCache = new SparseArray<View>();

    if (reportAdapter != null)
    {
      reportAdapter.notifyDataSetChanged();
      reportCacheReady = false;
    }

    // A pending bottom jump first swaps the list header for the filler so the report stays aligned
    // at the top, then queues the actual jump through refreshHandler.
    if (scrollToBottomPending)
    {
      scrollToBottomPending = false;
      if (!noScrollSpaceShown)
      {
        showNoScrollSpace();
      }
      refreshHandler.sendEmptyMessage(0);
    }

    // Repeats the loader restart on every resume for as long as a successful sync has left
    // reloadPending set.
    if (reloadPending)
    {
      reloadLog();
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Any returning activity, including the details screen started with request code 101, restarts
    // loader 0 so the totals are read again from the database.
    super.onActivityResult(requestCode, resultCode, data);

    // Reload the comment/highfive totals
    getSupportLoaderManager().restartLoader(0, null, this);
  }


  /**
   * Update the margin for the report container
   */
  private void updateReportMargin()
  {
    // Set parameters on the report container
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(reportContainer.getLayoutParams());
    // scrollOffset is zero or negative, so the container moves up by at most the header height.
    layoutParams.topMargin = scrollOffset;
    reportContainer.setLayoutParams(layoutParams);
  }

  /**
   * Undoes showNoScrollSpace by restoring the list header and hiding the filler; the report margin
   * is left for the next scroll event to adjust.
   */
  private void hideNoScrollSpace()
  {
    noScrollSpaceShown = false;
    noScrollSpace.setVisibility(View.GONE);

    listHeaderView.setVisibility(View.VISIBLE);
  }

  /**
   * Resets the report to its unscrolled position, then hides the list header behind a filler view.
   * It arms skipScrollCheck so the scroll caused by the jump is not treated as the user returning
   * to the top.
   */
  private void showNoScrollSpace()
  {
    // Re-align the report
    scrollOffset = 0;
    reportView.setVisibility(View.VISIBLE);
    headerVisible = true;
    updateReportMargin();

    // Show the non-scrollable area
    skipScrollCheck = true;
    noScrollSpaceShown = true;
    noScrollSpace.setVisibility(View.VISIBLE);

    listHeaderView.setVisibility(View.GONE);
  }

  /**
   * Turns the plan's workout list into sections. Each type 0 entry opens a section with count 0,
   * and each later entry adds a row to the newest section; entries before the first type 0 entry
   * are not counted. For example, [T, a, b, T, c] gives sections of 2 and 1 rows.
   */
  private LogAdapter.SectionItem[] buildSectionItems()
  {
    // Build workout list
    List<LogAdapter.SectionItem> workoutItems = new ArrayList<LogAdapter.SectionItem>();
    WorkoutList workouts = ((RunnerAndroidApplication) getApplication()).getTrainingPlan().getWorkoutList(this);
    for (int i = 0; i < workouts.size(); i++)
    {
      if (workouts.get(i).getType() == 0)
      {
        workoutItems.add(new LogAdapter.SectionItem(workouts.get(i).getTitle(), 0));
      }
      else
      {
        // Increase count by one on last section item
        if (workoutItems.size() > 0)
        {
          PinnedHeaderAdapter.SectionItem section = workoutItems.get(workoutItems.size() - 1);
          section.setCount(section.getCount() + 1);
        }
      }
    }

    // Load free run workout data
    TrainingPlan freeRun = RunnerAndroidApplication.getInstance().getFreeRunPlan();
    // The free-run section is added only when the plan and its workout 0 exist. It always has at
    // least one row, which getView fills with a no-runs placeholder when freeRunCount is 0.
    if (freeRun != null)
    {
      Workout workout = freeRun.getWorkout(0);
      if (workout != null)
      {
        int runCount = workout.getRunCount();
        workoutItems.add(new LogAdapter.SectionItem(this.getString(R.string.freerun_log_title),
                Math.max(1, runCount)));
      }
    }

    return workoutItems.toArray(new LogAdapter.SectionItem[0]);
  }

  /**
   * Reacts to string keys. settings_trainer is ignored. settings_training_plan and workout leave
   * edit mode and rebuild the list, the report and the totals. log_to_bottom only marks a jump for
   * the next onResume.
   */
  @Override
  public void update(Observable observable, Object data)
  {
    Log.d("TabLogActivity", "Observable has changed");

    if (data.equals("settings_trainer"))
    {
    }
    else if (data.equals("settings_training_plan") || data.equals("workout"))
    {
      // Leave the edit mode and refresh the log
      editMode = false;
      updateEditButton();
      if (logAdapter != null)
        logAdapter.notifyDataSetChanged();

      // Clear the report cache
      reportViewCache = new SparseArray<View>();

      if (reportAdapter != null)
      {
        reportCacheReady = false;
        reportAdapter.notifyDataSetChanged();
      }

      // Sync highfives
      syncHighFives();
    }
    else if ("log_to_bottom".equals(data) && listView != null && logAdapter != null)
    {
      // Only recorded here; the scroll happens in onResume, once the activity is in the foreground
      // again.
      scrollToBottomPending = true;
    }
  }

  /**
   * Replaces the right action-bar button each time it is called. In edit mode it reads Done and
   * clears editMode; otherwise it reads Edit and sets it. Each click rebinds the rows so delete
   * buttons appear or disappear, then calls this method again to swap the button.
   */
  private void updateEditButton()
  {
    // Next button
    if (editMode)
    {
      actionBar.setRightButton(R.string.log_btn_done, new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
          editMode = false;
          logAdapter.notifyDataSetChanged();
          updateEditButton();
        }
      });
    }
    else
    {
      actionBar.setRightButton(R.string.log_btn_edit, new View.OnClickListener(){
        @Override
        public void onClick(View v)
        {
          editMode = true;
          logAdapter.notifyDataSetChanged();
          updateEditButton();
        }
      });
    }

    // Center text
    actionBar.setCenterText(R.string.log_label_log);
  }

  // Compute the longest and fastest workouts
  private void computeBestWorkouts()
  {
    // Take training plan
    TrainingPlan trainingPlan = ((RunnerAndroidApplication) this.getApplication()).getTrainingPlan();

    // Fastest starts at Double.MAX_VALUE so that the first positive time wins, and longest starts
    // at 0.0 so that only positive distances count. Every getDistance and getTime call receives
    // the same fixed arguments, so the results are compared on one basis.
    double fastestTime = Double.MAX_VALUE, longesrDistance = 0.0;
    double weeklyMileage = 35.0, persent = 0.0;

    for (int i = 0; i < trainingPlan.getWorkoutCount(); i++)
    {
      // Take workout
      Workout workout = trainingPlan.getWorkout(i);
      for (int j = 0; j < workout.getRuns().size(); j++)
      {
        // Only workouts of type 3 take part. Each of their runs is compared, but the index stored
        // is the workout's own, matching its planned row position.
        if (workout.getType() == 3)
        {
          double distance = workout.getRun(j).getDistance(this, 2, false, (float) weeklyMileage, (float) persent);
          if (distance > longesrDistance)
          {
            longesrDistance = distance;
            longestIndex = i;
          }

          // Also update the fastest time
          double time = workout.getRun(j).getTime(this, 2, false, (float) weeklyMileage, (float) persent);
          // Zero or negative times are skipped, so a run without a recorded time cannot become the
          // fastest.
          if (time > 0.0 && time < fastestTime)
          {
            fastestTime = time;
            fastestIndex = i;
          }
        }
      }
    }

    // Also compute for the free run workouts
    int offset = trainingPlan.getWorkoutCount();
    // Free-run rows follow the planned rows, so their index is the planned workout count plus the
    // run index; with 30 planned workouts, free run 2 gets position 32.
    TrainingPlan freeRun = ((RunnerAndroidApplication) this.getApplication()).getFreeRunPlan();
    Workout workout = freeRun.getWorkout(0);
    for (int j = 0; j < workout.getRuns().size(); j++)
    {
      if (workout.getType() == 3)
      {
        double distance = workout.getRun(j).getDistance(this, 2, false, (float) weeklyMileage, (float) persent);
        if (distance > longesrDistance)
        {
          longesrDistance = distance;
          longestIndex = offset + j;
        }

        // Also update the fastest time
        double time = workout.getRun(j).getTime(this, 2, false, (float) weeklyMileage, (float) persent);
        if (time > 0.0 && time < fastestTime)
        {
          fastestTime = time;
          fastestIndex = offset + j;
        }
      }
    }
  }

  /**
   * When signed out, the run is removed only on the device. When signed in, a dialog asks about
   * the cloud: the yes label, on the negative button, also dispatches a cloud delete, while the no
   * label, on the positive button, deletes on the device only. Every path then refreshes the list
   * and resets the report cache.
   */
  private void deleteWorkout(final int workoutIndex, final int runIndex)
  {
    final TrainingPlan trainingPlan = ((RunnerAndroidApplication) this.getApplication()).getTrainingPlan();
    final Workout workout = trainingPlan.getWorkout(workoutIndex);

    if (RunnerAndroidApplication.getCurrentUser() == null || !RunnerAndroidApplication.isSignedIn())
    {
      boolean delete = workout.deleteRun(this, runIndex);
      logAdapter.notifyDataSetChanged();
      reportAdapter.resetCache();

      Log.d("TabLogActivity", "Delete workoutdata: " + workoutIndex + " " + runIndex + " result: " + delete);
    }
    else
    {
      AlertDialog.Builder build = new AlertDialog.Builder(TabLogActivity.this);
      build.setTitle(getResources().getString(R.string.log_delete_cloud_title));
      build.setMessage(getResources().getString(R.string.log_delete_cloud_msg));
      build.setNegativeButton(R.string.log_details_dialog_delete_yes, new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // runIndex -1 comes from the delete-all choice in getView, so the cloud delete goes by
          // plan id and workout name.
          if (runIndex < 0)
          {
            WorkoutDispatcher.getInstance().deleteEnduranceWorkoutsForName(String.valueOf(trainingPlan.getId()),
                    workout.getName());
          }
          else
          {
            //Dispatch the call to delete workout from the cloud
            if (!TextUtils.isEmpty(workout.getRunAt(runIndex).getGuid()))
            {
              // Runs that have a guid are deleted by it; others fall back to plan id, workout name
              // and a one-based run number, so run index 0 is sent as 1.
              WorkoutDispatcher.getInstance().deleteEnduranceWorkoutByGuid(workout.getRunAt(runIndex).getGuid());
            }
            else
            {
              WorkoutDispatcher.getInstance().deleteEnduranceWorkout(String.valueOf(trainingPlan.getId()),
                      workout.getName(), runIndex + 1);
            }
          }

          // The device-side delete comes after the dispatch, which first reads the run's guid;
          // reversing the order would make getRunAt read a different run or none.
          boolean delete = workout.deleteRun(TabLogActivity.this, runIndex);
          TabLogActivity.this.logAdapter.notifyDataSetChanged();
          TabLogActivity.this.reportAdapter.resetCache();
          Log.d("TabLogActivity", "Delete workoutdata: " + workoutIndex + " " + runIndex + " result: " + delete);

        }
      });

      build.setPositiveButton(R.string.log_details_dialog_delete_no, new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          boolean delete = workout.deleteRun(TabLogActivity.this, runIndex);
          TabLogActivity.this.logAdapter.notifyDataSetChanged();
          TabLogActivity.this.reportAdapter.resetCache();
          Log.d("TabLogActivity", "Delete workoutdata: " + workoutIndex + " " + runIndex + " result: " + delete);
        }
      }).show();
    }
  }

  /**
   * Follows the same flow as deleteWorkout, but for a run index within the single free-run
   * workout, which has no delete-all case.
   */
  private void deleteFreeRunWorkout(final int index)
  {
    final TrainingPlan trainingPlan = ((RunnerAndroidApplication) this.getApplication()).getFreeRunPlan();
    final Workout workout = trainingPlan.getWorkout(0);

    if (RunnerAndroidApplication.getCurrentUser() == null || !RunnerAndroidApplication.isSignedIn())
    {
      boolean delete = workout.deleteRun(this, index);
      logAdapter.notifyDataSetChanged();
      reportAdapter.resetCache();

      Log.d("TabLogActivity", "Delete free run workoutdata: " + index + " result: " + delete);
    }
    else
    {
      AlertDialog.Builder build = new AlertDialog.Builder(TabLogActivity.this);
      build.setTitle(getResources().getString(R.string.log_delete_cloud_title));
      build.setMessage(getResources().getString(R.string.log_delete_cloud_msg));
      build.setNegativeButton(R.string.log_details_dialog_delete_yes, new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          //Dispatch the call to delete workout from the cloud
          if (!TextUtils.isEmpty(workout.getRunAt(index).getGuid()))
          {
            WorkoutDispatcher.getInstance().deleteEnduranceWorkoutByGuid(workout.getRunAt(index).getGuid());
          }
          else
          {
            WorkoutDispatcher.getInstance().deleteEnduranceWorkout(String.valueOf(trainingPlan.getId()),
                    workout.getName(), index + 1);
          }

          // Deleted on the device only after the guid was read for the cloud call, for the same
          // reason as in deleteWorkout.
          boolean delete = workout.deleteRun(TabLogActivity.this, index);
          TabLogActivity.this.logAdapter.notifyDataSetChanged();
          TabLogActivity.this.reportAdapter.resetCache();
          Log.d("TabLogActivity", "Delete free run workoutdata: " + index + " result: " + delete);
        }
      });

      build.setPositiveButton(R.string.log_details_dialog_delete_no, new DialogInterface.OnClickListener(){

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          boolean delete = workout.deleteRun(TabLogActivity.this, index);
          TabLogActivity.this.logAdapter.notifyDataSetChanged();
          TabLogActivity.this.reportAdapter.resetCache();
          Log.d("TabLogActivity", "Delete free run workoutdata: " + index + " result: " + delete);
        }
      }).show();
    }
  }

  /**
   * Without a signed-in user, only the refresh spinner is stopped, so a pull to refresh still
   * ends. Otherwise the guids of every run with data type 3, from all workouts of both plans, go
   * out in one call. The spinner then stays on until an onEvent handler stops it.
   */
  private void syncHighFives()
  {
    // Only sync when a user is signed in
    if (RunnerAndroidApplication.getCurrentUser() != null && RunnerAndroidApplication.isSignedIn())
    {
      // Collect the guids of the endurance runs
      ArrayList<String> fives = new ArrayList<String>();
      final TrainingPlan trainingPlan = RunnerAndroidApplication.getInstance().getTrainingPlan();
      for (int i = 0; i < trainingPlan.getWorkoutCount(); i++)
      {
        for (WorkoutRun run : trainingPlan.getWorkout(i).getRuns())
        {
          if (run.getData().getType() == 3)
          {
            fives.add(run.getData().getGuid());
          }
        }
      }
      final TrainingPlan freeRunPlan = RunnerAndroidApplication.getInstance().getFreeRunPlan();
      for (int i = 0; i < freeRunPlan.getWorkoutCount(); i++)
      {
        for (WorkoutRun run : freeRunPlan.getWorkout(i).getRuns())
        {
          if (run.getData().getType() == 3)
          {
            fives.add(run.getData().getGuid());
          }
        }
      }

      // Starts the spinner before dispatching, so that a fast response cannot stop it first.
      showRefreshing();
      CommentDispatcher.getInstance().syncCommentHighFiveTotals(fives, true);
    }
    else
    {
      hideRefreshing();
    }
  }

  /**
   * Stops the spinner for any response on the totals path, whatever the response contains.
   */
  public void onEvent(ApiResponseEvent event)
  {
    if ("/getCommentHighFiveTotals".equalsIgnoreCase(event.getPath()))
    {
      hideRefreshing();
    }
  }

  /**
   * On success, marks a reload as pending and restarts loader 0 so onLoadFinished reads the stored
   * totals again; an unsuccessful event only stops the spinner.
   */
  public void onEvent(HighFiveCommentTotalsEvent event)
  {
    Log.v("TabLogActivity", "onEvent " + event);

    hideRefreshing();

    if(event.isSuccess())
    {
      reloadPending = true;
      Log.v("TabLogActivity", "onEvent HighFiveCommentTotalsEvent notify reload");

      reloadLog();
    }
  }

  private void reloadLog()
  {
    getSupportLoaderManager().restartLoader(0, null, this);
  }


  /**
   * Resyncs when the event reports the community state as enabled; a disabled state changes
   * nothing.
   */
  public void onEvent(CommunityStateEvent event)
  {
    Log.v("TabLogActivity", "onEvent " + event);

    if(event.isEnabled())
    {
      syncHighFives();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Reads every row of high_five_comment_total; the id and args are not used, so every restart
    // runs the same query.
    final CommentTotalsLoader commentTotalsLoader = new CommentTotalsLoader(this, "select * from high_five_comment_total");
    return commentTotalsLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    List<HighFiveCommentTotal> cursorHighFiveTotals = new ArrayList<HighFiveCommentTotal>();

    // A null or empty cursor yields an empty list, and every row then shows zero counts.
    if(data != null && data.getCount() > 0)
    {
      data.moveToFirst();
      do
      {
        cursorHighFiveTotals.add(new HighFiveCommentTotal(data));

      } while(data.moveToNext());
    }

    // Replaces the reference rather than changing the list that rows might be reading.
    highFiveTotals = cursorHighFiveTotals;

    logAdapter.notifyDataSetChanged();
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Clears the totals and the pending flag, so onResume stops reloading until the next
    // successful sync.
    highFiveTotals = new ArrayList<HighFiveCommentTotal>();
    logAdapter.notifyDataSetChanged();
    reloadPending = false;
  }

  @Override
  public void onRefresh()
  {
    syncHighFives();
  }

  private void showRefreshing()
  {
    if (swipeRefreshLayout != null)
    {
      swipeRefreshLayout.setRefreshing(true);
    }
  }

  protected void hideRefreshing()
  {
    if (swipeRefreshLayout != null)
    {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  /* ************************************************************ */
  /* *********************** VIEW HOLDER ************************ */
  /* ************************************************************ */

  class LogItemHolder
  {
    /**
     * Row child views, stored as the row view's tag so that recycled rows skip the findViewById
     * lookups.
     */
    ImageView statusIcon;
    TextView titleText, summaryText, dateText;
    TextView highFiveText, commentText;
    Button deleteButton;
    View arrowIcon, itemMain;
  }

  /* ************************************************************ */
  /* ************************* ADAPTER ************************** */
  /* ************************************************************ */

  private class LogAdapter extends PinnedHeaderAdapter
  {
    private Context context;
    private DateFormat dateFormat;
    /**
     * Run count of the free-run workout; 0 makes the free-run section show its placeholder row.
     */
    private int freeRunCount = 0;
    /**
     * Count of workout-list entries that are not type 0; subtracting it from a position gives the
     * free-run index.
     */
    private int plannedCount = 0;

    /**
     * Sets up the same derived state that notifyDataSetChanged refreshes. It expects the free-run
     * plan and its workout 0 to exist, because it reads the run count without checks.
     */
    public LogAdapter(Context context, SectionItem[] items)
    {
      super(context, items);

      this.context = context;

      // Get locale date
      dateFormat = android.text.format.DateFormat.getDateFormat(TabLogActivity.this);

      // Take free run count
      freeRunCount = ((RunnerAndroidApplication) TabLogActivity.this.getApplication()).getFreeRunPlan()
              .getWorkout(0).getRunCount();

      // Cache the nr of planned workouts
      countPlannedWorkouts();

      // Compute fastest and longest time
      computeBestWorkouts();
    }

    /**
     * Replaces the parent's sections and section index with ones built from the current plans, so
     * row counts follow added or deleted runs.
     */
    private void refreshSections()
    {
      sections = buildSectionItems();
      sectionIndex = buildSectionIndex();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      LogItemHolder holder = null;

      // A recycled view that has no holder tag is treated as new and inflated again.
      if (convertView != null)
      {
        holder = (LogItemHolder) convertView.getTag();
      }

      if (convertView == null || holder == null)
      {
        holder = new LogItemHolder();
        convertView = LayoutInflater.from(context).inflate(R.layout.log_item_layout, parent, false);
        holder.statusIcon = (ImageView) convertView.findViewById(R.id.imageViewLogItemStatus);
        holder.titleText = (TextView) convertView.findViewById(R.id.textViewLogItemTitle);
        holder.summaryText = (TextView) convertView.findViewById(R.id.textViewLogItemSummary);
        holder.dateText = (TextView) convertView.findViewById(R.id.textViewLogItemDate);
        holder.deleteButton = (Button) convertView.findViewById(R.id.buttonLogItemDelete);
        holder.arrowIcon = convertView.findViewById(R.id.imageViewLogItemArrow);
        holder.itemMain = convertView.findViewById(R.id.viewItemMain);
        holder.highFiveText = (TextView) convertView.findViewById(R.id.textViewLogHighFive);
        holder.commentText = (TextView) convertView.findViewById(R.id.textViewLogComment);
        convertView.setTag(holder);
      }

      // Take training plan
      final TrainingPlan trainingPlan = ((RunnerAndroidApplication) TabLogActivity.this.getApplication()).getTrainingPlan();

      // Update status icon
      boolean bestRun = position == longestIndex || position == fastestIndex;
      // Best-run markers compare the raw adapter position with the indices computed in
      // computeBestWorkouts.
      if (bestRun)
      {
        holder.statusIcon.setImageResource(R.drawable.log_item_complete_best);
      }
      else
      {
        holder.statusIcon.setImageResource(R.drawable.log_item_complete);
      }

      // Arrow layer
      holder.arrowIcon.setVisibility(View.VISIBLE);

      // Compute freerun position
      if (position >= trainingPlan.getWorkoutCount())
      {
        // Positions at or beyond the planned workout count belong to the free-run section.
        TrainingPlan freerunPlan = ((RunnerAndroidApplication) TabLogActivity.this.getApplication()).getFreeRunPlan();

        // No free runs yet
        if (freeRunCount == 0)
        {
          // The placeholder row shows title text, zero counts and the empty icon, with no arrow or
          // delete button; tapping it offers to start a workout.
          holder.titleText.setText(R.string.freerun_log_no_runs);
          holder.titleText.setVisibility(View.VISIBLE);
          holder.summaryText.setText("");
          holder.deleteButton.setVisibility(View.GONE);
          holder.dateText.setVisibility(View.GONE);
          holder.statusIcon.setImageResource(R.drawable.log_item_empty);
          holder.arrowIcon.setVisibility(View.INVISIBLE);
          holder.highFiveText.setText("0");
          holder.commentText.setText("0");

          // Add overlay listener
          holder.itemMain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
              // Stop other dialogs
              if (deleteDialog != null)
              {
                deleteDialog.dismiss();
              }
              if (deleteAllDialog != null)
              {
                deleteAllDialog.dismiss();
              }
              if (notCompletedDialog != null)
              {
                notCompletedDialog.dismiss();
              }

              // Create dialog for the next workout
              AlertDialog.Builder build = new AlertDialog.Builder(TabLogActivity.this);
              build.setTitle(TabLogActivity.this.getResources()
                      .getString(R.string.log_list_dialog_not_complelted_title));
              build.setMessage(TabLogActivity.this.getResources()
                      .getString(R.string.log_list_dialog_not_complelted_msg));
              // Yes passes an intent to the main activity and switches it to tab 2, with the
              // planned workout count as the workout index; nothing happens if the parent is
              // another kind of activity.
              build.setPositiveButton(R.string.log_list_dialog_not_complelted_yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  if (getParent() instanceof RunnerAndroidMainActivity)
                  {
                    Intent completeIntent = new Intent();
                    completeIntent.putExtra("action", "tabworkout");
                    completeIntent.putExtra("workoutindex", trainingPlan.getWorkoutCount());
                    ((RunnerAndroidMainActivity) getParent()).setAttachedObject(completeIntent);
                    ((RunnerAndroidMainActivity) getParent()).getTabHost().setCurrentTab(2);
                  }
                }
              });
              build.setNegativeButton(R.string.log_list_dialog_not_complelted_no, null);
              notCompletedDialog = build.create();
              notCompletedDialog.show();
            }
          });
        }
        else
        {
          // Locate the correct run
          int index = position - plannedCount;
          // Copied to a final so that the listeners below capture it. With plannedCount 20,
          // position 22 reads free run 2.
          final int i = index;
          WorkoutRun run = freerunPlan.getWorkout(0).getRun(index);

          holder.titleText.setVisibility(View.GONE);
          holder.dateText.setVisibility(View.VISIBLE);

          // Date
          holder.dateText.setText(dateFormat.format(run.getData().getDate()));

          // Compute run stats
          boolean imperial = DistanceUnit.fromPreferences(TabLogActivity.this) == DistanceUnit.imperial;
          // The unit argument is 2 for imperial and 1 otherwise, matching the format string chosen
          // below; negative results are shown as 0.
          double distanceValue = run.getDistance(TabLogActivity.this,
                  imperial ? 2 : 1, false, 35.0f, 0.0f);
          if (distanceValue < 0.0)
          {
            distanceValue = 0.0;
          }
          holder.summaryText.setText(TabLogActivity
                  .this.getString(imperial ? R.string.format_distance_imperial : R.string.format_distance_metric,
                          (float) distanceValue));

          // Edit mode
          if (editMode)
          {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v)
              {
                AlertDialog.Builder build = new AlertDialog.Builder(TabLogActivity.this);
                build.setTitle(TabLogActivity.this.getResources()
                        .getString(R.string.log_details_dialog_delete_title));
                build.setMessage(TabLogActivity.this.getResources()
                        .getString(R.string.log_details_dialog_delete_msg));
                // As in the other delete dialogs, the yes label sits on the negative button and
                // the no label on the positive one.
                build.setNegativeButton(R.string.log_details_dialog_delete_yes, new DialogInterface.OnClickListener(){
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    deleteFreeRunWorkout(i);
                    logAdapter.notifyDataSetChanged();
                  }
                });

                build.setPositiveButton(R.string.log_details_dialog_delete_no, null);
                deleteDialog = build.create();
                deleteDialog.show();
              }
            });
          }
          else
          {
            holder.deleteButton.setVisibility(View.GONE);
          }

          holder.itemMain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
              // Opens details for free run i with request code 101; the result comes back through
              // onActivityResult, which reloads the totals.
              WorkoutLogDetailsActivity.startFreeRunDetails(TabLogActivity.this, i, 101);
            }
          });

          // Find the matching highfivetotal
          int commentCount = 0;
          int highFiveCount = 0;
          // Only the first total with a matching guid is counted; runs without a guid keep zero
          // counts.
          if (highFiveTotals != null && !TextUtils.isEmpty(run.getData().getGuid()))
          {
            for (HighFiveCommentTotal total : highFiveTotals)
            {
              if (run.getData().getGuid().equals(total.getGuid()))
              {
                highFiveCount += total.getHighFiveCount();
                commentCount += total.getCommentCount();
                break;
              }
            }
          }
          holder.highFiveText.setText(String.valueOf(highFiveCount));
          holder.commentText.setText(String.valueOf(commentCount));
        }
      }
      // Normal workout
      else
      {
        // Planned rows use the adapter position directly as the workout index.
        final Workout workout = trainingPlan.getWorkout(position);
        final int nRun = workout.getRunCount();
        if (nRun > 0)
        {
          int runCount = nRun;
          // Several runs show a run count with no date; a single run shows its date and distance.
          if (nRun > 1)
          {
            holder.dateText.setVisibility(View.GONE);
            holder.summaryText.setText(getResources().getString(R.string.log_runs, String.valueOf(runCount)));
          }
          else
          {
            holder.dateText.setVisibility(View.VISIBLE);

            // Date
            holder.dateText.setText(dateFormat.format(workout.getRun(0).getData().getDate()));

            // Compute run stats
            boolean imperial = DistanceUnit.fromPreferences(TabLogActivity.this) == DistanceUnit.imperial;
            double distanceValue = workout.getRun(0).getDistance(TabLogActivity.this,
                    imperial ? 2 : 1, false, 35.0f, 0.0f);
            if (distanceValue < 0.0)
            {
              distanceValue = 0.0;
            }
            holder.summaryText.setText(TabLogActivity.this
                    .getString(imperial ? R.string.format_distance_imperial : R.string.format_distance_metric,
                            (float) distanceValue));
          }

          // Edit mode
          if (editMode)
          {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v)
              {
                // Stop other dialogs
                if (deleteAllDialog != null)
                {
                  deleteAllDialog.dismiss();
                }
                if (deleteDialog != null)
                {
                  deleteDialog.dismiss();
                }
                if (notCompletedDialog != null)
                {
                  notCompletedDialog.dismiss();
                }

                // Create delete dialog
                if (nRun == 1)
                {
                  // A single run is confirmed and then deleted as run 0.
                  AlertDialog.Builder build = new AlertDialog.Builder(TabLogActivity.this);
                  build.setTitle(TabLogActivity.this.getResources()
                          .getString(R.string.log_details_dialog_delete_title));
                  build.setMessage(TabLogActivity.this.getResources()
                          .getString(R.string.log_details_dialog_delete_msg));
                  build.setNegativeButton(R.string.log_details_dialog_delete_yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      deleteWorkout(position, 0);
                    }
                  });

                  build.setPositiveButton(R.string.log_details_dialog_delete_no, null);
                  deleteDialog = build.create();
                  deleteDialog.show();
                }
                else
                {
                  // With several runs, the delete-all dialog passes -1 to deleteWorkout, which
                  // deletes the whole workout's runs by name in the cloud.
                  AlertDialog.Builder build = new AlertDialog.Builder(TabLogActivity.this);
                  build.setTitle(TabLogActivity.this.getResources()
                          .getString(R.string.log_list_dialog_delete_all_title));
                  build.setMessage(TabLogActivity.this.getResources()
                          .getString(R.string.log_list_dialog_delete_all_msg));
                  build.setNegativeButton(R.string.log_list_dialog_delete_all_ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      deleteWorkout(position, -1);
                    }
                  });
                  build.setPositiveButton(R.string.log_list_dialog_delete_all_cancel, null);
                  deleteDialog = build.create();
                  deleteDialog.show();
                }
              }
            });
          }
          else
          {
            holder.deleteButton.setVisibility(View.GONE);
          }

          holder.itemMain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
              // Details are opened by workout id rather than by position.
              WorkoutLogDetailsActivity.startWorkoutDetails(TabLogActivity.this, workout.getId(), 101);
            }
          });

          int commentCount = 0;
          int highFiveCount = 0;
          // Find the matching highfivetotal
          if (highFiveTotals != null)
          {
            // Adds every matching total across all of the workout's runs that have data type 3 and
            // a guid, so three shared runs show their combined counts.
            for (WorkoutRun run : workout.getRuns())
            {
              if (run.getData().getType() == 3 &&
                      !TextUtils.isEmpty(run.getData().getGuid()))
              {
                for (HighFiveCommentTotal total : highFiveTotals)
                {
                  if (run.getData().getGuid().equals(total.getGuid()))
                  {
                    highFiveCount += total.getHighFiveCount();
                    commentCount += total.getCommentCount();
                  }
                }
              }
            }
          }
          holder.highFiveText.setText(String.valueOf(highFiveCount));
          holder.commentText.setText(String.valueOf(commentCount));
        }
        // No runs
        else
        {
          // A workout with no runs shows the empty state, and tapping it offers to start that
          // workout.
          holder.summaryText.setText("");
          holder.deleteButton.setVisibility(View.GONE);
          holder.dateText.setVisibility(View.GONE);
          holder.statusIcon.setImageResource(R.drawable.log_item_empty);
          holder.arrowIcon.setVisibility(View.INVISIBLE);
          holder.highFiveText.setText("0");
          holder.commentText.setText("0");

          holder.itemMain.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
              if (deleteDialog != null)
              {
                deleteDialog.dismiss();
              }

              if (notCompletedDialog != null)
              {
                notCompletedDialog.dismiss();
              }

              // Create dialog for the next workout
              AlertDialog.Builder build = new AlertDialog.Builder(TabLogActivity.this);
              build.setTitle(TabLogActivity.this.getResources()
                      .getString(R.string.log_list_dialog_not_complelted_title));
              build.setMessage(TabLogActivity.this.getResources()
                      .getString(R.string.log_list_dialog_not_complelted_msg));
              build.setPositiveButton(R.string.log_list_dialog_not_complelted_yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  if (getParent() instanceof RunnerAndroidMainActivity)
                  {
                    Intent completeIntent = new Intent();
                    completeIntent.putExtra("action", "tabworkout");
                    // Here the workout id, not the position, is passed as the workout index.
                    completeIntent.putExtra("workoutindex", workout.getId());
                    ((RunnerAndroidMainActivity) getParent()).setAttachedObject(completeIntent);
                    ((RunnerAndroidMainActivity) getParent()).getTabHost().setCurrentTab(2);
                  }
                }
              });
              build.setNegativeButton(R.string.log_list_dialog_not_complelted_no, null);

              notCompletedDialog = build.create();
              notCompletedDialog.show();
            }
          });
        }

        // Show the section title
        holder.titleText.setVisibility(View.VISIBLE);
        // Maps the position back into the workout list, which also contains the section-title
        // entries. A row at position p in section s sits at list index s + p + 1: for [T, a, b, T,
        // c], position 2 (c) is in section 1 and reads index 4.
        holder.titleText.setText(
                trainingPlan.getWorkoutList(TabLogActivity.this).get(getSectionForPosition(position) + position + 1).getTitle());
      }

      // Lets the parent adapter bind this position's section header on the row view.
      bindSectionHeader(convertView, position);

      return convertView;
    }

    /**
     * Row taps are handled by the listeners set on itemMain in getView, so this handler stays
     * empty.
     */
    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    /**
     * Counts the workout-list entries whose type is not 0, which are the non-title entries
     * buildSectionItems turns into rows.
     */
    private void countPlannedWorkouts()
    {
      plannedCount = 0;
      WorkoutList workouts = ((RunnerAndroidApplication) TabLogActivity.this.getApplication()).getTrainingPlan()
              .getWorkoutList(TabLogActivity.this);
      for (int i = 0; i < workouts.size(); i++)
      {
        if (workouts.get(i).getType() == 0)
        {
          continue;
        }
        plannedCount++;
      }
    }

    /**
     * Rebuilds sections, date format, free-run count, planned count and best runs before the
     * parent notifies the list. Sections must be replaced before super is called so the list reads
     * the new counts.
     */
    @Override
    public void notifyDataSetChanged()
    {
      // Rebuild the sections
      refreshSections();

      // Read again so that a change to the system date format takes effect.
      dateFormat = android.text.format.DateFormat.getDateFormat(TabLogActivity.this);

      // Take free run count
      freeRunCount = ((RunnerAndroidApplication) TabLogActivity.this.getApplication()).getFreeRunPlan()
              .getWorkout(0).getRunCount();

      // Cache the nr of planned workouts
      countPlannedWorkouts();

      // Compute fastest and longest time
      computeBestWorkouts();

      // Notify the parrent adapter
      super.notifyDataSetChanged();
    }
  }

  /* ************************************************************ */
  /* *********************** GALLERY VIEW *********************** */
  /* ************************************************************ */

  public class ReportPagerAdapter extends BaseAdapter
  {
    /**
     * Set in getView just before a page is built; buildStatusView relies on it having been set.
     */
    private TrainingPlan workoutPlan;

    @Override
    public int getCount()
    {
      // Fixed at three pages, status, distance chart and pace chart, matching the three slide
      // dots.
      return 3;
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0L;
    }

    /**
     * Returns the cached page when one exists, otherwise builds and caches it; convertView is
     * never reused. Page 0 moves through three states. First the live status view is returned and
     * cached. On the next request its drawing cache is copied into an ImageView, which replaces
     * it, and reportCacheReady is set. Once ready, a null or recycled bitmap makes it rebuild the
     * live view and clear the flag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Guard
      if (reportViewCache == null)
      {
        reportViewCache = new SparseArray<View>();
      }

      // Check if a cached view was available
      View generateView = null;
      if (reportViewCache.size() > position && reportViewCache.get(position) != null)
      {
        generateView = reportViewCache.get(position);

        // Check for a fallback
        if (position == 0 && generateView != null)
        {
          if (!reportCacheReady)
          {
            // Generate cache only if status view is not yet rendered
            generateView.setDrawingCacheEnabled(true);
            generateView.buildDrawingCache();
            reportBitmap = generateView.getDrawingCache();

            // getDrawingCache can return null, for example before the view has been laid out; the
            // live view is then returned and the snapshot is tried again on the next request.
            if (reportBitmap != null)
            {
              // Build image view
              View imageCache = layoutInflater.inflate(R.layout.log_report_viewcache, null);
              ImageView imageView = (ImageView) imageCache.findViewById(R.id.imageViewCache);
              imageView.setImageBitmap(reportBitmap);
              generateView = imageCache;

              // Appending at an existing key replaces the page stored there.
              reportViewCache.append(0, imageCache);
              reportCacheReady = true;
            }
          }
          else if (reportBitmap == null || reportBitmap.isRecycled())
          {
            // Rebuild the whole view
            generateView = buildStatusView();
            reportViewCache.append(0, generateView);

            // Reset the cache
            reportCacheReady = false;
          }
        }
      }
      else
      {
        // workoutPlan is only assigned on this path, before any page is built.
        workoutPlan = ((RunnerAndroidApplication) TabLogActivity.this.getApplication()).getTrainingPlan();

        // Generate view
        if (position == 0)
        {
          generateView = buildStatusView();
        }
        else if (position == 1)
        {
          generateView = buildGraphView(false);
        }
        else if (position == 2)
        {
          generateView = buildGraphView(true);
        }

        // Add to cache
        reportViewCache.append(position, generateView);
      }

      return generateView;
    }

    /* ************************************************************ */
    /* *********************** STATUS VIEW ************************ */
    /* ************************************************************ */

    private View buildStatusView()
    {
      // Inflate view
      View statusView = layoutInflater.inflate(R.layout.log_report_status, null);

      // Shows completed workouts against the total, the count remaining, and the distance and
      // duration sums gathered below.
      int totalWorkoutCount = workoutPlan.getWorkoutCount();
      int completedWorkoutCount = workoutPlan.getCompletedCount();

      ((TextView) statusView.findViewById(R.id.textViewDayAmount)).setText(String.valueOf(completedWorkoutCount));
      ((TextView) statusView.findViewById(R.id.textViewDayTotal)).setText(String.valueOf(totalWorkoutCount));

      ((TextView) statusView.findViewById(R.id.textViewLeftWorkouts)).setText(
              getResources().getString(R.string.workout_left_togo,
                      String.valueOf(totalWorkoutCount - completedWorkoutCount)));

      // Set the progress bar
      ProgressBarLite progressBar = (ProgressBarLite) statusView.findViewById(R.id.progressBar);

      progressBar.setProgress(totalWorkoutCount, completedWorkoutCount);

      boolean imperial = DistanceUnit.fromPreferences(TabLogActivity.this) == DistanceUnit.imperial;

      double totalDistance = 0, totalDuration = 0;
      boolean hasRun = false;

      // Take only the very last workout
      for (int i = 0; i < workoutPlan.getWorkoutCount(); i++)
      {
        // Take workout
        Workout workout = workoutPlan.getWorkout(i);

        // Scans each planned workout from its last run and stops at the first run of type 3, so
        // only that run counts; a workout with no such run adds nothing.
        for (int j = workout.getRuns().size() - 1; j >= 0; j--)
        {
          if (workout.getRunAt(j).getType() == 3)
          {
            totalDistance = totalDistance + workout.getRun(j)
                    .getDistance(TabLogActivity.this,
                            imperial ? 2 : 1, false, 35.0f, 0.0f);
            totalDuration = totalDuration + workout.getRun(j).getData().getDuration();
            hasRun = true;
            break;
          }
        }
      }

      // Also add the distance from the separate free run plan
      TrainingPlan freeRunPlan = RunnerAndroidApplication.getInstance().getFreeRunPlan();
      Workout freeRun = freeRunPlan.getWorkout(0);
      // The free-run loop has no break, so every free run of type 3 is added.
      for (int j = freeRun.getRuns().size() - 1; j >= 0; j--)
      {
        if (freeRun.getRunAt(j).getType() == 3)
        {
          totalDistance = totalDistance + freeRun.getRun(j)
                  .getDistance(TabLogActivity.this,
                          imperial ? 2 : 1, false, 35.0f, 0.0f);
          totalDuration = totalDuration + freeRun.getRun(j).getData().getDuration();
          hasRun = true;
        }
      }

      // Total distance and time
      if (hasRun)
      {
        // A negative sum is shown as 0.00 rather than as a negative distance.
        if (totalDistance >= 0.0)
        {
          ((TextView) statusView.findViewById(R.id.textViewDistance)).setText(String.format("%.1f", totalDistance));
        }
        else
        {
          ((TextView) statusView.findViewById(R.id.textViewDistance)).setText("0.00");
        }

        if (imperial)
        {
          ((TextView) statusView.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_miles);
        }
        else
        {
          ((TextView) statusView.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_km);
        }

        // The duration is divided by 1000 before it is split into parts. For example, 5,025,000
        // becomes 5025 seconds and is shown as 01:23:45.
        totalDuration /= 1000.0;

        // The int cast binds before the division, so each part is truncated to whole hours,
        // minutes and seconds.
        int totalHours = (int) totalDuration / 3600;
        int totalMinutes = (int) (totalDuration - totalHours * 3600) / 60;
        int totalSeconds = (int) (totalDuration - totalHours * 3600 - totalMinutes * 60);

        ((TextView) statusView.findViewById(R.id.textViewTotalTime))
                .setText(String.format("%02d:%02d:%02d", totalHours, totalMinutes, totalSeconds));
      }
      else
      {
        ((TextView) statusView.findViewById(R.id.textViewDistance)).setText("0.00");
        if (imperial)
        {
          ((TextView) statusView.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_miles);
        }
        else
        {
          ((TextView) statusView.findViewById(R.id.textViewDistanceUnit)).setText(R.string.util_km);
        }
        ((TextView) statusView.findViewById(R.id.textViewTotalTime)).setText("00:00:00");
      }

      return statusView;
    }

    /* ************************************************************ */
    /* ************************ GRAPH VIEW ************************ */
    /* ************************************************************ */

    private View buildGraphView(boolean time)
    {
      // Inflate view
      View graphView = layoutInflater.inflate(R.layout.log_report_graph, null);

      // Fill the view
      fillGraphView(time, graphView);

      // Returns a freshly inflated chart page, which getView caches by position.
      return graphView;
    }

    /**
     * Builds one point for each planned workout: the last run of type 3 supplies its distance, or
     * its time divided by 60, and a workout with no such run supplies 0. Points are grouped in
     * threes labelled W1, W2 and so on.
     */
    private void fillGraphView(boolean time, View graphView)
    {
      ActiveRunnerChart graph = (ActiveRunnerChart) graphView.findViewById(R.id.activeRunnerChart);
      List<ActiveRunnerChart.ChartGroup> groups = new ArrayList<ActiveRunnerChart.ChartGroup>();
      TrainingPlan workoutPlan = ((RunnerAndroidApplication) TabLogActivity.this.getApplication()).getTrainingPlan();

      // Goal distance in the display unit
      boolean imperial = DistanceUnit.fromPreferences(TabLogActivity.this) == DistanceUnit.imperial;
      // A mile is 1609.344 metres, so the plan's total becomes miles or kilometres to match the
      // chart's unit label.
      float goalDistance = (float) (workoutPlan.getTotalDistance() /
              (imperial ? 1609.344 : 1000.0));

      // Setup chart unit label
      String unitLabel = null;
      if (time)
      {
        unitLabel = TabLogActivity.this
                .getString(imperial ? R.string.graph_unit_pace_imperial : R.string.graph_unit_pace_metric);
      }
      else
      {
        unitLabel = TabLogActivity.this
                .getString(imperial ? R.string.graph_unit_distance_imperial : R.string.graph_unit_distance_metric);
      }
      graph.setUnitLabel(unitLabel);

      // Setup initial values and minimum value
      if (time)
      {
        // Time charts start empty; distance charts also receive the weekly values and the goal
        // distance.
        graph.clear();
        graph.setMinValue(10.0f);
      }
      else
      {
        graph.setData(workoutPlan.getWeekValues(), goalDistance);
        graph.setMinValue(5.0f);
      }

      // Adde the groups
      ActiveRunnerChart.ChartGroup group = graph.new ChartGroup(String.format("W%d", 1));
      int groupIndex = 1;
      for (int i = 0; i < workoutPlan.getWorkoutCount(); i++)
      {
        // Take workout
        Workout workout = workoutPlan.getWorkout(i);

        // Take only the very last workout
        boolean drawn = false;
        for (int j = workout.getRuns().size() - 1; j >= 0; j--)
        {
          // Only show endurance workouts
          if (workout.getRunAt(j).getType() == 3)
          {
            // Time
            if (time)
            {
              // Calculate pace in minutes
              float pace = (float) workout.getRun(j).getTime(TabLogActivity.this,
                      imperial ? 2 : 1, false, 35.0f, 0.0f)
                      / 60.0f;
              group.getPoints().add(graph.new ChartPoint(pace));
            }
            // Distance
            else
            {
              float distance = (float) workout.getRun(j).getDistance(TabLogActivity.this,
                      imperial ? 2 : 1, false, 35.0f, 0.0f);
              group.getPoints().add(graph.new ChartPoint(distance));
            }

            drawn = true;
            break;
          }
        }

        // Add a zero
        if (!drawn)
        {
          group.getPoints().add(graph.new ChartPoint(0.0f));
        }

        // Ad the new group?
        if ((i + 1) % 3 == 0)
        {
          // A group is stored after every third workout. With 7 workouts, W1 and W2 are stored,
          // and the seventh point sits in W3, which is not added to groups.
          groups.add(group);
          group = graph.new ChartGroup(String.format("W%d", ++groupIndex));
        }
      }

      // Hands the chart only the groups collected in the loop.
      graph.setGroups(groups);
    }

    /**
     * Called after deletes: empties the page cache and asks the gallery to rebuild the pages from
     * current plan data.
     */
    public void resetCache()
    {
      // Clear the cache and force a refresh
      reportViewCache = new SparseArray<View>();

      this.notifyDataSetChanged();
    }
  }
}
