/*
 * Provides the variant of the detail panel without a map. A best-result badge tinted with the
 * trainer theme replaces the map. setBestWorkoutRun picks the badge text, or hides the badge, from
 * the best-run kind, and a tap on the badge reveals the text for two seconds. captureBitmap draws
 * the root view into a bitmap with the edit button hidden.
 */
package com.pelvivio.aps.runner.ui.widget.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.utils.BitmapHelper;

public class WidgetDetailsNoGps extends AbsWidgetDetails {
    private View bestResultView;
    private TextView bestResultText;
    private ImageView bestBgView;

    public WidgetDetailsNoGps(Context context) {
        this(context, null);
    }

    public WidgetDetailsNoGps(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetDetailsNoGps(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super has inflated the layout, so the badge views can be found.
        findViews();
    }

    private void findViews() {
        bestResultView  = findViewById(R.id.view_best_result);
        bestResultText = findViewById(R.id.tv_best_result);
        bestBgView = findViewById(R.id.iv_best_bg);

        // The badge background takes the theme highlight color and its text takes the theme text
        // color, both read from the trainer at construction.
        Trainer trainerEntity = RunnerAndroidApplication.getInstance().getTrainer();

        // Apply tint in bg
        int colorId = trainerEntity.getTheme().getHighlightColor();
        int color = ContextCompat.getColor(RunnerAndroidApplication.getInstance(), colorId);

        int textColorId = trainerEntity.getTheme().getTextColor();

        Bitmap trophyBitmap = BitmapFactory.decodeResource(RunnerAndroidApplication.getInstance().getResources(), R.drawable.ic_best_bg);
        BitmapHelper.applyTintToView(trophyBitmap, bestBgView, color);

        // Apply tint in text color
        bestResultText.setTextColor(getResources().getColor(textColorId));
    }

    @Override
    public Bitmap captureBitmap() {
        // Hide edit total distance button
        setEditTotalDistanceVisible(false);

        // Same capture steps as the map variant: hide the edit button, lay out at the origin,
        // draw, then restore the button.
        ViewGroup view = findViewById(R.id.view_root);

        int width = view.getWidth();
        int height = view.getHeight();

        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        view.layout(0, 0, view.getRight(), height);

        view.draw(c);

        // Show edit total distance button
        setEditTotalDistanceVisible(true);

        return b;
    }

    @Override
    public void setBestWorkoutRun(WorkoutRunPresenter.BestWorkoutRun bestWorkoutRun) {
        // The text always starts hidden; the three best-result kinds show the clickable badge, and
        // any other value, including null, hides the badge entirely.
        bestResultText.setVisibility(GONE);

        if (WorkoutRunPresenter.BestWorkoutRun.BEST_PACE == bestWorkoutRun) {
            showBestResult(getStringRes(R.string.log_best_pace));
        } else if (WorkoutRunPresenter.BestWorkoutRun.BEST_DISTANCE_AND_PACE == bestWorkoutRun) {
            showBestResult(getStringRes(R.string.log_best_pace_and_distance));
        } else if (WorkoutRunPresenter.BestWorkoutRun.BEST_DISTANCE == bestWorkoutRun) {
            showBestResult(getStringRes(R.string.log_best_distance));
        } else {
            bestResultView.setVisibility(GONE);
        }
    }

    private void showBestResult(String text) {
        bestResultText.setText(text);
        bestResultView.setVisibility(VISIBLE);
        // A tap on the badge reveals its text temporarily.
        bestResultView.setOnClickListener(v -> showBestResultTemporarily());
        bestResultView.setClickable(true);
    }

    private void showBestResultTemporarily() {
        // Clicks are disabled while the text is shown, so repeated taps cannot queue overlapping
        // hide timers; both are restored after 2000ms.
        bestResultView.setClickable(false);
        bestResultText.setVisibility(VISIBLE);
        bestResultText.postDelayed(() -> {
            bestResultText.setVisibility(GONE);
            bestResultView.setClickable(true);
        }, 2000);
    }

    @Override
    int getLayoutRes() {
        return R.layout.widget_run_details_no_gps;
    }
}
