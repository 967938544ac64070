// Stand-in for the cocos2d-x engine's helper (org.cocos2dx.lib): only the call the game's Java uses.
package org.cocos2dx.lib;

import android.os.Build;

public class Cocos2dxHelper {
	public static String getDeviceModel() {
		return Build.MODEL;
	}
}
