/*
 * Tests Util's environment expansion, stream relay, byte and char helpers and platform queries,
 * plus how Util.putenv and Config.setProp feed the map-less envExpand. The map form fails on a
 * bracketed name missing from the map but turns an unset $NAME into nothing; the map-less form
 * accepts $NAME, ${NAME}, $(NAME) and $[NAME] alike.
 */
package com.fenlefen.system;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;

public class UtilTest {
	@Test
	public void envExpandWithMap() throws IOException {
		// $[K] comes from the map, $PATH from the environment, and the escaped dollar stays a
		// literal $.
		assertEquals(System.getenv("PATH") + "/v$", Util.envExpand("$PATH/$[K]\\$", Map.of("K", "v")));
		assertEquals("(" + System.getenv("PATH") + ").", Util.envExpand("($PATH)$FLF_UNSET.", Map.of()));
		try {
			// A bracketed name missing from the map throws IOException, unlike an unset $NAME.
			Util.envExpand("$[MISSING]", Map.of("K", "v"));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void relayCopiesAndDigests() throws Exception {
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		ByteArrayOutputStream plain = new ByteArrayOutputStream(), digested = new ByteArrayOutputStream();
		Util.relay(new ByteArrayInputStream(data), plain);
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// The digest form copies the same bytes and also feeds all of them to the digest.
		Util.relay(new ByteArrayInputStream(data), digested, digest);
		assertArrayEquals(data, plain.toByteArray());
		assertArrayEquals(data, digested.toByteArray());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest.digest());
	}

	@Test
	public void byteAndCharHelpers() throws IOException {
		// Each byte prints as unpadded lowercase hex, so 0 gives 0 and 0x1a gives 1a.
		assertEquals("{ 0 ff 1a }", Util.byteArrayPrint(new byte[] { 0, (byte) 0xff, 0x1a }));
		// Offset 2 and length 3 pick Man out of xxMany.
		assertEquals("Man", Util.makeString(ByteBuffer.wrap("xxMany".getBytes()), 2, 3, "UTF-8"));
		char[] chars = "Grüße €".toCharArray();
		byte[] bytes = Util.toBytes(chars, StandardCharsets.UTF_8);
		assertArrayEquals("Grüße €".getBytes(StandardCharsets.UTF_8), bytes);
		assertArrayEquals(chars, Util.toChars(bytes, StandardCharsets.UTF_8));
	}

	@Test
	public void nativeEnvExpandSeesPutenv() {
		Util.putenv("FLF_X", "v");
		// A variable set with putenv is visible to expansion in all four forms; the escaped dollar
		// stays $ and the unset name leaves [].
		assertEquals("v v v v $ []", Util.envExpand("$FLF_X ${FLF_X} $(FLF_X) $[FLF_X] \\$ [$FLF_UNSET]"));
	}

	@Test
	public void configSetPropReachesNativeExpand() {
		// Setting the key again replaces the value expansion sees.
		Config.setProp("FLF_KEY", "one");
		assertEquals("one", Util.envExpand("$FLF_KEY"));
		Config.setProp("FLF_KEY", "two");
		assertEquals("two", Util.envExpand("$FLF_KEY"));
	}

	@Test
	public void platformFacts() throws Exception {
		long start = Util.ticks();
		Thread.sleep(2);
		// Sleeping 2 ms makes the tick counter advance.
		assertTrue(Util.ticks() > start);
		assertTrue(Util.tickrate() > 0);
		String version = System.getProperty("os.version");
		assertEquals(version, Util.platformVersion());
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			Util.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Util.main prints one line ending in a slash followed by the os.version value.
		assertTrue(captured.toString().matches("platform components: .+/" + version + "\n"));
	}
}
