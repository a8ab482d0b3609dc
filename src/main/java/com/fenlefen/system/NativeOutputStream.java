/*
 * OutputStream whose writes, prints and close run in native code against the handle in cookie; the
 * public constructor sets that handle to zero.
 */
package com.fenlefen.system;

import java.io.OutputStream;

/*
TODO: localize character set
 */
public class NativeOutputStream extends OutputStream {
	
	long cookie;
	
	static {
		// Util.init loads jnimisc, and a load failure is printed, not thrown.
		Util.init();
	}
	/**
	 * @param cookie handle of the native stream.
	 */
	NativeOutputStream(long cookie) { this.cookie = cookie; }
	
	public NativeOutputStream() { this.cookie = 0; }
	
	/**
	 * Garbage collection triggers the native close.
	 */
	public void finalize() {
		close();
	}
	
	public void flush() { } /* this is always unbuffered */
	
	/**
	 * Delegates to the native ranged write over the whole array.
	 */
	public void write(byte b[]) {
		write(b, 0, b.length);
	}
	
	public native void write(byte b[], int off, int len);
	public native void write(int b);
	
	public native void print(boolean b);
	public native void print(char c);
	public native void print(double d);
	public native void print(float f);
	public native void print(int i);
	public native void print(long l);
	public native void print(String s);
	public native void println();
	public native void println(boolean b);
	public native void println(char c);
	public native void println(double d);
	public native void println(float f);
	public native void println(int i);
	public native void println(long l);
	public native void println(String s);
	
	public native void close();
}
