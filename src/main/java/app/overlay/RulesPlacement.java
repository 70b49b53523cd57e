/*
 * A Placement that positions a view by RelativeLayout rule verbs plus a top margin, which
 * OverlayPanel adds to the inflated view's params. Only RulesBuilder can create one, through the
 * private constructor.
 */
package app.overlay;

import java.util.ArrayList;

/**
 * Placement based on Relative Layout constraints.
 */
public class RulesPlacement extends Placement {

  /**
   * Class-name hash used as the shared type tag, the same scheme as FixedPlacement.
   */
  public static final int TYPE = RulesPlacement.class.getName().hashCode();

  private int marginTop;
  private ArrayList<Integer> rules;

  @Override public <T extends Placement> T resolve() {
    return (T) asSelf();
  }

  @Override public int getType() {
    return TYPE;
  }

  /**
   * May be null, since build stores null when no rules were collected; callers must check, as
   * OverlayPanel does.
   */
  public ArrayList<Integer> getRules() {
    return rules;
  }

  public int getMarginTop() {
    return marginTop;
  }

  private RulesPlacement(int m, ArrayList<Integer> r) {
    marginTop = m;
    rules = r;
  }

  public RulesPlacement asSelf() {
    return this;
  }

  public static class RulesBuilder extends PlacementBuilder {
    private int marginTop;
    private ArrayList<Integer> rules;

    public RulesBuilder() {
      rules = new ArrayList<>();
    }

    public RulesBuilder marginTop(int margin) {
      marginTop = margin;
      return this;
    }

    public Placement build() {
      // An empty rules list is stored as null rather than as an empty list.
      return new RulesPlacement(marginTop, rules.isEmpty() ? null : rules);
    }
  }

}
