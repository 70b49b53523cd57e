/*
 * Draws a grouped bar chart as a custom View. It shows a value axis with grid lines labelled on
 * alternate lines, groups of rounded bars with slanted labels under the axis, an optional
 * horizontal goal line, a rotated unit label and, when some group has more than one bar, a colour
 * legend. initPaints loads colours and sizes from resources and builds the paints. Most setters
 * update a field and its paints, then call updateLayout, which derives group spacing, bar width
 * and minimum width. onSizeChanged refreshes the plot borders that onDraw maps values into. The
 * top of the scale is 1.2 times the largest value, and that value is never below minValue.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.pelvivio.aps.c25k.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActiveRunnerChart extends View {
  private int textColor;
  private int frameColor;
  private int[] barColors;
  private int goalColor;
  private float fontSize;
  private int groupWidth;
  private int minBarWidth;
  private float groupSpacing;
  private float barWidth;
  private float barRadius;
  private float legendMargin;
  private float legendRadius;
  private float legendTileWidth;
  private Paint unitPaint;
  private Paint labelPaint;
  private Paint legendPaint;
  private Paint framePaint;
  private Paint gridPaint;
  private Paint[] barPaints;
  private Paint legendFillPaint;
  private Paint goalPaint;
  private Paint goalLinePaint;
  private int leftBorder;
  private int topBorder;
  private int rightBorder;
  private int bottomBorder;
  private String unitLabel;
  private String goalLabel;
  private float goalValue;
  private float minValue;
  private boolean goalVisible;
  private List<BarGroup> groups;
  /**
   * Reused for every rectangle drawn, so onDraw doesn't allocate one per bar.
   */
  private RectF rectF;

  public ActiveRunnerChart(Context context) {
    super(context);
    initPaints();
  }

  public ActiveRunnerChart(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public ActiveRunnerChart(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  protected void initPaints() {
    final Resources res = getResources();

    rectF = new RectF();

    setBackgroundColor(res.getColor(R.color.chart_bkg));

    textColor = res.getColor(R.color.chart_text);
    frameColor = res.getColor(R.color.chart_frame);
    barColors = new int[] { res.getColor(R.color.chart_bar_1), res.getColor(R.color.chart_bar_2),
        res.getColor(R.color.chart_bar_3) };
    goalColor = res.getColor(R.color.chart_goal);

    fontSize = res.getDimension(R.dimen.chart_font_size);
    barRadius = res.getDimension(R.dimen.chart_bar_round_radius);
    legendMargin = res.getDimension(R.dimen.chart_legend_margin);
    legendRadius = res.getDimension(R.dimen.chart_legend_round_radius);
    legendTileWidth = res.getDimension(R.dimen.chart_legend_tile_width);

    unitPaint = new Paint();
    unitPaint.setColor(textColor);
    unitPaint.setTextSize(fontSize);
    unitPaint.setTextAlign(Paint.Align.CENTER);
    unitPaint.setAntiAlias(true);

    labelPaint = new Paint();
    labelPaint.setColor(textColor);
    labelPaint.setTextSize(fontSize);
    labelPaint.setTextAlign(Paint.Align.RIGHT);
    labelPaint.setAntiAlias(true);

    legendPaint = new Paint();
    legendPaint.setColor(textColor);
    legendPaint.setTextSize(fontSize);
    legendPaint.setTextAlign(Paint.Align.LEFT);
    legendPaint.setAntiAlias(true);

    framePaint = new Paint();
    framePaint.setStrokeWidth(res.getDimension(R.dimen.chart_frame_thickness));
    framePaint.setColor(frameColor);
    framePaint.setStyle(Paint.Style.STROKE);

    gridPaint = new Paint();
    gridPaint.setStrokeWidth(0);
    gridPaint.setColor(frameColor);
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setAntiAlias(true);

    legendFillPaint = new Paint();
    legendFillPaint.setColor(frameColor);
    legendFillPaint.setStyle(Paint.Style.FILL);
    legendFillPaint.setAntiAlias(true);

    goalLinePaint = new Paint();
    goalLinePaint.setStrokeWidth(res.getDimension(R.dimen.chart_goal_thickness));
    goalLinePaint.setColor(goalColor);
    goalLinePaint.setStyle(Paint.Style.STROKE);

    goalPaint = new Paint();
    goalPaint.setColor(goalColor);
    goalPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    goalPaint.setTextSize(fontSize * 1.25f);
    goalPaint.setTextAlign(Paint.Align.LEFT);
    goalPaint.setAntiAlias(true);

    unitLabel = "Units";
    // The default floor for the scale, so an empty chart still spans 0 to 12 units.
    minValue = 10.0f;

    groupWidth = res.getDimensionPixelSize(R.dimen.chart_group_width);
    minBarWidth = res.getDimensionPixelSize(R.dimen.chart_min_bar_width);

    if (barColors.length > 0) {
      barPaints = new Paint[barColors.length];
      for (int i = 0; i < barColors.length; i++) {
        barPaints[i] = new Paint();
        barPaints[i].setColor(barColors[i]);
        barPaints[i].setAntiAlias(true);
      }
    } else
      barPaints = null;

    // Test data
    if (isInEditMode()) {
      // Sample groups, including an empty one, are filled in only for the layout editor's preview.
      groups = new ArrayList<BarGroup>();
      BarGroup group;

      group = new BarGroup("W1 D1");
      group.getBars().add(new Bar(7.23f));
      groups.add(group);

      group = new BarGroup("W1 D2");
      group.getBars().add(new Bar(3.47f));
      group.getBars().add(new Bar(4.12f));
      group.getBars().add(new Bar(2.96f));
      group.getBars().add(new Bar(8.34f));
      groups.add(group);

      group = new BarGroup("W1 D3");
      group.getBars().add(new Bar(3.47f));
      group.getBars().add(new Bar(4.12f));
      group.getBars().add(new Bar(2.96f));
      group.getBars().add(new Bar(6.34f));
      groups.add(group);

      group = new BarGroup("W2 D1");
      groups.add(group);

      group = new BarGroup("W2 D2");
      group.getBars().add(new Bar(7.24f));
      group.getBars().add(new Bar(6.78f));
      groups.add(group);

      setGoalLine("5K", 5.0f);
      setMinValue(5.0f);
    }

    updateLayout();
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
    unitPaint.setColor(this.textColor);
    labelPaint.setColor(this.textColor);
    legendPaint.setColor(this.textColor);

    updateLayout();
  }

  public int getTextColor() {
    return textColor;
  }

  public void setFrameColor(int frameColor) {
    this.frameColor = frameColor;
    framePaint.setColor(this.frameColor);
    gridPaint.setColor(this.frameColor);

    updateLayout();
  }

  public int getFrameColor() {
    return frameColor;
  }

  public void setBarColor(int[] barColors) {
    // The colours are cloned, so later changes to the caller's array don't reach the paints.
    this.barColors = barColors.clone();
    if (this.barColors.length > 0) {
      barPaints = new Paint[this.barColors.length];
      for (int i = 0; i < this.barColors.length; i++) {
        barPaints[i] = new Paint();
        barPaints[i].setColor(this.barColors[i]);
        barPaints[i].setAntiAlias(true);
      }
    } else
      barPaints = null;

    updateLayout();
  }

  public int[] getBarColors() {
    // Returns the internal array, not a copy.
    return barColors;
  }

  public void setFontSize(float fontSize) {
    this.fontSize = fontSize;
    unitPaint.setTextSize(this.fontSize);
    labelPaint.setTextSize(this.fontSize);
    legendPaint.setTextSize(this.fontSize);
    goalPaint.setTextSize(this.fontSize * 1.25f);

    updateLayout();
  }

  public float getFontSize() {
    return fontSize;
  }

  public void setGroupWidth(int groupWidth) {
    this.groupWidth = groupWidth;

    updateLayout();
  }

  public int getGroupWidth() {
    return groupWidth;
  }

  public void setMinBarWidth(int minBarWidth) {
    this.minBarWidth = minBarWidth;

    updateLayout();
  }

  public int getMinBarWidth() {
    return minBarWidth;
  }

  public void setGroups(List<BarGroup> groups) {
    // Stores the caller's list itself; edits to it show on the next draw but don't recompute
    // spacing or width until updateLayout runs again.
    this.groups = groups;

    updateLayout();
  }

  public List<BarGroup> getGroups() {
    return groups;
  }

  public String getUnitLabel() {
    return unitLabel;
  }

  public void setUnitLabel(String unitLabel) {
    // Unlike most setters, this doesn't call updateLayout, so the new text appears on the next
    // redraw.
    this.unitLabel = unitLabel;
  }

  public void setGoalLine(String label, float value) {
    goalLabel = label;
    goalValue = value;
    goalVisible = true;

    updateLayout();
  }

  public void clearGoalLine() {
    goalVisible = false;

    updateLayout();
  }

  public void setGoalColor(int goalColor) {
    this.goalColor = goalColor;
    goalLinePaint.setColor(this.goalColor);
    goalPaint.setColor(this.goalColor);

    updateLayout();
  }

  public int getGoalColor() {
    return goalColor;
  }

  public String getGoalLabel() {
    return goalLabel;
  }

  public float getGoalValue() {
    return goalValue;
  }

  public void setMinValue(float minValue) {
    // Takes effect at the next draw through getMaxValue; no redraw is requested here.
    this.minValue = minValue;
  }

  public float getMinValue() {
    return minValue;
  }

  public float getMaxValue() {
    // Starting from minValue makes it the floor of the scale: with minValue 10 and a tallest bar
    // of 8.34, the result is 10.
    float result = minValue;

    if (groups != null) {
      for (BarGroup group : groups)
        result = Math.max(result, group.getMaxValue());
    }

    return result;
  }

  public int getMaxBarCount() {
    // Returns 0 when there are no groups or every group is empty.
    int result = 0;

    if (groups != null) {
      for (BarGroup group : groups)
        result = Math.max(result, group.getBarCount());
    }

    return result;
  }

  public void updateLayout() {
    final Resources res = getResources();

    final int groupCount = groups == null ? 0 : groups.size();
    final int barCount = getMaxBarCount();

    // Gives each bar at least minBarWidth once 20% of the group is left as gap, and never less
    // than groupWidth: minBarWidth 10 with 4 bars gives 40 / 0.8 = 50, so a groupWidth of 40
    // becomes 50.
    groupSpacing = Math.max(minBarWidth * barCount / 0.8f, groupWidth);

    final int leftBorder = res.getDimensionPixelSize(R.dimen.chart_left_border);
    final int rightBorder = res.getDimensionPixelSize(R.dimen.chart_right_border);
    // Reserves at least 8 group slots plus 1.5 more beside the borders: 5 groups at spacing 50
    // give 9.5 × 50 = 475 pixels plus both border sizes.
    final int width = (int)(rightBorder + leftBorder + (Math.max(8, groupCount) + 1.5f) * groupSpacing);

    // Bars share 80% of the group spacing: 50 split over 4 bars gives 10 pixels each.
    if (groupCount > 0)
      barWidth = groupSpacing / barCount * 0.8f;
    else
      barWidth = minBarWidth;

    setMinimumWidth(width);
    setMinimumHeight(topBorder + bottomBorder);

    // Uses the larger of the computed width and the view's actual width; onSizeChanged supplies
    // the real size when it changes.
    updateBorders(Math.max(width, getWidth()), getHeight());

    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Recomputed here because the right and bottom borders are offsets from the actual view size.
    updateBorders(w, h);
  }

  protected void updateBorders(int w, int h) {
    final Resources res = getResources();

    leftBorder = res.getDimensionPixelSize(R.dimen.chart_left_border);
    // Right and bottom hold coordinates of the plot edges, not margins: a 600-pixel-wide view with
    // a 20-pixel right border gets rightBorder 580.
    rightBorder = w - res.getDimensionPixelSize(R.dimen.chart_right_border);
    topBorder = res.getDimensionPixelSize(R.dimen.chart_top_border);
    bottomBorder = h - res.getDimensionPixelSize(R.dimen.chart_bottom_border);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    //draw frame
    canvas.drawLine(leftBorder, topBorder, leftBorder, bottomBorder, framePaint);

    final float maxValue = getMaxValue();
    // One grid step per ninth of the top value, rounded up to a whole unit. With maxValue 10 the
    // step is 2, so lines sit at 0, 2, 4 up to 10, labels 0.0, 4.0 and 8.0 go on alternate lines,
    // and the plot top stands for 12.
    final float valueStep = (float)(Math.ceil(maxValue / 9.0f));
    final float labelStep = (bottomBorder - topBorder) * valueStep / (maxValue * 1.2f);
    final float labelOffset = 0.5f * fontSize;

    boolean drawEvenLabel = true;
    float verticalLabel = 0.0f;

    // The top edge is drawn apart from the loop, which stops before reaching it.
    canvas.drawLine(leftBorder, topBorder, rightBorder, topBorder, gridPaint);
    for (float verticalY = bottomBorder; verticalY > topBorder;) {
      canvas.drawLine(leftBorder, verticalY, rightBorder, verticalY, framePaint);

      String label = String.format(Locale.US, "%.01f", verticalLabel);

      if (drawEvenLabel) {
        // Right-aligned just left of the axis and shifted by half the text's ascent plus descent,
        // so it sits centred on its line.
        canvas.drawText(label, leftBorder - labelOffset,
                        verticalY - 0.5f * (labelPaint.descent() + labelPaint.ascent()), labelPaint);
      }

      verticalY -= labelStep;
      verticalLabel += valueStep;
      drawEvenLabel = !drawEvenLabel;
    }

    // Skipped when the scale top isn't positive, since every value mapping below divides by it.
    if (groups != null && maxValue * 1.2f > 0.0f) {
      final float halfBarWidth = 0.5f * barWidth;

      // Bars are clipped to the plot area. Combined with a bottom edge at the view's full height,
      // this cuts off the lower rounded corners, so bars rest flat on the axis.
      canvas.save(Canvas.CLIP_SAVE_FLAG);
      rectF.set(leftBorder, topBorder, rightBorder, bottomBorder);
      canvas.clipRect(rectF);

      for (int i = 0; i < groups.size(); i++) {
        BarGroup group = groups.get(i);
        // Groups are laid out groupSpacing apart, their centres half a spacing in from the left
        // axis.
        float centerX = leftBorder + groupSpacing * (i + 0.5f);

        for (int j = 0; j < group.getBarCount(); j++) {
          Bar bar = (Bar) group.getBars().get(j);
          // Bars run rightwards from the group centre: with barWidth 10, bar 0 is centred 5 pixels
          // right of it and bar 3 is centred 35 pixels right.
          float left = centerX + barWidth * (j + 0.5f);
          // A floor of 3 pixels keeps zero or tiny values visible as a sliver.
          float barValue = Math.max(3.0f, bar.value * (bottomBorder - topBorder) / (maxValue * 1.2f));

          rectF.set(left - halfBarWidth, bottomBorder - barValue, left + halfBarWidth, getHeight());
          // Colours repeat by position: with three paints, the fourth bar uses the first colour.
          canvas.drawRoundRect(rectF, barRadius, barRadius, barPaints[j % barPaints.length]);

          rectF.set(left - halfBarWidth, bottomBorder - barValue, left + halfBarWidth, getHeight());
          // Drawn again with the stroke-style grid paint to outline each bar.
          canvas.drawRoundRect(rectF, barRadius, barRadius, gridPaint);
        }
      }

      canvas.restore();

      for (int i = 0; i < groups.size(); i++) {
        BarGroup group = groups.get(i);
        float centerX = leftBorder + groupSpacing * (i + 0.5f);

        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
        // The label anchor sits on the boundary to the next group, one text height below the axis,
        // because ascent is negative.
        float groupLeft = centerX + groupSpacing * 0.5f;
        float labelLeft = groupLeft - 0.3f * labelPaint.ascent();
        float labelBase = bottomBorder - labelPaint.ascent();

        // Rotated 45° counter-clockwise about the anchor, so the right-aligned text reads upward
        // to the right and ends at the anchor, hanging below and left of it.
        canvas.rotate(-45.0f, labelLeft, labelBase);
        canvas.drawText(group.label, labelLeft, labelBase, labelPaint);
        canvas.restore();
      }
    }

    if (goalVisible) {
      // Drawn only when the goal falls inside the scale: a goal of 5 on a top of 12 sits 5/12 of
      // the plot height above the axis.
      if (goalValue < maxValue * 1.2f) {
        float goalY = goalValue * (bottomBorder - topBorder) / (maxValue * 1.2f);

        canvas.drawLine(leftBorder, bottomBorder - goalY, rightBorder, bottomBorder - goalY, goalLinePaint);
        canvas.drawText(goalLabel, leftBorder + labelOffset,
                        bottomBorder - goalY - goalPaint.descent() - 0.5f * labelOffset, goalPaint);
      }
    }

    canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
    // The unit label is turned a quarter turn counter-clockwise, centred vertically on the plot,
    // one and a half font sizes from the view's left edge.
    float left = fontSize * 1.5f;
    float center = 0.5f * (topBorder + bottomBorder);
    canvas.rotate(-90.0f, left, center);
    canvas.drawText(unitLabel, left, center, unitPaint);
    canvas.restore();

    int barCount = getMaxBarCount();

    if (barCount > 1) {
      String label;

      int labelCols = Math.min(barCount, 3);
      // Up to three columns, filled row by row: 4 bars give 3 columns and 2 rows, with index 3
      // alone in the second row.
      int labelRows = (barCount + labelCols - 1) / labelCols;
      float labelWidth = 0.0f;
      // The widest label is measured first so every column gets the same tile width.
      Rect textRect = new Rect();

      for (int col = 0; col < labelCols; col++) {
        for (int row = 0; row < labelRows; row++) {
          int index = row * 3 + col;
          if (index < barCount) {
            label = getLegendLabel(index);
            legendPaint.getTextBounds(label, 0, label.length(),textRect);
            labelWidth = Math.max(labelWidth, textRect.width());
          }
        }
      }

      float tileWidth = legendTileWidth + labelWidth + legendMargin * 2;
      float boxHeight = legendTileWidth;
      // The legend box hangs from the top edge of the view, one group spacing right of the axis.
      float boxLeft = leftBorder + groupSpacing;
      float boxTop = 0;
      float boxWidth = labelCols * tileWidth + legendMargin * 2;
      float boxHeight2 = labelRows * (boxHeight + legendMargin) + legendMargin;

      rectF.set(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight2);
      canvas.drawRoundRect(rectF, legendRadius, legendRadius, legendFillPaint);

      for (int col = 0; col < labelCols; col++) {
        float tileLeft = boxLeft + legendMargin + col * tileWidth;
        for (int row = 0; row < labelRows; row++) {
          int index = row * 3 + col;
          if (index < barCount) {
            label = getLegendLabel(index);

            float tileTop = boxTop + legendMargin + row * (boxHeight + legendMargin);

            rectF.set(tileLeft, tileTop, tileLeft + legendTileWidth, tileTop + boxHeight);
            // Follows the same colour-by-position rule as the bars, so legend entry n matches bar
            // n of each group.
            canvas.drawRoundRect(rectF, barRadius, barRadius, barPaints[index % barColors.length]);

            canvas.drawText(label,
                            tileLeft + legendTileWidth + legendMargin,
                            tileTop + 0.5f * boxHeight -
                                0.5f * (legendPaint.descent() + legendPaint.ascent()), legendPaint);
          }
        }
      }
    }
  }

  private String getLegendLabel(int i) {
    // The first entry uses its own string; later ones pass the index to a format string, so the
    // second entry gets 1.
    return i == 0 ? getResources().getString(R.string.graph_legend_pass_1) :
               getResources().getString(R.string.graph_legend_pass_n, i);
  }

  /**
   * One labelled group of bars, drawn side by side above the group's label.
   */
  public class BarGroup {
    final String label;
    private final List<Bar> bars = new ArrayList<Bar>();

    /**
     * An inner class, so each group is created through a chart instance, as the sample data does
     * with the implicit this.
     */
    public BarGroup(String label) {
      this.label = label;
    }

    public List<Bar> getBars() {
      return bars;
    }

    public int getBarCount() {
      return bars.size();
    }

    /**
     * The highest bar value of the group, 0 when it has no bars.
     */
    public float getMaxValue() {
      // Starting at 0 means a group of only negative values reports 0.
      float result = 0.0f;
      for (Bar bar : bars)
        result = Math.max(result, bar.value);
      return result;
    }
  }

  /**
   * One bar of a group; its value is in the chart's unit.
   */
  public class Bar {
    /**
     * Read directly by onDraw and scaled against 1.2 times the chart's largest value.
     */
    final float value;

    public Bar(float value) {
      this.value = value;
    }
  }
}
