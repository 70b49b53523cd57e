/*
 * Shows one logged run: date, best label, feeling smiley, comments, cloud marker, and a pager of
 * detail pages. Data arrives through setRunData and views through onViewCreated, and refreshViews
 * runs after each but draws only once both exist, so either order works. The pager pages are child
 * fragments that read the run and summary callback back from this fragment through getRun and
 * getSummaryCallback. setActions stores texts and listeners and applies them whenever the views
 * exist.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import cloud.BubbleCounter;
import records.BestRecords;
import workout.RunSummary;
import workout.WorkoutRun;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the data of a single logged run.
 */
public class LogDetailsRunDataFragment extends Fragment {

    /**
     * Null until setRunData is called; refreshViews does nothing before then.
     */
    private WorkoutRun run;
    private SummaryCallback summaryCallback;
    private RunDetailsCallback callback;
    /**
     * Selects the other record set for the cloud check, hides the GPS pages, and switches
     * updateBestLabel to compare against the owner id.
     */
    private boolean isOtherSource;

    private TextView dateView;

    // Texts and click listeners applied to the high-five and comment views.
    private String commentText;
    /**
     * Kept in fields so values given before the view exists can be applied in onViewCreated.
     */
    private View.OnClickListener commentClickListener;
    private String highFiveText;
    private View.OnClickListener highFiveClickListener;

    private TextView bestView;

    private View cloudView;

    private View commentsContainer;
    private TextView commentsView;

    private ImageView feelingView;

    private TextView highFiveView;

    private TextView commentView;
    private ViewPager runPager;
    private RunPagerAdapter pagerAdapter;

    /**
     * Kept so setupRunPager can remove the previous listener before it attaches a new one.
     */
    ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * One dot per pager page, filled only for GPS runs.
     */
    List<View> pageDots;
    LinearLayout pageDotsContainer;

    public LogDetailsRunDataFragment() {
    }

    /**
     * True between onViewCreated and onDestroyView. It gates refreshViews so views are touched
     * only while they exist.
     */
    private boolean viewReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.log_details_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dateView = (TextView) view.findViewById(R.id.textViewWorkoutDate);
        bestView = (TextView) view.findViewById(R.id.textViewBest);
        cloudView = view.findViewById(R.id.imageViewCloud);
        commentsContainer = view.findViewById(R.id.viewComments);
        commentsView = (TextView) view.findViewById(R.id.textViewComments);
        feelingView = (ImageView) view.findViewById(R.id.imageViewFeeling);
        highFiveView = (TextView) view.findViewById(R.id.textViewHighFive);
        commentView = (TextView) view.findViewById(R.id.textViewComment);
        runPager = (ViewPager) view.findViewById(R.id.view_pager_run_info);
        pageDotsContainer = (LinearLayout) view.findViewById(R.id.layout_points);
        pageDots = new ArrayList<>();
        // Set before applyActions and refreshViews so data and actions supplied earlier are drawn
        // now.
        viewReady = true;
        applyActions();
        refreshViews();
    }

    public void onDestroyView() {
        viewReady = false;
        super.onDestroyView();
    }

    public void setRunData(WorkoutRun run, final boolean isOtherSource,
                           SummaryCallback summaryCallback, RunDetailsCallback callback) {
        this.run = run;
        this.summaryCallback = summaryCallback;
        this.callback = callback;
        this.isOtherSource = isOtherSource;
        // Takes effect only if the view is already created; otherwise onViewCreated draws it
        // later.
        refreshViews();
    }

    protected void refreshViews() {
        if (run == null || !viewReady) {
            return;
        }
        RunSummary summary = run.getSummary();
        // The date uses the device's locale-specific short date format.
        DateFormat formatter = android.text.format.DateFormat.getDateFormat(getActivity());
        dateView.setText(formatter.format(summary.getDate()));
        // Set Best Label
        updateBestLabel();

        //set pager
        setupRunPager();

        boolean isImperial = DistanceUnit.current() == DistanceUnit.imperial;

        // The callback field is read at click time, so a later setRunData call changes what a tap
        // reaches.
        View.OnClickListener commentsCallback = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCommentsClicked();
                }
            }
        };

        commentsContainer.setOnClickListener(commentsCallback);
        commentsView.setMovementMethod(new ScrollingMovementMethod());
        commentsView.setOnClickListener(commentsCallback);

        // The summary is converted in place to the current unit before its fields are shown.
        if (summary.needsConversion(getActivity()))
            summary.convertTo(getActivity(), isImperial);

        commentsView.setText(summary.getComments());

        int feeling = summary.getFeeling();
        // make sure feeling is in included between 0 and 4 (5 images)
        feeling = Math.max(0, Math.min(4, feeling));

        // The feeling is clamped to 0..4 and mapped to drawables smiley_1..smiley_5 by name. For
        // example, 7 becomes 4 and shows smiley_5, and -2 becomes 0 and shows smiley_1.
        feelingView.setImageResource(getResources().getIdentifier(String.format("drawable/smiley_%d", feeling + 1), null, getActivity().getPackageName()));

        String guid = CurrentUser.getGuid();

        // find the appropriate record id to use for bubble cnt
        int recordId = isOtherSource ? RunnerAndroidApplication.getInstance().
                getOtherRecords().getId() : RunnerAndroidApplication.getInstance().
                getRecords().getId();

        // The cloud icon appears only when a guid exists and BubbleCounter has this run marked
        // under the chosen record id.
        if (!TextUtils.isEmpty(guid)
                && BubbleCounter.isMarked(guid, recordId, run.getWorkoutIndex(), run.getRunIndex())) {
            cloudView.setVisibility(View.VISIBLE);
        } else {
            cloudView.setVisibility(View.GONE);
        }
    }


    WorkoutRun getRun() {
        return run;
    }

    SummaryCallback getSummaryCallback() {
        return summaryCallback;
    }

    private void setupRunPager() {
        // Two GPS pages are shown only for the user's own run with total distance over 100 and no
        // walk distance. For example, 3200 with walk 0 gives two pages, and 80 gives one.
        boolean runHasGps = !isOtherSource && run.getSummary().getTotalDistance() > 100 && run.getSummary().getWalkDistance() <= 0;
        // A new adapter is built on each refresh, so the pages reflect the current run.
        pagerAdapter = new RunPagerAdapter(getChildFragmentManager(), run, runHasGps);
        runPager.setAdapter(pagerAdapter);
        pageDotsContainer.removeAllViews();
        pageDots.clear();
        // The old listener is removed before any new one, so repeated refreshes don't stack
        // listeners.
        runPager.removeOnPageChangeListener(pageChangeListener);
        if (runHasGps) {
            // Two dots, matching the adapter's page count for GPS runs; the first page starts
            // selected.
            for (int i = 0; i < 2; i++) {
                pageDots.add(View.inflate(getActivity(), R.layout.log_details_silde_point_item, null));
                pageDotsContainer.addView(pageDots.get(i));
            }
            pageDots.get(0).setSelected(true);
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Selects the dot at the new position and clears all the others.
                    if (position < pageDots.size()) {
                        pageDots.get(position).setSelected(true);
                        for (int i = 0; i < pageDots.size(); i++) {
                            if (i == position)
                                pageDots.get(i).setSelected(true);
                            else
                                pageDots.get(i).setSelected(false);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            runPager.addOnPageChangeListener(pageChangeListener);
        }
    }

    private void updateBestLabel() {
        // The run is labelled best by distance or pace when the range's key and level match it.
        // The key is the records owner id for other-source runs and the workout index otherwise;
        // the level is always compared with the run index.
        BestRecords.Range range = BestRecords.getRange();
        int currentUserId = RunnerAndroidApplication.getInstance().getRecords().getOwnerId();
        boolean best1;
        boolean best2;
        if (isOtherSource) {
            best1 = (currentUserId == range.getDistanceKey()
                    && run.getRunIndex() == range.getDistanceLevel());
            best2 = (currentUserId == range.getPaceKey()
                    && run.getRunIndex() == range.getPaceLevel());
        } else {
            best1 = (run.getWorkoutIndex() == range.getDistanceKey()
                    && run.getRunIndex() == range.getDistanceLevel());
            best2 = (run.getWorkoutIndex() == range.getPaceKey()
                    && run.getRunIndex() == range.getPaceLevel());
        }
        // Hidden when neither matches; otherwise the text names distance, pace, or both.
        if (!best1 && !best2)
            bestView.setVisibility(View.GONE);
        else {
            bestView.setVisibility(View.VISIBLE);
            if (best1 && !best2) {
                bestView.setText("- " + getString(R.string.log_best_distance));
            } else if (!best1 && best2) {
                bestView.setText("- " + getString(R.string.log_best_pace));
            } else {
                bestView.setText("- " + getString(R.string.log_best_pace_and_distance));
            }
        }

    }

    /**
     * Sets the edit views visible or invisible.
     *
     * @param visible  - true -> visible ; false -> invisible
     */
    public void setEditVisible(boolean visible) {
        // Requires the view to exist, since getView() is dereferenced directly; missing edit views
        // are skipped.
        View view1 = getView().findViewById(R.id.image_view_edit_distance);
        View view2 = getView().findViewById(R.id.view_edit_comment);
        if (view1 != null)
            view1.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (view2 != null)
            view2.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets actions for certain views.
     *
     * @param commentText   - text value of the first view
     * @param commentAction - action of the first view
     * @param hfText        - text value of the second view
     * @param hfAction      - action of the second view
     */
    public void setActions(String commentText, View.OnClickListener commentAction, String hfText,
                           View.OnClickListener hfAction) {
        this.commentText = commentText;
        this.commentClickListener = commentAction;
        this.highFiveText = hfText;
        this.highFiveClickListener = hfAction;
        applyActions();
    }

    /**
     * Apply options to certain view components.
     */
    private void applyActions() {
        // The high-five view receives the comment text and listener, and the comment view receives
        // the high-five pair. Both are skipped until onViewCreated has bound the views.
        if (highFiveView != null) {
            highFiveView.setText(commentText);
            highFiveView.setOnClickListener(commentClickListener);
        }
        if (commentView != null) {
            commentView.setText(highFiveText);
            commentView.setOnClickListener(highFiveClickListener);
        }
    }

    /**
     * Pages get their run from the parent fragment, because they are created through the child
     * fragment manager.
     */
    private static class RunPagerAdapter extends FragmentPagerAdapter {
        private WorkoutRun run;
        private boolean withGps = false;

        public RunPagerAdapter(FragmentManager fm, WorkoutRun run, boolean withGps) {
            super(fm);
            this.run = run;
            this.withGps = withGps;
        }

        @Override
        public Fragment getItem(int position) {

            // With GPS, page 0 is the summary and page 1 the details; without GPS, the single page
            // is SummaryWithoutGpsFragment.
            return withGps ? position == 0 ? new SummaryWithGpsFragment() : new DetailsWithGpsFragment() : new SummaryWithoutGpsFragment();
        }

        @Override
        public int getCount() {
            return withGps ? 2 : 1;
        }
    }

}
