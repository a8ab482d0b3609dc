/*
 * Loads native library vcommon at class initialization; setProp runs natively.
 */
package com.fenlefen.system;

public class Config {
	static {
		System.loadLibrary("vcommon");
	}

	/*
	 * TODO: thread safety?
	 */
	public native static void setProp(String key, String value);
}
