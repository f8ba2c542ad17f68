/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent hand the intent to SDKHelper.wxApi,
 * which then calls onReq or onResp on this activity, so SDKHelper.sdkInit must have created wxApi
 * first. A login response with a code passes it to the script's WXHelper.get_access_token, and
 * every onReq and onResp path ends by finishing the activity.
 */
package com.game.greatlord.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import net.sy599.common.SDKHelper;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKHelper.wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that first
		// created the activity.
		setIntent(intent);
		SDKHelper.wxApi.handleIntent(intent, this);
		Log.i("ansen", "WXEntryActivity onNewIntent");
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i("ansen", "WXEntryActivity onReq:" + req);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			Log.i("ansen",  "微信分享操作.....");
		} else if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			Log.i("ansen", "微信登录操作.....");

			String code = ((SendAuth.Resp)resp).code;
			// With no authorization code (the player cancelled), no script is called and it closes.
			if (code == null) {
				finish();
				return;
			}

			Log.i("WXTest", "onResp code = " + code);
			// JSONObject.quote makes the code a quoted, escaped script string literal.
			String functionName = "WXHelper.get_access_token(" + JSONObject.quote(code) + ")";
			AppActivity.toJsFunC(functionName);
		}
		finish();
	}

}
