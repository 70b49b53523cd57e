/*
 * Options type for the proxy API; it carries no settings.
 */
package app.auth.proxy;

public final class ProxyOptions implements com.google.android.gms.common.api.a.d_2.e_2 {
}
