/*
 * Paints soft shadow bands for straight edges and rounded corners with gradients that fade from
 * the base color at alpha 68, through alpha 20, to transparent. The gradient arrays are static, so
 * all instances share them and each draw call rewrites them. Each draw is wrapped in
 * save/concat/restore so the matrix applies only to that shape.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowDrawer {

    private static final float[] linearStops = {0f, .5f, 1f};
    private static final int[] linearColors = new int[3];

    private static final int[] radialColors = new int[4];

    private static final float[] radialStops = {0, 0f, .5f, 1f};

    private final Paint blurPaint;

    private final Paint fillPaint;

    private final Paint edgePaint;

    private final Path path = new Path();

    public ShadowDrawer() {
        this(Color.BLACK);
    }

    public ShadowDrawer(int shadowColor) {
        setBaseColor(shadowColor);

        blurPaint = new Paint(Paint.DITHER_FLAG);
        blurPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint();
        // fillPaint keeps this midColor; later setBaseColor calls leave it unchanged.
        fillPaint.setColor(midColor);

        edgePaint = new Paint(blurPaint);
    }

    private int farColor;
    private int nearColor;
    private int midColor;

    public void setBaseColor(int color) {
        midColor = ColorUtils.setAlphaComponent(color, 68);
        nearColor = ColorUtils.setAlphaComponent(color, 20);
        farColor = ColorUtils.setAlphaComponent(color, 0);
    }

    public void drawEdge(Canvas canvas, Matrix matrix, RectF edge, int radius) {
        // Changes the caller's rect: bottom grows by radius, then the whole rect shifts up by
        // radius, so top 10, bottom 20, radius 5 becomes top 5, bottom 20. The gradient runs from
        // transparent at the top to mid alpha at the bottom.
        edge.bottom += radius;
        edge.offset(0f, -radius);

        linearColors[0] = farColor;
        linearColors[1] = nearColor;
        linearColors[2] = midColor;

        edgePaint.setShader(new LinearGradient(edge.left, edge.top, edge.left, edge.bottom, linearColors, linearStops, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);

        canvas.drawRect(edge, edgePaint);

        canvas.restore();
    }

    public void drawCorner(Canvas canvas, Matrix matrix, RectF circle, int radius, float startAngle, float sweepAngle) {
        boolean convex = sweepAngle < 0;

        final Path arc = path;

        if (convex) {
            radialColors[0] = 0;
            radialColors[1] = farColor;
            radialColors[2] = nearColor;
            radialColors[3] = midColor;
        } else {
            // For a non-negative sweep the wedge of the original circle is recorded before the
            // circle grows by radius on every side; it is clipped out later so only the outer ring
            // is shaded.
            arc.rewind();
            arc.moveTo(circle.centerX(), circle.centerY());
            arc.arcTo(circle, startAngle, sweepAngle);
            arc.close();

            float inset = -radius;
            circle.inset(inset, inset);

            radialColors[0] = 0;
            radialColors[1] = midColor;
            radialColors[2] = nearColor;
            radialColors[3] = farColor;
        }

        // The first stop marks where shading starts along the gradient radius: width 40 and radius
        // 5 give a half-width of 20, a start of 0.75 and a middle stop of 0.875.
        float start = 1f - (radius / (circle.width() / 2));
        radialStops[1] = start;
        radialStops[2] = start + (1 - start) / 2;

        blurPaint.setShader(new RadialGradient(circle.centerX(), circle.centerY(), circle.width() / 2, radialColors, radialStops, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        if (!convex) {
            //noinspection deprecation
            canvas.clipPath(arc, Region.Op.DIFFERENCE);
        }
        canvas.drawArc(circle, startAngle, sweepAngle, true, blurPaint);
        canvas.restore();
    }

    public Paint getFillPaint() {
        return fillPaint;
    }
}
