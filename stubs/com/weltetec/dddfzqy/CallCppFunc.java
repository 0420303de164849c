package com.weltetec.dddfzqy;

import android.util.Log;

/** Stand-in for the game engine's Lua bridge (the engine is not part of this project): it logs each message. */
public class CallCppFunc {
	public static void sendMessageLua(String name, String value) {
		Log.i("CallCppFunc", name + ": " + value);
	}
}
