/*
 * Static registration for the proxy API, joining a client key and a ProxyClientBuilder into the
 * api descriptor named "Auth.PROXY_API", alongside a shared proxyApi instance.
 */
package app.auth.proxy;

import com.google.android.gms.internal.auth.f_2;
import com.google.android.gms.internal.auth.i_2;

public final class AuthProxy {
   
   private static final com.google.android.gms.common.api.a.g_2<f_2> clientKey = new com.google.android.gms.common.api.a.g_2<>();
   private static final com.google.android.gms.common.api.a.a_2<f_2, ProxyOptions> clientBuilder = new ProxyClientBuilder();
   public static final com.google.android.gms.common.api.a<ProxyOptions> api;
   public static final com.google.android.gms.auth.api.proxy.a proxyApi = new i_2();
   
   static {
      // Static initializers run in textual order, so clientBuilder and clientKey are already set
      // when this runs.
      api = new com.google.android.gms.common.api.a<>("Auth.PROXY_API", clientBuilder, clientKey);
   }
}
