package org.dorvitor.urii;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A module's class loader: it reads the module's own files from the module's folder and loads
 * classes from the kernel's class path.
 */
public class ClassLoaderWithExports extends URLClassLoader
	{
	public ClassLoaderWithExports(URL aModuleRoot, ClassLoader aParent)
		{
		// The module root is the only URL. By URLClassLoader delegation, aParent is asked first.
		super(new URL[] { aModuleRoot }, aParent);
		}
	}
