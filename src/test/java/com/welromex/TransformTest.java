/*
 * Runs the Transform program in a child JVM through ProgramRun, in a temporary folder, and checks
 * its exit status and the file it writes. It also uses SchemaAwareTransformerFactory in-process.
 * Each test first writes its inputs with write. Program tests then read what the child printed or
 * wrote. Factory tests look up schema components in the factory's Configuration by the name-pool
 * fingerprints that fp computes. Schema documents start with XS, so every component they declare
 * is in namespace urn:x.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.om.NamePool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line processor as the user runs it, and SchemaAwareTransformerFactory.
 */
public class TransformTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The opening tag is left unclosed so that each test appends its own components and the
     * closing tag. The default namespace urn:x makes unprefixed references such as type='small'
     * resolve to the schema's own types.
     */
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:x' xmlns='urn:x'>";

    /**
     * Writes the text into the temporary folder and returns the file, so a test can pass it on
     * directly as a StreamSource.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Allocates, or finds, the name code for local in urn:x and masks it down to the fingerprint.
     * getElementDeclaration and getSchemaType look components up by that fingerprint.
     */
    private static int fp(Configuration config, String local) {
        return config.getNamePool().allocate("", "urn:x", local) & NamePool.FP_MASK;
    }

    @Test
    public void runsAStylesheetWithAParameterAndThisProjectsFunctions() throws Exception {
        write("in.xml", "<doc><p>1</p><p>2</p></doc>");
        // saxon:try is this project's extension function: the library's own configuration lacks it.
        write("t.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/' xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
                + "<xsl:param name='who'/><xsl:output method='text'/><xsl:template match='/'>"
                + "<xsl:value-of select=\"$who, sum(//p), saxon:try(xs:integer('x'), 'caught')\"/></xsl:template></xsl:stylesheet>");
        // The arguments are -o with the output file, then the source, the stylesheet and
        // name=value parameters. who=me sets $who. The text is then "me", the sum 1+2=3, and the
        // fallback "caught" that saxon:try gives for the failing xs:integer('x').
        ProgramRun run = new ProgramRun(dir.getRoot(), Transform.class, "-o", "out.txt", "in.xml", "t.xsl", "who=me");
        // The child's output is the assertion message, so a nonzero status shows what the program
        // printed.
        assertEquals(run.output, 0, run.status);
        assertEquals("me 3 caught", Files.readString(new File(dir.getRoot(), "out.txt").toPath()));
    }

    @Test
    public void importSchemaIsRefusedWithoutALicence() throws Exception {
        write("in.xml", "<doc/>");
        write("s.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:import-schema namespace='urn:x' schema-location='s.xsd'/></xsl:stylesheet>");
        ProgramRun run = new ProgramRun(dir.getRoot(), Transform.class, "in.xml", "s.xsl");
        // Compiling the stylesheet stops at xsl:import-schema, and the program exits with status 2
        // after printing that message.
        assertEquals(run.output, 2, run.status);
        assertTrue(run.output, run.output.contains("To use xsl:import-schema, you need the schema-aware version of Saxon"));
    }

    @Test
    public void addSchemaMakesItsComponentsKnownAndTransformationsStillWork() throws Exception {
        SchemaAwareTransformerFactory factory = new SchemaAwareTransformerFactory();
        factory.addSchema(new StreamSource(write("x.xsd", XS + "<xs:element name='doc' type='small'/>"
                + "<xs:simpleType name='small'><xs:restriction base='xs:integer'/></xs:simpleType></xs:schema>")));
        Configuration config = factory.getConfiguration();
        // addSchema compiled the schema into the factory's own configuration, so the global
        // element doc is now declared there.
        assertNotNull(config.getElementDeclaration(fp(config, "doc")));
        // getSchemaType returns a type carrying the same fingerprint, which is the user type small
        // found under its own name.
        assertEquals(fp(config, "small"), config.getSchemaType(fp(config, "small")).getFingerprint());

        StringWriter out = new StringWriter();
        // A plain stylesheet still compiles and runs on the same factory after a schema has been
        // added. The sum of 1 and 4 gives "5".
        factory.newTransformer(new StreamSource(write("t.xsl",
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
                + "<xsl:template match='/'><xsl:value-of select='sum(//p)'/></xsl:template></xsl:stylesheet>")))
                .transform(new StreamSource(write("in.xml", "<doc><p>1</p><p>4</p></doc>")), new StreamResult(out));
        assertEquals("5", out.toString());
    }

    @Test
    public void anInvalidSchemaIsReportedToTheFactorysListenerAndAddsNothing() throws Exception {
        SchemaAwareTransformerFactory factory = new SchemaAwareTransformerFactory();
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        StandardErrorListener listener = new StandardErrorListener();
        listener.setErrorOutput(new PrintStream(messages, true));
        factory.setErrorListener(listener);
        try {
            // maxLength does not apply to a type derived from xs:integer, so compiling this schema
            // must throw.
            factory.addSchema(new StreamSource(write("bad.xsd", XS + "<xs:element name='e' type='t'/><xs:simpleType name='t'>"
                    + "<xs:restriction base='xs:integer'><xs:maxLength value='3'/></xs:restriction></xs:simpleType></xs:schema>")));
            fail();
        } catch (TransformerException expected) {
        }
        // The error goes to the listener set on the factory, not to standard error.
        assertTrue(messages.toString(), messages.toString().contains("maxLength facet is not applicable"));
        Configuration config = factory.getConfiguration();
        // A failed addSchema leaves nothing behind: neither the element e nor any schema for urn:x
        // is in the configuration.
        assertNull(config.getElementDeclaration(fp(config, "e")));
        assertNull(config.getSchema("urn:x"));
    }
}
