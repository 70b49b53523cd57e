package app.overlay;

/**
 * Base class for positions on an overlay.
 */
public abstract class Placement {

  /**
   * Subclasses return a value that OverlayPanel compares to choose a layout branch.
   */
  public abstract int getType();

  public abstract <T extends Placement> T resolve();

  public static abstract class PlacementBuilder {

  }

}
