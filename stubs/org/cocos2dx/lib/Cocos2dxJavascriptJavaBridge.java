package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the cocos2d-x engine's JavaScript bridge. The game's scripts are not here, so each
 * script handed to the engine is written to the log under one tag.
 */
public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJs";

	public static void evalString(String value) {
		Log.i(TAG, value);
	}
}
