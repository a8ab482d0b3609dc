/*
 * Exercises the Base64 decoding input stream and encoding output stream, both directly over
 * in-memory streams and through their main methods. runMain swaps System.out and System.in for
 * in-memory streams, runs one tool, and puts both back in a finally block so later tests see the
 * real streams. read drains a stream either one byte or one buffer at a time, so both read paths
 * are covered.
 */
package com.fenlefen.system;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Base64Test {
	/**
	 * Returns what the tool printed, read as ISO-8859-1 so each output byte maps to one char; a
	 * null arg means the tool gets no arguments.
	 */
	private static String runMain(boolean decode, String arg, byte[] in) throws IOException {
		PrintStream out = System.out;
		InputStream stdin = System.in;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		System.setIn(new ByteArrayInputStream(in));
		try {
			String[] args = arg == null ? new String[0] : new String[] { arg };
			if (decode) Base64DecodingInputStream.main(args);
			else Base64EncodingOutputStream.main(args);
		} finally {
			System.setOut(out);
			System.setIn(stdin);
		}
		return captured.toString("ISO-8859-1");
	}

	private static String read(InputStream is, int chunk) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[chunk];
		int rc;
		// With chunk 1 the single-byte read() is used and rc is the byte itself; otherwise rc is
		// the count filled into buf.
		while ((rc = chunk == 1 ? is.read() : is.read(buf)) != -1) {
			if (chunk == 1) out.write(rc);
			else out.write(buf, 0, rc);
		}
		return out.toString("ISO-8859-1");
	}

	@Test
	public void decodingTool() throws IOException {
		assertEquals("Man", runMain(true, "TWFu", new byte[0]));
	}

	@Test
	public void decodesAcrossLinesAndPaddingInAnyChunk() throws IOException {
		// Three groups separated by CRLF, two padded: TWFu decodes to Man, TWE= to Ma and TQ== to
		// M.
		byte[] text = "TWFu\r\nTWE=\r\nTQ==".getBytes("ISO-8859-1");
		for (int chunk : new int[] { 1, 2 })
			assertEquals("ManMaM", read(new Base64DecodingInputStream(new ByteArrayInputStream(text), 3), chunk));
	}

	@Test
	public void skipsDelAndRejectsNonAscii() throws IOException {
		// A DEL character inside the text is skipped, while a non-ASCII char makes reading fail
		// with IOException.
		assertEquals("Man", read(new Base64DecodingInputStream("TW\u007fFu"), 8));
		try {
			read(new Base64DecodingInputStream("TW\u00e9Fu"), 8);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void encodingTool() throws IOException {
		// The first 48 zero bytes fill one 64-char line of A, the 49th gives AA==, and each line
		// ends with CRLF; with argument 4 the tool first prints the width it uses.
		assertEquals("A".repeat(64) + "\r\nAA==\r\n", runMain(false, null, new byte[49]));
		assertEquals("line width: 4\nTWFu\r\nTWE=\r\n", runMain(false, "4", "ManMa".getBytes()));
	}

	@Test
	public void noNewlineAtEnd() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// NO_NEWLINE_AT_END drops the trailing CRLF, so one byte gives just TQ==.
		Base64EncodingOutputStream os = new Base64EncodingOutputStream(out, 64, 512, Base64EncodingOutputStream.NO_NEWLINE_AT_END);
		os.write('M');
		os.close();
		assertEquals("TQ==", out.toString());
	}

	@Test
	public void allBytesRoundTrip() throws IOException {
		byte[] all = new byte[256];
		for (int i = 0; i < all.length; i++) all[i] = (byte) i;
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		Base64EncodingOutputStream os = new Base64EncodingOutputStream(encoded);
		// The first 100 bytes go through the array write and the rest one at a time, so both write
		// paths feed one encoder before close.
		os.write(all, 0, 100);
		for (int i = 100; i < all.length; i++) os.write(all[i]);
		os.close();
		InputStream is = new Base64DecodingInputStream(new ByteArrayInputStream(encoded.toByteArray()));
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		Util.relay(is, decoded);
		assertArrayEquals(all, decoded.toByteArray());
	}
}
