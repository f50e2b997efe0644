/*
 * Computes a checksum of the operand's bytes and returns it as a hex string, choosing the digest
 * algorithm by the request's activeType argument. onSource looks the type up in the shared
 * algorithm map, then streams the operand through a DigestOutputStream into a sink that discards
 * every byte, so only the running digest is kept.
 */
package org.teldafen.dorvitor.security.endpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.dorvitor.security.util.SecurityUtils;

/**
 * A DorviTor accessor to provide both ordinary and analytically strong
 * cryptographic checksums/cryptographic hashes.
 */
public class CryptoCheckSumAccessor extends StandardAccessorImpl {

    /**
     * Maps each accepted activeType to a JCA MessageDigest name; the suffixed and bare forms share
     * an algorithm, e.g. "sha256sum" and "sha256" both give "SHA-256".
     */
    private static Map<String,String> sAlgorithms = new HashMap<String,String>();

	public CryptoCheckSumAccessor() {
		super();
        sAlgorithms.put("md5sum","MD5");
        sAlgorithms.put("md2sum","MD2");
        sAlgorithms.put("sha1sum","SHA-1");
        sAlgorithms.put("sha256sum","SHA-256");
        sAlgorithms.put("sha384sum","SHA-384");
        sAlgorithms.put("sha512sum","SHA-512");

        sAlgorithms.put("md2","MD2");
        sAlgorithms.put("md5","MD5");
        sAlgorithms.put("sha1","SHA-1");
        sAlgorithms.put("sha256","SHA-256");
        sAlgorithms.put("sha384","SHA-384");
        sAlgorithms.put("sha512","SHA-512");
		declareThreadSafe();
	}

	public void onSource(final INKFRequestContext context) throws Exception {
		final String type = context.getThisRequest()
				.getArgumentValue("activeType");
		// The map is the only source of algorithm names, so a type without an entry gives a null
		// name here and no digest is created.
		final MessageDigest md = MessageDigest.getInstance(sAlgorithms.get(type));
		final IBinaryStreamRepresentation bsr = (IBinaryStreamRepresentation) context
				.source("arg:operand", IBinaryStreamRepresentation.class);
		// DigestOutputStream feeds each written byte into md before passing it on, and the sink
		// drops it, so the operand is hashed without being buffered.
		final DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), md);
		bsr.write(dos);
		dos.flush();
		// digest() finishes the hash and resets md, so this one call gives the full result.
		context.createResponseFrom(SecurityUtils.toHexString(md.digest()));
	}

	/**
	 * Sink whose methods all do nothing.
	 */
	private class NullOutputStream extends OutputStream {
		public void close() throws IOException {
		}

		public void flush() throws IOException {
		}

		public void write(final byte[] b, final int off, final int len)
				throws IOException {
		}

		public void write(final byte[] b) throws IOException {
		}

		public void write(final int b) throws IOException {
		}
	}
}
