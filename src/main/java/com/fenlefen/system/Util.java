package com.fenlefen.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

public abstract class Util {
	public static native long ticks();
	public static native long tickrate();
	
	public static native String envExpand(String str);
	
	public static native String platformBuildID();
	public static native String platformVersion();
	
	/**
	 * return the closing bracket type that matches a given open bracket 
	 * @param c the input character.
	 * @return the output bracket
	 * @throws IOException if c is not an opening bracket character
	 */
	private static char bracket(char c) throws IOException {
		switch(c) {
		case '{': 
			return '}';
		case '(': 
			return ')';
		case '[': 
			return ']';
		default:
			throw new IOException("unrecognized bracket");
		}
	}
	
	private static boolean isBracket(char c) {
		return c == '[' || c == ']' || c == '(' || c == ')' || c == '{' || c == '}';
	}
	
	private static boolean isTokenChar(char c) {
		String tokenChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
		return tokenChars.indexOf(c) != -1;
	}
	
	private static boolean endTok(char open, char cur) throws IOException {
		if (isBracket(cur) && isBracket(open)) 
			return cur == bracket(open);
		
		return !isTokenChar(cur);
	}
	
	/**
	 * perform environment variable expansion on a string.  this
	 * implementation does not perform indirect lookups.
	 * 
	 * Allowed forms:
	 * 	 $FOO: value of $FOO in environment.
	 *   $[BURGER]/foo: value of BURGER in map.
	 *   \$ Literal $
	 *   
	 * if a key is not found in the map, then an IOException is thrown
	 * 
	 * @param component the string to perform replacements in.
	 * @param m map to use instead of environment variables for replacements.
	 * @return an expanded string
	 */
	public static String envExpand(String component, Map<String, String> m) throws IOException {
		StringBuffer expanded = new StringBuffer();
		
		char chars[] = component.toCharArray();
		
		String val;
		for (int i = 0; i < chars.length; i++) {
			switch(chars[i]) {
				case '$':
					i++;
					final char bracktype = i < chars.length ? chars[i] : ' ';
					if (isBracket(bracktype)) i++;
					StringBuffer repl = new StringBuffer();
					while (i != chars.length && ! endTok(bracktype, chars[i])) {
						repl.append(chars[i++]);
					}
					if (! isBracket(bracktype)) i--;
					switch (bracktype) {
					case '[':
						val = m.get(repl.toString());
						if (val == null) throw new IOException("key " + repl + " not present in replacement map");
						break;
					default:
						val= System.getenv(repl.toString());
					}
					if (val != null) expanded.append(val);
					break;
				case '\\':
					i++;
					expanded.append(i < chars.length ? chars[i] : '\\');
					break;
				default:
					expanded.append(chars[i]);
					break;
			}
		}
		return expanded.toString();
	}
	/**
	 * produces a C style representation of a byte array
	 * 
	 * @param arr
	 * @return a pretty printed byte array
	 */
	public static String byteArrayPrint(byte arr[]) {
		StringBuilder sb = new StringBuilder(arr.length * 5 + 3);
		sb.append("{ ");
		for (int i = 0; i < arr.length; i++) {
			int v = arr[i];
			if (v < 0) v = 256 +v;
			sb.append(Integer.toHexString(v));
			sb.append(" ");
		}
		sb.append("}");
		return sb.toString();
	}
	
	public static void init() {
		try {
			System.loadLibrary("jnimisc");
		} catch (UnsatisfiedLinkError r) {
			System.out.println("VJNI lib not available");
			r.printStackTrace();
		}
	}
	
	private static ThreadLocal<byte[]> tls;
	
	static {
		init();
		tls = new ThreadLocal<byte[]>() {
			public byte[] initialValue() {
				return new byte[4096];
			}
		};
	}
	
	/**
	 * dump the contents of an InputStream to an OutputStream.
	 * 
	 * @param input
	 * @param output
	 * @return output
	 * @throws IOException
	 */
	public static OutputStream relay(InputStream input, OutputStream output) throws IOException {
		final byte[] buf = tls.get();
		int rc;
		
		while ((rc = input.read(buf)) != -1) 
			output.write(buf, 0, rc);
		
		Arrays.fill(buf, (byte)0);
		
		return output;
	}
	
	/**
	 * dump the contents of an InputStream to an OutputStream, 
	 * and calculate a digest on what is written to the OutputStream.  
	 * 
	 * @param input
	 * @param output
	 * @return output
	 * @throws IOException
	 */
	public static OutputStream relay(InputStream input, OutputStream output, MessageDigest digest) throws IOException {
		final byte[] buf = tls.get();
		int rc;
		
		while ((rc = input.read(buf)) != -1) {
			output.write(buf, 0, rc);
			digest.update(buf, 0, rc);
		}
		return output;
	}
	
	public static void main(String[] argv) throws IOException {
		System.out.println("platform components: " + platformBuildID() + "/" + platformVersion());
	}

	public static native void putenv(String name, String value);

	public static String makeString(ByteBuffer buf, int off, int len, String encoding) throws UnsupportedEncodingException {
		byte[] bytes = new byte[len];

		buf.position(off);
		buf.get(bytes, 0, len);
	
		String rv = new String(bytes, encoding);
		Arrays.fill(bytes, (byte)0);
		return rv;
	}
	
	// convenience methods to avoid buffer magic on interop boundaries.
		
	// convert character array to bytes.
	// make sure to clear the byte array when no longer used;
	// we do that here, but you should assume it had already happened.
	// see Arrays.fill(..)
	public static byte[] toBytes(char[] chars, Charset encoding) {
		CharBuffer charBuffer = CharBuffer.wrap(chars);
		ByteBuffer byteBuffer = encoding.encode(charBuffer);
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
		Arrays.fill(byteBuffer.array(), (byte) 0);
		return bytes;
	}


	// convert byte array to characters.
	// make sure to clear the character array when no longer used;
	// we do that here, but you should assume it had already happened.
	// see Arrays.fill(..)
	public static char[] toChars(byte[] bytes, Charset encoding) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		CharBuffer charBuffer = encoding.decode(byteBuffer);
		char[] chars = Arrays.copyOfRange(charBuffer.array(), charBuffer.position(), charBuffer.limit());
		Arrays.fill(charBuffer.array(), '\u0000');
		return chars;
	}
}
