/*
 * Logs messages for tests to read back.
 */
package com.unity3d.player;

import android.util.Log;

/** Stand-in for the Unity engine's bridge: logs each message that the game would get (tag "Unity"). */
public class UnityPlayer {

	/** In Unity this calls methodName of the game object named gameObject with message. */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
