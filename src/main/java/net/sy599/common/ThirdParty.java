package net.sy599.common;

/**
 * 第三方名称
 */
public class ThirdParty {
    /**
     * 游客
     */
	public static final String VISITOR = "qjtwnui";
	/**
	 * QQ
	 */
	public static final String QQ = "qqdhh";
	/**
	 * 微信
	 */
	public static final String WECHAT = "weixindhh";
}
