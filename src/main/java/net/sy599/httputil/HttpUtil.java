/*
 * Runs one HTTP GET on a new thread and hands the UTF-8 body or the failure to an
 * HttpCallBackListener.
 */
package net.sy599.httputil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/** Sends a GET off the calling thread; the listener gets the UTF-8 body, or the failure. */
	public static void sendHttpRequest(final String address, final HttpCallBackListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setRequestMethod("GET");
					// Connect and read each time out after 8 seconds, and the exception goes to
					// onError.
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1; ) {
						body.write(buffer, 0, n);
					}
					in.close();
					// Reached only once the whole body is read. A 4xx or 5xx status makes
					// getInputStream throw, so onError gets it instead. An exception thrown inside
					// onFinish is also caught and passed to onError.
					listener.onFinish(body.toString("UTF-8"));
				} catch (Exception e) {
					listener.onError(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}
}
