/*
 * Draws a weekly bar chart on a canvas. setData stores the per-week values, finds the larger of
 * the goal and the highest value, rounds it up to a scale of seven evenly spaced integer axis
 * labels, and invalidates the view. onDraw then lays out the title, axis labels, horizontal grid,
 * week labels, optional goal line and one vertical bar per value. Nothing is drawn until setData
 * has run. Paint colors come from the trainer theme at construction.
 */
package com.pelvivio.aps.runner.ui.widget.log;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.utils.ScreenUtils;

public class RunnerChart extends View {
    private boolean hasData;
    private boolean hasGoal;
    /**
     * Indexed as [week][value]; each week can hold a different number of bars.
     */
    private float[][] weekValues;
    /**
     * Seven labels from top to bottom; the first is the scale maximum and the last is 0.
     */
    private int[] axisValues;
    private Paint titlePaint;
    private int titleTextSize;
    private Paint gridPaint;
    private int gridStrokeWidth;
    private Paint weekPaint;
    private int weekTextSize;
    private Rect weekTextBounds;
    private int leftMargin;
    private int weekCount;
    /**
     * Set in setData to the bounds of one digit, and reused in onDraw to measure each axis label.
     */
    private Rect labelBounds;
    private int titleLineSpacing;
    private Paint barPaint;
    private int barStrokeWidth;
    private int lineWeekSpacing;
    private Paint goalPaint;
    private int goalStrokeWidth;
    private String chartTitle;
    private float goalValue;
    private String goalLabel;
    private Paint goalTextPaint;
    private int goalTextSize;
    private Rect goalTextBounds;

    public RunnerChart(Context context) {
        this(context, null);
    }

    public RunnerChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RunnerChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    protected void initPaints(Context context) {
        Trainer trainerEntity = RunnerAndroidApplication.getInstance().getTrainer();

        hasData = false;
        hasGoal = false;

        // Paint grid decoration
        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#33ffffff"));
        gridPaint.setAntiAlias(true);
        gridStrokeWidth = ScreenUtils.dpToPx(1);
        gridPaint.setStrokeWidth(gridStrokeWidth);

        // Color of goal line and goal text
        int colorId = trainerEntity.getTheme().getChartGoalColor();
        int color = context.getResources().getColor(colorId);

        // Paint line of goal
        goalPaint = new Paint();
        goalPaint.setColor(color);
        goalPaint.setAntiAlias(true);
        goalStrokeWidth = ScreenUtils.dpToPx(2);
        goalPaint.setStrokeWidth(goalStrokeWidth);

        // Paint of chart title and axis labels
        titleTextSize = getResources().getDimensionPixelSize(R.dimen.chart_goal_label_size);
        titlePaint = new Paint();
        titlePaint.setColor(Color.WHITE);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // Paint that shows week labels
        weekTextSize = getResources().getDimensionPixelSize(R.dimen.chart_goal_label_size);
        weekPaint = new Paint();
        weekPaint.setColor(Color.WHITE);
        weekPaint.setAntiAlias(true);
        weekPaint.setTextSize(weekTextSize);
        weekPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        weekTextBounds = new Rect();
        // Measures a sample week label once; its width is used to center every week label in its
        // cell.
        weekPaint.getTextBounds("w1", 0, 2, weekTextBounds);

        titleLineSpacing = getResources().getDimensionPixelSize(R.dimen.chart_title_and_line);
        lineWeekSpacing = getResources().getDimensionPixelSize(R.dimen.chart_line_and_week);
        leftMargin = getResources().getDimensionPixelSize(R.dimen.chart_line_and_left);

        labelBounds = new Rect();

        barStrokeWidth = ScreenUtils.dpToPx(2);
        barPaint = new Paint();
        int barColorId = trainerEntity.getTheme().getHighlightColor();
        int barColor = context.getResources().getColor(barColorId);
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStrokeWidth(barStrokeWidth);

        // Paint the text of goal
        goalTextSize = getResources().getDimensionPixelSize(R.dimen.chart_goal_label_size);
        goalTextPaint = new Paint();
        goalTextPaint.setColor(color);
        goalTextPaint.setAntiAlias(true);
        goalTextPaint.setTextSize(goalTextSize);
        goalTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        goalTextBounds = new Rect();

        // Show mock data when we are editing the widget
        if (isInEditMode()) {
            float[][] values = new float[9][3];
            for (int week = 0; week < values.length; week++) {
                for (int i = 0; i < values[week].length; i++) {
                    values[week][i] = 12.9f;
                }
            }

            setData("min/mile", values);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // axisValues and chartTitle are only set by setData, so drawing before it would fail.
        if (!hasData) {
            return;
        }
        int textLeftMargin = ScreenUtils.dpToPx(7);
        // Label width
        int widthLabel = labelBounds.width();

        // Print chart title at the top left
        canvas.drawText(chartTitle, 0, titlePaint.getTextSize(), titlePaint);

        // Top margin (between first line top and title)
        int topMargin = ScreenUtils.dpToPx(7);
        // Right margin (between grid and goal label)
        int rightMargin = ScreenUtils.dpToPx(3);

        // With a goal, space is reserved on the right for the goal label plus a small margin.
        int right = hasGoal ? (getWidth() - goalTextBounds.width() - rightMargin) : getWidth();
        // Top line
        int top = titleTextSize + titleLineSpacing + topMargin;
        // Grid height
        int gridHeight = getHeight() - top - 2 * gridStrokeWidth - (weekTextSize + lineWeekSpacing);
        // Lines grid uniformly distributed
        int vStep = (int) (gridHeight / 6d);
        // Left line
        int left = leftMargin + labelBounds.width();
        // Bottom line
        int bottom = gridHeight + top;

        // Print the axisValues labels on the left,
        // centered in the label width, and the horizontal grid lines
        for (int i = 0; i < 7; i++) {
            // Print axisValues labels on the left
            String axisValue = String.valueOf(axisValues[i]);
            titlePaint.getTextBounds(axisValue, 0, axisValue.length(), labelBounds);
            float textX = textLeftMargin + (widthLabel - labelBounds.width()) / 2f;
            float textY = top + vStep * i;
            canvas.drawText(axisValue, textX, labelBounds.height() / 2f + textY, titlePaint);

            // Print horizontal grid line
            canvas.drawLine(left, top + i * vStep, right, top + i * vStep, gridPaint);
        }

        // Width available for the weeks
        int weekWidth = right - left;
        // An empty weekValues array leaves no cells to lay out.
        int cellWidth = weekCount > 0 ? weekWidth / weekCount : 0;
        // Centers a label the width of "w1" inside each cell.
        int weekOffset = (int) ((cellWidth - weekTextBounds.width()) / 2);

        // Print the week labels
        for (int i = 0; i < weekCount; i++) {
            canvas.drawText("w" + (i + 1), left + i * cellWidth + weekOffset, getHeight() - weekPaint.getTextSize(), weekPaint);
        }

        // max value detected
        int maxValue = axisValues[0];

        // Draw the goal line and its label
        if (hasGoal) {
            // For example, with maximum 30, goal 20 and 300px between top and bottom, goalY is 300
            // × (1 − 0.667) ≈ 100px below top.
            float goalPercentage = goalValue / maxValue;
            int goalY = (int) ((bottom - top) * (1.0 - goalPercentage)) + top;
            canvas.drawLine(left, goalY, right, goalY, goalPaint);

            // The label is drawn right of the grid and vertically centered on the goal line.
            canvas.drawText(goalLabel, right + rightMargin, goalY + goalTextPaint.getTextSize() / 2 - goalStrokeWidth, goalTextPaint);
        }

        int barsWidth = weekCount > 0 ? (int) ((weekWidth / weekCount)) : 0;
        int barSpacing = ScreenUtils.dpToPx(11);
        for (int week = 0; week < weekCount; week++) {
            int count = weekValues[week].length;
            // Centers the group of bars in the cell; for example, a 100px cell with 3 bars and
            // 30px spacing gives an offset of (100 − 60) / 2 = 20.
            int offsetBar = (barsWidth - ((count - 1) * barSpacing)) / 2;
            for (int i = 0; i < count; i++) {
                float weekValue = weekValues[week][i];
                float percentage = weekValue / maxValue;
                int barY = (int) ((bottom - top) * (1.0 - percentage)) + top;
                // Each bar is a vertical stroke from the value's height down to the bottom grid
                // line.
                canvas.drawLine(left + week * barsWidth + offsetBar + i * barSpacing, barY, left + week * barsWidth + offsetBar + i * barSpacing, bottom, barPaint);
            }
        }
    }


    /**
     * Loads graph data.
     * <ul>
     * <li>Weekly array contains weekly values.</li>
     * </ul>
     *
     * @param title      graph title.
     * @param weekValues values by week.
     * @param goalValue  the goal value.
     * @param goalLabel  the goal label.
     */
    public void setData(String title, float[][] weekValues, float goalValue, String goalLabel) {
        // The goal is shown only when the label is non-empty; the numeric goal is ignored
        // otherwise.
        hasGoal = !TextUtils.isEmpty(goalLabel);
        this.chartTitle = title;
        this.weekValues = weekValues;

        if (hasGoal) {
            this.goalLabel = goalLabel;
            this.goalValue = goalValue;
            goalTextPaint.getTextBounds(goalLabel, 0, goalLabel.length(), goalTextBounds);
        } else {
            // This assigns the parameter, not the field, so the scan below starts from −1 and any
            // non-negative value replaces it; from here on the parameter holds the running
            // maximum.
            goalValue = -1;
        }

        weekCount = weekValues.length;
        for (int week = 0; week < weekValues.length; week++) {
            for (int i = 0; i < weekValues[week].length; i++) {
                float weekValue = weekValues[week][i];
                // After the scan, goalValue holds the larger of the goal and the highest week
                // value.
                if (weekValue > goalValue) {
                    goalValue = weekValue;
                }
            }
        }

        int intMaxValue = (int) Math.ceil(goalValue);

        // To print label of axisValues
        titlePaint.getTextBounds(String.valueOf(intMaxValue), 0, 1, labelBounds);

        int[] values = new int[7];
        // Small maxima use a fixed scale of 6 down to 0 in steps of 1; this also covers no data
        // and no goal, where the maximum stays at −1.
        if (goalValue <= 6) {
            for (int i = 0; i < 7; i++) {
                values[i] = 6 - i;
            }
        } else {
            // Rounds the ceiling up to a multiple of six; for example, 12.9 gives ceiling 13, 13 %
            // 6 = 1, so (2 + 1) × 6 = 18, a step of 3 and labels 18, 15, …, 0.
            int vStepValue = ((intMaxValue % 6 > 0) ? (intMaxValue / 6) + 1 : (intMaxValue / 6)) * 6;
            // Step between the axisValues
            vStepValue = vStepValue / 6;
            for (int i = 0; i < 7; i++) {
                values[i] = (6 * vStepValue) - (i * vStepValue);
            }
        }

        this.axisValues = values;
        hasData = true;
        invalidate();
    }

    /**
     * Loads graph data.
     * <ul>
     * <li>Weekly array contains weekly values.</li>
     * </ul>
     *
     * @param title      graph title.
     * @param weekValues values by week.
     */
    public void setData(String title, float[][] weekValues) {
        // A null label means no goal line is drawn.
        setData(title, weekValues, 0f, null);
    }
}
