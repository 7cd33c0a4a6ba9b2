package com.drametix.token.tvm;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Loads a TVM implementation from the token vault management library (a jar file, or a folder of
 * jars and classes) named by the DatabaseLibraryPath setting.
 */
public class TVMClassLoader extends URLClassLoader {

	public TVMClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * A file gives itself; a folder gives itself and every jar in it.
	 */
	public static URL[] makeClassPath(String path) throws MalformedURLException {
		File root = new File(path);
		ArrayList<URL> urls = new ArrayList<URL>();
		urls.add(root.toURI().toURL());
		File[] files = root.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".jar")) {
					urls.add(files[i].toURI().toURL());
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}
}
