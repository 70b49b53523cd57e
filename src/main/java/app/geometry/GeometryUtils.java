/*
 * Static float helpers for planar geometry: Euclidean distance, the farthest corner of a rectangle
 * from a point, a one-axis reach test and linear interpolation. maxCornerDistance builds on
 * distance and the private max4, giving for example the radius a circle centred at a point needs
 * to cover a whole rectangle.
 */
package app.geometry;

public final class GeometryUtils {

  public static float distance(float x0, float y0, float x1, float y1) {
    float dx = x1 - x0;
    float dy = y1 - y0;
    // Math.hypot works in double and avoids overflow in the squares before narrowing back to
    // float; from (0,0) to (3,4) it gives 5.
    return (float) Math.hypot(dx, dy);
  }

  public static float maxCornerDistance(float cx, float cy,
                                        float left, float top,
                                        float right, float bottom) {
    float topLeft     = distance(cx, cy, left,  top);
    float topRight    = distance(cx, cy, right, top);
    float bottomRight = distance(cx, cy, right, bottom);
    float bottomLeft  = distance(cx, cy, left,  bottom);
    return max4(topLeft, topRight, bottomRight, bottomLeft);
  }

  /**
   * Tests only one axis in the increasing direction, so a target at or below the source always
   * passes; source 10, radius 5, target 15 gives true, target 16 gives false.
   */
  public static boolean canReach(float sourceCoordinate, float targetCoordinate, float radius) {
    float maxReach = sourceCoordinate + radius;
    return maxReach >= targetCoordinate;
  }

  /**
   * Linear interpolation.
   *
   * @param a Input 1
   * @param b Input 2
   * @param t Interpolation factor
   */
  public static float lerp(float a, float b, float t) {
    // t of 0 yields a and t of 1 yields b, while t outside 0..1 extrapolates; a 2, b 6, t 0.25
    // gives 0.75*2 + 0.25*6 = 3.
    return (1 - t) * a + t * b;
  }

  /**
   * Returns the largest of the four values.
   */
  private static float max4(float a, float b, float c, float d) {
    if (a > b && a > c && a > d) {
      return a;
    }
    if (b > c && b > d) {
      return b;
    }
    if (c > d) {
      return c;
    }
    return d;
  }

}
