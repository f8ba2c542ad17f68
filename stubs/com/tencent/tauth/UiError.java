package com.tencent.tauth;

/** Stand-in for the QQ SDK's error answer (the QQ SDK is not served). */
public class UiError {
	public int errorCode;
	public String errorMessage;
}
