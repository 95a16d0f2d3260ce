/*
 * Runs PTreeWriter in a child JVM with a single argument, which is too few. It expects exit status
 * 2 and a usage line naming the optional -strip flag, the source and the output file.
 */
package com.welromex.ptree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welromex.ProgramRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PTreeWriterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void tooFewArgumentsPrintUsage() throws Exception {
        ProgramRun run = new ProgramRun(dir.getRoot(), PTreeWriter.class, "only.xml");
        assertEquals(2, run.status);
        assertTrue(run.output, run.output.contains("[-strip] source.xml out.tree"));
    }
}
