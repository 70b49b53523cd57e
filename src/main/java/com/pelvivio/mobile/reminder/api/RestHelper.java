/*
 * Builds Retrofit services for the endpoint held in UpgradeReminder's Config, with JSON converted
 * by Jackson. Each createService call reads the endpoint again and builds a new OkHttpClient and
 * Retrofit, so nothing is reused between calls. Below Lollipop, the client gets a TlsSocketFactory
 * wrapper together with the platform's default trust manager. callAdminService uses this to post
 * the app's name and version and hands a successful reply to AlertManager.
 */
package com.pelvivio.mobile.reminder.api;

import android.os.Build;
import android.util.Log;

import com.pelvivio.mobile.analyser.TlsSocketFactory;
import com.pelvivio.mobile.reminder.UpgradeReminder;
import com.pelvivio.mobile.reminder.alert.AlertManager;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * WS Helper.
 */
public class RestHelper {

    public static final String PLATFORM = "ANDROID";

    public static final int API_VERSION = 1;

    private static final String TAG = "RestHelper";

    /**
     * The read timeout is 60 seconds and the connect timeout is 30 seconds.
     */
    private static final long READ_TIME_OUT = 60;
    private static final long CONNECT_TIME_OUT = 30;

    /**
     * Unlike ApiManager.callUpgradeService, this neither checks nor stores the last call time, so
     * the request is always sent.
     */
    public static void callAdminService() {
        MessageRequest request = new MessageRequest(
                UpgradeReminder.getInstance().getConfig().getAppName(),
                UpgradeReminder.getInstance().getConfig().getAppVersion());

        createService(MessageService.class)
                .getAdminAlertConfigs(request).enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                // Only a 2xx reply with a parsed body reaches AlertManager. Other replies and
                // network failures leave the cache unchanged.
                if (response.isSuccessful() && response.body() != null) {
                    AlertManager.getInstance().onGetServiceResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                Log.w("Alex", "Fail", t);
            }
        });
    }

    /**
     * Creates a service for given class
     *
     * @param clazz Service class. Please define the class before invoke this method
     * @param <T> Type of service
     * @return An implement of service
     */
    public static <T> T createService(Class<T> clazz) {

        // The endpoint is read on each call, so a later Config.setEndPoint applies to the next
        // service. This throws NullPointerException if UpgradeReminder was never initialized.
        return newRetrofit(UpgradeReminder
                .getInstance().getConfig().getEndPoint())
                .create(clazz);
    }

    /**
     * Creates a new OkHttpClient.
     */

    private static OkHttpClient.Builder newOkHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(READ_TIME_OUT, TimeUnit.SECONDS);
        builder.connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS);

        // Pre-Lollipop devices need TLS 1.2 enabled explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, null);
                // Null arguments to init select the default key managers, trust managers and
                // random source. This OkHttp overload also takes the matching trust manager.
                builder.sslSocketFactory(new TlsSocketFactory(sc.getSocketFactory()), defaultTrustManager());

            } catch (KeyManagementException ex) {
                // On any of these failures, the error is logged and the client keeps OkHttp's
                // default socket factory.
                Log.e(TAG, "Create client error", ex);
            } catch (NoSuchAlgorithmException ex) {
                Log.e(TAG, "Create client error", ex);
            } catch (KeyStoreException ex) {
                Log.e(TAG, "Create client error", ex);
            }
        }

        return builder;
    }

    /**
     * Returns the platform's default trust manager.
     */
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted certificates.
        factory.init((KeyStore) null);
        // The first X509TrustManager found is returned. When none exists, the thrown
        // KeyStoreException is caught in newOkHttpClient.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    /**
     * Creates a new RETROFIT instance
     */
    private static Retrofit newRetrofit(String endPoint) {
        OkHttpClient client = newOkHttpClient().build();

        // baseUrl throws IllegalArgumentException for an endpoint whose path does not end in '/'.
        // MessageService's leading-slash path resolves against the host root.
        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .baseUrl(endPoint)
                .client(client)
                .build();
    }
}
