package net.sy599.common;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLoginParam {
	/** The visitor's login parameters; sdkVisitorLogin adds imei and channel. */
	public static JSONObject getVisitor() throws JSONException {
		JSONObject loginInfo = new JSONObject();
		loginInfo.put("bind_pf", SDKHelper.bind_pf);// 绑定平台
		return loginInfo;
	}
}
