/*
 * Exercises how a schema is read together with the documents it reaches through include, import
 * and redefine. Each test writes schema documents into a temporary folder with xsd, loads one into
 * the shared configuration with load or refused, and then checks the outcome. Outcomes are checked
 * in three ways: the reports captured by the error listener, whether an element name is declared,
 * and whether small instance documents validate strictly. Tests that need an empty configuration
 * replace config before loading, because load always adds to whatever config holds at that moment.
 */
package com.welromex.sdoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Validation;
import net.sf.saxon.type.SchemaException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * Reading a schema with all that it pulls in through xs:include, xs:import and xs:redefine.
 */
public class SchemaDocumentsTest {

    /**
     * Opening of an xs:schema start tag, left unclosed so that xsd can append the target namespace
     * and prefix declarations and then close it with ">".
     */
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' ";

    /**
     * JUnit makes a new folder for every test, so documents written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Tests reassign this field, because schemas loaded earlier stay in a configuration and would
     * otherwise be reused.
     */
    private SchemaAwareConfiguration config = new SchemaAwareConfiguration();

    /** Errors and warnings reported while schemas are read */
    private List<String> messages = new ArrayList<String>();

    /** Write a schema document in the temporary folder, given the attributes and content of xs:schema */
    private File xsd(String name, String atts, String content) throws Exception {
        File f = new File(dir.getRoot(), name);
        // Names such as "sub/inc.xsd" need their subfolder, and the relative schemaLocation values
        // in the tests are resolved against these real file paths.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), XS + atts + ">" + content + "</xs:schema>");
        return f;
    }

    /** Load a schema into the configuration, capturing what it reports */
    private void load(String name) throws SchemaException {
        // Each load starts with an empty list, so a test reading messages sees only what this one
        // load reported.
        messages.clear();
        // The listener is set before the source is added, so reports raised while the schema and
        // its referenced documents are read go into messages instead of being lost.
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) { messages.add(e.getMessage()); }
            public void error(TransformerException e) { messages.add(e.getMessage()); }
            public void fatalError(TransformerException e) { messages.add(e.getMessage()); }
        });
        config.addSchemaSource(new StreamSource(new File(dir.getRoot(), name)));
    }

    /** Load a schema that must be refused, and return what was reported */
    private String refused(String name) {
        try {
            load(name);
            // fail throws an AssertionError, which the catch below does not take, so a schema that
            // is accepted fails the test.
            fail(name + " was accepted");
        } catch (SchemaException e) {
            // The exception's own text is added after the listener's reports, so the returned
            // string holds both and callers can search either.
            messages.add(e.getMessage());
        }
        return messages.toString();
    }

    private boolean declared(String uri, String local) {
        // Masking the allocated name code with FP_MASK leaves the fingerprint, which is the form
        // getElementDeclaration is given here; an empty prefix is used since only the URI and
        // local name matter.
        return config.getElementDeclaration(config.getNamePool().allocate("", uri, local) & NamePool.FP_MASK) != null;
    }

    private boolean valid(String instance) {
        // Validation.STRICT makes the whole instance invalid when its root element has no global
        // declaration in config.
        AugmentedSource as = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(instance)));
        as.setSchemaValidationMode(Validation.STRICT);
        try {
            // Output goes to a Sink and is discarded; any validation error ends send with an
            // exception, which is reported as false.
            new Sender(config.makePipelineConfiguration()).send(as, new Sink(), true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void includeResolvesEachLocationAgainstItsOwnDocumentAndAChameleonTakesTheIncludersNamespace()
    throws Exception {
        // Location sub/inc.xsd is resolved against main.xsd, and inc.xsd's cham.xsd against
        // sub/inc.xsd, so the file read is sub/cham.xsd.
        xsd("main.xsd", "targetNamespace='urn:a' xmlns:a='urn:a'",
                "<xs:include schemaLocation='sub/inc.xsd'/><xs:element name='m' type='a:t'/>");
        xsd("sub/inc.xsd", "targetNamespace='urn:a' xmlns:a='urn:a'",
                "<xs:include schemaLocation='cham.xsd'/>"
                + "<xs:complexType name='t'><xs:sequence><xs:element ref='a:c'/></xs:sequence></xs:complexType>");
        // Having no targetNamespace, this chameleon's unprefixed reference type='ct' must resolve
        // to the type ct that it has itself just taken into urn:a.
        xsd("sub/cham.xsd", "", "<xs:element name='c' type='ct'/>"
                + "<xs:simpleType name='ct'><xs:restriction base='xs:int'/></xs:simpleType>");
        load("main.xsd");
        assertEquals("[]", messages.toString());
        assertTrue(declared("urn:a", "c"));
        // The chameleon's element exists only in the includer's namespace, not also in no
        // namespace.
        assertFalse(declared("", "c"));
        assertTrue(valid("<a:m xmlns:a='urn:a'><a:c>1</a:c></a:m>"));
        // "x" fails the xs:int restriction, which proves element c really got type ct.
        assertFalse(valid("<a:m xmlns:a='urn:a'><a:c>x</a:c></a:m>"));
    }

    @Test
    public void importReadsANamespaceOrNoNamespaceAndReusesANamespaceAlreadyLoaded() throws Exception {
        File b = xsd("b.xsd", "targetNamespace='urn:b'", "<xs:element name='x' type='xs:int'/>");
        // Imported with no namespace attribute, so its element n lives in no namespace and is
        // referenced unprefixed from a.xsd.
        xsd("sub/n.xsd", "", "<xs:element name='n' type='xs:date'/>");
        xsd("a.xsd", "targetNamespace='urn:a' xmlns:b='urn:b'",
                "<xs:import namespace='urn:b' schemaLocation='b.xsd'/><xs:import schemaLocation='sub/n.xsd'/>"
                + "<xs:element name='m'><xs:complexType><xs:sequence><xs:element ref='b:x'/><xs:element ref='n'/>"
                + "</xs:sequence></xs:complexType></xs:element>");
        load("a.xsd");
        assertTrue(valid("<a:m xmlns:a='urn:a'><b:x xmlns:b='urn:b'>1</b:x><n>2001-01-01</n></a:m>"));
        assertFalse(valid("<a:m xmlns:a='urn:a'><b:x xmlns:b='urn:b'>1</b:x><n>1</n></a:m>"));
        // urn:b is loaded now, so its document is not read again
        b.delete();
        xsd("c.xsd", "targetNamespace='urn:c' xmlns:b='urn:b'", "<xs:import namespace='urn:b' schemaLocation='b.xsd'/>"
                + "<xs:element name='m'><xs:complexType><xs:sequence><xs:element ref='b:x'/></xs:sequence>"
                + "</xs:complexType></xs:element>");
        load("c.xsd");
        assertEquals("[]", messages.toString());
        assertTrue(valid("<c:m xmlns:c='urn:c'><b:x xmlns:b='urn:b'>1</b:x></c:m>"));
    }

    @Test
    public void aDocumentReachedTwiceIsReadOnceForEachTargetNamespace() throws Exception {
        xsd("common.xsd", "targetNamespace='urn:a'", "<xs:element name='k' type='xs:int'/>");
        xsd("a.xsd", "targetNamespace='urn:a'",
                "<xs:include schemaLocation='common.xsd'/><xs:include schemaLocation='sub/../common.xsd'/>");
        SchemaDocument doc = SchemaReader.read(new StreamSource(new File(dir.getRoot(), "a.xsd")),
                config.makePipelineConfiguration(), new SchemaDocumentManager(), null);
        // The first two children of xs:schema are the two xs:include elements, in document order.
        AxisIterator kids = doc.getXSDSchema().iterateAxis(Axis.CHILD);
        XSDInclude first = (XSDInclude)kids.next();
        assertNotNull(first.getIncludedSchema());
        assertSame(first.getIncludedSchema(), ((XSDInclude)kids.next()).getIncludedSchema());

        // a chameleon included from urn:m and from urn:b gives components in each
        xsd("cham.xsd", "", "<xs:element name='c' type='xs:int'/>");
        xsd("b.xsd", "targetNamespace='urn:b' xmlns:b='urn:b'", "<xs:include schemaLocation='cham.xsd'/>"
                + "<xs:element name='x'><xs:complexType><xs:sequence><xs:element ref='b:c'/></xs:sequence>"
                + "</xs:complexType></xs:element>");
        xsd("m.xsd", "targetNamespace='urn:m' xmlns:m='urn:m'", "<xs:include schemaLocation='cham.xsd'/>"
                + "<xs:import namespace='urn:b' schemaLocation='b.xsd'/><xs:element name='m'><xs:complexType>"
                + "<xs:sequence><xs:element ref='m:c'/></xs:sequence></xs:complexType></xs:element>");
        load("m.xsd");
        assertEquals("[]", messages.toString());
        // The same chameleon, included from two namespaces, gives element c in each of them.
        assertTrue(declared("urn:m", "c") && declared("urn:b", "c"));

        // a document read under urn:b may not then be included into urn:m
        xsd("m2.xsd", "targetNamespace='urn:m'",
                "<xs:import namespace='urn:b' schemaLocation='b.xsd'/><xs:include schemaLocation='b.xsd'/>");
        // Config is replaced so that this load starts empty and urn:b is read fresh by m2's
        // import.
        config = new SchemaAwareConfiguration();
        // The message argument is the refused output; List.contains here needs one report equal to
        // the whole sentence, not merely containing it.
        assertTrue(refused("m2.xsd"), messages.contains("The target namespace of the included schema must be the same "
                + "as the target namespace of the including schema"));
    }

    @Test
    public void redefineReplacesASimpleTypeAComplexTypeAGroupAndAnAttributeGroup() throws Exception {
        // Base.xsd includes elements.xsd, so the element declarations there end up using the
        // redefined versions of s, c, g and ag.
        xsd("sub/base.xsd", "targetNamespace='urn:a' xmlns:a='urn:a'", "<xs:include schemaLocation='elements.xsd'/>"
                + "<xs:simpleType name='s'><xs:restriction base='xs:int'/></xs:simpleType>"
                + "<xs:complexType name='c'><xs:sequence><xs:element name='p' type='xs:int'/></xs:sequence></xs:complexType>"
                + "<xs:group name='g'><xs:sequence><xs:element name='q' type='xs:int'/></xs:sequence></xs:group>"
                + "<xs:attributeGroup name='ag'><xs:attribute name='u' type='xs:int'/></xs:attributeGroup>");
        xsd("sub/elements.xsd", "targetNamespace='urn:a' xmlns:a='urn:a'",
                "<xs:element name='s' type='a:s'/><xs:element name='c' type='a:c'/><xs:element name='g'>"
                + "<xs:complexType><xs:group ref='a:g'/><xs:attributeGroup ref='a:ag'/></xs:complexType></xs:element>");
        // Each redefinition refers to its own name, a:s, a:c, a:g, a:ag, which inside xs:redefine
        // means the original component being replaced.
        xsd("main.xsd", "targetNamespace='urn:a' xmlns:a='urn:a'", "<xs:redefine schemaLocation='sub/base.xsd'>"
                + "<xs:simpleType name='s'><xs:restriction base='a:s'><xs:maxInclusive value='9'/></xs:restriction></xs:simpleType>"
                + "<xs:complexType name='c'><xs:complexContent><xs:extension base='a:c'><xs:sequence>"
                + "<xs:element name='r' type='xs:int'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:group name='g'><xs:sequence><xs:group ref='a:g'/><xs:element name='z' type='xs:int'/></xs:sequence></xs:group>"
                + "<xs:attributeGroup name='ag'><xs:attributeGroup ref='a:ag'/><xs:attribute name='v' type='xs:int'/>"
                + "</xs:attributeGroup></xs:redefine>");
        load("main.xsd");
        // Local elements p, q, r and z stay unqualified, because elementFormDefault is never set;
        // so only the root carries the prefix.
        String a = " xmlns:a='urn:a'";
        assertTrue(valid("<a:s" + a + ">5</a:s>"));
        // 10 is above the redefined maxInclusive of 9, while 5 passes.
        assertFalse(valid("<a:s" + a + ">10</a:s>"));
        assertTrue(valid("<a:c" + a + "><p>1</p><r>2</r></a:c>"));
        // The extension appended r after p, so p alone is now too short.
        assertFalse(valid("<a:c" + a + "><p>1</p></a:c>"));
        assertTrue(valid("<a:g" + a + " u='1' v='2'><q>1</q><z>2</z></a:g>"));
        assertFalse(valid("<a:g" + a + " u='1' v='2'><q>1</q></a:g>"));
        // Attribute w is declared in neither the original nor the redefined attribute group.
        assertFalse(valid("<a:g" + a + " w='2'><q>1</q><z>2</z></a:g>"));
    }

    @Test
    public void includesThatLeadBackToEachOtherAreReadOnceAndRedefinesThatDoAreRefused() throws Exception {
        // p.xsd and sub/q.xsd include each other, and each uses a type declared only in the other:
        // p uses qt (a date), q uses pt (an int).
        xsd("p.xsd", "targetNamespace='urn:a' xmlns:a='urn:a'", "<xs:include schemaLocation='sub/q.xsd'/>"
                + "<xs:element name='p' type='a:qt'/><xs:simpleType name='pt'><xs:restriction base='xs:int'/></xs:simpleType>");
        xsd("sub/q.xsd", "targetNamespace='urn:a' xmlns:a='urn:a'", "<xs:include schemaLocation='../p.xsd'/>"
                + "<xs:element name='q' type='a:pt'/><xs:simpleType name='qt'><xs:restriction base='xs:date'/></xs:simpleType>");
        load("p.xsd");
        assertTrue(valid("<a:p xmlns:a='urn:a'>2001-01-01</a:p>"));
        assertTrue(valid("<a:q xmlns:a='urn:a'>5</a:q>"));
        assertFalse(valid("<a:q xmlns:a='urn:a'>x</a:q>"));

        // A redefine cycle is refused rather than read once, and the first report must name r.xsd.
        xsd("r.xsd", "targetNamespace='urn:r'", "<xs:redefine schemaLocation='sub/s.xsd'/>");
        xsd("sub/s.xsd", "targetNamespace='urn:r'", "<xs:redefine schemaLocation='../r.xsd'/>");
        assertTrue(refused("r.xsd"), messages.get(0).endsWith("/r.xsd includes or redefines itself recursively"));
    }

    @Test
    public void aRedefineOfADocumentAlreadyReadIsRefused() throws Exception {
        xsd("base.xsd", "targetNamespace='urn:a'", "<xs:simpleType name='s'><xs:restriction base='xs:int'/></xs:simpleType>");
        // Base.xsd is read by the include first, so the redefine that follows is refused.
        xsd("main.xsd", "targetNamespace='urn:a'",
                "<xs:include schemaLocation='base.xsd'/><xs:redefine schemaLocation='base.xsd'/>");
        String out = refused("main.xsd");
        assertTrue(out, out.contains("redefinition of a schema document that has already been imported"));
    }

    @Test
    public void aRestrictionWithoutBaseASimpleTypeOfAnyTypeAndMinOccursAboveTheDefaultMaxOccursAreRefused()
    throws Exception {
        String[][] cases = {
            {"<xs:complexType name='c'><xs:complexContent><xs:restriction><xs:sequence/></xs:restriction>"
                + "</xs:complexContent></xs:complexType>", "The required attribute @base is missing"},
            {"<xs:simpleType name='s'><xs:restriction base='xs:anyType'/></xs:simpleType>",
                "A simple type cannot have a complex type"},
            {"<xs:element name='m'><xs:complexType><xs:sequence><xs:element name='i' minOccurs='3'/>"
                + "</xs:sequence></xs:complexType></xs:element>", "maxOccurs must not be less than minOccurs"}};
        for (String[] c : cases) {
            xsd("s.xsd", "", c[0]);
            // s.xsd is rewritten for each case, so each case is loaded into a new, empty
            // configuration.
            config = new SchemaAwareConfiguration();
            String out = refused("s.xsd");
            assertTrue(out, out.contains(c[1]));
        }
    }

    @Test
    public void aMissingDocumentIsReportedAsSuch() throws Exception {
        String[] kinds = {"include", "import", "redefine"};
        String[] done = {"included", "imported", "redefined"};
        for (int i = 0; i < kinds.length; i++) {
            // main.xsd is overwritten each round with one kind of reference to a file that is
            // never written.
            xsd("main.xsd", "targetNamespace='urn:a'", "<xs:" + kinds[i] + " schemaLocation='none.xsd'/>");
            String out = refused("main.xsd");
            assertTrue(out, out.contains("Failed to process " + done[i] + " schema document none.xsd"));
            // The report also carries the underlying exception's class name.
            assertTrue(out, out.contains("FileNotFoundException"));
        }
    }

    @Test
    public void anLSResourceResolverSuppliesSchemaDocuments() throws Exception {
        final DOMImplementationLS ls = (DOMImplementationLS)DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().getDOMImplementation();
        final List<String> asked = new ArrayList<String>();
        // The resolver logs type, system id and base of every request; v.xsd gets a system id that
        // becomes the base of its own include.
        config.setSchemaURIResolver(new LSSchemaResolver((type, ns, publicId, systemId, base) -> {
            asked.add(type + " " + systemId + " " + base);
            LSInput in = ls.createLSInput();
            if (systemId.equals("real.xsd")) {
                // Returning null for real.xsd leaves that document to the configuration's default
                // lookup, which finds the file on disk.
                return null;
            } else if (systemId.equals("v.xsd")) {
                in.setSystemId("http://example.com/s/v.xsd");
            }
            // v.xsd is given content that includes w.xsd, and every other requested document (here
            // only w.xsd) declares element w.
            in.setStringData(XS + "targetNamespace='urn:a'>" + (systemId.equals("v.xsd") ?
                    "<xs:include schemaLocation='w.xsd'/>" : "<xs:element name='w' type='xs:int'/>") + "</xs:schema>");
            return in;
        }));
        xsd("main.xsd", "targetNamespace='urn:a'", "<xs:include schemaLocation='v.xsd'/><xs:include schemaLocation='real.xsd'/>");
        xsd("real.xsd", "targetNamespace='urn:a'", "<xs:element name='r' type='xs:int'/>");
        load("main.xsd");
        // w comes only through the resolver and r only from the file, so both being declared shows
        // both paths worked.
        assertTrue(declared("urn:a", "w") && declared("urn:a", "r"));
        // Request 0 is v.xsd and request 1 is w.xsd, made with v's own system id as its base; so
        // v.xsd's include is followed before main.xsd's second include.
        assertEquals(XMLConstants.W3C_XML_SCHEMA_NS_URI + " w.xsd http://example.com/s/v.xsd", asked.get(1));
        // real.xsd is requested with main.xsd's file URI as its base, since the resolver is
        // consulted even for the document it then declines.
        assertEquals(XMLConstants.W3C_XML_SCHEMA_NS_URI + " real.xsd " + new File(dir.getRoot(), "main.xsd").toURI(),
                asked.get(2));
    }
}
