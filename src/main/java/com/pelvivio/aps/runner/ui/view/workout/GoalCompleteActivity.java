/*
 * Shows a congratulation screen after a workout. When every week of the default plan is complete
 * and a stored flag is unset, it shows the programme-complete layout once and sets the flag.
 * Otherwise it shows the workout layout with the week and day parsed from the week name, a
 * progress ring over completed weeks, and a greeting using the current user's name. The share
 * button opens share items. Facebook and community sharing both hide the controls, draw the root
 * view into a bitmap, hand it on, and restore the controls. Share results return through
 * ShareListener callbacks and the forwarded onActivityResult. Analytics events record load, share
 * and close, named by programmeMode.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.MissingFacebookAppException;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.presenter.community.ImagePostType;
import com.pelvivio.aps.runner.ui.view.base.ActivityShareController;
import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;
import com.pelvivio.aps.runner.ui.view.base.ShareController;
import com.pelvivio.aps.runner.ui.view.share.CommunityPostActivity;
import com.pelvivio.aps.runner.ui.widget.CircleProgress;
import com.pelvivio.aps.runner.ui.widget.badge.ShareItems;
import com.pelvivio.aps.runner.utils.ScreenUtils;
import com.flurry.android.FlurryAgent;

import app.data.TrainingPlan;

public class GoalCompleteActivity extends RunnerCompatBaseActivity implements ShareController.ShareListener {

    private static final String TAG = GoalCompleteActivity.class.getSimpleName();

    private static final String EXTRA_WORKOUT_INDEX = "EXTRA_WORKOUT_INDEX";

    /**
     * Set in onCreate when the programme-complete layout is chosen. It picks the "Programme" or
     * "Workout" analytics event names.
     */
    private boolean programmeMode;

    private int workoutIndex;

    private View shareButton;

    private ShareController shareHelper;

    private View closeButton;

    private CircleProgress circleProgress;

    private TextView weekView;

    private TextView dayView;

    private ShareItems shareItems;

    private TextView nameView;

    private TextView longNameView;

    public GoalCompleteActivity() {
        this.programmeMode = false;
    }

    /**
     * Controls are hidden before capture so the buttons and share menu do not appear in the shared
     * image. They are restored right after the bitmap is handed on.
     */
    private void shareToCommunity() {
        hideShareButtons();
        Bitmap viewBm = captureRootView();
        shareBitmapToCommunity(viewBm);
        showShareButtons();
    }

    private void shareToFacebook() {
        hideShareButtons();
        Bitmap viewBm = captureRootView();
        shareHelper.shareBitmap(viewBm, this);
        showShareButtons();
    }

    /**
     * The bitmap takes the size of the root's first child. The root is laid out from its
     * layout-param width and height, then drawn into the bitmap's canvas.
     */
    private Bitmap captureRootView() {
        ViewGroup rootView = findViewById(R.id.view_root);
        Bitmap bm = Bitmap.createBitmap(rootView.getChildAt(0).getWidth(),
                rootView.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        rootView.layout(0, 0, rootView.getLayoutParams().width, rootView.getLayoutParams().height);
        rootView.draw(canvas);
        return bm;
    }

    private Spanned getShareLogoText() {
        return Html.fromHtml(getString(R.string.share_logo_app));
    }

    /**
     * Kept in a private preferences file reached through the application instance, so the flag
     * persists across launches.
     */
    private SharedPreferences getPrefs() {
        return RunnerAndroidApplication.getInstance().getSharedPreferences("sharedPreferences.GoalCompleteActivity", Context.MODE_PRIVATE);
    }

    /**
     * Once markGoalMet has run, this returns true. After that, onCreate never chooses the
     * programme-complete layout again, even with all weeks done.
     */
    private boolean hasMetGoal() {
        return getPrefs().getBoolean("meets_goal", false);
    }

    private void markGoalMet() {
        getPrefs().edit().putBoolean("meets_goal", true).apply();
    }

    /**
     * The first parameter is the request code passed to startActivityForResult.
     */
    public static void start(int i, Activity callerActivity, int workoutIndex) {
        Intent intent = new Intent(callerActivity, GoalCompleteActivity.class);
        intent.putExtra(EXTRA_WORKOUT_INDEX, workoutIndex);
        callerActivity.startActivityForResult(intent, i);

    }

    private void hideShareButtons() {
        this.shareButton.setVisibility(View.GONE);
        this.closeButton.setVisibility(View.GONE);
        this.shareItems.setVisibility(View.GONE);
    }

    /**
     * Logs the "Shared" event each time controls are restored after a capture, which happens
     * before any share outcome is known. The "successfully" events are logged separately in
     * onShareSuccess.
     */
    private void showShareButtons() {
        if (this.programmeMode) {
            FlurryAgent.logEvent("Programme Congratulations Shared");
        } else {
            FlurryAgent.logEvent("Workout Congratulations Shared");
        }

        this.shareButton.setVisibility(View.VISIBLE);
        this.closeButton.setVisibility(View.VISIBLE);
        this.shareItems.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty name gets the plain greeting. A long greeting is split so the name sits in
     * longNameView under a header in nameView. Otherwise longNameView alone shows the one-line
     * text.
     */
    private void showGreeting(String str) {
        this.nameView.setVisibility(View.INVISIBLE);

        if (TextUtils.isEmpty(str)) {
            this.longNameView.setText(getString(R.string.great_job));
        } else {
            String format = String.format(getString(R.string.great_job_with_name), str);
            // Text at least as wide as the screen minus 40dp is split across the two views.
            if (isTextTooWide(this.nameView, format)) {
                this.nameView.setVisibility(View.VISIBLE);
                this.nameView.setText(getString(R.string.great_job_with_new_line_name));
                this.longNameView.setText(String.format(getString(R.string.great_job_new_line_name), str));
                this.longNameView.setVisibility(View.VISIBLE);
                return;
            }
            this.longNameView.setText(format);
        }
    }


    protected String getFacebookLogMessage() {
        return getString(R.string.log_post_to_facebook);
    }

    public void close() {
        finish();
    }

    @Override
    public void onShareSuccess() {

        if (programmeMode) {
            FlurryAgent.logEvent("Programme Congratulations Shared successfully");
        } else {
            FlurryAgent.logEvent("Workout Congratulations Shared successfully");
        }

        close();
    }

    /**
     * Results are forwarded so the share controller can handle replies to requests it started from
     * this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        shareHelper.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        close();
    }

    /**
     * Logs the close event under the current mode's name, then finishes.
     */
    public void onClose(View view) {

        if (programmeMode) {
            FlurryAgent.logEvent("Programme Congratulations Closed");
        } else {
            FlurryAgent.logEvent("Workout Congratulations Closed");
        }

        close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share controller is created before anything else and released in onDestroy before
        // super.
        shareHelper = new ActivityShareController(this);
        shareHelper.setShareListener(this);
        RunnerAndroidApplication rapp = (RunnerAndroidApplication) getApplication();
        TrainingPlan plan = rapp.getDefaultTrainingPlan();
        int weeksTotal = plan.getWeekCount();
        int weeksDone = plan.getCompletedWeekCount();

        // Example: 9 weeks total, 9 completed, flag unset gives the programme layout and sets the
        // flag. The next time, the flag is set, so the workout layout is used even with 9 of 9
        // done.
        boolean goalMet = weeksDone >= weeksTotal && !hasMetGoal();
        this.programmeMode = goalMet;
        if (goalMet) {
            setContentView(R.layout.activity_goal_done);
            FlurryAgent.logEvent("Programme Congratulations Loaded");
            markGoalMet();
        } else {
            setContentView(R.layout.activity_workout_done);
            FlurryAgent.logEvent("Workout Congratulations Loaded");
        }

        getResources().getBoolean(R.bool.post_workout_show_10k_app);

        workoutIndex = getIntent().getIntExtra(EXTRA_WORKOUT_INDEX, 0);

        rapp.getTrainer();

        shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this::onShare);

        closeButton = findViewById(R.id.btn_close);

        shareItems = findViewById(R.id.share_items);
        shareItems.setShareListener(new ShareItems.ShareListener() {
            @Override
            public void onFacebookShare() {
                shareToFacebook();
            }

            @Override
            public void onCommunityShare() {
                shareToCommunity();
            }
        });

        // These views exist only in the workout layout. They are looked up only here, so
        // setProgress, setWeekAndDay and showGreeting must be called only in this branch.
        if (!goalMet) {
            circleProgress = findViewById(R.id.circle_progress);
            nameView = findViewById(R.id.tv_name);
            longNameView = findViewById(R.id.tv_long_user_name);
            weekView = findViewById(R.id.tv_week);
            dayView = findViewById(R.id.tv_day);

            TextView shareAppText = findViewById(R.id.tv_share_app);
            if (shareAppText != null) {
                shareAppText.setText(getShareLogoText());
            }

            int weekNumber = 0;
            int dayNumber = 0;
            // The week name must split into exactly four space-separated tokens with numbers
            // second and fourth. For example, "Week 3 Day 2" gives week 3, day 2. Any other token
            // count leaves both at 0, and a non-numeric token throws NumberFormatException.
            String completedWeek = plan.getWeek(workoutIndex).getName();
            String[] parts = completedWeek.split(" ");
            if (parts.length == 4) {
                weekNumber = Integer.parseInt(parts[1]);
                dayNumber = Integer.parseInt(parts[3]);
            }

            setWeekAndDay(weekNumber, dayNumber);
            setProgress(weeksDone, weeksTotal);

            String userName = null;
            // With no stored user, the name stays null and showGreeting falls back to the plain
            // text. The last name is appended only when it is non-empty.
            MobileUser user = CurrentUser.loadCurrentUser();
            if (user != null) {
                StringBuilder userNameBuilder = new StringBuilder();
                userNameBuilder.append(user.getFirstName());
                if (!TextUtils.isEmpty(user.getLastName())) {
                    userNameBuilder.append(" ").append(user.getLastName());
                }
                userName = userNameBuilder.toString();
            }
            showGreeting(userName);
        }
        else {
            TextView shareAppText = findViewById(R.id.tv_share_app);
            if (shareAppText != null) {
                shareAppText.setText(getShareLogoText());
            }
        }
    }

    @Override
    public void onDestroy() {
        // The controller is destroyed and nulled before super.onDestroy.
        shareHelper.destroy();
        shareHelper = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume hides any loading indicator left showing by a share in progress.
        onShareProgress(false);
    }

    public void onShare(View view) {
        shareItems.show();
    }

    @Override
    public void onShareLinkFailed(Exception exc) {
        Log.e(TAG, "onShareLinkFailed", exc);
        // The missing-app exception's own message is shown to the user. Every other failure gets
        // the generic Facebook error text.
        if (exc instanceof MissingFacebookAppException) {
            Toast.makeText(this, exc.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.facebook_error_msg), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onShareProgress(boolean z) {

        if (z) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    private void setProgress(int value, int max) {
        this.circleProgress.setProgress(value, max);
    }

    /**
     * Measures with nameView's paint, so that view's text size decides the split. The width is
     * checked even while the view is invisible.
     */
    private boolean isTextTooWide(TextView textView, String text) {
        return textView.getPaint().measureText(text) >= ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(40);
    }

    private void setWeekAndDay(int week, int day) {
        // The week number is filled into the week_number format string. The day is shown as a bare
        // number.
        this.weekView.setText(String.format(getString(R.string.week_number), week));
        this.dayView.setText(String.valueOf(day));
    }

    private void shareBitmapToCommunity(Bitmap bitmap) {
        CommunityPostActivity.start(this, bitmap, null, getString(R.string.share_workout_complete_hint), ImagePostType.WORKOUT_COMPLETE);
    }
}
