package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's sign-in service (not served). There is no QQ here: login logs the
 * request and signs nobody in; QQ's answer is what reaches the listener. The session (openid,
 * access_token, expires_in) is kept in the app's SharedPreferences with its expiry time.
 */
public class Tencent {
	private final SharedPreferences prefs;
	private long expiresTime;

	private Tencent(String appId, Context context) {
		prefs = context.getSharedPreferences("tencent_" + appId, Context.MODE_PRIVATE);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public void login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
		Log.i("Tencent", "login requested, scope " + scope);
	}

	public void logout(Context context) {
		expiresTime = 0;
		prefs.edit().clear().apply();
	}

	public boolean isSessionValid() {
		return expiresTime > System.currentTimeMillis();
	}

	public boolean checkSessionValid(String appId) {
		JSONObject saved = loadSession(appId);
		return saved != null && saved.optLong("expires_time") > System.currentTimeMillis();
	}

	public JSONObject loadSession(String appId) {
		try {
			return new JSONObject(prefs.getString("session", ""));
		} catch (JSONException e) {
			return null;
		}
	}

	/** Takes openid, access_token and expires_in (seconds from now) or a saved expires_time. */
	public void initSessionCache(JSONObject json) {
		expiresTime = json.has("expires_time") ? json.optLong("expires_time")
				: System.currentTimeMillis() + json.optLong("expires_in") * 1000;
	}

	public void saveSession(JSONObject json) {
		try {
			JSONObject saved = new JSONObject(json.toString());
			saved.put("expires_time", expiresTime);
			prefs.edit().putString("session", saved.toString()).apply();
		} catch (JSONException e) {
			Log.e("Tencent", "session not saved", e);
		}
	}
}
