/*
 * Builds Retrofit service proxies, each backed by a new OkHttp client. create and createWithCookie
 * take the base URL from the session manager. createRetrofit adds an optional cookie interceptor
 * on top of createHttpClientBuilder. That builder sets timeouts and body logging, adds a status
 * check that turns 4xx and 5xx replies into exceptions, and on pre-Lollipop devices adds a socket
 * factory that enables TLSv1.1 and TLSv1.2. Services return RxJava2 observables and exchange JSON
 * through Jackson.
 */
package com.pelvivio.runner.dataset.retrofit;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.runner.dataset.retrofit.exception.ServerException;
import com.pelvivio.runner.dataset.retrofit.exception.ServerUnavailableException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

import session.SessionManager;

public class ApiClientFactory {
    private static final String LOG_TAG = "a";

    /**
     * Interceptors run in the order added: logging first, then the status check, then any cookie
     * interceptor that createRetrofit appends later.
     */
    private static OkHttpClient.Builder createHttpClientBuilder() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(60L, TimeUnit.SECONDS);
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.addInterceptor(loggingInterceptor);
        builder.addInterceptor(new StatusCodeInterceptor());
        // Below Lollipop, sockets are wrapped in TlsSocketFactory; on newer versions OkHttp's
        // default socket factory stays in place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // With no certificates, createTrustManagers returns null, and a null trust manager
                // array makes SSLContext use the platform default trust managers.
                sslContext.init(null, TrustManagers.createTrustManagers(), null);
                // Platform default trust manager for the client's certificate checks
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                builder.sslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()), trustManager);
            } catch (KeyManagementException e) {
                Log.e(LOG_TAG, "Create client error", e);
            } catch (NoSuchAlgorithmException e) {
                Log.e(LOG_TAG, "Create client error", e);
            } catch (KeyStoreException e) {
                Log.e(LOG_TAG, "Create client error", e);
            }
        }
        return builder;
    }

    /**
     * @param baseUrl The api base url
     * @param cookie  Request cookie
     */
    private static Retrofit createRetrofit(String baseUrl, String cookie) {
        OkHttpClient.Builder builder = createHttpClientBuilder();
        // create passes a null cookie, which TextUtils.isEmpty treats as empty, so no cookie
        // interceptor is added.
        if (!TextUtils.isEmpty(cookie)) {
            builder.addInterceptor(new CookieInterceptor(cookie));
        }
        OkHttpClient client = builder.build();

        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .baseUrl(baseUrl)
                .client(client)
                .build();
    }

    /**
     * Each call builds a fresh OkHttpClient and Retrofit, reading the base URL from the session
     * manager at that moment.
     */
    public static <T> T createWithCookie(Class<T> serviceClass, String cookie) {
        Retrofit retrofit =
                createRetrofit(SessionManager.getInstance().getMobileBaseUrl(),
                        cookie);
        return retrofit.create(serviceClass);
    }

    /**
     * Create service
     */
    public static <T> T create(Class<T> serviceClass) {
        return createWithCookie(serviceClass, null);
    }

    /**
     * OkHttp interceptor to intercept server response
     */
    private static class StatusCodeInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request r = chain.request();
            Request.Builder requestBuilder = r.newBuilder();

            // Path plus query only feeds the exception. A 503 on /api?action=getUserProfile throws
            // ServerException carrying "/api?action=getUserProfile" and 503.
            String path = r.url().uri().getPath();
            if (r.url().uri().getQuery() != null) {
                path = path + "?" + r.url().uri().getQuery();
            }
            Response response = chain.proceed(requestBuilder.build());
            int code = response.code();
            // Codes 500 and up throw ServerException, 400 to 499 throw ServerUnavailableException,
            // and anything below 400 is returned unchanged.
            if (code >= 500) {
                throw new ServerException(path, code);
            } else if (code >= 400) {
                throw new ServerUnavailableException(path, code);
            }
            return response;
        }
    }

    /**
     * OkHttp interceptor to add cookie to server request
     */
    static class CookieInterceptor implements Interceptor {
        String cookie;

        CookieInterceptor(String cookie) {
            this.cookie = cookie;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            // addHeader appends rather than replaces, so a Cookie header already on the request is
            // kept next to this one.
            if (!TextUtils.isEmpty(cookie)) {
                requestBuilder.addHeader("Cookie", cookie);
            }
            return chain.proceed(requestBuilder.build());
        }
    }
}
