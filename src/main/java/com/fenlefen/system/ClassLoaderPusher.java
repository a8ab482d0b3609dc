/*
 * Swaps in a context class loader for the current thread and saves the old one; restore reinstates
 * it and must run on that same thread.
 */
package com.fenlefen.system;

public class ClassLoaderPusher  {
	ClassLoader origContextLoader;
	Thread origThread;
	
	public ClassLoaderPusher(ClassLoader newContextLoader) {
		origThread = Thread.currentThread();
		origContextLoader = origThread.getContextClassLoader();
		origThread.setContextClassLoader(newContextLoader);
	}
	
	public void restore() {
		assert origThread == Thread.currentThread();
		origThread.setContextClassLoader(origContextLoader);
	}
}
