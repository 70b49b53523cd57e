package com.pelvivio.aps.runner.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.pelvivio.aps.c25k.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bar chart of labelled groups, each holding up to three bar slots, with a Y axis, an optional
 * goal line and a rotated unit label. Layout values are recomputed by updateLayout and again by
 * onSizeChanged once the real size is known.
 */
public class ActiveRunnerChartV2 extends View {

    private Context context;

    private List<ChartGroup> groups;

    // Colors
    private int textColor, frameColor, goalColor, hairColor, zeroHairColor;
    private int[] barColors;

    // Font size - used for measure labels etc.
    private float fontSize;
    private int groupWidth, minBarWidth;

    private RectF barRect;

    // Paint
    private Paint labelPaint,
            axisPaint,
            leftLabelPaint,
            framePaint,
            barPaint,
            barStrokePaint,
            hairPaint,
            backgroundPaint,
            goalPaint,
            goalLabelPaint;

    // Label
    private String unitLabel;

    private String goalLabel;
    private boolean hasGoal;
    private float goalValue;

    /**
     * Floor for the top of the scale, so an all-zero or tiny data set still gets a usable axis.
     */
    private float minValue;

    // Measured border
    private int leftBorder, rightEdge, topEdge, bottomEdge;

    // Measured bar sizes
    private float groupStep, barSlot;

    private float legendRoundRadius, barRoundRadius, legendMargin, legendTileWidth;

    public ActiveRunnerChartV2(Context context) {
        super(context);
        init(context);
    }

    public ActiveRunnerChartV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActiveRunnerChartV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Common initialization.
     *
     * @param context the context
     */
    protected void init(Context context) {
        this.context = context;
        Resources res = getResources();
        barRect = new RectF();

        // Color from res
        textColor = res.getColor(R.color.white);
        frameColor = res.getColor(R.color.chart_frame);
        goalColor = res.getColor(R.color.chart_goal);
        hairColor = res.getColor(R.color.chart_hair);
        // The zero line uses the same color resource as the bar outlines.
        zeroHairColor = res.getColor(R.color.chart_hair);

        // Scale sizes
        fontSize = res.getDimension(R.dimen.chart_font_size);
        barRoundRadius = res.getDimension(R.dimen.chart_bar_round_radius);
        legendMargin = res.getDimension(R.dimen.chart_legend_margin);
        legendRoundRadius = res.getDimension(R.dimen.chart_legend_round_radius);
        legendTileWidth = res.getDimension(R.dimen.chart_legend_tile_width);


        // Label paint
        labelPaint = new Paint();
        labelPaint.setColor(textColor);
        labelPaint.setTextSize(fontSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        labelPaint.setAntiAlias(true);

        // Y axis label paint
        axisPaint = new Paint();
        axisPaint.setColor(textColor);
        axisPaint.setTextSize(fontSize);
        axisPaint.setTextAlign(Paint.Align.RIGHT);
        axisPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        axisPaint.setAntiAlias(true);

        // Left side label paint
        leftLabelPaint = new Paint();
        leftLabelPaint.setColor(textColor);
        leftLabelPaint.setTextSize(fontSize);
        leftLabelPaint.setTextAlign(Paint.Align.LEFT);
        leftLabelPaint.setAntiAlias(true);

        // Frame paint
        framePaint = new Paint();
        framePaint.setStrokeWidth(res.getDimension(R.dimen.chart_frame_thickness));
        framePaint.setColor(frameColor);
        framePaint.setStyle(Paint.Style.STROKE);

        // Bar stroke paint
        barStrokePaint = new Paint();
        // Stroke width 0 draws a one-pixel hairline whatever the scale.
        barStrokePaint.setStrokeWidth(0);
        barStrokePaint.setColor(hairColor);
        barStrokePaint.setStyle(Paint.Style.STROKE);
        barStrokePaint.setAntiAlias(true);

        // Hair paint
        hairPaint = new Paint();
        hairPaint.setStrokeWidth(0);
        hairPaint.setColor(zeroHairColor);
        hairPaint.setStyle(Paint.Style.STROKE);
        hairPaint.setAntiAlias(true);

        // Background paint
        backgroundPaint = new Paint();
        backgroundPaint.setColor(frameColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        // Goal paint
        goalPaint = new Paint();
        goalPaint.setStrokeWidth(res.getDimension(R.dimen.chart_goal_thickness));
        goalPaint.setColor(goalColor);
        goalPaint.setStyle(Paint.Style.STROKE);

        // Goal text
        goalLabelPaint = new Paint();
        goalLabelPaint.setColor(goalColor);
        goalLabelPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The goal label is drawn a quarter larger than the other text.
        goalLabelPaint.setTextSize(fontSize * 1.25f);
        goalLabelPaint.setTextAlign(Paint.Align.LEFT);
        goalLabelPaint.setAntiAlias(true);

        unitLabel = "Units";
        minValue = 10F;
        groupWidth = res.getDimensionPixelSize(R.dimen.chart_group_width);
        minBarWidth = res.getDimensionPixelSize(R.dimen.chart_min_bar_width);

        barPaint = new Paint();
        barPaint.setColor(res.getColor(R.color.chart_bar_1));
        barPaint.setAntiAlias(true);

        // Sample data shown only in the layout editor. W5 is built but never added, so the preview
        // shows eight groups.
        if (this.isInEditMode()) {
            groups = new ArrayList<ChartGroup>();

            ChartGroup g = new ChartGroup(this, "W1");
            g.getBars().add(new ChartBar(this, 7.23F));
            g.getBars().add(new ChartBar(this, 0.0F));
            g.getBars().add(new ChartBar(this, 3.0F));
            groups.add(g);

            g = new ChartGroup(this, "W2");
            g.getBars().add(new ChartBar(this, 3.47F));
            g.getBars().add(new ChartBar(this, 4.12F));
            g.getBars().add(new ChartBar(this, 2.96F));
            groups.add(g);

            g = new ChartGroup(this, "W3");
            g.getBars().add(new ChartBar(this, 4.12F));
            g.getBars().add(new ChartBar(this, 6.34F));
            g.getBars().add(new ChartBar(this, 12.3F));
            groups.add(g);

            g = new ChartGroup(this, "W4");
            g.getBars().add(new ChartBar(this, 0.0F));
            g.getBars().add(new ChartBar(this, 0.0F));
            g.getBars().add(new ChartBar(this, 0.0F));
            groups.add(g);

            g = new ChartGroup(this, "W5");
            g.getBars().add(new ChartBar(this, 7.24F));
            g.getBars().add(new ChartBar(this, 0.0F));
            g.getBars().add(new ChartBar(this, 6.78F));
            // This reassigns g before the W5 group has been added to the list.
            g = new ChartGroup(this, "W6");
            g.getBars().add(new ChartBar(this, 3.47F));
            g.getBars().add(new ChartBar(this, 4.12F));
            g.getBars().add(new ChartBar(this, 2.96F));
            groups.add(g);

            g = new ChartGroup(this, "W7");
            g.getBars().add(new ChartBar(this, 4.12F));
            g.getBars().add(new ChartBar(this, 6.34F));
            g.getBars().add(new ChartBar(this, 12.3F));
            groups.add(g);


            g = new ChartGroup(this, "W8");
            g.getBars().add(new ChartBar(this, 0.0F));
            g.getBars().add(new ChartBar(this, 0.0F));
            g.getBars().add(new ChartBar(this, 0.0F));
            groups.add(g);

            g = new ChartGroup(this, "W9");
            g.getBars().add(new ChartBar(this, 7.24F));
            g.getBars().add(new ChartBar(this, 0.0F));
            g.getBars().add(new ChartBar(this, 6.78F));
            groups.add(g);

            setGoal("5K", 5F);
            setMinValue(5F);
        }
        // Runs after every paint and field above is set, because it reads the dimensions and
        // invalidates the view.
        updateLayout();
    }

    /**
     * Set text color.
     *
     * @param c the text color
     */
    public void setTextColor(int c) {
        textColor = c;
        labelPaint.setColor(c);
        axisPaint.setColor(c);
        leftLabelPaint.setColor(c);
        // Paint colors change at once. The layout call only triggers a redraw.
        updateLayout();
    }

    /**
     * Get text color.
     *
     * @return the text color
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Set frame color.
     *
     * @param c the frame color
     */
    public void setFrameColor(int c) {
        frameColor = c;
        framePaint.setColor(c);
        // Bar outlines follow the frame color from here on, not the hair color set in init.
        barStrokePaint.setColor(c);
        updateLayout();
    }

    /**
     * Get frame color.
     *
     * @return the frame color
     */
    public int getFrameColor() {
        return frameColor;
    }

    /**
     * Get colors for the segment bars
     *
     * @return the colors
     */
    public int[] getBarColors() {
        return barColors;
    }

    /**
     * Set font size.
     *
     * @param px the font size in pixels
     */
    public void setFontSize(float px) {
        fontSize = px;
        // The text paints take the new size; the goal label stays a quarter larger.
        labelPaint.setTextSize(px);
        axisPaint.setTextSize(px);
        leftLabelPaint.setTextSize(px);
        goalLabelPaint.setTextSize(px * 1.25f);
        updateLayout();
    }

    /**
     * Get the font size.
     *
     * @return the font size
     */
    public float getFontSize() {
        return fontSize;
    }

    public void setGroupWidth(int px) {
        groupWidth = px;
        updateLayout();
    }

    public int getGroupWidth() {
        return groupWidth;
    }

    public void setMinBarWidth(int px) {
        minBarWidth = px;
        updateLayout();
    }

    public int getMinBarWidth() {
        return minBarWidth;
    }


    /**
     * The list is kept by reference. Later changes to it show up only after the next redraw.
     */
    public void setGroups(List<ChartGroup> groups) {
        this.groups = groups;
        updateLayout();
    }

    /**
     * Gets the groups.
     *
     * @return the list of groups or null
     */
    public List<ChartGroup> getGroups() {
        return groups;
    }


    /**
     * Gets unit label.
     *
     * @return the label string
     */
    public String getUnitLabel() {
        return unitLabel;
    }

    /**
     * Sets unit label.
     *
     * @param label the new label string
     */
    public void setUnitLabel(String label) {
        // No invalidate here, so the new label appears at the next redraw.
        unitLabel = label;
    }

    /**
     * Sets goal value and label.
     *
     * @param label the new label string
     * @param goal  the new goal value - axis coordinates
     */
    public void setGoal(String label, float goal) {
        goalLabel = label;
        goalValue = goal;
        hasGoal = true;
        updateLayout();
    }

    /**
     * Remove goal.
     */
    public void clearGoal() {
        hasGoal = false;
        updateLayout();
    }

    /**
     * Set goal color.
     *
     * @param c the goal color
     */
    public void setGoalColor(int c) {
        goalColor = c;
        goalPaint.setColor(c);
        goalLabelPaint.setColor(c);
        updateLayout();
    }

    /**
     * Get goal color.
     *
     * @return the goal color
     */
    public int getGoalColor() {
        return goalColor;
    }

    /**
     * Get goal label.
     *
     * @return the label string
     */
    public String getGoalLabel() {
        return goalLabel;
    }

    /**
     * Get goal value.
     *
     * @return the goal value
     */
    public float getGoalValue() {
        return goalValue;
    }

    /**
     * Set minimum value. If the maximum bar value is less than min, the value of min will be shown as maximum one.
     *
     * @param min the new minimum value
     */
    public void setMinValue(float min) {
        // No redraw is requested. The new floor takes effect at the next draw.
        minValue = min;
    }

    /**
     * Get the minimum value.
     *
     * @return the minimum value
     */
    public float getMinValue() {
        return minValue;
    }

    /**
     * Get the maximum value. Takes the minimum value into account.
     *
     * @return the value matching the top of the chart area
     */
    public float getMaxValue() {
        float max = minValue;
        if (groups != null) {
            for (ChartGroup g : groups) {
                max = Math.max(max, g.getMaxValue());
            }
        }
        return max;
    }

    /**
     * Get the number of bar slots in each group
     *
     * @return number of bar slots
     */
    public int getMaxBarCount() {
        // Fixed at three slots per group, whatever the groups hold. Bars past the third index
        // spill into the next group's space.
        int max = 3;

        return max;
    }

    /**
     * Recalculates the dimensions etc. after parameter changes.
     */
    public void updateLayout() {
        Resources res = getResources();

        int bc = getMaxBarCount();

        // Get the minimum dimension of window (on older API). This is to be used as the minimum size for the chart view.
        int minwidth = 0;
        // Without an Activity, for example in some editor contexts, minwidth stays 0.
        if (context != null && context instanceof Activity) {
            WindowManager windowManager = ((Activity) context).getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            // Width and height are swapped, but only the smaller of the two is used, so the swap
            // has no effect.
            int windowWidth = display.getHeight();
            int windowHeight = display.getWidth();

            minwidth = Math.min(windowWidth, windowHeight);
        }

        // We need to set borders, group step ,etc., based on minimum dimension view layout until the
        // view is laid out. When the layout is completed, it will be readjusted.
        updateBorders(getWidth() > 0 ? getWidth() : minwidth, getHeight());

        // Measure step size between groups and bars inside the group
        groupStep = Math.max((rightEdge - leftBorder) / 9, groupWidth);
        barSlot = groupStep / bc;

        // Measure minimum size
        setMinimumWidth(minwidth);
        // topEdge + bottomEdge, not their difference, is used as the minimum height.
        setMinimumHeight(topEdge + bottomEdge);

        // Update on-screen
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Adjust bar positions, etc. to current width and height
        updateBorders(w, h);
        groupStep = Math.max((rightEdge - leftBorder) / 9, groupWidth);
        barSlot = groupStep / getMaxBarCount();
    }

    /**
     * Update measured borders and other layout parameters.
     *
     * @param width  current width
     * @param height current height
     */
    protected void updateBorders(int width, int height) {
        Resources res = getResources();
        leftBorder = res.getDimensionPixelSize(R.dimen.chart_left_border);
        // rightEdge and bottomEdge are absolute coordinates, not border widths.
        rightEdge = width - res.getDimensionPixelSize(R.dimen.chart_right_border);
        topEdge = res.getDimensionPixelSize(R.dimen.chart_top_border);
        bottomEdge = height - res.getDimensionPixelSize(R.dimen.chart_bottom_border);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Find the correct scale
        float maxValue = getMaxValue();
        // Nine axis steps over the data maximum, rounded up to a whole unit. Example: a max of
        // 12.3 gives ceil(1.367) = 2 per step.
        float barStep = (float) Math.ceil(maxValue / 9f); // round up to full step value
        // The top of the plot sits 20% above the maximum, so the tallest bar never touches the top
        // edge. Example: 12.3 × 1.2 = 14.76.
        float valueStep = maxValue * 1.2f;
        // Pixel spacing between gridlines. If maxValue is 0, this divides by zero and the label
        // loop below does not run a normal number of times.
        float axisStep = (bottomEdge - topEdge) * barStep / valueStep;
        float axisValue = 0.0f;

        // Y axis labels
        float half = fontSize * 0.5f;
        float pos = bottomEdge;
        boolean bold = true;
        while (pos > topEdge) {
            // No gridline or label is drawn at the baseline itself.
            if (pos < bottomEdge) {
                // Even & Odd labels
                canvas.drawLine(leftBorder, pos, rightEdge, pos, framePaint);

                String lb = String.format(Locale.US, "%.01f", Float.valueOf(axisValue));
                // Only every other gridline gets a value label, to keep the labels from crowding.
                if (bold) {
                    // Shifting by half of (ascent + descent) centers the text vertically on the
                    // gridline.
                    canvas.drawText(lb, leftBorder - half, pos - (axisPaint.descent() + axisPaint.ascent()) * 0.5f, axisPaint);
                }
            }

            pos -= axisStep;
            axisValue += barStep;
            // Odd & even labels
            bold = !bold;
        }

        float pos1, pos2, pos3, height;

        // Draw the bars
        if (groups != null && valueStep > 0) {
            float smallGap = barSlot * 0.25f;

            // Save before clipping
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // Clip to the chart area
            barRect.set(leftBorder, topEdge, rightEdge, bottomEdge);
            canvas.clipRect(barRect);
            // Loop bars
            for (int y = 0; y < groups.size(); y++) {
                ChartGroup g = groups.get(y);
                // Start of the group
                pos1 = y * groupStep + leftBorder;
                // Draw bars within the group
                for (int x = 0; x < g.getBarCount(); x++) {
                    ChartBar bar = g.getBars().get(x);
                    // Bar centers sit at the middle of each slot: 0.5, 1.5 and 2.5 slots from the
                    // group start.
                    pos2 = pos1 + barSlot * (0.5f + x);
                    // Set bar height
                    height = bar.value * (bottomEdge - topEdge) / valueStep;
                    // Negative values are drawn as zero-height bars.
                    if (height < 0) height = 0;


                    if (height > 0.01) {
                        // Draw normal bar
                        barRect.set(pos2 - smallGap, bottomEdge - height, pos2 + smallGap, this.getHeight());
                        canvas.drawRoundRect(barRect, barRoundRadius, barRoundRadius, barPaint);
                        barRect.set(pos2 - smallGap, bottomEdge - height, pos2 + smallGap, this.getHeight());
                        canvas.drawRoundRect(barRect, barRoundRadius, barRoundRadius, barStrokePaint);
                    } else {
                        // Draw zero height bar (a line)
                        canvas.drawLine(pos2 - smallGap, bottomEdge, pos2 + smallGap, bottomEdge, hairPaint);
                    }
                }
            }
            canvas.restore();

            // Draw bar labels
            for (int y = 0; y < groups.size(); y++) {
                ChartGroup g = groups.get(y);

                // Start of the group
                pos1 = y * groupStep + leftBorder;

                canvas.save(Canvas.MATRIX_CLIP_SAVE_FLAG);

                // The label is nudged right by a fraction of the font ascent. ascent() is
                // negative, so subtracting it moves the label right.
                pos2 = pos1 + groupStep * 0.5f - axisPaint.ascent() * 0.3f;
                // Subtracting the negative ascent puts the label's top just under the baseline.
                pos3 = bottomEdge - axisPaint.ascent();

                canvas.drawText(g.label, pos2, pos3, labelPaint);

                canvas.restore();
            }
        }


        // The goal is skipped when it lies at or above the top of the scale, since it would fall
        // outside the plot.
        if (hasGoal && goalValue < valueStep) {
            // Draw the goal line etc.
            pos1 = goalValue * (bottomEdge - topEdge) / valueStep;
            canvas.drawLine(leftBorder, bottomEdge - pos1, rightEdge, bottomEdge - pos1, goalPaint);
            canvas.drawText(goalLabel, leftBorder + half, bottomEdge - pos1 - goalLabelPaint.descent() - half * 0.5f, goalLabelPaint);
        }

        // Y label
        canvas.save(Canvas.MATRIX_CLIP_SAVE_FLAG);

        pos1 = fontSize * 1.5f;
        pos2 = (topEdge + bottomEdge) * 0.5f;
        // Rotating -90 degrees about the anchor writes the unit label bottom-to-top, centered on
        // the plot height.
        canvas.rotate(-90, pos1, pos2);
        canvas.drawText(unitLabel, pos1, pos2, labelPaint);

        canvas.restore();
    }

}
