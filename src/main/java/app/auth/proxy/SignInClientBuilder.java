/*
 * Client factory for sign-in that casts the untyped options to GoogleSignInOptions and passes
 * them, with the context, looper, settings and callbacks, to a new i_2.
 */
package app.auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.i_2;

final class SignInClientBuilder extends com.google.android.gms.common.api.a.a_2 {
   
   @Override
   public final com.google.android.gms.common.api.a.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings, Object options, com.google.android.gms.common.api.d_2.a callback, com.google.android.gms.common.api.d_2.b failedListener) {
      // Passing options of any other type throws ClassCastException here.
      GoogleSignInOptions options2 = (GoogleSignInOptions)options;
      i_2 clientImpl = new i_2(context, looper, clientSettings, options2, callback, failedListener);
      return clientImpl;
   }
}
