/*
 * Tests three loading helpers: UnionEnum chaining enumerations, ClassLoaderPusher swapping the
 * thread's context class loader, and PriorityLoader preferring classes and resources found in its
 * pre list of URLs. The TemporaryFolder rule gives each test fresh directories, which folder fills
 * with an r.txt resource.
 */
package com.fenlefen.system;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unionEnumDrainsMembersInOrder() {
		// Null members and empty enumerations are passed over; a member added after draining is
		// still returned, and nextElement past the end throws NoSuchElementException.
		UnionEnum<String> union = new UnionEnum<String>();
		union.add(Collections.enumeration(List.of("a", "b")));
		union.add(null);
		union.add(Collections.emptyEnumeration());
		union.add(Collections.enumeration(List.of("c")));
		assertEquals(List.of("a", "b", "c"), Collections.list(union));
		union.add(Collections.enumeration(List.of("d")));
		assertEquals("d", union.nextElement());
		try {
			union.nextElement();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void classLoaderPusherRestores() {
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		URLClassLoader pushed = new URLClassLoader(new URL[0]);
		// Constructing the pusher already sets the context loader; restore puts back the one
		// current before.
		ClassLoaderPusher pusher = new ClassLoaderPusher(pushed);
		assertSame(pushed, Thread.currentThread().getContextClassLoader());
		pusher.restore();
		assertSame(old, Thread.currentThread().getContextClassLoader());
	}

	private URL folder(String name, String resource) throws Exception {
		File dir = tmp.newFolder(name);
		Files.writeString(new File(dir, "r.txt").toPath(), resource);
		return dir.toURI().toURL();
	}

	@Test
	public void priorityLoaderSearchesPreListFirst() throws Exception {
		URL pre = folder("pre", "pre"), post = folder("post", "post");
		// A copy of UnionEnum.class under pre lets the loader define that class itself, so its
		// loader is the PriorityLoader; Util has no copy and comes from the parent.
		File copied = new File(pre.getPath(), "com/fenlefen/system/UnionEnum.class");
		copied.getParentFile().mkdirs();
		Files.write(copied.toPath(), getClass().getResourceAsStream("UnionEnum.class").readAllBytes());
		ClassLoader parent = getClass().getClassLoader();
		PriorityLoader loader = new PriorityLoader(List.of(pre), List.of(post), "test", parent);

		Class<?> c = loader.loadClass(UnionEnum.class.getName());
		assertSame(loader, c.getClassLoader());
		// A second loadClass returns the same Class object.
		assertSame(c, loader.loadClass(UnionEnum.class.getName()));
		assertSame(Util.class, loader.loadClass(Util.class.getName()));

		assertEquals(new URL(pre, "r.txt"), loader.findResource("r.txt"));
		assertEquals(List.of(new URL(pre, "r.txt"), new URL(post, "r.txt")), Collections.list(loader.findResources("r.txt")));
		URL added = tmp.newFolder("added").toURI().toURL();
		Files.writeString(new File(added.getPath(), "a.txt").toPath(), "a");
		// A URL added with addPost is searched only after the call.
		assertNull(loader.findResource("a.txt"));
		loader.addPost(added);
		assertEquals(new URL(added, "a.txt"), loader.findResource("a.txt"));
	}
}
