/*
 * Declares one native int check, loading its library on class initialization.
 */
package com.gartenex.cpenservice;

public class ESRBeleg {
	
	public static native int isESROK(String f);
	
	static
	{
		System.loadLibrary("ESRBeleg");
	}
}
