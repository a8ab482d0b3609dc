/*
 * Checks the exact bytes NativeOutputStream's print, println and write calls put on standard
 * output. The test runs this class's main in a child JVM with the same class and library paths and
 * compares its output as UTF-8.
 */
package com.fenlefen.system;

import static org.junit.Assert.*;

import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NativeOutputStreamTest {
	/**
	 * run in a child JVM: NativeOutputStream writes to file descriptor 1, which Surefire's forked JVM uses itself.
	 */
	public static void main(String[] args) {
		NativeOutputStream out = new NativeOutputStream();
		out.print(true);
		out.print('é');
		out.print(-7);
		out.print(1L << 40);
		out.print(1.5f);
		out.print(0.25);
		out.print((String) null);
		out.println();
		out.println(false);
		out.println('x');
		out.println(3);
		out.println(-2L);
		out.println(2.5f);
		out.println(1e20);
		out.println("Grüße");
		// 'A' + 256 is 321; only its low 8 bits, 'A', reach the output.
		out.write('A' + 256);
		out.write("bc".getBytes(), 1, 1);
		// Closing twice still lets the child exit with 0.
		out.close();
		out.close();
	}

	@Test
	public void printsToStandardOutput() throws Exception {
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"), getClass().getName()).redirectError(Redirect.INHERIT).start();
		byte[] out = child.getInputStream().readAllBytes();
		assertEquals(0, child.waitFor());
		// 1L << 40 prints as 1099511627776, and 1e20 as 1e+20 rather than Java's 1.0E20.
		assertArrayEquals("trueé-710995116277761.50.25null\nfalse\nx\n3\n-2\n2.5\n1e+20\nGrüße\nAc".getBytes(StandardCharsets.UTF_8), out);
	}
}
