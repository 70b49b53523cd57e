/*
 * Creates a Volley HurlStack whose HTTPS connections use a TLS SSLContext built with this app's
 * trust managers and wrapped in TlsSocketFactory.
 */
package com.pelvivio.aps.runner.config;

import android.util.Log;

import com.ralnoro.consumer.spider.rest.TrustManagers;
import com.pelvivio.runner.dataset.retrofit.TlsSocketFactory;
import com.android.volley.toolbox.HurlStack;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HurlStackFactory {

	public static HurlStack createStack() {
		SSLSocketFactory sslFactory = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			TrustManager[] trustManagers = TrustManagers.createTrustManagers();
			// Passing null key managers means no client certificate is offered, and passing null
			// randomness selects the default source.
			sslContext.init(null, trustManagers, null);
			sslFactory = new TlsSocketFactory(sslContext.getSocketFactory());
		} catch (KeyManagementException e) {
			Log.e("HurlStackFactory", "SSLContext error", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e("HurlStackFactory", "SSLContext error", e);
		}
		// If context setup failed, sslFactory is still null, and HurlStack then leaves connections
		// on the platform default socket factory.
		HurlStack stack = new HurlStack(null, sslFactory);
		return stack;
	}
}
