/*
 * Signs operand bytes or verifies a signature over them, both with SHA1withRSA. When activeType is
 * "pkiSign", a private key is read from a JKS keystore by keyID and keyPassword, and the response
 * is the signature as hex. Any other type verifies: the public key comes from a
 * publicKeyCertificate argument when one is given, else from a trusted certificate entry in the
 * keystore, and the response is a Boolean. Both paths stream the operand through updateSignature.
 */
package org.teldafen.dorvitor.security.endpoint;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.dorvitor.security.util.SecurityUtils;

public class SignVerifyAccessor extends StandardAccessorImpl {

    public SignVerifyAccessor() {
        super();
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext context) throws Exception {
        String type = context.getThisRequest().getArgumentValue("activeType");

        // Ends up as either the hex signature String or the Boolean verification result.
        Object result = null;

        IReadableBinaryStreamRepresentation operand = (IReadableBinaryStreamRepresentation) context.source("arg:operand", IReadableBinaryStreamRepresentation.class);
        // Left null when no keyPassword argument is given.
        String keyPassword = null;
        if (context.getThisRequest().argumentExists("keyPassword")) {
            keyPassword = (String) context.source("arg:keyPassword", String.class);
        }

        // Only an exact "pkiSign" signs; every other activeType value verifies.
        if (type.equals("pkiSign")) {
            KeyStore ks = sourceKeyStore(context);
            String keyID = context.getThisRequest().getArgumentValue("keyID");
            // The cast needs the alias to name a private key entry; getEntry returns null for an
            // unknown alias, which the next line reports.
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyID, new KeyStore.PasswordProtection(SecurityUtils.stringToChar(keyPassword)));
            if (pkEntry == null) throw new NKFException("Key: " + keyID + " not found in keystore");
            PrivateKey privateKey = pkEntry.getPrivateKey();

            byte[] signature = signStream(privateKey, operand.getInputStream());
            result = SecurityUtils.toHexString(signature);
        } else {
            Certificate publicKeyCert = null;
            if (context.getThisRequest().argumentExists("publicKeyCertificate")) {
                // We got a direct certificate (which we trust)
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                IReadableBinaryStreamRepresentation cert = (IReadableBinaryStreamRepresentation) context.source("arg:publicKeyCertificate",IReadableBinaryStreamRepresentation.class);
                // Parses one X.509 certificate from the argument's stream; the keystore is not
                // read on this path.
                publicKeyCert = cf.generateCertificate(cert.getInputStream());
            } else {
                KeyStore ks = sourceKeyStore(context);
                String keyID = context.getThisRequest().getArgumentValue("keyID");
                KeyStore.PasswordProtection ksp = null;
                // A password is passed only if keyPassword was supplied.
                if (keyPassword != null) ksp = new KeyStore.PasswordProtection(SecurityUtils.stringToChar(keyPassword));
                // The cast needs the alias to name a trusted certificate entry; an unknown alias
                // gives null.
                KeyStore.TrustedCertificateEntry pubEntry = (KeyStore.TrustedCertificateEntry) ks.getEntry(keyID, ksp);
                if(pubEntry == null) throw new NKFException("Key: " + keyID + " not found in keystore");  //todo: make this work with public or private key to verify
                publicKeyCert = pubEntry.getTrustedCertificate();
            }

            String signature = (String) context.source("arg:signature", String.class);
            // The signature argument is hex, decoded to bytes, matching the hex form that the
            // signing path returns.
            result = verifyStream(publicKeyCert, operand.getInputStream(), SecurityUtils.fromHexString(signature));
        }

        context.createResponseFrom(result);
    }

    private byte[] signStream(PrivateKey privateKey, InputStream is) throws Exception {
        // Sign and verify use the same algorithm name, so a signature made here can be checked by
        // verifyStream.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(privateKey);
        updateSignature(sig, is);
        return sig.sign();
    }

    private boolean verifyStream(Certificate cert, InputStream is, byte[] signature) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(cert);
        updateSignature(sig, is);
        return sig.verify(signature);
    }

    /**
     * Reads the stream to its end in 256-byte chunks and adds only the bytes read; the stream is
     * not closed here.
     */
    private void updateSignature(Signature sig, InputStream is) throws Exception {
        // TODO This needs to be non-blocking and allow the signature process to occur async
        byte[] buffer = new byte[256];
        int read;
        while ((read = is.read(buffer)) != -1) {
            // A read of zero bytes adds nothing, and the loop stops only at -1.
            if (read > 0) sig.update(buffer, 0, read);
        }
    }

    /**
     * Builds a new JKS keystore on each call from the keystore and keystorePassword arguments;
     * load throws if the data or password does not match.
     */
    private KeyStore sourceKeyStore(INKFRequestContext context) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        IReadableBinaryStreamRepresentation keystore = (IReadableBinaryStreamRepresentation) context.source("arg:keystore", IReadableBinaryStreamRepresentation.class);
        String password = (String) context.source("arg:keystorePassword", String.class);
        ks.load(keystore.getInputStream(), SecurityUtils.stringToChar(password));
        return ks;
    }
}
