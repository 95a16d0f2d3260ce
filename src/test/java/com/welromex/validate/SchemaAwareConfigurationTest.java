/*
 * Calls, one by one, the schema-aware methods of SchemaAwareConfiguration that sit behind the
 * licence check. Before each test, x.xsd is written to a temporary folder and a base URI is set
 * inside that folder. The shared configuration's error listener is also redirected into an
 * in-memory buffer, so a test can read reported errors. Tests that need a configuration with no
 * schema loaded create a second one through quiet, which writes to the same buffer. Element and
 * attribute names are allocated in the shared configuration's name pool and masked to fingerprints
 * for declaration lookups.
 */
package com.welromex.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.StandardErrorListener;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The schema-aware calls that stand behind the licence check, called directly.
 */
public class SchemaAwareConfigurationTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * In urn:x, doc holds up to nine p; q is an xs:integer member of p's substitution group and r
     * is not; the attribute a has type small, which is xs:integer with at most 10; qn is an
     * xs:QName.
     */
    private static final String SCHEMA = schema("urn:x",
            "<xs:element name='doc'><xs:complexType><xs:sequence><xs:element ref='p' maxOccurs='9'/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='p' type='xs:integer'/><xs:element name='q' type='xs:integer' substitutionGroup='p'/>"
            + "<xs:element name='r' type='xs:string'/>"
            + "<xs:simpleType name='small'><xs:restriction base='xs:integer'><xs:maxInclusive value='10'/></xs:restriction></xs:simpleType>"
            + "<xs:attribute name='a' type='small'/><xs:attribute name='qn' type='xs:QName'/>");

    private final SchemaAwareConfiguration config = new SchemaAwareConfiguration();
    /**
     * Collects what every quiet configuration's StandardErrorListener writes, so tests can check
     * errors that are reported rather than thrown.
     */
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    /**
     * A URI for style.xsl in the temporary folder, so a relative location such as "x.xsd" resolves
     * to the file the setup writes.
     */
    private String base;

    @Before
    public void schemas() throws Exception {
        write("x.xsd", SCHEMA);
        base = new File(dir.getRoot(), "style.xsl").toURI().toString();
        // Only the shared config is made quiet here; each test passes any other configuration it
        // creates through quiet itself.
        quiet(config);
    }

    private static String schema(String ns, String body) {
        return "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='" + ns + "' targetNamespace='" + ns + "'>"
                + body + "</xs:schema>";
    }

    private File write(String name, String text) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private SchemaAwareConfiguration quiet(SchemaAwareConfiguration c) {
        ((StandardErrorListener) c.getErrorListener()).setErrorOutput(new PrintStream(messages, true));
        return c;
    }

    private int name(String local) {
        // Returns a full name code with an empty prefix from the shared config's pool; callers
        // mask it with FP_MASK to get the fingerprint that getElementDeclaration and getSchemaType
        // take.
        return config.getNamePool().allocate("", "urn:x", local);
    }

    private void loadSchema() throws Exception {
        config.addSchemaSource(new StreamSource(new File(dir.getRoot(), "x.xsd")));
    }

    private static void assertMessage(String message, Exception e) {
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Test
    public void readSchemaChecksTheNamespaceAndWhatTheLocationLoads() throws Exception {
        // readSchema returns the target namespace of the schema it loaded; the doc declaration
        // then becomes visible through getElementDeclaration.
        assertEquals("urn:x", config.readSchema(config.makePipelineConfiguration(), base, "x.xsd", "urn:x"));
        assertNotNull(config.getElementDeclaration(name("doc") & NamePool.FP_MASK));
        try {
            // The namespace is loaded now, so the resolver supplies nothing for it.
            config.readSchema(config.makePipelineConfiguration(), base, "x.xsd", "urn:x");
            fail();
        } catch (SchemaException e) {
            assertMessage("No schema could be loaded at location x.xsd", e);
        }
        // A fresh configuration has nothing loaded, so the mismatch between urn:x in the file and
        // the requested urn:y is what gets reported.
        SchemaAwareConfiguration other = quiet(new SchemaAwareConfiguration());
        try {
            other.readSchema(other.makePipelineConfiguration(), base, "x.xsd", "urn:y");
            fail();
        } catch (SchemaException e) {
            assertMessage("has target namespace \"urn:x\" but requested namespace was \"urn:y\"", e);
        }
    }

    @Test
    public void readMultipleSchemasMergesOneNamespaceAndRefusesAnInvalidOne() throws Exception {
        write("m1.xsd", schema("urn:m", "<xs:element name='a' type='t'/>"));
        write("m2.xsd", schema("urn:m", "<xs:simpleType name='t'><xs:restriction base='xs:integer'/></xs:simpleType>"));
        write("m3.xsd", schema("urn:m", "<xs:simpleType name='t'><xs:restriction base='xs:integer'><xs:maxLength value='3'/></xs:restriction></xs:simpleType>"));
        // m1 refers to a type that only m2 declares.
        config.readMultipleSchemas(config.makePipelineConfiguration(), base, Arrays.asList("m1.xsd", "m2.xsd"), "urn:m");
        assertNotNull(config.getElementDeclaration(config.getNamePool().allocate("", "urn:m", "a") & NamePool.FP_MASK));

        // An invalid merged schema is reported to the listener and not registered.
        SchemaAwareConfiguration other = quiet(new SchemaAwareConfiguration());
        // m3 puts maxLength on an integer restriction, which is rejected. The error goes to the
        // listener and nothing is thrown.
        other.readMultipleSchemas(other.makePipelineConfiguration(), base, Arrays.asList("m1.xsd", "m3.xsd"), "urn:m");
        assertTrue(messages.toString(), messages.toString().contains("maxLength"));
        assertNull(other.getElementDeclaration(other.getNamePool().allocate("", "urn:m", "a") & NamePool.FP_MASK));
        try {
            // With no schema document readable at all, the failure is thrown, and the missing
            // location is also written to the listener.
            other.readMultipleSchemas(other.makePipelineConfiguration(), base, Arrays.asList("none.xsd"), "urn:n");
            fail();
        } catch (SchemaException e) {
            assertMessage("No valid schema was found", e);
        }
        assertTrue(messages.toString(), messages.toString().contains("none.xsd"));
    }

    @Test
    public void readInlineSchemaReadsAnXsSchemaElement() throws Exception {
        // Builds x.xsd as a plain tree; the first element child of the document node is its
        // xs:schema element, which is what readInlineSchema takes.
        NodeInfo doc = Builder.build(new StreamSource(new File(dir.getRoot(), "x.xsd")), null, config);
        NodeInfo schema = (NodeInfo) doc.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT).next();
        assertEquals("urn:x", config.readInlineSchema(schema, "urn:x"));
        assertNotNull(config.getElementDeclaration(name("doc") & NamePool.FP_MASK));
        SchemaAwareConfiguration other = quiet(new SchemaAwareConfiguration());
        try {
            // The same xs:schema element, read into a clean configuration with a different
            // expected namespace, fails on the namespace check.
            other.readInlineSchema(schema, "urn:y");
            fail();
        } catch (SchemaException e) {
            assertMessage("Target namespace of imported schema does not match", e);
        }
    }

    /**
     * Sends doc(child("5")) through a strict element validator for doc, of the given type if any,
     * into a tree, and returns doc.
     */
    private NodeInfo validate(int doc, int child, SchemaType type) throws Exception {
        // The validator writes into this builder, which keeps the annotated tree that is read back
        // at the end.
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(config.makePipelineConfiguration());
        // With a null type the validator looks up the declaration of the doc name; with a type it
        // validates against that type instead. STRICT makes a missing declaration an error.
        Receiver r = config.getElementValidator(builder, doc, 0, type, Validation.STRICT, config.getNamePool());
        // The events follow the Receiver protocol, so the order below must be kept: open,
        // startDocument, startElement then startContent for each element, the text, then
        // endElement, endDocument and close in reverse order.
        r.open();
        r.startDocument(0);
        r.startElement(doc, -1, 0, 0);
        r.startContent();
        r.startElement(child, -1, 0, 0);
        r.startContent();
        r.characters("5", 0, 0);
        r.endElement();
        r.endElement();
        r.endDocument();
        r.close();
        // The document node's first element child is the validated doc element.
        return (NodeInfo) builder.getCurrentRoot().iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT).next();
    }

    @Test
    public void getElementValidatorChecksAnElementAgainstItsDeclaration() throws Exception {
        loadSchema();
        NodeInfo doc = validate(name("doc"), name("p"), null);
        NodeInfo p = (NodeInfo) doc.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT).next();
        // p is declared as xs:integer, so its annotation is Type.INTEGER and its typed value is
        // the integer 5 rather than a string.
        assertEquals(Type.INTEGER, p.getTypeAnnotation());
        assertEquals("5", p.getTypedValue().next().getStringValue());
        // An undeclared element given the type of doc is validated against that type.
        SchemaType docType = config.getElementDeclaration(name("doc") & NamePool.FP_MASK).getType();
        assertEquals(docType.getFingerprint(), validate(name("undeclared"), name("p"), docType).getTypeAnnotation());
        // Each pair fails for a different reason: r is not a member of p's substitution group, so
        // doc cannot contain it; p has simple content, so it cannot contain a child; an undeclared
        // name with no given type has no declaration under STRICT.
        int[][] invalid = {{name("doc"), name("r")}, {name("p"), name("p")}, {name("undeclared"), name("p")}};
        for (int i = 0; i < invalid.length; i++) {
            try {
                validate(invalid[i][0], invalid[i][1], null);
                fail("case " + i);
            } catch (ValidationException expected) {
            }
        }
    }

    @Test
    public void validateAttributeChecksTheDeclaredType() throws Exception {
        loadSchema();
        // Under LAX an undeclared attribute is not an error, and -1 is returned in place of a type
        // fingerprint.
        assertEquals(-1, config.validateAttribute(name("undeclared"), "1", Validation.LAX));
        // Each row gives an attribute name, a value and the expected error code: an undeclared
        // attribute under STRICT, "x" as a QName, and "x" as the integer-based type small.
        String[][] refused = {{"undeclared", "1", "XTTE1512"}, {"qn", "x", "XTTE1545"}, {"a", "x", "FORG0001"}};
        for (int i = 0; i < refused.length; i++) {
            try {
                config.validateAttribute(name(refused[i][0]), refused[i][1], Validation.STRICT);
                fail(refused[i][0]);
            } catch (ValidationException e) {
                assertEquals(refused[i][2], e.getErrorCodeLocalPart());
            }
        }
        // The value " 7 " is whitespace-collapsed to 7, which fits within small's maximum of 10,
        // so the result is small's fingerprint.
        assertEquals(name("small") & NamePool.FP_MASK, config.validateAttribute(name("a"), " 7 ", Validation.STRICT));
    }

    @Test
    public void makeSubstitutionGroupTestMatchesTheMembers() throws Exception {
        loadSchema();
        int p = name("p") & NamePool.FP_MASK, q = name("q") & NamePool.FP_MASK, r = name("r") & NamePool.FP_MASK;
        // r heads no substitution group, so its test matches only r itself.
        NodeTest alone = config.makeSubstitutionGroupTest(config.getElementDeclaration(r));
        assertTrue(alone.matches(Type.ELEMENT, r, -1));
        assertFalse(alone.matches(Type.ELEMENT, p, -1));
        // p's test matches p and its member q, but not r, which is outside the group.
        NodeTest group = config.makeSubstitutionGroupTest(config.getElementDeclaration(p));
        assertTrue(group.matches(Type.ELEMENT, p, -1) && group.matches(Type.ELEMENT, q, -1));
        assertFalse(group.matches(Type.ELEMENT, r, -1));
    }
}
