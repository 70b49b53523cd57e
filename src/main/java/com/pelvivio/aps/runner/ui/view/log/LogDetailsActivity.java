/*
 * Shows the recorded runs of one workout as swipeable pages, each backed by a
 * LogDetailsRunDataFragment, with the selected run's route highlighted on a map above. onCreate
 * loads the workout from the plan store or the free-run store, configureMap builds the page
 * entries and dot indicators, and setUpMapIfNeeded draws one polyline group per page once the map
 * exists; onCameraReady then derives one camera update per page. Page selection and deletion
 * restyle the polylines and move the camera by page index, so pageEntries, polylines and
 * cameraPositions must stay aligned on that index. High-five and comment totals arrive through a
 * cursor loader and are pushed into each fragment.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cloud.BubbleCounter;
import cloud.HighFiveLoader;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.LoginEvent;
import com.pelvivio.aps.runner.eventbus.WorkoutCloudDataChangedEvent;
import com.pelvivio.aps.runner.exception.MissingFacebookAppException;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.model.dispatchers.CommentDispatcher;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.pelvivio.aps.runner.model.location.RouteUtils;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.base.ActivityHelper;
import com.pelvivio.aps.runner.ui.view.base.BaseMapActivity;
import com.pelvivio.aps.runner.ui.view.base.DefaultActivityHelper;
import com.pelvivio.aps.runner.ui.view.community.CommentHighFiveListActivity;
import com.pelvivio.aps.runner.ui.view.workout.DistanceEntryActivity;
import com.pelvivio.aps.runner.ui.view.workout.UpdateWorkoutCommentsActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.ui.widget.WidgetShare;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import sync.SyncManager;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import workouts.RunRoute;
import workouts.RunSummary;
import app.data.Workout;
import workouts.WorkoutRun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogDetailsActivity extends BaseMapActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ActivityHelper.Listener
{
    /**
     * Read from EXTRA_WORKOUT_DATA_INDEX with a default of -1; configureMap gives a page to every
     * qualifying run while it is negative, and otherwise only to the run whose data index equals
     * it.
     */
    private int workoutDataIndex;
    private Trainer planStore;

    /**
     * Pairs a page's fragment with the position of its run in the workout's run list. Page order
     * and run order differ because configureMap walks the runs from last to first, so code must
     * translate a page index through this entry before touching run data.
     */
    class PageEntry
    {
        LogDetailsRunDataFragment fragment;
        int index;

        public PageEntry(LogDetailsRunDataFragment fragment, int index)
        {
            this.fragment = fragment;
            this.index = index;
        }

        /**
         * captureSnapshot turns the edit control off while it draws the screen into a bitmap and
         * turns it back on afterwards; a null fragment is ignored.
         */
        void setPageActive(boolean active)
        {
            if (fragment != null)
            {
                fragment.setEditVisible(active);
            }
        }
    }

    /**
     * Serves fragments straight from pageEntries and also acts as the pager's page-change
     * listener, keeping the dots, the polyline styles and the camera in step with the selected
     * page.
     */
    private class LogPagerAdapter extends FragmentStatePagerAdapter implements
            ViewPager.OnPageChangeListener
    {
        public LogPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            return pageEntries.get(i).fragment;
        }

        @Override
        public int getCount()
        {
            return pageEntries.size();
        }

        /**
         * POSITION_NONE makes the pager drop and re-request every fragment on
         * notifyDataSetChanged, which removeWorkout and refreshPage rely on after pageEntries is
         * rebuilt or a fragment's data is replaced.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int buttonLeft, float scrollOffset, int arg2)
        {
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
         */
        @Override
        public void onPageSelected(int index)
        {
            Log.i("LogDetailsActivity", "onPageSelected " + index);

            // Runs before currentPage changes so the outgoing page's camera view is stored under
            // that page's own index.
            saveCamera2(currentPage);

            // Must be assigned before redrawPolylines, which marks as active the group whose index
            // equals currentPage.
            currentPage = index;

            // update activity_point
            for (int i = 0; i < pointViews.size(); i++)
            {
                // Exactly one dot, the one at the new page index, ends up selected.
                if (i == index)
                {
                    pointViews.get(i).setSelected(true);
                }
                else
                {
                    pointViews.get(i).setSelected(false);
                }
            }

            redrawPolylines();
            // Jumps without animation, so cameraAnimationLevel is not raised and the next
            // saveCamera2 call is not skipped.
            moveCamera(currentPage, false);
        }
    }

    private ViewPager viewPager;
    /**
     * Index into pageEntries, pointViews, polylines and cameraPositions; it is a page index, not a
     * run index.
     */
    private int currentPage = 0;
    /**
     * Page whose distance or comments editor was launched from setupPage; -1 means none.
     * onActivityResult refreshes that page and resets it to -1.
     */
    private int pendingResultPage = -1;

    private LinearLayout pointContainer;
    private LayoutInflater layoutInflater;
    private ArrayList<PageEntry> pageEntries;
    private ActivityHelper helper;
    private ArrayList<View> pointViews;
    /**
     * True when the routes must be built or rebuilt; setUpMapIfNeeded clears it once it has drawn
     * them.
     */
    private boolean polylinesPending;

    private RotateAnimation collapseArrowAnimation;
    private RotateAnimation expandArrowAnimation;
    private LogPagerAdapter pagerAdapter;

    private View arrowButton;
    private View treadmillLayout;
    private View mapLayout;
    private View arrowLayout;
    private WidgetShare shareWidget;

    private Workout workoutData;
    /**
     * One entry per page in page order; an entry is null when the run has no route segments, and
     * inside an entry a segment with fewer than two points is held as a null polyline.
     */
    private ArrayList<List<Polyline>> polylines;
    /**
     * Same shape as polylines but filled only when devMapEnabled, holding the unfiltered raw
     * route.
     */
    private ArrayList<List<Polyline>> debugPolylines;
    /**
     * Rebuilt in onCameraReady with one update per polyline group; saveCamera2 may replace an
     * empty entry with the camera position the map was showing.
     */
    private ArrayList<CameraUpdate> cameraPositions;

    private boolean freeRun;
    private int freeRunIndex;

    /**
     * Pixel heights read from dimension resources in onCreate; the splits panel animates between
     * them.
     */
    private int expandedHeight = 0;
    private int collapsedHeight = 0;
    private boolean panelExpanded = false;
    private int animationDuration = 0;

    /**
     * trackOffset and filterThreshold are passed to every route-segment and distance call so the
     * drawn route and the measured distance use the same filtering.
     */
    private float trackOffset = 0.0f;
    private float filterThreshold = 35.0f;
    private Dialog deleteDialog;

    /**
     * Counts camera animations still in flight; saveCamera2 refuses to store a position while it
     * is above zero, so an intermediate frame of an animation is never saved.
     */
    private int cameraAnimationLevel = 0;

    @Override
    protected int showUpdatePrompt()
    {
        return R.layout.log_details_layout;
    }

    /**
     * Read once in onCreate from the plan store.
     */
    private int trainingPlanIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The helper reports login and sharing results back through the Listener methods below and
        // is released in onDestroy.
        helper = new DefaultActivityHelper(this);
        helper.setListener(this);

        layoutInflater = getLayoutInflater();
        trainingPlanIndex = ((RunnerAndroidApplication) getApplication()).getPlanStore()
                .getTrainingPlanIndex();

        planStore = ((RunnerAndroidApplication) getApplication()).getTrainer();


        // Free-run mode takes its workout from the free-run store and shows only the run at
        // EXTRA_FREE_RUN_INDEX.
        freeRun = getIntent().getBooleanExtra("EXTRA_FREE_RUN", false);
        freeRunIndex = getIntent().getIntExtra("EXTRA_FREE_RUN_INDEX", 0);

        workoutDataIndex = getIntent().getIntExtra("EXTRA_WORKOUT_DATA_INDEX", -1);
        // In plan mode the workout is looked up in the plan store by EXTRA_WORKOUT_INDEX; in
        // free-run mode workout 0 of the free-run store is always used.
        if (!freeRun)
        {
            workoutData = ((RunnerAndroidApplication) getApplication()).getPlanStore()
                    .getWorkout(getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        }
        else
        {
            workoutData = ((RunnerAndroidApplication) getApplication()).getFreeRunStore()
                    .getWorkout(0);
        }

        // finish() only schedules closing the activity; the setup below still executes.
        if (workoutData.getRunCount() == 0)
        {
            // no data saved for this workout - go back
            finish();
        }

        //FlurryInfo
        Map<String, String> params = new HashMap<String, String>();
        // Analytics parameters are the workout index and the plan GUID of whichever store matches
        // the current mode.
        params.put("index", String.valueOf(workoutData.getIndex()));
        params.put(
                "trainingPlanId",
                freeRun ? RunnerAndroidApplication.getInstance().getFreeRunStore().getPlanGuid() :
                        RunnerAndroidApplication.getInstance().getPlanStore().getPlanGuid());

        FlurryAgent.logEvent("JOURNAL_VIEW_WORKOUT", params);

        treadmillLayout = findViewById(R.id.viewTreadmillLayout);
        mapLayout = findViewById(R.id.viewMapLayout);
        arrowLayout = findViewById(R.id.layout_btn_arrow);

        shareWidget = (WidgetShare) findViewById(R.id.viewShare);
        // The share widget starts disabled, and onShareRequested disables it again while a capture
        // is in progress.
        shareWidget.setShareEnabled(false);

        // A share request from the widget leads to onShareRequested, which captures the map or the
        // treadmill layout into an image.
        shareWidget.setOnShareListener(new WidgetShare.OnShareListener()
        {
            @Override
            public void onShare()
            {
                onShareRequested();
            }
        });

        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
        actionBar.clear();
        actionBar.setCenterText(workoutData.getName());
        actionBar.addRightButton(R.drawable.ic_social_share, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shares the run behind the current page, falling back to run 0 when there are no
                // pages or currentPage is out of range.
                int index = 0;
                if (pageEntries != null && currentPage < pageEntries.size())
                {
                    index = pageEntries.get(currentPage).index;
                }
                shareWidget.share(workoutData.getIndex(), index, null, freeRun);
            }
        });

        actionBar.addLeftButton(R.drawable.ic_content_discard, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The run index is fixed when the prompt opens, so the run shown at click time is
                // the one deleted even if the user swipes before confirming.
                final int execIndexToDelte = pageEntries != null &&
                        currentPage < pageEntries.size() ? pageEntries.get(currentPage).index : 0;

                // Dismissing any earlier prompt keeps at most one delete dialog on screen.
                if (deleteDialog != null)
                {
                    deleteDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(LogDetailsActivity.this);
                builder.setTitle(
                        getResources().getString(R.string.log_details_dialog_delete_title));
                builder.setMessage(getResources().getString(R.string.log_details_dialog_delete_msg));
                // The negative button carries the "yes" label and the positive button the "no"
                // label, so the deletion runs from the negative callback.
                builder.setNegativeButton(R.string.log_details_dialog_delete_yes,
                        new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {

                                // currentPage is read when the user confirms, while the run index
                                // was captured when the prompt opened.
                                confirmDeleteWorkout(execIndexToDelte, currentPage);

                            }
                        });
                // A null listener means "no" just dismisses the dialog.
                builder.setPositiveButton(R.string.log_details_dialog_delete_no, null);
                deleteDialog = builder.create();
                deleteDialog.show();
            }
        });

        // pager for segment list
        pointContainer = (LinearLayout) findViewById(R.id.viewPointContainer);

        // Resets the shared SyncManager instance before the pages are built.
        resetSyncState();

        // Must run before the pager is set up, because the adapter reads pageEntries and the dot
        // selection below reads pointViews.
        configureMap();

        polylines = new ArrayList<List<Polyline>>();
        debugPolylines = new ArrayList<List<Polyline>>();
        cameraPositions = new ArrayList<CameraUpdate>();
        // Marks the routes for building; setUpMapIfNeeded near the end of onCreate draws them only
        // if the map is already available.
        polylinesPending = true;

        // add adapter and pageChange listener
        viewPager = (ViewPager) findViewById(R.id.vPager);
        pagerAdapter = new LogPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        currentPage = 0;
        // The adapter itself receives page changes, so swiping drives onPageSelected above.
        viewPager.setOnPageChangeListener(pagerAdapter);
        // Dot 0 exists only if configureMap made at least one page; with no page the activity is
        // closed instead.
        if (pointViews.isEmpty())
        {
            finish();
        }
        else
        {
            pointViews.get(0).setSelected(true);
        }

        // configure arrow
        expandedHeight = (int) getResources()
                .getDimension(R.dimen.log_details_height);
        collapsedHeight = (int) getResources()
                .getDimension(R.dimen.log_details_min_height);

        // Duration in milliseconds is twice the height difference expressed in dp; with 300 px
        // expanded, 100 px collapsed and density 2 it is 2 * 200 / 2 = 200 ms.
        animationDuration = (int) (2 * (expandedHeight - collapsedHeight) / getResources()
                .getDisplayMetrics().density);

        // Turns the arrow from 0 to -180 degrees about its own centre; setFillAfter keeps the
        // final angle after the animation ends.
        expandArrowAnimation = new RotateAnimation(0.0f, -180.0f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandArrowAnimation.setDuration(animationDuration);
        expandArrowAnimation.setFillAfter(true);

        // Turns the arrow back from -180 to 0 degrees about its centre over the same duration.
        collapseArrowAnimation = new RotateAnimation(-180.0f, 0.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseArrowAnimation.setDuration(animationDuration);
        collapseArrowAnimation.setFillAfter(true);

        // One listener with empty callbacks is shared by both arrow animations.
        Animation.AnimationListener animationListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
            }
        };

        collapseArrowAnimation.setAnimationListener(animationListener);
        expandArrowAnimation.setAnimationListener(animationListener);

        arrowButton = findViewById(R.id.btnArrow);
        // panelExpanded starts false while the panel is at full height; the first tap collapses it
        // and sets the flag true, so a true flag here means the panel is collapsed and the next
        // tap expands it.
        arrowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // expand or collapse splitsPanel region on arrow click
                if (panelExpanded)
                {
                    expandPanel(viewPager, arrowButton);
                }
                else
                {
                    collapsePanel(viewPager, arrowButton);
                }
                panelExpanded = !panelExpanded;
            }
        });

        // Draws the routes now only if the map is enabled and googleMap already exists; otherwise
        // the method returns without clearing polylinesPending.
        setUpMapIfNeeded();

        // An empty list is in place until the loader delivers the first cursor.
        highFiveTotals = new ArrayList<HighFiveCommentTotal>();
        // Loader id 0 is the only one used; onCreateLoader builds the totals query for it and
        // onLoadFinished fills the fragments.
        getSupportLoaderManager().initLoader(0, null, this);
        // Asks the dispatcher to refresh the cloud totals for every page's run, which only happens
        // when signed in and online.
        syncHighFives();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the map is disabled its layout stays invisible rather than gone.
        if (!mapEnabled)
        {
            mapLayout.setVisibility(View.INVISIBLE);
        }
        // Passing false hides any progress dialog left from a sign-in attempt.
        onLoginStateChanged(false);
    }

    @Override
    protected String getProgressMessage()
    {
        return getString(R.string.log_post_to_facebook);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1101 and 1102 come from the distance and comments editors started in
        // setupPage; the result code is not checked, so any return refreshes the page.
        if (requestCode == 1101
                || requestCode == 1102)
        {
            // Only a page still inside pageEntries is refreshed.
            if (pendingResultPage >= 0 && pendingResultPage < pageEntries.size())
            {
                resetSyncState();

                // push status to cloud
                String userId = CurrentUser.getUserId();
                // The cloud status is pushed and a sync started only when a user id exists; the
                // page is refreshed either way.
                if (!TextUtils.isEmpty(userId))
                {
                    // The cloud record is addressed by workout GUID, workout index and the run
                    // index behind the edited page, and set to IDLE.
                    BubbleCounter.updateWorkoutStatus(userId, workoutData.getGuid(),
                            workoutData.getIndex(), pageEntries.get(pendingResultPage).index,
                            WorkoutCloudData.Status.IDLE);
                    WorkoutSyncService.startSync(this, 1);
                }

                refreshPage(pendingResultPage);
            }
            // Cleared for every return from these editors, including one where the page was out of
            // range.
            pendingResultPage = -1;
        }
        else if (requestCode == 1104)
        {
            // Request 1104 comes from openComments; only result code 3003 resyncs the totals and
            // passes the same code back to this activity's caller.
            if (resultCode == 3003)
            {
                syncHighFives();
                setResult(resultCode);
            }
        }
        else if (shareWidget != null && requestCode != 9000)
        {
        }

        // Every result, including those handled above, is also handed to the helper.
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // hide widget if open instead of leaving the activity
        if (shareWidget == null || !shareWidget.hideIfOpen())
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy()
    {
        // The helper and the share widget are released and nulled before the base class tears
        // down.
        helper.release();
        helper = null;

        shareWidget.release();
        shareWidget = null;

        super.onDestroy();
    }

    /**
     * Rebuilds pageEntries and pointViews from scratch and empties the dot container, so calling
     * it again after a deletion replaces the pages rather than appending to them.
     */
    private void configureMap()
    {
        pageEntries = new ArrayList<PageEntry>();
        pointViews = new ArrayList<View>();
        pointContainer.removeAllViews();
        if (!freeRun)
        {
            // last data is more recent, so we put those entries first
            ArrayList<WorkoutRun> logs = workoutData.getRuns();

            // attach the fragments to each page
            for (int i = logs.size() - 1; i >= 0; i--)
            {
                WorkoutRun run = logs.get(i);

                // only runs of type 3 get a page
                if (run.getRunInfo().getType() == 3
                        && (workoutDataIndex < 0 || workoutDataIndex == run.getDataIndex()))
                {
                    // Taken before the add, so it equals the new entry's position and also indexes
                    // the matching dot in pointViews.
                    int pageEntryIndex = pageEntries.size();
                    LogDetailsRunDataFragment fragment = new LogDetailsRunDataFragment();
                    pageEntries.add(new PageEntry(fragment, i));
                    setupPage(fragment, i, pageEntryIndex);

                    // Each dot is inflated without a parent and then added to the container in
                    // page order.
                    pointViews.add(layoutInflater.inflate(R.layout.log_details_silde_point_item,
                            null));
                    pointContainer.addView(pointViews.get(pageEntryIndex));
                }
            }

            // hide the pointers if we only have one data element
            if (pageEntries.size() == 1)
            {
                // The container is hidden when there is exactly one page.
                pointContainer.setVisibility(View.INVISIBLE);
            }

        }
        else
        {
            // Free-run mode always yields exactly one page, for the run at freeRunIndex.
            int pageEntryIndex = pageEntries.size();
            LogDetailsRunDataFragment fragment = new LogDetailsRunDataFragment();
            pageEntries.add(new PageEntry(fragment, freeRunIndex));
            setupPage(fragment, freeRunIndex, pageEntryIndex);

            // hide the pointers in freerun mode
            pointViews.add(layoutInflater.inflate(R.layout.log_details_silde_point_item, null));
            pointContainer.addView(pointViews.get(pageEntryIndex));
            pointContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds a fragment to run index and hands it callbacks that open the editors; each callback
     * records pageIndex in pendingResultPage so onActivityResult knows which page to refresh.
     */
    private void setupPage(final LogDetailsRunDataFragment fragment, final int index,
            final int pageIndex)
    {
        SummaryCallback summaryCallback = new SummaryCallback()
        {
            @Override
            public void onEditDistance()
            {
                // open distance entry for summary
                pendingResultPage = pageIndex;
                // The distance editor gets the workout index, the run index and the free-run flag,
                // and returns under request code 1101.
                DistanceEntryActivity.start(LogDetailsActivity.this, workoutData.getIndex(), index, freeRun, false,
                        1101);
            }
        };
        RunDetailsCallback runDetailsCallback = new RunDetailsCallback()
        {
            @Override
            public void onEditComments()
            {
                // open split comments
                pendingResultPage = pageIndex;
                // The comments editor receives the workout index, run index and free-run flag as
                // extras and returns under request code 1102.
                Intent intent = new Intent(LogDetailsActivity.this, UpdateWorkoutCommentsActivity.class);
                intent.putExtra("EXTRA_WORKOUT_INDEX", workoutData.getIndex());
                intent.putExtra("EXTRA_WORKOUTDATA_INDEX", index);
                intent.putExtra("EXTRA_FREE_RUN", freeRun);
                startActivityForResult(intent, 1102);
            }
        };

        // The fragment receives the run data itself together with both callbacks.
        fragment.setRunData(workoutData.getRun(index), freeRun, summaryCallback, runDetailsCallback);
    }

    private void refreshPage(int pageEntryIndex)
    {
        // Rebinds the page's fragment to its run, then notifyDataSetChanged makes the pager reload
        // it because getItemPosition returns POSITION_NONE.
        setupPage(pageEntries.get(pageEntryIndex).fragment, pageEntries.get(pageEntryIndex).index,
                pageEntryIndex);
        if (pagerAdapter != null)
        {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Animates the panel height from expandedHeight down to collapsedHeight by rewriting its
     * layout height every frame; with 300 and 100 px, an interpolated time of 0.25 gives 300 - 200
     * * 0.25 = 250 px.
     */
    public void collapsePanel(final View panel, final View arrow)
    {
        final int initialHeight = expandedHeight;
        // The height is forced to expandedHeight first so the animation starts from a known value
        // whatever the panel showed before.
        panel.measure(ViewGroup.LayoutParams.FILL_PARENT, initialHeight);
        panel.getLayoutParams().height = initialHeight;

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // boundary conditions so we fill the parent instead of rounding to a wrong value
                int newHeight = (interpolatedTime == 1) ? collapsedHeight
                        : (int) (initialHeight - (initialHeight - collapsedHeight)
                                * interpolatedTime);
                panel.getLayoutParams().height = newHeight;
                // requestLayout is needed each frame because changing the layout params alone does
                // not relayout the panel.
                panel.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                // Returning true declares that this animation changes the view's bounds rather
                // than only its drawing.
                return true;
            }
        };

        animation.setDuration(animationDuration);
        panel.startAnimation(animation);
        // The arrow turns to -180 degrees while the panel collapses.
        arrow.startAnimation(expandArrowAnimation);
    }

    /**
     * Grows the panel from collapsedHeight to expandedHeight, starting from the collapsed value
     * whatever the current height is; with 100 and 300 px, an interpolated time of 0.5 gives 100 +
     * 200 * 0.5 = 200 px.
     */
    public void expandPanel(final View panel, final View arrow)
    {
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // boundary conditions so we fill the parent instead of rounding to a wrong value
                int newHeight = (interpolatedTime == 1) ? expandedHeight
                        : (int) (collapsedHeight + (expandedHeight - collapsedHeight)
                                * interpolatedTime);
                panel.getLayoutParams().height = newHeight;
                panel.requestLayout();
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };

        animation.setDuration(animationDuration);
        panel.startAnimation(animation);
        // The arrow turns back to 0 degrees while the panel expands.
        arrow.startAnimation(collapseArrowAnimation);
    }

    /**
     * reset splits panel to its default expanded/down (splitsPanel visible) state
     */
    public void resetPanel(View panel, View arrow)
    {
        // Clearing a running height animation first stops its next frame from overwriting the
        // height set below.
        if (panel.getAnimation() != null) panel.clearAnimation();

        panel.getLayoutParams().height = expandedHeight;
        panel.requestLayout();

        if (arrow.getAnimation() != null) arrow.clearAnimation();

        // False matches the full-height panel, so the next arrow tap collapses it.
        panelExpanded = false;
    }

    // high five/comment data
    private List<HighFiveCommentTotal> highFiveTotals;
    /**
     * Created on the thread that constructs the activity, so onEvent can forward cloud events here
     * through messages; the event is read back from the message bundle under the same key onEvent
     * used.
     */
    private final Handler cloudEventHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            WorkoutCloudDataChangedEvent evt = (WorkoutCloudDataChangedEvent) msg.getData().get(
                    "WorkoutCloudDataChangedEvent");
            if (evt != null)
            {
                for (PageEntry entry : pageEntries)
                {
                    if (entry.index == evt.getIterationIndex())
                    {

                    }
                }
            }
        }
    };

    private void syncHighFives()
    {
        // Only a signed-in user with a network connection triggers the sync; otherwise nothing is
        // requested.
        if (RunnerAndroidApplication.getCurrentUser() != null && RunnerAndroidApplication.isOnline())
        {
            ArrayList<String> guids = new ArrayList<String>();

            // Collects one summary GUID per page, in page order.
            for (PageEntry entry : pageEntries)
            {
                guids.add(workoutData.getSummary(entry.index).getGuid());
            }
            CommentDispatcher.getInstance().syncCommentHighFiveTotals(
                    guids,
                    true);
        }
    }

    /**
     * When signed in and online, a second dialog asks whether to delete from the cloud too: "yes",
     * on the negative button, deletes remotely and then locally, while "no" deletes only locally;
     * signed-out or offline users get a local deletion straight away.
     */
    private void confirmDeleteWorkout(final int execIndexToDelete, final int pageEntryIndex)
    {
        if (RunnerAndroidApplication.getCurrentUser() != null && RunnerAndroidApplication.isOnline())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.log_delete_cloud_title));
            builder.setMessage(getResources().getString(R.string.log_delete_cloud_msg));
            builder.setNegativeButton(R.string.log_details_dialog_delete_yes,
                    new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {

                            // The plan index of the store matching the current mode is needed only
                            // for the name-based cloud deletion below.
                            int planIndex = freeRun ?
                                    ((RunnerAndroidApplication) getApplication())
                                            .getFreeRunStore().getPlanIndex() :
                                    ((RunnerAndroidApplication) getApplication())
                                            .getPlanStore().getPlanIndex();

                            // A run with a summary GUID is deleted in the cloud by that GUID;
                            // otherwise it is addressed by plan index, workout name and its
                            // position passed one-based.
                            if (!TextUtils.isEmpty(workoutData.getSummary(execIndexToDelete)
                                    .getGuid()))
                            {
                                WorkoutDispatcher
                                        .getInstance()
                                        .deleteEnduranceWorkoutByGuid(
                                                workoutData.getSummary(execIndexToDelete).getGuid());
                            }
                            else
                            {
                                WorkoutDispatcher.getInstance().deleteEnduranceWorkout(
                                        String.valueOf(planIndex), workoutData.getName(),
                                        execIndexToDelete + 1);
                            }
                            // Result code 1105 is set for the caller only on this path, where the
                            // cloud deletion was requested.
                            setResult(1105);

                            removeWorkout(execIndexToDelete, pageEntryIndex);
                        }
                    });
            builder.setPositiveButton(R.string.log_details_dialog_delete_no,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            removeWorkout(execIndexToDelete, pageEntryIndex);
                        }
                    });

            builder.show();
        }
        else
        {
            removeWorkout(execIndexToDelete, pageEntryIndex);
        }
    }

    private void removeWorkout(int execIndexToDelete, int pageEntryIndex)
    {
        // The run is removed from the workout first, because configureMap below rebuilds the pages
        // from the remaining runs and page indexes shift.
        workoutData.deleteRun(this, execIndexToDelete);

        configureMap();

        if (pageEntries.size() == 0)
        {
            // The pager is told of the empty list before the activity closes.
            pagerAdapter.notifyDataSetChanged();
            finish();
        }
        else
        {

            pagerAdapter.notifyDataSetChanged();

            // After a deletion the view always returns to the first page, and the freshly inflated
            // dot 0 is selected.
            viewPager.setCurrentItem(0);
            currentPage = 0;

            // update activity_point
            pointViews.get(0).setSelected(true);

            // The routes are rebuilt for the new page layout, then the styles are reapplied by
            // page index.
            polylinesPending = true;
            setUpMapIfNeeded();
            for (int i = 0; i < polylines.size(); i++)
            {
                updatePolylineStyle(polylines.get(i), i);
                if (devMapEnabled)
                {
                    // Debug groups exist only when devMapEnabled, so they are restyled only then.
                    updateDebugPolylineStyle(debugPolylines.get(i), i);
                }
            }

            // Moves only if cameraPositions already has an entry for the page; when cameraReady is
            // set, setUpMapIfNeeded has just rebuilt them through onCameraReady.
            moveCamera(currentPage, false);
        }
    }

    private void resetSyncState()
    {
        // Resets the shared SyncManager instance.
        SyncManager syncManager = SyncManager.getInstance();
        syncManager.reset();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Reads every row of the totals table; matching against the pages happens in
        // onLoadFinished.
        return new HighFiveLoader(this, "select * from high_five_comment_total");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c)
    {
        // The list is replaced on every load, so rows from an earlier cursor never linger.
        highFiveTotals = new ArrayList<HighFiveCommentTotal>();

        // A null or empty cursor leaves the list empty, and every page then shows counts of zero.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            do
            {
                highFiveTotals.add(new HighFiveCommentTotal(c));
            } while (c.moveToNext());
        }

        // update each entry
        for (PageEntry entry : pageEntries)
        {
            String numHighFives;
            String numComments;

            // Counts stay "0" unless a total with the same non-empty GUID as the run summary
            // exists; the first matching row wins.
            final RunSummary summary = workoutData.getSummary(entry.index);
            // default values
            numHighFives = "0";
            numComments = "0";

            if (highFiveTotals != null)
            {
                for (HighFiveCommentTotal t : highFiveTotals)
                {
                    if (!TextUtils.isEmpty(summary.getGuid()) &&
                            summary.getGuid().equals(t.getGuid()))
                    {
                        numHighFives = String.valueOf(t.getHighFiveCount());
                        numComments = String.valueOf(t.getCommentCount());
                        break;
                    }
                }
            }

            // high five listener
            View.OnClickListener highListener = null;
            // A zero count gets a listener that explains there is nothing to show instead of
            // opening the list.
            if ("0".equals(numHighFives))
            {
                highListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        buildEmptyDialog(false).show();
                    }
                };
            }
            else
            {
                highListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openComments(false, summary.getGuid());
                    }
                };
            }

            // Comments follow the same rule as high fives, with buildEmptyDialog(true) for the
            // empty case and openComments(true) otherwise.
            View.OnClickListener commentListener = null;
            if ("0".equals(numComments))
            {
                commentListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        buildEmptyDialog(true).show();
                    }
                };
            }
            else
            {
                commentListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openComments(true, summary.getGuid());
                    }
                };
            }

            // Counts and listeners are pushed to the fragment for every page on each load.
            entry.fragment.setActions(numHighFives, highListener, numComments, commentListener);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    private void onShareRequested()
    {
        Log.d("Complete", "ON Share");
        // Share stays disabled from here while the image is captured.
        shareWidget.setShareEnabled(false);

        captureMap();
    }

    private void captureMap()
    {
        // A visible treadmill layout means no map is shown, so the screen is captured directly;
        // otherwise the map snapshot is requested asynchronously first.
        if (treadmillLayout.getVisibility() == View.VISIBLE)
        {
            captureSnapshot();
        }
        else
        {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback()
            {
                @Override
                public void onSnapshotReady(Bitmap snapshot)
                {
                    // When the map returns no bitmap, no capture is made.
                    if (snapshot != null)
                    {
                        // show the map snapshot while the screen is drawn
                        final ImageView imageView = (ImageView) findViewById(R.id.map_snapshot_holder);
                        // The snapshot is placed in an image view so the view-tree drawing in
                        // captureSnapshot includes the map picture; the holder is emptied again
                        // right after.
                        imageView.setImageBitmap(snapshot);

                        captureSnapshot();

                        imageView.setImageBitmap(null);
                    }
                }
            });
        }
    }

    private void captureSnapshot()
    {

        // The page comes from the pager's current item rather than from currentPage.
        PageEntry page = pageEntries.get(viewPager.getCurrentItem());
        page.setPageActive(false);

        View v = findViewById(R.id.background);

        View actionBar = findViewById(R.id.transparentActionBar);
        int offset = actionBar.getHeight();
        int width = v.getWidth();
        int height = v.getHeight();

        // Sized to the background view; the background image is scaled to the same size and drawn
        // shifted up by the action bar's height before the view tree is drawn over it.
        final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(b);

        // draw the background first
        Bitmap background = BitmapFactory.decodeResource(getResources(),
                R.drawable.background_constance);
        if (background != null)
        {
            Bitmap scaledBg = Bitmap.createScaledBitmap(background, width, height, true);
            canvas.drawBitmap(scaledBg, 0f, -offset, new Paint());
        }

        v.draw(canvas);
        // The action bar height is handed on together with the finished bitmap.
        helper.shareImage(offset, b, this);
        // The edit control hidden for the capture is shown again.
        page.setPageActive(true);
    }

    @Override
    protected void onCameraReady()
    {
        super.onCameraReady();

        // Builds one camera update per polyline group, from debugPolylines when devMapEnabled; a
        // null group gets RouteUtils.emptyUpdate(), so the list stays aligned with the pages.
        cameraPositions.clear();
        List<List<Polyline>> p = devMapEnabled ? debugPolylines : polylines;
        for (List<Polyline> polys : p)
        {
            if (polys != null)
            {
                cameraPositions.add(RouteUtils.buildBoundsUpdate(mapView, polys));
            }
            else
            {
                cameraPositions.add(RouteUtils.emptyUpdate());
            }
        }

        // The camera jumps to the current page's bounds once they are known.
        moveCamera(currentPage, false);
    }

    private void moveCamera(int index, boolean animate)
    {
        // Out-of-range indexes are ignored, as are calls made before the map, the update or
        // cameraReady are available.
        if (index >= 0 && index < cameraPositions.size())
        {
            final CameraUpdate update = cameraPositions.get(index);
            if (googleMap != null && update != null && cameraReady)
            {
                if (animate)
                {
                    // The counter rises before the animation starts and falls in either onFinish
                    // or onCancel, never going below zero thanks to Math.max.
                    cameraAnimationLevel++;
                    Log.v("LogDetailsActivity", "INC cameraAnimationLevel == " + cameraAnimationLevel);
                    googleMap.animateCamera(update, new GoogleMap.CancelableCallback()
                    {
                        @Override
                        public void onFinish()
                        {
                            cameraAnimationLevel = Math.max(0, cameraAnimationLevel - 1);
                            Log.v("LogDetailsActivity", "DEC cameraAnimationLevel == " + cameraAnimationLevel + " (finish)");
                        }

                        @Override
                        public void onCancel()
                        {
                            cameraAnimationLevel = Math.max(0, cameraAnimationLevel - 1);
                            Log.v("LogDetailsActivity", "DEC cameraAnimationLevel == " + cameraAnimationLevel + " (cancel)");
                        }
                    });
                }
                else
                {
                    googleMap.moveCamera(update);
                }
            }
        }
    }

    /**
     * Stores the map's present camera position for a page only when its saved update is null or
     * is, by reference, the value RouteUtils.emptyUpdate() returns, and no camera animation is
     * running; moveCamera later returns to that stored view.
     */
    private void saveCamera2(int index)
    {
        if (googleMap != null && cameraAnimationLevel == 0 && cameraPositions.size() > index)
        {
            if (cameraPositions.get(index) == null || RouteUtils.emptyUpdate() == cameraPositions.get(index))
            {
                cameraPositions.set(index, CameraUpdateFactory.newCameraPosition(googleMap.getCameraPosition()));
            }
        }
        else
        {
            Log.w("LogDetailsActivity", "saveCamera(" + index + ") skipped " + "(cameraAnimationLevel == " + cameraAnimationLevel + ")");
        }
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Exception ex)
    {
        // Only this exception type shows a long toast with its message; other errors are ignored.
        if (ex instanceof MissingFacebookAppException)
        {
            Toast.makeText(LogDetailsActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoginStateChanged(boolean signingIn)
    {
        // A progress dialog is shown while signing in and hidden otherwise.
        if (signingIn)
        {
            showProgressDialog();
        }
        else
        {
            hideProgressDialog();
        }
    }

    public void setUpMapIfNeeded()
    {
        // Polylines are built only while pending, and only after both the workout and the map
        // exist; onCreate and removeWorkout set the pending flag and call this.
        if (!polylinesPending || workoutData == null || !mapEnabled || googleMap == null)
        {
            return;
        }

        // Both lists are emptied because addPolyline appends one group per page, so group i must
        // belong to page i.
        polylines.clear();
        debugPolylines.clear();

        // Lets the map be cleared at most once, just before the first route with segments is
        // drawn; if no page had any segments, the map is cleared after the loop instead.
        boolean mapCleared = false;

        if (!freeRun)
        {
            for (int i = 0; i < pageEntries.size(); i++)
            {
                // Each page draws the route of the run behind it, not of the run at the same
                // position.
                mapCleared = addPolyline(mapCleared, i, workoutData.getRunRoute(pageEntries.get(i).index));
            }
        }
        else
        {
            mapCleared = addPolyline(mapCleared, 0, workoutData.getRunRoute(freeRunIndex));
        }

        if (!mapCleared)
        {
            googleMap.clear();
        }

        redrawPolylines();
        // Cleared only after a complete rebuild; if the camera is ready, the per-page camera
        // updates are rebuilt at once.
        polylinesPending = false;
        if (cameraReady)
        {
            onCameraReady();
        }
    }

    /**
     * Appends one group for the given page and returns the updated cleared flag. Routes with
     * segments are filtered twice, first inside getSegments and then by RouteUtils.filterRoute; a
     * segment with fewer than two points adds a null placeholder so positions match the segment
     * list. Routes without segments add a null group, and a null debug group when devMapEnabled.
     */
    private boolean addPolyline(boolean mapCleared, int index, RunRoute runRoute)
    {
        Log.v("LogDetailsActivity", "Will add polyline(s) for page " + index);
        if (runRoute.getSegmentCount(this) > 0)
        {
            List<List<LatLng>> points = runRoute.getSegments(this, filterThreshold, trackOffset);
            List<List<LatLng>> pointSegments = RouteUtils.filterRoute(points, filterThreshold);

            if (devMapEnabled)
            {
                // The debug route asks for segments with Float.MAX_VALUE as threshold and -1 as
                // offset, then filters with 0.0.
                List<List<LatLng>> rawPointSegments = runRoute.getSegments(this, Float.MAX_VALUE, -1.0f);
                List<List<LatLng>> rawRouteSegments = RouteUtils.filterRoute(rawPointSegments, 0.0);

                // add filtered polyline
                if (!mapCleared)
                {
                    googleMap.clear();
                    mapCleared = true;
                }

                List<Polyline> p = new ArrayList<Polyline>();
                if (pointSegments != null)
                {
                    for (List<LatLng> pointList : pointSegments)
                    {
                        Polyline polyline = null;
                        if (pointList != null && pointList.size() > 1)
                        {
                            polyline = RouteUtils.addPolyline(
                                    googleMap,
                                    pointList.toArray(new LatLng[pointList.size()]),
                                    Color.BLUE, 8.0f);
                        }
                        p.add(polyline);
                    }
                }
                polylines.add(p);

                List<Polyline> dp = new ArrayList<Polyline>();
                if (pointSegments != null)
                {
                    for (List<LatLng> rawRouteSegment : rawRouteSegments)
                    {
                        Polyline polyline = null;
                        // regular
                        if (rawRouteSegment != null && rawRouteSegment.size() > 1)
                        {
                            polyline = RouteUtils.addPolyline(googleMap, rawRouteSegment.toArray(
                                    new LatLng[rawRouteSegment.size()]), Color.BLUE,
                                    8.0f);

                        }
                        dp.add(polyline);
                    }
                }
                debugPolylines.add(dp);
            }
            else
            {
                if (!mapCleared)
                {
                    googleMap.clear();
                    mapCleared = true;
                }

                List<Polyline> p = new ArrayList<Polyline>();
                if (pointSegments != null)
                {
                    for (List<LatLng> points2 : pointSegments)
                    {
                        Polyline polyline = null;
                        if (points2 != null && points2.size() > 1)
                        {
                            polyline = RouteUtils.addPolyline(googleMap, points2
                                    .toArray(new LatLng[points2.size()]), Color.BLUE,
                                    8.0f);
                            Log.v("LogDetailsActivity", "Added polyline with " + pointSegments.size() + " points");
                        }
                        p.add(polyline);
                    }
                }
                polylines.add(p);
            }
        }
        else
        {
            // A null group keeps later groups aligned with their page indexes.
            polylines.add(null);
            Log.v("LogDetailsActivity", "Added empty polyline");

            if (devMapEnabled)
            {
                debugPolylines.add(null);
                Log.v("LogDetailsActivity", "Added empty debug polyline");
            }
        }

        return mapCleared;
    }

    private void redrawPolylines()
    {
        int i = 0;
        // Every group is restyled, because the active style depends only on the group index
        // matching currentPage.
        for (i = 0; i < polylines.size(); i++)
        {
            updatePolylineStyle(polylines.get(i), i);
        }

        if (devMapEnabled)
        {
            for (i = 0; i < debugPolylines.size(); i++)
            {
                updateDebugPolylineStyle(debugPolylines.get(i), i);
            }
        }
    }

    /**
     * The active group becomes opaque blue with width 0.9 and every other group half-transparent
     * with width 0.4. Only for the active group does it also decide between map and treadmill
     * layout, looking up the run through pageEntries by the same index.
     */
    protected void updatePolylineStyle(List<Polyline> polylineList, int i)
    {
        Log.v("LogDetailsActivity", "Update polyline aspect for index " + i + " (current page " + currentPage + ")");
        boolean active = (i == currentPage);

        if (polylineList != null)
        {
            for (Polyline line : polylineList)
            {
                if (line != null)
                {
                    line.setColor(Color.argb(active ? 255 : 128, active ? 0 : 128,
                            active ? 0 : 128, 255));
                    line.setWidth(active ? 0.9f : 0.4f);
                }
            }

            if (active)
            {
                // check if the workout was a treadmill, and if so, disable the
                // map
                WorkoutRun ds = workoutData.getRun(pageEntries.get(i).index);
                // Metric preferences pass 1 and scale by 1000 meters, any other unit passes 2 and
                // scales by 1609.344 meters.
                boolean metrics = DistanceUnit.fromPreferences(this) == DistanceUnit.imperial ? false : true;
                double distanceMeters = metrics ? 1000 : 1609.344;
                double distance = ds
                        .getDistance(this, metrics ? 1 : 2, true,
                                filterThreshold, trackOffset) * distanceMeters;
                // The map is shown only when the stored run distance is zero or less and the
                // measured route is at least 100 meters; for example 0 stored with 2.5 km metric
                // gives 2500 m and shows the map, while any positive stored distance shows the
                // treadmill layout.
                boolean treadmill = ds.getRunInfo().getDistance() <= 0 && distance >= 100 ? false
                        : true;

                showMapOrArrow(treadmill);
            }
        }
        else if (active)
        {
            // no polyline issue
            showMapOrArrow(true);
        }
    }

    private void showMapOrArrow(boolean treadmill)
    {
        if (treadmill)
        {
            // The treadmill layout resets the splits panel to full height and hides its arrow.
            resetPanel(viewPager, arrowButton);
            arrowLayout.setVisibility(View.GONE);

            treadmillLayout.setVisibility(View.VISIBLE);
            mapLayout.setVisibility(View.INVISIBLE); // just make it invisible,
            // not gone - having
            // gone initially
            // causes lots of map-related errors to be squelched
            // silently
        }
        else
        {
            // With a route, the arrow and map are shown and the treadmill layout is removed.
            arrowLayout.setVisibility(View.VISIBLE);

            treadmillLayout.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void updateDebugPolylineStyle(List<Polyline> polylineList, int i)
    {
        Log.v("LogDetailsActivity", "Update debug polyline aspect for index " + i + " (current page " + currentPage + ")");
        if (polylineList != null)
        {
            // Active debug lines use alpha 160 and width 1.0, inactive ones alpha 80 and width
            // 0.5.
            boolean active = (i == currentPage);
            for (Polyline line : polylineList)
            {
                if (line != null)
                {
                    line.setColor(Color.argb(active ? 160 : 80, 255, active ? 0 : 60,
                            active ? 128 : 160));
                    line.setWidth(active ? 1.0f : 0.5f);
                }
            }
        }
    }

    public void onEvent(final WorkoutCloudDataChangedEvent event)
    {
        // verify this is for the current workout
        int index = freeRun ?
                RunnerAndroidApplication.getInstance().getFreeRunStore().getPlanIndex() :
                RunnerAndroidApplication.getInstance().getPlanStore().getPlanIndex();

        if (event != null &&
                index == event.getTrainingPlanIndex() &&
                workoutData != null &&
                workoutData.getIndex() == event.getWorkoutIndex() &&
                pageEntries != null && pageEntries.size() > 0)
        {
            // send to UI thread
            final Message msg = new Message();
            // The event travels in the bundle as a Serializable, to be unpacked by
            // cloudEventHandler on its own thread.
            final Bundle b = new Bundle();
            b.putSerializable(
                    "WorkoutCloudDataChangedEvent",
                    event);
            msg.setData(b);
            cloudEventHandler.sendMessage(msg);
        }
    }

    public void onEvent(LoginEvent evt)
    {
        Log.v("LogDetailsActivity", "onEvent " + evt);
        // if logged in, reload cloud totals
        if (evt.isLoggedIn())
        {
            // After a login the totals query is run again, which calls onLoadFinished and
            // refreshes every page's counts.
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    private AlertDialog buildEmptyDialog(boolean comment)
    {
        // The flag selects the comment or high-five strings; the dialog only has an OK button that
        // dismisses it.
        return new AlertDialog.Builder(this)
                .setTitle(
                        comment ? R.string.log_details_no_comment_title
                                : R.string.log_details_no_high_five_title)
                .setMessage(
                        comment ? R.string.log_details_no_comment_message
                                : R.string.log_details_no_high_five_message)
                .setPositiveButton(R.string.dialog_ok, null).create();
    }

    /**
     * Open comments screen when the user clicks the comment/high five.
     *
     * @param isComment
     * @param guid
     */
    private void openComments(boolean isComment,String guid)
    {
        // check if there is an internet connection
        if (!RunnerAndroidApplication.isOnline())
        {
            // The network check comes first, then the login check; either failure shows a dialog
            // and returns without launching the list.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.log_details_no_network_title)
                    .setMessage(R.string.log_details_no_network_message)
                    .setPositiveButton(R.string.dialog_ok, null).create();
            dialog.show();
            return;
        }
        else if (RunnerAndroidApplication.getCurrentUser() == null)
        {
            // if the user is not logged in, give a friendly warning
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.log_details_must_log_in_title)
                    .setMessage(
                            isComment ? R.string.log_details_must_log_in_comment_message: R.string.log_details_must_log_in_high_five_message)
                    .setPositiveButton(R.string.dialog_ok, null).create();
            dialog.show();
            return;
        }

        // show the comments screen
        if (isComment)
        {
            FlurryAgent.logEvent("JOURNAL_VIEW_COMMENT");
        }
        else
        {
            FlurryAgent.logEvent("JOURNAL_VIEW_HIGHFIVE");
        }

        Intent intent = new Intent(this, CommentHighFiveListActivity.class);
        // Category 1 opens comments and 2 high fives; request code 1104 lets onActivityResult
        // resync the totals when the list returns 3003.
        intent.putExtra("EXTRA_CATEGORY", isComment ? 1 : 2);
        intent.putExtra("EXTRA_GUID", guid);
        intent.putExtra("EXTRA_FROM", "journal");
        intent.putExtra("EXTRA_EMPTY_LIST", false);
        startActivityForResult(intent, 1104);
    }

}
