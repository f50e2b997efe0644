/*
 * Serves a module file for a SOURCE request. The path after the identifier's scheme is looked up
 * in the owning space's class loader, and the bytes are returned with a MIME type picked from the
 * suffix.
 */
package org.dorvitor.module.standard.endpoint;

import java.io.InputStream;
import java.net.URL;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;

/**
 * Answers res:/PATH from the files of the module that maps it.
 */
public class ResourceAccessor extends StandardAccessorImpl {

	public ResourceAccessor() {
		declareThreadSafe();
	}

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		String id = aContext.getThisRequest().getIdentifier();
		// Everything up to and including the first ":/" is dropped, so res:/etc/a.xml looks up
		// etc/a.xml.
		URL url = getSpace().getClassLoader().findResource(id.substring(id.indexOf(":/") + 2));
		if (url == null) {
			throw new NKFException("Resource not found: " + id);
		}
		byte[] bytes;
		try (InputStream is = url.openStream()) {
			bytes = is.readAllBytes();
		}
		aContext.createResponseFrom(new ByteArrayRepresentation(bytes, null))
				.setMimeType(id.endsWith(".xml") || id.endsWith(".xsl") ? "text/xml" : id.endsWith(".html") ? "text/html" : "application/octet-stream");
	}
}
