package org.dorvitor.module.standard;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.urii.ClassLoaderWithExports;
import org.w3c.dom.Element;

/**
 * A module file: its identifier and name, and one StandardSpace for each rootspace. Its files are
 * read from the folder the module file stands in.
 */
public class StandardModule {

	private final String mIdentifier;
	private final String mName;
	private final ClassLoaderWithExports mClassLoader;
	private final List<StandardSpace> mSpaces = new ArrayList<StandardSpace>();

	public StandardModule(URL aModuleFile, IKernel aKernel) throws Exception {
		Element root;
		try (InputStream is = aModuleFile.openStream()) {
			root = XMLUtils.parse(is).getDocumentElement();
		}
		// Made before the children are read, because buildSpace takes the module's class loader;
		// "./" resolved against the module file URL gives its folder.
		mClassLoader = new ClassLoaderWithExports(new URL(aModuleFile, "./"), StandardModule.class.getClassLoader());
		String identifier = null, name = null;
		for (Element e = XMLUtils.getFirstChildElement(root); e != null; e = XMLUtils.getNextSiblingElement(e)) {
			// A repeated identifier or name element replaces the earlier value; a missing one
			// leaves null.
			if (e.getTagName().equals("identifier")) {
				identifier = XMLUtils.getText(e);
			} else if (e.getTagName().equals("name")) {
				name = XMLUtils.getText(e);
			} else if (e.getTagName().equals("rootspace")) {
				// Spaces are built inside the loop, before mIdentifier and mName are assigned, so
				// space construction cannot rely on either.
				mSpaces.add(SpaceFactory.buildSpace(null, this, e, aKernel));
			}
		}
		mIdentifier = identifier;
		mName = name;
	}

	/** The module is its own meta. */
	public StandardModule getMeta() {
		return this;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public String getName() {
		return mName;
	}

	public ClassLoaderWithExports getClassLoader() {
		return mClassLoader;
	}

	public List<StandardSpace> getSpaces() {
		return mSpaces;
	}

	/** A module loaded here always resolves. */
	public boolean disableResolve() {
		return false;
	}
}
