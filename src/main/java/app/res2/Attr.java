/*
 * Groups named int constants in one final class. As compile-time constants, their values are
 * copied into each class that reads them, so a change takes effect only where callers are
 * recompiled. Values ascend in the names' alphabetical order.
 */
package app.res2;

public final class Attr {
    public static final int alpha = 2130968623;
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
    public static final int ttcIndex = 2130969314;
}
