/*
 * OkHttp interceptor that logs each request's method, URL and headers and passes the request down
 * the chain. It then logs the response's URL, protocol, elapsed time, status and headers, and
 * returns the response unchanged.
 */
package com.android.tcplugins.FileSystem;

import android.util.Log;

import java.io.IOException;

// ################## LOGGING INTERCEPTOR  ####################
class LoggingInterceptor implements okhttp3.Interceptor {
	final PluginFunctions functions;

	LoggingInterceptor(PluginFunctions fns) {
		functions = fns;
	}

	@Override
	public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
		okhttp3.Request request = chain.request();

		long t1 = System.nanoTime();
		Log.d("OkHttp", String.format("Sending request %s %s%n%S",
				request.method(), request.url(), request.headers()));

		okhttp3.Response response = chain.proceed(request);

		// Protocols other than the HTTP/2 variants and QUIC keep this label, and any failure while
		// reading the protocol resets it.
		String protocol = "HTTP/1.1";
		try {
			switch (response.protocol()) {
				case H2_PRIOR_KNOWLEDGE:
				case HTTP_2:
					protocol = "HTTP/2";
					break;
				case QUIC:
					protocol = "QUIC";
					break;
			}
		} catch (Throwable t) {
			protocol = "HTTP/1.1";
		}

		long t2 = System.nanoTime();
		// Elapsed nanoseconds divided by 1e6 give milliseconds, so 12,345,678 ns prints as 12.3ms.
		Log.d("OkHttp", String.format("Received response for %s via %s in %.1fms%n%s%n%s",
				response.request().url(), protocol, (t2 - t1) / 1e6d, response.code() + " " + response.message(),
				response.headers()));

		return response;
	}
}
