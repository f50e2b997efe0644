package org.dorvitor.module.standard;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.module.standard.endpoint.ImportImpl;
import org.dorvitor.urii.IDorviTorException;
import org.w3c.dom.Element;

/**
 * Builds spaces and their mappings from module file elements.
 */
public class SpaceFactory {

	/** A space whose child elements are its mappings; one that cannot be built is logged and left out. */
	public static StandardSpace buildSpace(StandardSpace aParent, StandardModule aModule, Element aConfig, IKernel aKernel) {
		StandardSpace space = new StandardSpace(aParent, aModule, aConfig);
		space.setName(aConfig.getAttribute("name"));
		List<IStandardEndpoint> mappings = new ArrayList<IStandardEndpoint>();
		for (Element e = XMLUtils.getFirstChildElement(aConfig); e != null; e = XMLUtils.getNextSiblingElement(e)) {
			try {
				// A child that fails is logged and left out. The rest keep their document order,
				// which is the order the space asks them to resolve.
				mappings.add(buildEndpoint(e, XMLUtils.getPathFor(e), aModule.getClassLoader(), aKernel));
			} catch (IDorviTorException ex) {
				logConstructionError(ex, e, space, aKernel);
			}
		}
		space.setMappings(mappings.toArray(new IStandardEndpoint[mappings.size()]));
		return space;
	}

	/**
	 * A mapping: an import element names the space it imports; any other has a class element, and
	 * each of its other children is a parameter, given as text, or as the element when it holds
	 * elements.
	 */
	public static IStandardEndpoint buildEndpoint(Element aConfig, String aPath, ClassLoader aClassLoader, IKernel aKernel) throws IDorviTorException {
		// Declared outside the try so the construction error can name the class; it stays null if
		// the failure comes before a class element is read.
		String className = null;
		try {
			if (aConfig.getTagName().equals("import")) {
				return new ImportImpl(XMLUtils.getText(aConfig));
			}
			IStandardEndpoint result = null;
			// Class elements are read in a first pass so the endpoint exists before any parameter
			// is set, whatever the element order; with several, the last one is used.
			for (Element e = XMLUtils.getFirstChildElement(aConfig); e != null; e = XMLUtils.getNextSiblingElement(e)) {
				if (e.getTagName().equals("class")) {
					className = XMLUtils.getText(e);
					result = (IStandardEndpoint)aClassLoader.loadClass(className).getDeclaredConstructor().newInstance();
				}
			}
			for (Element e = XMLUtils.getFirstChildElement(aConfig); e != null; e = XMLUtils.getNextSiblingElement(e)) {
				if (!e.getTagName().equals("class")) {
					result.setParameterRaw(e.getTagName(), XMLUtils.getFirstChildElement(e) == null ? XMLUtils.getText(e) : e, aKernel);
				}
			}
			return result;
		} catch (Exception e) {
			throw Utils.createFormattedException("EX_STD_CONSTRUCTION", "MSG_STD_CLASS", aKernel.getLogger(), e, new Object[] { className, e.toString() });
		}
	}

	public static void logConstructionError(IDorviTorException aException, Element aConfig, StandardSpace aSpace, IKernel aKernel) {
		// With no element to point at, the space name is logged as the path.
		String path = aConfig == null ? aSpace.getName() : XMLUtils.getPathFor(aConfig);
		aKernel.getLogger().logRaw(1, aSpace, aKernel.getLogger().format("MSG_STD_CONSTRUCTION", new Object[] { path, aException.toString() }));
	}
}
