/*
 * Base64-encodes written bytes into outBuf and passes them downstream. Each byte shifts into atom,
 * and on every third byte write3 emits four symbols through putchar, which adds CRLF after every
 * lineWidth symbols and pushes when FLUSH_LINES is set. flush only pushes buffered text. close,
 * via writeFinal, pads one or two leftover bytes with '=', ends a partly filled line unless
 * NO_NEWLINE_AT_END is set, and pushes.
 */
package com.fenlefen.system;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64EncodingOutputStream extends FilterOutputStream {
	private static final String alphabetString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final byte[] alphabet = alphabetString.getBytes();
	
	private static final int DEFAULT_LINEWIDTH = 64;
	
	private final int lineWidth;
	/* accumulator of input bytes to process. */
	private int atom, outCount = 0, outLine = 0, inCount = 0;
	
	/* output buffer */
	private final byte[] outBuf;
	
	private int flags;
	/* setting to prevent adding trailing newline in an encoded stream. */
	public static final int NO_NEWLINE_AT_END = 1;
	/* setting to cause this stream to flush after each text segment. */
	public static final int FLUSH_LINES = 2;
	/* default flag value */
	public static final int DEFAULT_FLAGS = 0;
	/* default buffer size */
	public static final int DEFAULT_BUFSIZE = 512;
	
	private OutputStream downstream;
	
	public Base64EncodingOutputStream(OutputStream downstream) {
		this(downstream, DEFAULT_LINEWIDTH, DEFAULT_BUFSIZE, DEFAULT_FLAGS);
	}
	
	public Base64EncodingOutputStream(OutputStream downstream, int lineWidth, int bufsize, int flags) {
		super(downstream);
		this.downstream = downstream;
		this.lineWidth = lineWidth; 
		// The buffer holds at least two lines: width 64 with size 512 keeps 512, while width 400
		// gives 800.
		this.outBuf = new byte[Math.max(bufsize, lineWidth * 2)];
		this.flags = flags;
	}

	private void writeFinal() throws IOException {
		if (outCount + 6 > outBuf.length)
			push();

		switch (inCount) {
			case 1:
			{
				// One leftover byte 0x4D: its top six bits give 19 ('T') and its low two bits
				// shifted up give 16 ('Q'), so "TQ==" is written.
				putchar(alphabet[(atom >>> 2) & 0x3f]);
				putchar(alphabet[(atom & 0x3) << 4]);
				putchar((byte)'=');
				putchar((byte)'=');
				break;
			}
			case 2:
			{
				// Two leftover bytes 0x4D 0x61 form 0x4D61, which yields 19, 22 and 4, so "TWE="
				// is written.
				putchar(alphabet[(atom >>> 10) & 0x3f]);
				putchar(alphabet[(atom >>> 4) & 0x3f]);
				putchar(alphabet[(atom & 0xf) << 2]);
				putchar((byte)'=');
				break;
			}
		}

		if ((flags & NO_NEWLINE_AT_END) == 0) {
			if (outLine != 0) {	/* close out previous line if dirty */
				putdata((byte)0x0d); 
				putdata((byte)0x0a);
				outLine = 0;
			}
		}
		push();
	}

	public void flush() throws IOException {
		push();
		downstream.flush();
	}

	private void push() throws IOException {
		downstream.write(outBuf, 0, outCount);
		outCount = 0;
	}
	
	/*
	 injects a byte into the output buffer.  Does not do encoding or
	 count bytes
	 */
	private void putdata(byte c) throws IOException {
		// Pushing before storing keeps outCount within outBuf.
		if (outCount == outBuf.length) 
			push();
		
		outBuf[outCount++] = c;
	}
	
	private void putchar(byte c) throws IOException {
		putdata(c);

		if (++outLine == lineWidth) {
			putdata((byte)0x0d);
			putdata((byte)0x0a);
			outLine = 0;
			if ((flags & FLUSH_LINES) != 0) push();
		}
	}

	private void write3() throws IOException {			/* encode 24 bits from atom */
		putchar(alphabet[(atom >>> 18) & 0x3f]);
		putchar(alphabet[(atom >>> 12) & 0x3f]);
		putchar(alphabet[(atom >>> 6) & 0x3f]);
		putchar(alphabet[atom & 0x3f]);
		// Bits above the lowest 24 of atom stay in place and are masked off by every later
		// extraction.
		inCount = 0;
	}
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}
	public void write(int i) throws IOException {
		atom <<= 8;
		// Only the low byte of the argument is kept.
		atom |= i & 0xff;
		if (++inCount == 3) write3();
	}
	public void write(byte[] data, int offset, int len) throws IOException {
		int end = offset + len;
		while (offset < end) {
			atom <<= 8;
			int v = data[offset];
			// Maps a negative byte to 128..255, so sign extension does not overwrite the two
			// earlier bytes held in atom.
			if (v < 0) {
				v = 256 + v;
			}
			atom |= v;
			offset++;
			if (++inCount == 3) write3();
		}
	}
	public void close() throws IOException {
		writeFinal();
	}
	
	public static void main(String[] args) throws IOException {
		int lineWidth = DEFAULT_LINEWIDTH;
		
		if (args.length > 0) {
			lineWidth = Integer.parseInt(args[0]);
			System.out.println("line width: " + lineWidth);
		}
		OutputStream os = new Base64EncodingOutputStream(System.out, lineWidth, DEFAULT_BUFSIZE, DEFAULT_FLAGS);
		Util.relay(System.in, os);
		os.close();
	}
}
