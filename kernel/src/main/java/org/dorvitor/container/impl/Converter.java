/*
 * Converts a response's representation to a requested class in two stages. First it turns the
 * source into a DOM node, a byte array or text: exceptions become an XML document and booleans and
 * numbers become text. Then it builds the target as text, a string array, bytes, a byte
 * representation, a DOM document or an HDS node. A result that is still not an instance of the
 * target raises NKFException. Exceptions become HDS through a recursive walk that nests each
 * cause.
 */
package org.dorvitor.container.impl;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSNodeImpl;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.layer1.representation.IDeterminateStringArray;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IDorviTorException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The kernel's representation conversions: text, bytes and XML into one another, numbers and
 * booleans to text, text to a string array, and an exception to XML.
 */
class Converter
	{
	/** aResponse's representation as aClass; a default mime type is set when bytes are made. */
	static Object convert(ResponseImpl aResponse, Class aClass) throws Exception
		{
		Object rep = aResponse.getRepresentation();
		// No target, no representation, or one already of the target class is returned as it is,
		// so a null representation never fails.
		if (aClass == null || rep == null || aClass.isInstance(rep))
			{
			return rep;
			}
		// Kept so the error can name the original class, because rep is replaced below.
		Object from = rep;
		if (rep instanceof Throwable)
			{
			// The exception becomes HDS, then the DOM document that owns its node.
			rep = ((HDSNodeImpl)exceptionToXML((Throwable)rep)).getNode().getOwnerDocument();
			}
		else if (rep instanceof IHDSNode)
			{
			rep = ((HDSNodeImpl)rep).getNode();
			}
		else if (rep instanceof IBinaryStreamRepresentation)
			{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			((IBinaryStreamRepresentation)rep).write(bytes);
			rep = bytes.toByteArray();
			}
		else if (rep instanceof Boolean || rep instanceof Number)
			{
			rep = rep.toString();
			}
		Object result = null;
		if (aClass == String.class || aClass == IDeterminateStringArray.class)
			{
			// Bytes are decoded as UTF-8 and DOM nodes are written out as XML; text passes
			// through, and any other type stays as it is and fails the final check.
			result = rep instanceof byte[] ? new String((byte[])rep, StandardCharsets.UTF_8) : rep instanceof Node ? XMLUtils.toXML((Node)rep) : rep;
			if (aClass == IDeterminateStringArray.class && result instanceof String)
				{
				// Example: the text " a  b c " trims to "a  b c" and splits on runs of whitespace
				// into a, b and c; empty text gives one empty part.
				final String[] parts = ((String)result).trim().split("\\s+");
				result = (IDeterminateStringArray)() -> parts;
				}
			}
		else if (aClass == byte[].class || aClass.isAssignableFrom(ByteArrayRepresentation.class))
			{
			// The mime type is set only when none is present: text/xml for a node, text/plain for
			// text, and null for anything else.
			if (aResponse.getMimeType() == null)
				{
				aResponse.setMimeType(rep instanceof Node ? "text/xml" : rep instanceof String ? "text/plain" : null);
				}
			result = rep instanceof String ? ((String)rep).getBytes(StandardCharsets.UTF_8) : rep instanceof Node ? XMLUtils.toXML((Node)rep).getBytes(StandardCharsets.UTF_8) : rep;
			// A direct byte[] target keeps the raw bytes; any other byte target gets them wrapped
			// as a ByteArrayRepresentation labelled UTF-8.
			if (result instanceof byte[] && aClass != byte[].class)
				{
				result = new ByteArrayRepresentation((byte[])result, "UTF-8");
				}
			}
		else if (aClass == Document.class || aClass == IHDSNode.class)
			{
			// Text and UTF-8 bytes are parsed as XML; nodes pass on unchanged.
			result = rep instanceof String ? XMLUtils.parse((String)rep) : rep instanceof byte[] ? XMLUtils.parse(new String((byte[])rep, StandardCharsets.UTF_8)) : rep;
			// A bare node such as an element is deep-copied into a new document, so this branch
			// yields a Document.
			if (result instanceof Node && !(result instanceof Document))
				{
				Document document = XMLUtils.newDocument();
				document.appendChild(document.importNode((Node)result, true));
				result = document;
				}
			if (aClass == IHDSNode.class && result instanceof Document)
				{
				result = new HDSNodeImpl((Document)result);
				}
			}
		// Also reached for a target class that no branch handles, because result is still null
		// then.
		if (!aClass.isInstance(result))
			{
			throw new NKFException("EX_NO_TRANSREPT", "Cannot convert " + from.getClass().getName() + " to " + aClass.getName(), null);
			}
		return result;
		}

	/** id, message, stack and cause, nested. */
	static IHDSNode exceptionToXML(Throwable aThrowable)
		{
		HDSBuilder builder = new HDSBuilder();
		addException(builder, aThrowable);
		return builder.getRoot();
		}

	private static void addException(HDSBuilder aBuilder, Throwable aThrowable)
		{
		aBuilder.pushNode("ex");
		// The id is the exception's own id when it is an NKFException or IDorviTorException, and
		// otherwise its class name.
		String id = aThrowable instanceof NKFException ? ((NKFException)aThrowable).getId() : aThrowable instanceof IDorviTorException ? ((IDorviTorException)aThrowable).getId() : null;
		aBuilder.addNode("id", id == null ? aThrowable.getClass().getName() : id);
		aBuilder.addNode("message", aThrowable.getMessage());
		StringWriter stack = new StringWriter();
		for (StackTraceElement element : aThrowable.getStackTrace())
			{
			stack.append(element.toString()).append('\n');
			}
		aBuilder.addNode("stack", stack);
		// A cause that is the throwable itself is skipped, which ends the recursion; a real cause
		// nests as an ex element under a cause element inside this one.
		if (aThrowable.getCause() != null && aThrowable.getCause() != aThrowable)
			{
			aBuilder.pushNode("cause");
			addException(aBuilder, aThrowable.getCause());
			aBuilder.popNode();
			}
		aBuilder.popNode();
		}
	}
