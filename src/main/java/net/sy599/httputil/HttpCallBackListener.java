/*
 * Receives HttpUtil's result on its worker thread: either the response body or the exception.
 */
package net.sy599.httputil;

public interface HttpCallBackListener {
	void onFinish(String response);

	void onError(Exception e);
}
