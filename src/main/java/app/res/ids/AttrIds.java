/*
 * Integer constants identifying attribute resources, so code refers to them by name rather than by
 * literal value. Each field is static final, but coordinatorLayoutStyle is assigned in the static
 * initializer instead of inline; that makes it not a compile-time constant, so users read it from
 * this class at run time while the inline fields are copied into callers when compiled.
 */
package app.res.ids;

/**
 * Attribute resource identifier constants.
 */
@SuppressWarnings("unused")
public final class AttrIds {
  public static final int alpha = 0x7f04002f;
  /**
   * Blank final field, which must be assigned exactly once in the static block below or the class
   * does not compile.
   */
  public static final int coordinatorLayoutStyle;
  public static final int font = 0x7f040147;
  public static final int fontProviderAuthority = 0x7f040149;
  public static final int fontProviderCerts = 0x7f04014a;
  public static final int fontProviderFetchStrategy = 0x7f04014b;
  public static final int fontProviderFetchTimeout = 0x7f04014c;
  public static final int fontProviderPackage = 0x7f04014d;
  public static final int fontProviderQuery = 0x7f04014e;
  public static final int fontStyle = 0x7f04014f;
  public static final int fontVariationSettings = 0x7f040150;
  public static final int fontWeight = 0x7f040151;
  public static final int keylines = 0x7f04018f;
  public static final int layout_anchor = 0x7f040198;
  public static final int layout_anchorGravity = 0x7f040199;
  public static final int layout_behavior = 0x7f04019a;
  public static final int layout_dodgeInsetEdges = 0x7f0401c6;
  public static final int layout_insetEdge = 0x7f0401cf;
  public static final int layout_keyline = 0x7f0401d0;
  public static final int statusBarBackground = 0x7f040271;
  public static final int ttcIndex = 0x7f0402e2;

  static {
    coordinatorLayoutStyle = 0x7f0400eb;
  }
}
