/*
 * Holds named int constants. Because they are static final primitives set from literals, they are
 * compile-time constants that the compiler inlines into every class reading them. Changing a value
 * here therefore means recompiling those classes. The names sort alphabetically and the values
 * rise in the same order.
 */
package app.ids;

public final class AttrIds {
   public static final int alpha = 2130968623;
   public static final int fastScrollEnabled = 2130968896;
   public static final int fastScrollHorizontalThumbDrawable = 2130968897;
   public static final int fastScrollHorizontalTrackDrawable = 2130968898;
   public static final int fastScrollVerticalThumbDrawable = 2130968899;
   public static final int fastScrollVerticalTrackDrawable = 2130968900;
   public static final int font = 2130968903;
   public static final int fontProviderAuthority = 2130968905;
   public static final int fontProviderCerts = 2130968906;
   public static final int fontProviderFetchStrategy = 2130968907;
   public static final int fontProviderFetchTimeout = 2130968908;
   public static final int fontProviderPackage = 2130968909;
   public static final int fontProviderQuery = 2130968910;
   public static final int fontStyle = 2130968911;
   public static final int fontVariationSettings = 2130968912;
   public static final int fontWeight = 2130968913;
   public static final int layoutManager = 2130968983;
   public static final int recyclerViewStyle = 2130969138;
   public static final int reverseLayout = 2130969139;
   public static final int spanCount = 2130969182;
   public static final int stackFromEnd = 2130969189;
   public static final int ttcIndex = 2130969314;
}
