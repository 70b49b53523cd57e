/*
 * Exposes a static entry point that returns whatever BridgeFactory.create() builds.
 */
package app.bridge;

import org.jetbrains.annotations.NotNull;

public final class BridgeProvider extends BridgeBase {

  @NotNull
  public static Object provide() {
    return BridgeFactory.create();
  }
}
