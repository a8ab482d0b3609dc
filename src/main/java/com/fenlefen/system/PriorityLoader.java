/*
 * Class loader that searches preLoader's URLs before the usual parent-first URLClassLoader lookup
 * over postList. loadClass caches each result in loaded under the instance lock. A class found in
 * the pre list is read as bytes and defined by this loader, so its own references also resolve
 * through this loadClass.
 */
package com.fenlefen.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * classloader which presents an alternate search path before delegating
 * to parent loader.
 */
public class PriorityLoader extends URLClassLoader {
	private String description;
	
	private static URL[] nourls = new URL[0];
	
	private Map<String, Class<?>> loaded; 
	URLClassLoader preLoader;
	
	public PriorityLoader(List<URL> preList, List<URL> postList, String description, ClassLoader parent) {
		super(postList.toArray(nourls), parent);
		this.loaded = new HashMap<String, Class<?>>();
		this.description = description;
		// A null parent keeps preLoader from delegating to this loader's parent.
		preLoader = new URLClassLoader(preList.toArray(nourls), null);
	}
	
	@Override
	public String toString() {
		return "DWE loader for " + description + "@" + hashCode();
	}
	
	public void addPost(URL url) {
		addURL(url);
	}
	@Override
	public void close() throws IOException {
		preLoader.close();
		super.close();
	}
	
	
	@Override
	public URL findResource(String name) {
		URL u = preLoader.findResource(name);
		if (u == null) u = super.findResource(name);
		return u;
	}
	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		// Pre-list matches come first, and null enumerations are dropped by add.
		UnionEnum<URL> union = new UnionEnum<URL>();
		union.add(preLoader.findResources(name));
		union.add(super.findResources(name));
		return union;
	}
	@Override
	public synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> c = loaded.get(name);
		if (c == null) {
			// For example, a.b.C becomes a/b/C.class.
			final String path = name.replace('.', '/').concat(".class");
			
			try {
				final URL r = preLoader.findResource(path);
				if (r != null) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					final InputStream i = r.openStream();
					try {
						Util.relay(i, bytes);
						byte buf[] = bytes.toByteArray();
						c = defineClass(name, buf, 0, buf.length);
					} finally {
						i.close();
					}
				} 
			} catch (IOException e) {}

			// Reached with c null when the pre list lacks the class or reading it failed; resolve
			// false defers resolution to the step below.
			if (c == null)
				c = super.loadClass(name, false);
				
			if (resolve) resolveClass(c);
			loaded.put(name, c);
		}
		return c;
	}
}
