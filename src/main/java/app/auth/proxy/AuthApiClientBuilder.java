/*
 * Client factory for the Auth API that casts the untyped options to AuthApiOptions and hands them,
 * with the context, looper, settings and both callbacks, to a new g_2.
 */
package app.auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.internal.auth_api.g_2;

final class AuthApiClientBuilder extends com.google.android.gms.common.api.a.a_2 {

    @Override
    public final com.google.android.gms.common.api.a.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings, Object options, com.google.android.gms.common.api.d_2.a callback, com.google.android.gms.common.api.d_2.b failedListener) {
        // A ClassCastException is thrown here if the options passed in are not AuthApiOptions.
        AuthApis.AuthApiOptions options2 = (AuthApis.AuthApiOptions)options;
        g_2 clientImpl = new g_2(context, looper, clientSettings, options2, callback, failedListener);
        return clientImpl;
    }
}
