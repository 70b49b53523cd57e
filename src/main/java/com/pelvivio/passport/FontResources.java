/*
 * Holds one fixed integer resource identifier for a font.
 */
package com.pelvivio.passport;

public final class FontResources {

  public static final int league_gothic = 2131689913;
}
