/*
 * Draws a horizontal progress bar. A child view's width is set to the fraction progress/total of
 * this frame's measured width, and its background drawable is chosen by trainer id with a fallback
 * to the default trainer.
 */
package com.pelvivio.aps.runner.ui.widget.log;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class LogProgressBar extends FrameLayout {
    private View progressView;
    private int progress;
    private int total;

    public LogProgressBar(Context context) {
        this(context, null);
    }

    public LogProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.widget_logs_progress, this);
        progressView = findViewById(R.id.view_progress);
    }

    public void setTrainerId(String trainerId) {
        // The drawable name is built from the trainer id; getIdentifier returns 0 when no drawable
        // with that name exists.
        int drawableResId = getContext().getResources().getIdentifier(String.format("shape_logs_ov_progress_%s", trainerId), "drawable", getContext().getPackageName());
        // Fall back to the default trainer when no drawable exists for this one
        if (drawableResId > 0) {
            progressView.setBackgroundResource(drawableResId);
        } else {
            // Retries with the default trainer id read from resources.
            setTrainerId(getContext().getResources().getString(R.string.default_trainer_id));
        }
    }

    public void setProgress(int progress, int total) {
        this.progress = progress;
        this.total = total;

        // The background is re-resolved on every progress update from the trainer currently held
        // by the application.
        setTrainerId(RunnerAndroidApplication.getInstance().getTrainer().getTrainerId());
        // Posting defers the width change until after layout, when getMeasuredWidth returns the
        // real width instead of 0.
        post(this::updateWidth);
    }

    private void updateWidth() {
        // A zero total would divide by zero, so it maps to an empty bar.
        if (total == 0) {
            progressView.getLayoutParams().width = 0;
        } else {
            // For example, progress 3 of total 12 on a 400px wide frame gives 0.25 × 400 = 100px.
            float percentage = (float) progress / total;
            int width = (int) (percentage * getMeasuredWidth());
            progressView.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT));
            progressView.invalidate();
        }
    }
}
