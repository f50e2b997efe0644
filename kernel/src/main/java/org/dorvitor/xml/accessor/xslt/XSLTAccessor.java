/*
 * Transforms the operand document with the operator stylesheet and answers with the result node,
 * taking its mime type from the stylesheet's output media type.
 */
package org.dorvitor.xml.accessor.xslt;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * active:xslt: the operand XML transformed by the operator stylesheet, as a Document whose mime
 * type is the stylesheet's output media type.
 */
public class XSLTAccessor extends StandardAccessorImpl
{
	public XSLTAccessor()
	{
		declareThreadSafe();
		declareDescription("XSLT transform");
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		Document operator = (Document)aContext.source("arg:operator", Document.class);
		Document operand = (Document)aContext.source("arg:operand", Document.class);
		// A new factory and Transformer are made on each call, since Transformer instances are not
		// thread-safe and the accessor declares itself thread-safe.
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource(operator));
		DOMResult result = new DOMResult();
		transformer.transform(new DOMSource(operand), result);
		// The response holds the DOMResult's node, which here is a new Document.
		aContext.createResponseFrom(result.getNode()).setMimeType(transformer.getOutputProperty(OutputKeys.MEDIA_TYPE));
	}
}
