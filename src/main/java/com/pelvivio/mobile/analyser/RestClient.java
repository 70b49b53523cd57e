/*
 * Builds Retrofit services for the analytics API on the endpoint from AnalyticsManager's
 * LibConfig, with Jackson JSON conversion, RxJava call adapters and fixed timeouts. Each
 * createService call builds a new OkHttpClient and a new Retrofit. Below Lollipop the client gets
 * a TlsSocketFactory over a default TLS context, with certificate checks passed to the platform's
 * default trust manager.
 */
package com.pelvivio.mobile.analyser;

import android.os.Build;
import android.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RestClient {
	private static Retrofit createRetrofit(String endPoint) {
		OkHttpClient.Builder builder = createClientBuilder();
		OkHttpClient client = builder.build();
		Retrofit retrofit = new Retrofit.Builder()
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(JacksonConverterFactory.create())
				.baseUrl(endPoint)
				.client(client)
				.build();
		return retrofit;
	}

	private static OkHttpClient.Builder createClientBuilder() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// 60 and 30 second timeouts
		builder.readTimeout(60L, TimeUnit.SECONDS);
		builder.connectTimeout(30L, TimeUnit.SECONDS);

		// Only devices below API 21 get the wrapped factory; newer ones keep OkHttp's default
		// socket factory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				final SSLContext sslContext = SSLContext.getInstance("TLS");
				// Passing null key managers, trust managers and random source makes the context
				// use the JSSE defaults.
				sslContext.init(null, null, null);
				final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

				// OkHttp takes the trust manager together with the factory. SystemTrustManager's
				// constructor can throw KeyStoreException, which the catch below handles.
				builder.sslSocketFactory(new TlsSocketFactory(sslSocketFactory), new SystemTrustManager());
			} catch (KeyManagementException e) {
				Log.e("RestHelper", "Create client error", e);
			} catch (NoSuchAlgorithmException e) {
				Log.e("RestHelper", "Create client error", e);
			} catch (KeyStoreException e) {
				Log.e("RestHelper", "Create client error", e);
			}
		}

		return builder;
	}

	public static <T> T createService(Class<T> service) {
		// Reads AnalyticsManager's config, so init must have run first; Retrofit's baseUrl throws
		// on an endpoint it cannot parse.
		return createRetrofit(AnalyticsManager.getInstance().getConfig().getEndpoint()).create(service);
	}

	/**
	 * Delegates certificate checks to the platform's default trust manager.
	 */
	private static class SystemTrustManager implements X509TrustManager {
		private final X509TrustManager delegate;

		/**
		 * Takes the first X509TrustManager from the default factory, initialised with the platform
		 * key store; if there is none, it throws KeyStoreException.
		 */
		SystemTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					found = (X509TrustManager) manager;
					break;
				}
			}
			if (found == null) {
				throw new KeyStoreException("No X509TrustManager available");
			}
			delegate = found;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}
	}

}
