/*
 * Checks a saved WeChat login and reports the outcome to the JavaScript layer. isValidAccessToken
 * asks the auth endpoint whether the access token and openid in msg are still accepted. On errcode
 * 0 it adds channel and bind_pf to msg and passes it to SdkUtil.sdkLogincb; on any other code it
 * hands msg to refreshAccessToken. That method exchanges the refresh token for a new token
 * response and passes that response on in msg's place. Both requests run asynchronously through
 * HttpCallBackListener callbacks, and network errors or a refresh error call
 * SdkUtil.sdkAutoLoginFail.
 */
package net.sy599.wx;

import android.util.Log;

import net.sy599.common.SDKHelper;
import net.sy599.common.ThirdParty;
import net.sy599.httputil.HttpCallBackListener;
import net.sy599.httputil.HttpUtil;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class WXUtil {
    /** WeChat's web API address that both requests start from. */
    public static String apiBase = "https://api.weixin.qq.com";

    private static String toJsStringContent(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void isValidAccessToken(final JSONObject msg) {
        String s_access_token = "";
        String s_openid = "";

        // If either key is missing, its value stays empty and the request is still sent with it.
        try {
            s_access_token = msg.getString("access_token");
            s_openid = msg.getString("openid");
        } catch (Exception e) {
        }

        String url = apiBase + "/sns/auth" +
                "?access_token=" + s_access_token +
                "&openid=" + s_openid;
        HttpUtil.sendHttpRequest(url, new HttpCallBackListener() {
            @Override
            public void onFinish(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // getInt and getString throw when errcode or errmsg is absent, and the catch
                    // only logs, so JS gets no callback at all in that case.
                    int errcode = result.getInt("errcode");
                    result.getString("errmsg");

                    if (errcode == 0) {
                        msg.put("channel", ThirdParty.WECHAT);
                        msg.put("bind_pf", SDKHelper.bind_pf);
                        AppActivity.toJsFunC("SdkUtil.sdkLogincb" + "('" + toJsStringContent(msg.toString()) + "')");
                    } else {
                        refreshAccessToken(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                // A transport failure ends the auto login here rather than falling back to a token
                // refresh.
                exception.printStackTrace();
                AppActivity.toJsFunC("SdkUtil.sdkAutoLoginFail()");
            }
        });
    }

    public static void refreshAccessToken(final JSONObject msg) {
        String refreshToken = "";

        try {
            refreshToken = msg.getString("refresh_token");
        } catch (Exception e) {
        }

        String url = apiBase + "/sns/oauth2/refresh_token" +
                "?grant_type=refresh_token" +
                "&appid=" + SDKHelper.APP_ID +
                "&refresh_token=" + refreshToken;
        HttpUtil.sendHttpRequest(url, new HttpCallBackListener() {
            @Override
            public void onFinish(String response) {
                try {
                    // JS receives the refresh response, which shadows the incoming msg; an error
                    // response (an expired refresh token) fails the auto login instead.
                    JSONObject msg = new JSONObject(response);
                    if (msg.has("errcode")) {
                        AppActivity.toJsFunC("SdkUtil.sdkAutoLoginFail()");
                        return;
                    }
                    Log.i("xuya","用于暂停");
                    // initWechatInfo receives the response object before channel and bind_pf are
                    // added to it.
                    AppActivity.initWechatInfo(msg);
                    msg.put("channel", ThirdParty.WECHAT);
                    msg.put("bind_pf", SDKHelper.bind_pf);
                    AppActivity.toJsFunC("SdkUtil.sdkLogincb" + "('" + toJsStringContent(msg.toString()) + "')");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                AppActivity.toJsFunC("SdkUtil.sdkAutoLoginFail()");
            }
        });
    }
}
