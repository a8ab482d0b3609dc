package com.fenlefen.trace;

public class Trace {
	/**
	 * writes message as one line to standard error.
	 */
	public static void debug(String message) {
		System.err.println(message);
	}
}
