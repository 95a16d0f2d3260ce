/*
 * Runs the Validate program in a child JVM to check its usage text, option errors and schema
 * loading. Each run expects exit status 2, except -? which gives 0, and a message somewhere in the
 * merged output. Once a run gets past option parsing and finds its files, it ends with REFUSAL.
 * Reaching that line therefore shows the arguments were accepted.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Validate program as a user runs it. Without a licence every run that gets past the options
 * and the schema file ends at the licence check.
 */
public class ValidateTest {

    /**
     * This text, followed by a newline, is the last output of every run that reaches validation.
     */
    static final String REFUSAL = "Fatal error during validation: You need the schema-aware version of Saxon for this operation";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ProgramRun run(String... args) throws Exception {
        return new ProgramRun(dir.getRoot(), Validate.class, args);
    }

    @Test
    public void theUsageAndBadOptionsAreReported() throws Exception {
        ProgramRun help = run("-?");
        // -? prints the title line and the usage line, and exits with status 0.
        assertEquals(help.output, 0, help.status);
        assertTrue(help.output, help.output.contains("Saxon-SA 8.7J from Welromex\n"
                + "Usage:  java com.welromex.Validate [options] source-doc [schema-doc]\n"));
        // Each row holds the expected text followed by the arguments. The first row has no
        // arguments at all. "-limits 5" lacks the comma and is refused while the options are read.
        // "-limits 5,5" is read without complaint and refused only when validation starts, even
        // though max equals min.
        String[][] bad = {
            {"No source file name\nSaxon-SA", },
            {"format: -limits min,max\nSaxon-SA", "-limits", "5", "doc.xml"},
            {"No limits specified", "-limits", "1,5"},
            {"Fatal error during validation: Invalid occurrence limits: min<1 or max<min", "-limits", "5,5", "doc.xml"},
            {"No source parser class", "-x", "doc.xml"},
            {"No URIResolver class", "-r", "doc.xml"},
            {"Failed to load no.Such\nProcessing failed", "-r", "no.Such", "doc.xml"},
            {"Unknown option -q", "-q", "doc.xml"},
        };
        for (int i = 0; i < bad.length; i++) {
            // Copies everything after the expected text, so the first row yields an empty argument
            // array.
            String[] args = new String[bad[i].length - 1];
            System.arraycopy(bad[i], 1, args, 0, args.length);
            ProgramRun r = run(args);
            assertEquals(r.output, 2, r.status);
            assertTrue(r.output, r.output.contains(bad[i][0]));
        }
    }

    @Test
    public void minusTShowsTheTitleAndAMissingSchemaFileIsReported() throws Exception {
        // -t prints the title and the Java version before the schema file is looked for. The
        // missing file then ends the output.
        ProgramRun r = run("-t", "doc.xml", "none.xsd");
        assertEquals(r.output, 2, r.status);
        assertTrue(r.output, r.output.contains("Saxon-SA 8.7J from Welromex\nJava version "));
        assertTrue(r.output, r.output.endsWith("Schema file none.xsd does not exist\n"));
    }

    @Test
    public void withoutALicenceEveryRunEndsAtTheSchemaAwareCheck() throws Exception {
        Files.writeString(new File(dir.getRoot(), "s.xsd").toPath(),
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='doc'/></xs:schema>");
        Files.writeString(new File(dir.getRoot(), "doc.xml").toPath(), "<doc/>");
        // Covers a source with a schema, a source alone, a schema alone given with -s, and every
        // option at once with the schema given as a file URI. In the last run -x names a class
        // that does not exist, yet it still ends at the same refusal.
        String[][] runs = {
            {"doc.xml", "s.xsd"},
            {"doc.xml"},
            {"-s", "s.xsd"},
            {"-vlax", "-1.1", "-u", "-limits", "1,5", "-x", "no.Such", "-r", "net.sf.saxon.StandardURIResolver",
                "doc.xml", new File(dir.getRoot(), "s.xsd").toURI().toString()},
        };
        for (int i = 0; i < runs.length; i++) {
            ProgramRun r = run(runs[i]);
            assertEquals(r.output, 2, r.status);
            assertTrue(r.output, r.output.endsWith(REFUSAL + "\n"));
        }
    }
}
