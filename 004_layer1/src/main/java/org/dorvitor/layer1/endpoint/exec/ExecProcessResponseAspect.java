package org.dorvitor.layer1.endpoint.exec;

import java.io.File;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;

/**
 * SKELETON (to be completed).
 */
public class ExecProcessResponseAspect {

    public ExecProcessResponseAspect(String[] aCommand, IBinaryStreamRepresentation aStdin, String aStderrURI, File aWorkingDirectory, boolean aIgnoreReturnCode, INKFRequestContext aContext) throws Exception {
    }
}
