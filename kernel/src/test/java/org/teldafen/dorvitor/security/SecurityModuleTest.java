/*
 * Tests the security module's checksum, signing and verification endpoints in the "security"
 * space. Before any test, keytool runs in a class-wide temporary folder to create an RSA key pair
 * in one JKS keystore, export its certificate, and import that certificate into a second keystore;
 * read loads these files as bytes for request arguments. source turns alternating name/value pairs
 * into a request, and verify puts the operand and signature before a key description. Expected
 * digests and signatures are recomputed with the JDK's MessageDigest, KeyStore and Signature, so
 * endpoint answers are compared against independent results.
 */
package org.teldafen.dorvitor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityModuleTest {

    /**
     * As a class rule the folder exists before makeKeystores runs and lasts for every test in the
     * class.
     */
    @ClassRule
    public static TemporaryFolder sKeys = new TemporaryFolder();

    /**
     * The fixed operand; the negative verify case changes its last byte to give "abd".
     */
    private static final byte[] sData = "abc".getBytes(StandardCharsets.UTF_8);

    private Kernel mKernel;
    private NKFLifecycleEventContextImpl mContext;

    @BeforeClass
    public static void makeKeystores() throws Exception {
        // Creates the key pair under alias signer; its store and key passwords are the
        // keystorePassword and keyPassword later sent to pkiSign.
        keytool("-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-dname", "CN=signer", "-storetype", "JKS", "-keystore", "private.jks", "-storepass", "storepass", "-keypass", "keypass");
        // The exported certificate serves both as the publicKeyCertificate argument and as input
        // to the next import.
        keytool("-exportcert", "-alias", "signer", "-file", "signer.cer", "-keystore", "private.jks", "-storepass", "storepass");
        // -noprompt accepts the certificate without asking, so keytool never waits on stdin.
        keytool("-importcert", "-noprompt", "-alias", "signer", "-file", "signer.cer", "-storetype", "JKS", "-keystore", "trusted.jks", "-storepass", "storepass");
    }

    private static void keytool(String... aArgs) throws Exception {
        // Copied into an ArrayList because Arrays.asList is fixed-size and add(0, ...) on it would
        // throw.
        List<String> command = new ArrayList<String>(Arrays.asList(aArgs));
        // Uses the keytool that belongs to the JVM running the tests.
        command.add(0, System.getProperty("java.home") + "/bin/keytool");
        // Run inside the temporary folder so the relative file names land there; stderr is merged
        // into stdout.
        Process process = new ProcessBuilder(command).directory(sKeys.getRoot()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot stall keytool, and
        // it becomes the assertion message.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    private static byte[] read(String aName) throws Exception {
        return Files.readAllBytes(sKeys.getRoot().toPath().resolve(aName));
    }

    @Before
    public void boot() throws Exception {
        mKernel = new Kernel();
        mKernel.boot(new String[] { SecurityModuleTest.class.getResource("module.xml").toString() });
        StandardSpace space = mKernel.getSpace("security");
        mContext = new NKFLifecycleEventContextImpl(mKernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY);
        mContext.setSpace(space, this);
    }

    @After
    public void shutdown() {
        mKernel.shutdown();
    }

    private Object source(String aIdentifier, Object... aArgs) throws Exception {
        INKFRequest request = mContext.createRequest(aIdentifier);
        // The arguments alternate name and value, as ("operand", sData, "keyID", "signer"); an odd
        // count would make aArgs[i + 1] throw.
        for (int i = 0; i < aArgs.length; i += 2) {
            if (aArgs[i].equals("keyID")) {
                // the accessor reads the key id from the identifier itself
                request.addArgument("keyID", (String) aArgs[i + 1]);
            } else {
                request.addArgumentByValue((String) aArgs[i], aArgs[i + 1]);
            }
        }
        request.setRepresentationClass(String.class);
        return mContext.issueRequest(request);
    }

    private Object verify(byte[] aOperand, String aSignature, Object... aKey) throws Exception {
        List<Object> args = new ArrayList<Object>(Arrays.asList("operand", aOperand, "signature", aSignature));
        args.addAll(Arrays.asList(aKey));
        return source("active:pkiVerify", args.toArray());
    }

    @Test
    public void checksumsAnswerTheirDigests() throws Exception {
        // A fixed expected hex string pins the answer format: lowercase hex with no separators.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", source("active:sha256", "operand", sData));
        String[] types = { "md5", "md2", "sha1", "sha256", "sha384", "sha512" };
        String[] algorithms = { "MD5", "MD2", "SHA-1", "SHA-256", "SHA-384", "SHA-512" };
        // i from 0 to 11 covers each algorithm twice, first under its plain name and then with
        // "sum" appended; i = 8 gives "sha1sum", checked against SHA-1.
        for (int i = 0; i < 12; i++) {
            String type = types[i % 6] + (i < 6 ? "" : "sum");
            String expected = HexFormat.of().formatHex(MessageDigest.getInstance(algorithms[i % 6]).digest(sData));
            assertEquals(type, expected, source("active:" + type, "operand", sData));
        }
    }

    @Test
    public void signatureVerifiesWithCertificateAndTrustedEntry() throws Exception {
        byte[] keystore = read("private.jks");
        Object signature = source("active:pkiSign", "operand", sData, "keystore", keystore, "keystorePassword", "storepass", "keyID", "signer", "keyPassword", "keypass");
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new ByteArrayInputStream(keystore), "storepass".toCharArray());
        // RSA PKCS#1 v1.5 signing is deterministic, so a signature computed locally with the same
        // key must match the endpoint's answer exactly.
        Signature expected = Signature.getInstance("SHA1withRSA");
        expected.initSign((PrivateKey) ks.getKey("signer", "keypass".toCharArray()));
        expected.update(sData);
        assertEquals(HexFormat.of().formatHex(expected.sign()), signature);
        // an operand that arrives in parts, as from a pipe, is signed whole
        Object parts = new ByteArrayRepresentation(sData, null) {
            public InputStream getInputStream() {
                return new SequenceInputStream(new ByteArrayInputStream(sData, 0, 1), new ByteArrayInputStream(sData, 1, 2));
            }
        };
        assertEquals(signature, source("active:pkiSign", "operand", parts, "keystore", keystore, "keystorePassword", "storepass", "keyID", "signer", "keyPassword", "keypass"));

        // Two ways to supply the verification key: the certificate bytes alone, or the second
        // keystore with its password and alias.
        Object[][] keys = { { "publicKeyCertificate", read("signer.cer") },
                { "keystore", read("trusted.jks"), "keystorePassword", "storepass", "keyID", "signer" } };
        for (Object[] key : keys) {
            assertEquals("true", verify(sData, (String) signature, key));
            // A changed operand gives the answer "false" rather than an exception.
            assertEquals("false", verify("abd".getBytes(StandardCharsets.UTF_8), (String) signature, key));
        }
    }

    @Test
    public void keyTheKeystoreLacksFails() throws Exception {
        try {
            source("active:pkiSign", "operand", sData, "keystore", read("private.jks"), "keystorePassword", "storepass", "keyID", "nobody", "keyPassword", "keypass");
            fail();
        } catch (NKFException e) {
            // An alias that is not in the keystore fails with a message that names the alias.
            assertEquals("Key: nobody not found in keystore", e.getMessage());
        }
    }
}
