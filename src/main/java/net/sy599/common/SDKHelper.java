/*
 * Connects the game's script layer to the QQ and WeChat SDKs. Static methods called by the script
 * start logins, account binding, auto-login, logout, exit and mini-program launches, and they
 * answer by passing script call strings to AppActivity.toJsFunC. sdkCheckToken, sdkLogout and
 * getLoginWay read the saved login way from the "login_way" entry of AppActivity's USER_INFO
 * preferences. wxApi is shared with WXEntryActivity, so sdkInit must run before any WeChat login,
 * bind or install check.
 */
package net.sy599.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.sy599.push.Cocos2dxLocalStorage;
import net.sy599.push.PushManager;
import net.sy599.wx.WXUtil;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper {
	/**
	 * Empty for plain logins. sdkBindAccount sets it to the target platform, setWXParam copies it
	 * into the WeChat login result, and sdkLogin and sdkVisitorLogin reset it.
	 */
	public static String bind_pf = "";//绑定平台
	/**
	 * WXEntryActivity also uses this object to route incoming WeChat intents back to itself.
	 */
	public static IWXAPI wxApi;//微信

	//微信sdk IDs
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";	//微信

	public static void sdkInit() {//初始化
		sdkLog("init start");

        // wxApi stays null until this runnable has run on the UI thread, so the init callback is
        // sent from it, once wxApi is made and registered.
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
			public void run(){
				wxApi = WXAPIFactory.createWXAPI(AppActivity.app, APP_ID);
				// Registers under the same APP_ID the API object was created with.
				wxApi.registerApp(APP_ID);
				AppActivity.toJsFunC("SdkUtil.sdkInitcb()");
			}
        });
	}

	private static void loginSuc(JSONObject loginTemp) {
		// Quoting sends the whole JSON as one string argument, e.g. {"a":"b"} becomes
		// SdkUtil.sdkLogincb("{\"a\":\"b\"}").
		AppActivity.toJsFunC("SdkUtil.sdkLogincb(" + JSONObject.quote(loginTemp.toString()) + ")");
	}

	public static void sdkLog(String log) {
		Log.d("sy599", log);
	}

	public static void sdkLogout() {
		SharedPreferences sharedPreferences = AppActivity.context.getSharedPreferences(AppActivity.USER_INFO,
				Context.MODE_PRIVATE);
		String login_way = sharedPreferences.getString("login_way", "");
		// Only the QQ and WeChat ways have platform state to clear; any other way just resets the
		// login way and notifies the script.
		if (login_way.equals(ThirdParty.QQ)) {
			AppActivity.mTencent.logout(AppActivity.app);
		} else if (login_way.equals(ThirdParty.WECHAT)) {
			AppActivity.clearWeChatInfo();
        } else if(login_way.equals("visitor")) {
        }
		AppActivity.setLoginWay("");
		AppActivity.toJsFunC("SdkUtil.sdkLogoutCallback()");
	}

	public static void setWXParam(String param){
		try {
			// Malformed JSON is only printed, and the script then gets no login callback.
			JSONObject loginTemp = new JSONObject(param);
			AppActivity.initWechatInfo(loginTemp);
			AppActivity.setLoginWay(ThirdParty.WECHAT);
			loginTemp.put("channel", ThirdParty.WECHAT);// 渠道
			loginTemp.put("bind_pf", bind_pf);// 绑定平台
			AppActivity.toJsFunC("SdkUtil.sdkLogincb(" + JSONObject.quote(loginTemp.toString()) + ")");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void sdkLogin(String pf) {
		// Cached account info is cleared first. QQ login starts only without a valid session,
		// WeChat's result arrives later in WXEntryActivity.onResp, and any other pf does nothing.
		AppActivity.clearCacheInfo();
		bind_pf = "";//绑定平台字段
		if (pf.equals(ThirdParty.QQ)) {
			if (!AppActivity.mTencent.isSessionValid()) {
				AppActivity.mTencent.login(AppActivity.app, "all", AppActivity.qqloginListener, true);
			}
		} else if (pf.equals(ThirdParty.WECHAT)) {
			final SendAuth.Req req = new SendAuth.Req();
			// snsapi_userinfo asks for access to the user's profile, not just the openid.
			req.scope = "snsapi_userinfo";
			req.state = "com_game_girlwar";
			wxApi.sendReq(req);
		}
	}

	public static boolean isInstalledWechat(){
		return wxApi.isWXAppInstalled();
	}

	public static void sdkCheckToken() {
		SharedPreferences sharedPreferences = AppActivity.context.getSharedPreferences(AppActivity.USER_INFO, Context.MODE_PRIVATE);
		// Auto-login. A visitor logs in again only if a previous sdkVisitorLogin stored a visitor
		// id, WeChat's saved tokens go to WXUtil.isValidAccessToken, QQ reuses a still valid
		// session, and any other way reports sdkAutoLoginFail.
		String lw = sharedPreferences.getString("login_way", "");
		if (lw.equals(ThirdParty.VISITOR)) {
			Cocos2dxLocalStorage.init(AppActivity.app, "jsb.sqlite", "data");
			String imei = "" + Cocos2dxLocalStorage.getItem("qj_visitor_imei");
			if (!imei.equals("")) {
				try {
					sdkVisitorLogin();
				} catch (JSONException e) {
				}
			}
		} else if (lw.equals(ThirdParty.WECHAT)) {
			JSONObject params = null;
			try {
				params = new JSONObject();
				params.put("access_token", sharedPreferences.getString("access_token", ""));
				params.put("openid", sharedPreferences.getString("openid", ""));
				params.put("refresh_token", sharedPreferences.getString("refresh_token", ""));
				params.put("channel", ThirdParty.WECHAT);
			} catch (Exception e) {
			}

			WXUtil.isValidAccessToken(params);
		} else if (lw.equals(ThirdParty.QQ)) {
			if (AppActivity.mTencent.checkSessionValid(AppActivity.appid_qq)) {
				final JSONObject loginTemp = AppActivity.mTencent.loadSession(AppActivity.appid_qq);
				// The saved session is loaded into the QQ SDK's cache before success is reported.
				AppActivity.mTencent.initSessionCache(loginTemp);
				try {
					loginTemp.put("channel", ThirdParty.QQ);
				} catch (Exception e) {
				}
				AppActivity.toJsFunC("SdkUtil.sdkLogincb(" + JSONObject.quote(loginTemp.toString()) + ")");
			} else {
				AppActivity.toJsFunC("SdkUtil.sdkAutoLoginFail()");
			}
		}else {
			AppActivity.toJsFunC("SdkUtil.sdkAutoLoginFail()");
		}
	}

	public static void sdkVisitorLogin() throws JSONException {
		bind_pf = "";
		// The device id comes from the telephony device id, else the stored "imei" item, else a
		// newly made number. It is saved as qj_visitor_imei so sdkCheckToken can repeat the login.
		JSONObject loginInfo = GetLoginParam.getVisitor();
		String imei = "";
		try {
			TelephonyManager imei_tm = (TelephonyManager) AppActivity.app.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				if (imei_tm.getDeviceId() != null) {
					imei = imei_tm.getDeviceId();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
		}

		Cocos2dxLocalStorage.init(AppActivity.app, "jsb.sqlite", "data");
		if (imei.equals("")) {
			imei = "" + Cocos2dxLocalStorage.getItem("imei");
			if (imei.equals("no") || imei.equals("")) {
				// 13 digits of millisecond time followed by 4 random digits.
				imei = ("" + (System.currentTimeMillis() * 10000 + (long) Math.floor(Math.random() * 10000))).substring(0, 17);
				Cocos2dxLocalStorage.setItem("imei", imei);
				sdkLog("input imei:" + imei);
			}
		}
		Cocos2dxLocalStorage.setItem("qj_visitor_imei", imei);
		// Storage is closed after writing, and sdkCheckToken opens it again with init before
		// reading.
		Cocos2dxLocalStorage.destroy();

		try {
			loginInfo.put("imei", imei);
			loginInfo.put("channel", ThirdParty.VISITOR);
		} catch (Exception e) {
			Toast.makeText(AppActivity.app, "游客登录失败", Toast.LENGTH_SHORT).show();
			return;
		}

	    AppActivity.setLoginWay(ThirdParty.VISITOR);
		loginSuc(loginInfo);
	}

	public static String getLoginWay(){
		SharedPreferences sharedPreferences = AppActivity.context.getSharedPreferences(AppActivity.USER_INFO,
				Context.MODE_PRIVATE);
		return sharedPreferences.getString("login_way", "");
	}

	public static void dispose() {

	}

	public static void sdkBindAccount(String str) {
		// Unlike sdkLogin, cached info is kept, and a QQ login starts even when a session is
		// valid. bind_pf stays set for the WeChat result.
		bind_pf = str;
		if (bind_pf.equals(ThirdParty.QQ)) {
			AppActivity.mTencent.login(AppActivity.app, "all", AppActivity.qqloginListener, true);
		} else if (bind_pf.equals(ThirdParty.WECHAT)) {
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "com_game_girlwar";
			wxApi.sendReq(req);
		}
	}

	// 设置绑定后的登录信息
	public static void setBindInfo(String str) {
		try {
			// bind_pf picks which platform's info is saved; any other value is still saved as the
			// login way. A missing bind_pf throws, is only printed, and nothing is saved.
			JSONObject json = new JSONObject(str);
			String way = json.getString("bind_pf");
			if (way.equals(ThirdParty.WECHAT)) {
				AppActivity.initWechatInfo(json);
			} else if (way.equals(ThirdParty.QQ)) {
				AppActivity.initOpenidAndToken(json);
			}
			AppActivity.setLoginWay(way);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void sdkSubmitData(String data) {
		String exp;
		String level;
		try {
			// Only logs the role data as one comma-joined line. A missing key among exp, level,
			// uid, name, serverId or serverName makes getString throw, and "error" is logged.
			sdkLog(data);
			JSONObject dataObject = new JSONObject(data);
			exp = dataObject.getString("exp");
			level = dataObject.getString("level");
			String log = exp+","+level+","+dataObject.getString("uid")+","+dataObject.getString("name")+","+dataObject.getString("serverId")+","+dataObject.getString("serverName");
			sdkLog(log);
		} catch(Exception e) {
			sdkLog("error");
			return;
		}

		if(exp.equals("0")){
			if(level.equals("1")){
			}
		}
	}

	public static void sdkExit() {
		sdkLog("exit start");
        AppActivity.app.runOnUiThread(new Runnable() {
           public void run(){
           		// The dialog can't be cancelled, so only its two buttons close it.
           		new AlertDialog.Builder(AppActivity.app).setTitle("退出游戏").setCancelable(false)
				.setMessage("确定退出游戏吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// On confirm the activity finishes, PushManager.addPush is called with the
						// context, and the process ends.
						AppActivity.app.finish();
						dialog.dismiss();
						PushManager.addPush(AppActivity.context);
						System.exit(0);
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
           }
        });
	}

	public static String getOtherFunctionList(){
		JSONObject jsonBody = new JSONObject();
		try {
			// The caller receives {"accountManage":false} as a JSON string.
			jsonBody.put("accountManage",false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sdkLog(jsonBody.toString());
		return jsonBody.toString();
	}

	private static void msgExitApp() {
		// Runs the same exit steps as confirming sdkExit, but offers no cancel button.
		new AlertDialog.Builder(AppActivity.app).setTitle("tip").setCancelable(false)
				.setMessage("尝试重新启动游戏失败，请重新启动").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				AppActivity.app.finish();
				arg0.dismiss();
				PushManager.addPush(AppActivity.context);
				System.exit(0);
			}
		}).create().show();
	}

	public static String getLocale(){
		// Returns the country code of the current locale, e.g. "CN", not the language.
		return AppActivity.app.getResources().getConfiguration().locale.getCountry();
	}


	/**
	 * 打开微信小程序
	 */

	public static void sdkOpenWXMiniProgram(final String gameParams) {

		// gameParams must be JSON with path, reqUserName and openAppId. A new API object is made
		// for openAppId instead of reusing wxApi, and any parse error or missing key is logged
		// with nothing sent.
		AppActivity.app.runOnUiThread(new Runnable() {

			public void run() {

				try {
					sdkLog("sdkOpenWXMiniProgram："+gameParams);

					JSONObject jsonObject = new JSONObject(gameParams);

					String pathString = jsonObject.getString("path");
					String reqUserNameString = jsonObject.getString("reqUserName");
					String openAppIdString = jsonObject.getString("openAppId");

					IWXAPI api = WXAPIFactory.createWXAPI(AppActivity.app, openAppIdString);
					WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
					req.userName = reqUserNameString; // 填小游戏原始id
					req.path = pathString;
					req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
					api.sendReq(req);

				} catch (Exception e) {
					sdkLog("1解析参数失败："+e.toString());

				}
			}
		});

	}
}
