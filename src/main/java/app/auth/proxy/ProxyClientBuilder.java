/*
 * Client factory for the proxy API that casts the options to ProxyOptions and builds an f_2 client
 * from them and the framework arguments.
 */
package app.auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.internal.auth.f_2;

final class ProxyClientBuilder extends com.google.android.gms.common.api.a.a_2 {
   
   @Override
   public final com.google.android.gms.common.api.a.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings, Object options, com.google.android.gms.common.api.d_2.a callback, com.google.android.gms.common.api.d_2.b failedListener) {
      // The cast fails with ClassCastException for any options object that is not ProxyOptions.
      ProxyOptions options2 = (ProxyOptions)options;
      f_2 clientImpl = new f_2(context, looper, clientSettings, options2, callback, failedListener);
      return clientImpl;
   }
}
