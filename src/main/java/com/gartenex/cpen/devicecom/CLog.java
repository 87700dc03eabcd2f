/*
 * Thin wrapper over Android Log: errors are always written, while info, debug and verbose messages
 * are written only when ENABLE_LOG is true.
 */
package com.gartenex.cpen.devicecom;

import android.util.Log;

public class CLog {
	private static final boolean ENABLE_LOG = false; // enable debug, info and verbose logging (errors are always logged)
	
	public static void LogE(String tag, String string){
		Log.e(tag, string);
	}
	
	public static void LogI(String tag, String string){
		if (ENABLE_LOG) Log.i(tag, string);
	}
	
	public static void LogD(String tag, String string){
		if (ENABLE_LOG) Log.d(tag, string);
	}
	
	public static void LogV(String tag, String string){
		if (ENABLE_LOG) Log.v(tag, string);
	}
	
}
