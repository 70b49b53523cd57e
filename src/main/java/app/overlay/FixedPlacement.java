/*
 * A Placement holding a top margin, width and height in pixels. OverlayPanel compares getType with
 * TYPE, then calls resolve to get this object back typed and sizes and places its view from these
 * three values. The nested builder collects the same three values and hands them to the
 * constructor, each left at 0 if never set.
 */
package app.overlay;

/**
 * Fixed placement in pixels.
 */
public class FixedPlacement extends Placement {
  /**
   * Type tag taken from the class name's hash, so it is the same for every instance and can be
   * compared with == against Placement.getType().
   */
  public static final int TYPE = FixedPlacement.class.getName().hashCode();

  private int marginTop;
  private int width;
  private int height;

  public FixedPlacement(int top, int w, int h) {
    marginTop = top;
    width = w;
    height = h;
  }

  /**
   * Unchecked cast where the caller chooses T, so assigning the result to anything other than a
   * FixedPlacement or a supertype fails with ClassCastException at the call site.
   */
  @Override public <T extends Placement> T resolve() {
    return (T) asSelf();
  }

  @Override public int getType() {
    return TYPE;
  }

  public int getHeight() {
    return height;
  }

  public int getMarginTop() {
    return marginTop;
  }

  public int getWidth() {
    return width;
  }

  public FixedPlacement asSelf() {
    return this;
  }

  public static class FixedPlacementBuilder extends PlacementBuilder {

    private int marginTop;
    private int width;
    private int height;

    public FixedPlacementBuilder height(int h) {
      height = h;
      return this;
    }

    public FixedPlacementBuilder marginTop(int m) {
      marginTop = m;
      return this;
    }

    public FixedPlacementBuilder width(int w) {
      width = w;
      return this;
    }

    public Placement build() {
      return new FixedPlacement(marginTop, width, height);
    }

  }
}
