/*
 * Robolectric tests that call SDKHelper as the game's scripts would. They check the scripts sent
 * back, which arrive as log lines under the bridge's tag, as well as the stored preferences, local
 * storage, alarms, notifications and dialogs. Each test begins with a fresh AppActivity, an empty
 * bind_pf and an initialised SDK, then clears the log. Scripts sent from other threads are posted
 * to the main looper, so the helpers idle it before reading.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.game.greatlord.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import net.sy599.common.SDKHelper;
import net.sy599.push.Cocos2dxLocalStorage;
import net.sy599.push.PushManager;
import net.sy599.wx.WXUtil;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.Consumer;

/** The jobs of ../shared/PROJECT.md, called as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	/**
	 * org.json accepts single quotes. The local server below treats a1 as a valid token and r1 as
	 * a refreshable one.
	 */
	private static final String WX_TOKENS = "{'access_token':'a1','openid':'o1','refresh_token':'r1'}";
	/**
	 * The script the app sends when an automatic login cannot be restored.
	 */
	private static final String FAIL = "SdkUtil.sdkAutoLoginFail()";
	/**
	 * expires_in is counted in seconds, so this session stays valid for an hour.
	 */
	private static final String QQ_SESSION = "{'openid':'q1','access_token':'t1','expires_in':3600}";
	private AppActivity activity;

	@Before
	public void start() {
		// bind_pf is a static field that outlives each test, so it is reset here.
		SDKHelper.bind_pf = "";
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		SDKHelper.sdkInit();
		// Drops what setup and sdkInit logged, including the init callback, so each test sees only
		// its own scripts.
		ShadowLog.clear();
	}

	private static List<String> scripts() {
		// Each evaluated script is one log line under the bridge's tag, kept in the order sent.
		return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().map(item -> item.msg).toList();
	}

	private static String lastScript() {
		// Delivers scripts posted from other threads first. An empty string means no script was
		// sent.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> scripts = scripts();
		return scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
	}

	/** The JSON that the last script hands to SdkUtil.sdkLogincb, quoted either way. */
	private static JSONObject loginResult() throws Exception {
		String script = lastScript();
		assertTrue(script, script.startsWith("SdkUtil.sdkLogincb("));
		// 19 is the length of "SdkUtil.sdkLogincb(" and the last character is the closing
		// parenthesis. For SdkUtil.sdkLogincb("{\"a\":1}"), the substring is "{\"a\":1}", and
		// nextValue unquotes it to {"a":1} before it is parsed.
		return new JSONObject((String) new JSONTokener(script.substring(19, script.length() - 1)).nextValue());
	}

	private SharedPreferences userInfo() {
		return activity.getSharedPreferences(AppActivity.USER_INFO, Context.MODE_PRIVATE);
	}

	/** Hands a message to WXEntryActivity the way WeChat does, through the OpenSDK's channel. */
	private WXEntryActivity reachEntry(Consumer<Bundle> message) {
		MMessageActV2.Args args = new MMessageActV2.Args();
		// send targets this package plus .wxapi.WXEntryActivity, so it must match
		// WXEntryActivity's package.
		args.targetPkgName = "com.game.greatlord";
		args.bundle = new Bundle();
		// The OpenSDK's handleIntent checks this token before it reads the message.
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		message.accept(args.bundle);
		MMessageActV2.send(activity, args);
		// Robolectric records the started intent instead of launching it, so the entry activity is
		// built from that intent.
		return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	@Test
	public void initSendsItsCallbackOnceWeChatIsReady() throws Exception {
		assertNotNull(SDKHelper.wxApi);
		// setup already created the API object, so clearing it shows that the next call creates it
		// again.
		SDKHelper.wxApi = null;
		Thread gameThread = new Thread(SDKHelper::sdkInit);
		gameThread.start();
		gameThread.join();
		// The call came from another thread, so the callback waits on the main looper, and this
		// delivers that one post.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertNotNull(SDKHelper.wxApi);
		assertEquals(List.of("SdkUtil.sdkInitcb()"), scripts());
	}

	@Test
	public void visitorLoginKeepsOne17DigitId() throws Exception {
		SDKHelper.sdkVisitorLogin();
		JSONObject result = loginResult();
		String imei = result.getString("imei");
		// A visitor login carries this fixed channel and the empty bind_pf set in start.
		assertEquals("qjtwnui", result.getString("channel"));
		assertEquals("", result.getString("bind_pf"));
		// Opened after the login, on the same database file and table, to show that the new id was
		// saved under both keys.
		Cocos2dxLocalStorage.init(activity, "jsb.sqlite", "data");
		assertEquals(imei, Cocos2dxLocalStorage.getItem("imei"));
		assertEquals(imei, Cocos2dxLocalStorage.getItem("qj_visitor_imei"));
		// A second login reuses the saved id instead of making a new one.
		SDKHelper.sdkVisitorLogin();
		assertEquals(imei, loginResult().getString("imei"));
		// Whatever the random part, a new id is 17 digits.
		for (int i = 0; i < 200; i++) {
			Cocos2dxLocalStorage.init(activity, "jsb.sqlite", "data");
			// A stored value that is not a valid id forces a new one. Running 200 rounds covers
			// many random draws.
			Cocos2dxLocalStorage.setItem("imei", "no");
			SDKHelper.sdkVisitorLogin();
			imei = loginResult().getString("imei");
			assertTrue(imei, imei.matches("[0-9]{17}"));
		}
	}

	@Test
	public void weChatLoginRelaysTheCodeThenTakesTheTokens() throws Exception {
		// Starts the WeChat auth flow. WeChat's answer then reaches WXEntryActivity, which
		// finishes at once.
		SDKHelper.sdkLogin("weixindhh");
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "c1";
		assertTrue(reachEntry(resp::toBundle).isFinishing());
		// The code is not traded for tokens here. It is passed, quoted, to the script.
		assertEquals("WXHelper.get_access_token(\"c1\")", lastScript());
		ShadowLog.clear();
		// An answer without a code sends nothing to the scripts, though the relay still closes.
		resp.code = null;
		assertTrue(reachEntry(resp::toBundle).isFinishing());
		assertTrue(scripts().isEmpty());

		// The script returns the tokens here. setWXParam stores them, records the login way and
		// reports the login with its channel.
		SDKHelper.setWXParam(WX_TOKENS);
		JSONObject result = loginResult();
		assertEquals("weixindhh", result.getString("channel"));
		assertEquals("", result.getString("bind_pf"));
		assertEquals("a1", userInfo().getString("access_token", ""));
		assertEquals("weixindhh", SDKHelper.getLoginWay());
	}

	@Test
	public void qqLoginAnswerLogsInAndIsFoundAgainAtTheNextStart() throws Exception {
		SDKHelper.sdkLogin("qqdhh");
		// This only starts the QQ sign-in, and nothing reaches the scripts until QQ answers.
		assertTrue(scripts().isEmpty());
		// QQ's answer is simulated by calling the listener directly.
		AppActivity.qqloginListener.onComplete(new JSONObject(QQ_SESSION));
		JSONObject result = loginResult();
		assertEquals("q1", result.getString("openid"));
		assertEquals("qqdhh", result.getString("channel"));
		assertEquals("", result.getString("bind_pf"));

		ShadowLog.clear();
		// A new activity replaces the QQ client, so the session found next must come from what
		// saveSession stored.
		Robolectric.buildActivity(AppActivity.class).setup();
		SDKHelper.sdkCheckToken();
		assertEquals("t1", loginResult().getString("access_token"));
		// isSessionValid reads only the in-memory expiry, which only initSessionCache sets. So
		// true here means the check loaded the saved session into the new client.
		assertTrue(AppActivity.mTencent.isSessionValid());
	}

	@Test
	public void autoLoginFollowsTheSavedLoginWay() throws Exception {
		SDKHelper.sdkCheckToken();
		// With no saved login way, the check fails at once.
		assertEquals(FAIL, lastScript());
		SDKHelper.sdkVisitorLogin();
		String imei = loginResult().getString("imei");
		ShadowLog.clear();
		SDKHelper.sdkCheckToken();
		// After a visitor login, the check logs in again with the same id.
		assertEquals(imei, loginResult().getString("imei"));
		// A QQ session that has expired fails the auto login.
		AppActivity.qqloginListener.onComplete(new JSONObject("{'openid':'q1','access_token':'t1','expires_in':-1}"));
		SDKHelper.sdkCheckToken();
		assertEquals(FAIL, lastScript());

		// A local server on a free port answers two WeChat endpoints: /sns/auth accepts only token
		// a1, and the refresh endpoint exchanges r1 for a2 and r2.
		HttpServer weChat = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		weChat.createContext("/sns/auth", exchange -> answer(exchange,
				exchange.getRequestURI().getQuery().startsWith("access_token=a1&")
						? "{'errcode':0,'errmsg':'ok'}" : "{'errcode':42001,'errmsg':'expired'}"));
		weChat.createContext("/sns/oauth2/refresh_token", exchange -> answer(exchange,
				exchange.getRequestURI().getQuery().endsWith("refresh_token=r1")
						? "{'access_token':'a2','openid':'o1','refresh_token':'r2'}" : "{'errcode':40030,'errmsg':'invalid'}"));
		weChat.start();
		// apiBase is static and is never reset, so every later WeChat request goes to this server.
		WXUtil.apiBase = "http://127.0.0.1:" + weChat.getAddress().getPort();
		try {
			AppActivity.setLoginWay("weixindhh");
			AppActivity.initWechatInfo(new JSONObject(WX_TOKENS));
			// The tokens are written directly into preferences as if from an earlier login. The
			// check then validates them over HTTP, and awaitScript waits for its answer.
			awaitScript();
			assertEquals("a1", loginResult().getString("access_token"));
			// Token old fails /sns/auth, so the check refreshes with r1 and then reports and
			// stores the new tokens.
			AppActivity.initWechatInfo(new JSONObject("{'access_token':'old','openid':'o1','refresh_token':'r1'}"));
			awaitScript();
			JSONObject refreshed = loginResult();
			assertEquals("a2", refreshed.getString("access_token"));
			assertEquals("weixindhh", refreshed.getString("channel"));
			assertEquals("r2", userInfo().getString("refresh_token", ""));
			// A refresh token that has expired too fails the auto login and keeps what was stored.
			AppActivity.initWechatInfo(new JSONObject("{'access_token':'old','openid':'o1','refresh_token':'r0'}"));
			assertEquals(FAIL, awaitScript());
			assertEquals("old", userInfo().getString("access_token", ""));
		} finally {
			weChat.stop(0);
		}
		// So does a check that can't reach WeChat.
		assertEquals(FAIL, awaitScript());
	}

	private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
		// The length is given as body.length(). The bodies here are ASCII, so characters and bytes
		// match.
		exchange.sendResponseHeaders(200, body.length());
		exchange.getResponseBody().write(body.getBytes());
		// Closing ends the exchange, so the client's read reaches the end of the body.
		exchange.close();
	}

	private static String awaitScript() throws Exception {
		ShadowLog.clear();
		SDKHelper.sdkCheckToken();
		// The check makes its HTTP call on a worker thread, so this polls up to 500 times at 20
		// ms, about 10 seconds. Each lastScript call idles the looper to deliver the answer.
		for (int i = 0; i < 500 && lastScript().isEmpty(); i++) {
			Thread.sleep(20);
		}
		return lastScript();
	}

	@Test
	public void logoutEndsTheWeChatOrQQLogin() throws Exception {
		SDKHelper.setWXParam(WX_TOKENS);
		SDKHelper.sdkLogout();
		assertEquals("SdkUtil.sdkLogoutCallback()", lastScript());
		assertFalse(userInfo().contains("access_token"));
		// Logout also clears the saved login way along with the WeChat tokens.
		assertEquals("", SDKHelper.getLoginWay());

		AppActivity.qqloginListener.onComplete(new JSONObject(QQ_SESSION));
		SDKHelper.sdkLogout();
		// checkSessionValid reads the stored session, so false means logout wiped the saved copy
		// and not only the in-memory one.
		assertFalse(AppActivity.mTencent.checkSessionValid(AppActivity.appid_qq));
		assertEquals("", SDKHelper.getLoginWay());
	}

	@Test
	public void bindingCarriesTheBoundPlatform() throws Exception {
		// Binding marks the next login result with the platform being bound.
		SDKHelper.sdkBindAccount("weixindhh");
		SDKHelper.setWXParam(WX_TOKENS);
		assertEquals("weixindhh", loginResult().getString("bind_pf"));

		// The answer's bind_pf decides which platform's data is stored, and that platform becomes
		// the login way.
		SDKHelper.setBindInfo("{'bind_pf':'qqdhh','openid':'q1','access_token':'t1','expires_in':3600}");
		assertEquals("qqdhh", SDKHelper.getLoginWay());
		assertTrue(AppActivity.mTencent.checkSessionValid(AppActivity.appid_qq));
		SDKHelper.setBindInfo("{'bind_pf':'weixindhh','access_token':'a2','openid':'o2','refresh_token':'r2'}");
		assertEquals("weixindhh", SDKHelper.getLoginWay());
		assertEquals("a2", userInfo().getString("access_token", ""));
		// Without bind_pf the info is ignored, and the login way and tokens stay as the previous
		// bind left them.
		SDKHelper.setBindInfo("{'access_token':'a3'}");
		assertEquals("weixindhh", SDKHelper.getLoginWay());
		assertEquals("a2", userInfo().getString("access_token", ""));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void queriesAnswerTheScripts() {
		AppActivity.setLoginWay("qqdhh");
		assertEquals("qqdhh", SDKHelper.getLoginWay());
		// Robolectric has no WeChat app installed.
		assertFalse(SDKHelper.isInstalledWechat());
		assertEquals("{\"accountManage\":false}", SDKHelper.getOtherFunctionList());
		assertEquals("CN", SDKHelper.getLocale());
	}

	@Test
	public void roleDataIsLoggedOrErrorWhenAFieldIsMissing() {
		SDKHelper.sdkSubmitData("{'exp':'5','level':'2','uid':'u1','name':'n1','serverId':'3','serverName':'s3'}");
		SDKHelper.sdkSubmitData("{'exp':'5','level':'2'}");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sy599");
		// The indices assume each submit writes two lines under sy599, so index 1 is the first
		// result. Index 3 belongs to the second submit, which lacks uid, name and the server
		// fields.
		assertEquals("5,2,u1,n1,3,s3", logs.get(1).msg);
		assertEquals("error", logs.get(3).msg);
	}

	@Test
	public void exitAsksFirstAndCancelKeepsTheGame() {
		SDKHelper.sdkExit();
		// Idled so that a dialog posted to the main thread is showing.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
		// The neutral button cancels, so the dialog closes and the activity keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void reminderPushIsScheduledAndShown() throws Exception {
		PushManager.addPush(activity);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// Any time past half a day from now accepts the one-day delay and leaves slack for the
		// test's clock.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY);
		// Fires the alarm's broadcast by hand, since Robolectric does not advance real time.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, shown.size());
		// The title is the app's label.
		assertEquals("GreatLord", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void miniProgramRequestReachesTheWeChatSdk() {
		// With path, reqUserName and openAppId present, the request reaches the WeChat API object,
		// as its sendReq log line shows.
		SDKHelper.sdkOpenWXMiniProgram("{'path':'pages/index','reqUserName':'gh_1','openAppId':'wx1'}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq")));
		// Without the other fields, parsing fails and an error is logged under sy599 instead of a
		// request being sent.
		SDKHelper.sdkOpenWXMiniProgram("{'path':'pages/index'}");
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sy599");
		assertTrue(logs.get(logs.size() - 1).msg.startsWith("1解析参数失败"));
	}

	@Test
	public void weChatRequestsAndShareResultsAreLoggedAndTheRelayCloses() {
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage();
		// Both a request from WeChat and a share response make the relay activity finish.
		assertTrue(reachEntry(req::toBundle).isFinishing());
		assertTrue(reachEntry(new SendMessageToWX.Resp()::toBundle).isFinishing());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ansen");
		assertTrue(logs.get(0).msg.startsWith("WXEntryActivity onReq:"));
		assertEquals("微信分享操作.....", logs.get(1).msg);
		// Neither reaches the scripts; both are only logged under the ansen tag.
		assertTrue(scripts().isEmpty());
	}
}
