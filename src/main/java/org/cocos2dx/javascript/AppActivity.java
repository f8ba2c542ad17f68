/*
 * Hosts the game and links it to the QQ and WeChat logins. onCreate stores the instance, the
 * application context and the QQ client in static fields, and every static helper here depends on
 * them, so none may run before onCreate. The login way and WeChat tokens live in the user_info
 * preferences, while the QQ session is saved by the QQ client. A QQ answer reaches
 * qqloginListener, which saves it and hands the result to the scripts through toJsFunC.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import net.sy599.common.SDKHelper;
import net.sy599.common.ThirdParty;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {
	public static AppActivity app;
	public static Context context;
	public static Tencent mTencent;
	public static final String USER_INFO = "user_info";//登录信息
	public static final String appid_qq = "YOUR_QQ_APP_ID";	//QQ

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		context = getApplicationContext();
		mTencent = Tencent.createInstance(appid_qq, context);
	}

	private static SharedPreferences userInfo() {
		return context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
	}

	public static void setLoginWay(String way) {
		userInfo().edit().putString("login_way", way).apply();
	}

	public static void initWechatInfo(JSONObject json) {
		// optString stores an empty string for a missing field instead of failing.
		userInfo().edit().putString("access_token", json.optString("access_token"))
				.putString("openid", json.optString("openid"))
				.putString("refresh_token", json.optString("refresh_token")).apply();
	}

	public static void clearWeChatInfo() {
		userInfo().edit().remove("access_token").remove("openid").remove("refresh_token").apply();
	}

	public static void clearCacheInfo() {
		// Unlike clearWeChatInfo, this wipes every key, the login way included.
		userInfo().edit().clear().apply();
	}

	public static void initOpenidAndToken(JSONObject json) {
		// initSessionCache derives the expiry from expires_in first, and saveSession then stores
		// that expiry. Swapping the two calls would save the previous expiry.
		mTencent.initSessionCache(json);
		mTencent.saveSession(json);
	}

	public static final IUiListener qqloginListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			// Any answer that is not a JSON object is logged and dropped, so the scripts get no
			// callback.
			if (!(response instanceof JSONObject)) {
				SDKHelper.sdkLog("qq login: no answer");
				return;
			}
			JSONObject loginTemp = (JSONObject) response;
			initOpenidAndToken(loginTemp);
			setLoginWay(ThirdParty.QQ);
			try {
				loginTemp.put("channel", ThirdParty.QQ);// 渠道
				loginTemp.put("bind_pf", SDKHelper.bind_pf);// 绑定平台
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// quote turns the JSON into a JS string literal, so sdkLogincb receives text and must
			// parse it.
			toJsFunC("SdkUtil.sdkLogincb(" + JSONObject.quote(loginTemp.toString()) + ")");
		}

		@Override
		public void onError(UiError e) {
			SDKHelper.sdkLog("qq login error: " + e.errorCode + " " + e.errorMessage);
		}

		@Override
		public void onCancel() {
			SDKHelper.sdkLog("qq login cancel");
		}
	};

	public static void toJsFunC(final String js) {
		app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString(js);
			}
		});
	}
}
