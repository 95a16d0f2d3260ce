package com.welromex.ptree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import com.welromex.ProgramRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PTreeWriterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private int[] header(File tree) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(tree))) {
            int[] h = new int[7];
            for (int i = 0; i < 7; i++) {
                h[i] = in.readInt();
            }
            return h;
        }
    }

    @Test
    public void writesTheTreeWithAndWithoutStripping() throws Exception {
        File xml = dir.newFile("a.xml");
        Files.writeString(xml.toPath(), "<a x='1'>\n  <b>hi</b><!--c--><?pi v?>\n</a>");
        File kept = new File(dir.getRoot(), "kept.tree");
        File stripped = new File(dir.getRoot(), "stripped.tree");
        PTreeWriter.main(new String[] {xml.getPath(), kept.getPath()});
        PTreeWriter.main(new String[] {"-strip", xml.getPath(), stripped.getPath()});

        int[] all = header(kept);
        assertEquals(0xbee9ac1d, all[0]);
        assertEquals(1, all[4]);
        // -strip drops the two whitespace-only text nodes
        assertEquals(all[3] - 2, header(stripped)[3]);
    }

    @Test
    public void tooFewArgumentsPrintUsage() throws Exception {
        ProgramRun run = new ProgramRun(dir.getRoot(), PTreeWriter.class, "only.xml");
        assertEquals(2, run.status);
        assertTrue(run.output, run.output.contains("[-strip] source.xml out.tree"));
    }
}
