/*
 * Decodes base64 text, taken from a wrapped stream or from a String, into bytes. fillbuf moves
 * unread encoded bytes in inBuf to the front and appends more input. read(byte[],int,int) first
 * hands out residue bytes left by the previous call, then gathers four symbols at a time into a
 * 24-bit x and writes up to three bytes. Bytes that do not fit in the caller's array go into
 * residue for the next call.
 */
package com.fenlefen.system;

import com.fenlefen.trace.Trace;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64DecodingInputStream extends FilterInputStream {
	@Override
	public boolean markSupported() {
		return false;
	}
	@Override
	public void mark(int readlimit) {
		throw new Error("mark not supported");
	}
	@Override
	public void reset() { Trace.debug("reset base 64?"); }

	
	private static final String alphabetString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final byte[] alphabet = alphabetString.getBytes();
	
	/**
	 * Maps each ASCII code to its 6-bit value, or to 128 for characters outside the alphabet and
	 * 129 for '='. Both of those lie above any 6-bit value.
	 */
	private static int xlat[] = new int[129];
	
	static {
		for (int i = 0; i < 128; i++) {
			xlat[i] = Base64DecodingInputStream.BASE64_INVALID;
		}
		
		for (int i = 0; i < alphabet.length; i++)
			xlat[alphabet[i]] = i;
		
		xlat['='] = Base64DecodingInputStream.BASE64_EQUALS;
	}
	
	/* holds upstream data not fitting in the client's area */
	private byte[] residue = new byte[4];
	int residueCount;
	private static final int BASE64_INVALID = 128;
	private static final int BASE64_EQUALS = 129;
	private static final int DEFAULT_BUFFER_SIZE = 2048;
	
	/* holds upstream encoded data unprocessed */
	int nextEncoded;
	int endEncoded;
	byte[] inBuf;
	
	private InputStream upstream;
	private String text;
	private int textOffset, textSize;
	
	public Base64DecodingInputStream(InputStream is) {
		this(is, DEFAULT_BUFFER_SIZE);
	}
	public Base64DecodingInputStream(InputStream upstream, int bufferSize) {
		super(upstream);
		this.upstream = upstream;
		this.inBuf = new byte[bufferSize];
	}
	public Base64DecodingInputStream(String data) {
		this(null, DEFAULT_BUFFER_SIZE);
		text = data;
		textSize = text.length();
		textOffset = 0;
	}
	
	public int read(byte data[]) throws IOException {
		return read(data, 0, data.length);
	}
	public int read() throws IOException {
		int rc = read(residue, 3, 1);
		// Adding 256 and taking the remainder turns the signed byte into 0..255, e.g. -1 gives
		// 255.
		return rc > 0 ? (residue[3] + 256) % 256 : -1;
	}
	
	public void close() throws IOException {
		if (upstream != null) upstream.close();
	}
	
	private int fillbuf() throws IOException {
		// Compaction: with nextEncoded 10 and endEncoded 14, the four pending bytes move to 0..3
		// and endEncoded becomes 4.
		System.arraycopy(inBuf, nextEncoded, inBuf, 0, endEncoded - nextEncoded);
		endEncoded -= nextEncoded;
		nextEncoded = 0;
		
		int rc;
		int space = inBuf.length - endEncoded;
		if (text != null) {
			if (textSize == textOffset) return -1;
			space = Math.min(space, textSize - textOffset);
			for (rc = 0; rc < space; rc++) inBuf[endEncoded + rc] = (byte)text.charAt(textOffset++);
		}
		else {
			rc = upstream.read(inBuf, endEncoded, space);
		}
		
		if (rc != -1)
			endEncoded += rc;
		
		return rc;
	}
	
	public int available() throws IOException {
		if (text != null) return (textSize - textOffset);
		
		return in.available();
	}

	public int read(byte[] data,int offset,int len) throws IOException {
		int i; //index for residue copy
		final int start = offset;
		final int end = offset + len;
		
		for (i = 0; i < residueCount && offset != end; i++) 
			data[offset++] = residue[i];
		
		// Shift the residue bytes not handed out to the front of residue.
		for (int x = 0; x < residueCount - i; x++) 
			residue[x] = residue[x + i];
		
		residueCount -= i;
		
		int x;
		int equalsCount = 0;
		while (offset != end) {	/* decode to output buffer */
			/* read one 4-character quantum (3 bytes) into x */
			for (x = 0, equalsCount = 0, i = 0; i < 4; i++) {
				byte c;
				if (
					nextEncoded != endEncoded ||	/* buffer has data */
					fillbuf() != -1					/* buffer is refillable */
				) {
					c = inBuf[nextEncoded++];
					if (c < 0 || c >= xlat.length) throw new IOException("invalid base64 encoded data");
					int r = xlat[c];
					if (r == BASE64_INVALID) {
						// Characters outside the alphabet, such as line breaks, are skipped, and
						// decrementing i keeps them from counting toward the four symbols.
						i--;
						continue;
					} 
					if (r == BASE64_EQUALS) {
						equalsCount++;
						r = 0;
					}
					x = (x << 6) | r; 
				} else { /* exhausted input without full write to output */
					// A partial quantum at the end of input is dropped; -1 is returned only when
					// nothing was written.
					if (offset - start > 0) return offset - start;
					return -1;
				}
			}
			
			/* write to output buffer until it comes back full */
			for (i = 0; i < 3 - equalsCount; i++) {
				// Takes the top byte of x, then shifts x left, and each '=' cuts one byte: "TWE="
				// gives x = 0x4D6100 and equalsCount 1, so only 0x4D and 0x61 are produced.
				if (offset != end) {
					data[offset++] = (byte)((x >> 16) & 0xff);
				} else {
					residue[residueCount++] = (byte)((x >> 16) & 0xff);
				}
				x <<= 8;
			}
		}
		
		return (offset - start);
	}

	public static void main(String[] args) throws IOException {
		final InputStream is = new Base64DecodingInputStream(args[0]);
		try {
			Util.relay(is, System.out);
		} finally {
			if (is != null) is.close();
		}
	}
}
