/*
 * Runs an external command to completion in its constructor and keeps its whole stdout as an
 * in-memory binary representation. Output goes to temporary files, and stdin is fed from an
 * optional representation. Non-empty stderr is sent as a request to a given URI along with the
 * command line, and a non-zero exit fails unless told to ignore it. The temp files are deleted
 * whether or not the run succeeds.
 */
package org.dorvitor.layer1.endpoint.exec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;

/**
 * The stdout of a finished process. The constructor runs the process, sends its stderr on and
 * checks its exit code.
 */
public class ExecProcessResponseAspect implements IReadableBinaryStreamRepresentation {

    private final byte[] mStdout;

    public ExecProcessResponseAspect(String[] aCommand, IBinaryStreamRepresentation aStdin, String aStderrURI, File aWorkingDirectory, boolean aIgnoreReturnCode, INKFRequestContext aContext) throws Exception {
        // stdout and stderr go to files, so the process never blocks on a full pipe while stdin is written
        File stdout = File.createTempFile("exec", ".out");
        File stderr = File.createTempFile("exec", ".err");
        try {
            ProcessBuilder builder = new ProcessBuilder(aCommand);
            builder.directory(aWorkingDirectory);
            builder.redirectOutput(stdout);
            builder.redirectError(stderr);
            Process process = builder.start();

            // Closing the stream after writing, even with no input, gives the process end of
            // input, so a process that reads stdin to the end can finish.
            try (OutputStream stdin = process.getOutputStream()) {
                if (aStdin != null) {
                    aStdin.write(stdin);
                }
            } catch (IOException e) {
                // input the process does not read is no failure: its exit code and stderr decide
            }
            // Blocks the calling thread until the process exits; output is read only afterwards,
            // once the files are complete.
            int exitCode = process.waitFor();

            mStdout = Files.readAllBytes(stdout.toPath());
            byte[] stderrBytes = Files.readAllBytes(stderr.toPath());
            String commandLine = String.join(" ", aCommand);

            // Stderr is forwarded before the exit code is checked, so it reaches the URI even when
            // the run then fails.
            if (aStderrURI != null && stderrBytes.length > 0) {
                INKFRequest request = aContext.createRequest(aStderrURI);
                request.addArgumentByValue("stderr", new ByteArrayRepresentation(stderrBytes, null));
                request.addArgumentByValue("command", commandLine);
                aContext.issueRequest(request);
            }

            if (exitCode != 0 && !aIgnoreReturnCode) {
                throw new NKFException("Process returned non-zero code", "exec(\"" + commandLine + "\") returned " + exitCode, null);
            }
        } finally {
            // Runs on every path, including a non-zero exit and a failed start, so no temp file
            // outlives the call.
            stdout.delete();
            stderr.delete();
        }
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(mStdout);
    }

    public int getContentLength() {
        return mStdout.length;
    }

    public void write(OutputStream aStream) throws IOException {
        aStream.write(mStdout);
    }

    public String getEncoding() {
        return null;
    }
}
