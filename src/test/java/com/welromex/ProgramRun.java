/*
 * Starts the given main class in a child JVM, using the current java.home and class path, with the
 * given directory as its working folder and stderr merged into stdout. It waits for the child to
 * end and keeps its exit status and its whole output.
 */
package com.welromex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one of the programs as a user does, in a child JVM, and keeps its exit status and output.
 */
public class ProgramRun {

    public final int status;
    public final String output;

    public ProgramRun(File dir, Class main, String... args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        Process process = builder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        // All output is drained before waitFor, so the child is never left blocked on a full pipe.
        // The read ends when the child closes its output stream.
        in.transferTo(out);
        status = process.waitFor();
        output = out.toString("UTF-8");
    }
}
