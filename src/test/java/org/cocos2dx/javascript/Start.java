package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.sy599.common.SDKHelper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start (README): starts AppActivity and plays the game scripts' part, calling the
 * SDK as they do and printing every script the app sends back and every value returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(AppActivity.class).setup();
		SDKHelper.sdkInit();
		print("sdkInit()");
		SDKHelper.sdkVisitorLogin();
		print("sdkVisitorLogin()");
		System.out.println("getLoginWay() returned \"" + SDKHelper.getLoginWay() + "\"");
		SDKHelper.sdkLogout();
		print("sdkLogout()");
		System.out.println("getLoginWay() returned \"" + SDKHelper.getLoginWay() + "\"");
	}

	private static void print(String call) {
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			System.out.println(call + " sent: " + item.msg);
		}
		ShadowLog.clear();
	}
}
