/*
 * Runs an external command or logs a command's stderr, depending on the request's activeType. For
 * "exec", it gathers the command array, optional stdin, flags and mimetype from an optional param
 * tree, a stderr target and a working directory. It hands all of these to an
 * ExecProcessResponseAspect, which becomes the response. For "exec-stderr", it reads a binary
 * stderr stream and logs it one line at a time.
 */
package org.dorvitor.layer1.endpoint.exec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer1.representation.IDeterminateStringArray;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class ExecProcessAccessor extends StandardAccessorImpl {

    private static final String ARG_COMMAND = "arg:command";
    private static final String ARG_STDIN   = "arg:stdin";
    private static final String ARG_PARAM   = "arg:param";
    private static final String ARG_STDERR  = "stderr";
    private static final String ARG_WD      = "wd";
    public  ExecProcessAccessor() {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        String type = aContext.getThisRequest().getArgumentValue("activeType");

        // Any other active type returns without creating a response.
        if (type.equals("exec")) {
            exec(aContext);
        } else if (type.equals("exec-stderr")) {
            handleStderr(aContext);
        }
    }

    private void exec(INKFRequestContext aContext) throws Exception {

        String[] command = getCommand(aContext);
        IBinaryStreamRepresentation stdinBinary = getStdin(aContext);

        boolean ignoreReturnCode = false;
        boolean useDefaultStderrHandler = true;
        String mime = "text/plain";

        if (aContext.getThisRequest().argumentExists("param")) {
            IHDSNode param = (IHDSNode) aContext.source(ARG_PARAM, IHDSNode.class);
            // Only the presence of these nodes counts, not their values: an empty ignoreReturnCode
            // element still sets the flag.
            ignoreReturnCode = param.getFirstNode("//ignoreReturnCode")!=null;
            useDefaultStderrHandler = param.getFirstNode("//ignoreStderr")==null;
            if (param.getFirstNode("//mimetype") != null) {
                mime = param.getFirstValue("//mimetype").toString();
            }
        }

        String stderrURI = aContext.getThisRequest().getArgumentValue(ARG_STDERR);
        // An explicit stderr argument is used even when ignoreStderr is set. With ignoreStderr and
        // no argument, stderrURI stays null. Otherwise the default targets the exec-stderr branch
        // of onSource.
        if (stderrURI == null && useDefaultStderrHandler) {
            stderrURI = "active:exec-stderr";
        }

        File wd = getWorkingDirectory(aContext);

        // The aspect gets the context along with every gathered input, including a stdin,
        // stderrURI or wd that may be null.
        ExecProcessResponseAspect aspect = new ExecProcessResponseAspect(command, stdinBinary, stderrURI, wd, ignoreReturnCode, aContext);

        INKFResponse response = aContext.createResponseFrom(aspect);
        response.setMimeType(mime);

    }

    private String[] getCommand(INKFRequestContext aContext) throws Exception {
        IDeterminateStringArray arr = (IDeterminateStringArray) aContext.source(ARG_COMMAND, IDeterminateStringArray.class);
        return arr.getStringArray();
    }

    private IBinaryStreamRepresentation getStdin(INKFRequestContext aContext) throws Exception {

        IBinaryStreamRepresentation result = null;

        // Without a stdin argument this returns null, not an empty stream.
        if (aContext.getThisRequest().argumentExists("stdin")) {
            result = (IBinaryStreamRepresentation) aContext.source(ARG_STDIN, IBinaryStreamRepresentation.class);
        }

        return result;

    }

    private File getWorkingDirectory(INKFRequestContext aContext) throws Exception {
        String wdURIString = aContext.getThisRequest().getArgumentValue(ARG_WD);

        File wd = null;
        if (wdURIString != null) {
            // URI.create throws IllegalArgumentException on malformed syntax before the scheme
            // check runs.
            URI wdURI = URI.create(wdURIString);

            // A relative string such as "tmp/work" has a null scheme and is rejected here, while
            // "file:/tmp/work" passes. With no wd argument, the method returns null.
            if (!"file".equals(wdURI.getScheme())) {
                throw new NKFException("Working Directory invalid", "working directory must be specified as a file: scheme URI", null);
            }
            wd = new File(wdURI);
        }
        return wd;
    }

    private void handleStderr(INKFRequestContext aContext) throws Exception {

        IBinaryStreamRepresentation stderr = (IBinaryStreamRepresentation) aContext.source("arg:stderr", IBinaryStreamRepresentation.class);

        // The whole stderr output is buffered in memory before any line is logged; 1024 is only
        // the starting capacity.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        stderr.write(baos);

        baos.flush();
        byte[] b = baos.toByteArray();

        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(bais));

        // The command is sourced here as a single String, whereas exec sources it as a string
        // array.
        String command = (String) aContext.source(ARG_COMMAND, String.class);

        // log each line of the process's stderr output
        String line;
        while ((line = reader.readLine()) != null) {
            StringBuffer message = new StringBuffer();
            message.append("stderr from exec(\"");
            message.append(command);
            message.append("\"): ");
            message.append(line);
            aContext.logRaw(1, message.toString());
        }

    }
}
