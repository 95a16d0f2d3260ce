/*
 * Compiles schema documents with a SchemaAwareConfiguration and validates small instances against
 * them in strict mode. The cases cover content models, occurrence limits, derivation, facets, list
 * and union types, wildcards and substitution groups. schema writes a new .xsd file and compiles
 * it through addSchemaSource into a new configuration. refused expects that compile to throw
 * SchemaException and searches what the listener collected in reported. check streams a document
 * through a Sender into a Sink and returns the message that stopped validation, or null. Some
 * tests stop earlier: prepared reads a PreparedSchema with SchemaReader, and fixup or validate is
 * then called on single components.
 */
package com.welromex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.sdoc.SchemaDocumentManager;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.Validation;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The schema components as the program builds them: a schema document read by addSchemaSource is
 * compiled, then documents are validated against it in strict mode. Some cases read the document
 * without compiling it, and fix up or validate single components.
 */
public class SchemaComponentsTest {

    /**
     * Declares the xsi prefix on a root element so that instances can use xsi:type.
     */
    static final String XSI = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Replaced by each call to configure, so every schema compiles into a new configuration and
     * never sees the components of an earlier one.
     */
    private SchemaAwareConfiguration config;
    /**
     * The file configure last wrote; its URI is the system id that error locators report.
     */
    private File schemaFile;
    /** What the schema reported to the error listener: errors and warnings */
    private final List<TransformerException> reported = new ArrayList<TransformerException>();

    /** Read, into a new configuration, a schema document holding the given attributes and components */
    private void schema(String atts, String components) throws Exception {
        // configure must come first so that the recording listener is in place during compilation.
        // addSchemaSource reports warnings and errors through it, and throws SchemaException when
        // it refuses the schema.
        configure(atts, components);
        config.addSchemaSource(new StreamSource(schemaFile));
    }

    /** Write the schema document, and make a new configuration that records what is reported */
    private void configure(String atts, String components) throws Exception {
        // newFile makes a file with a new name on each call, so schemas compiled one after another
        // in a test never share a file.
        schemaFile = dir.newFile();
        Files.write(schemaFile.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' " + atts + ">\n"
                + components + "\n</xs:schema>").getBytes("UTF-8"));
        config = new SchemaAwareConfiguration();
        // Records every level, so warnings such as widened occurrence limits can be checked as
        // well as errors. The list is never cleared here; refused clears it.
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) { reported.add(e); }
            public void error(TransformerException e) { reported.add(e); }
            public void fatalError(TransformerException e) { reported.add(e); }
        });
    }

    /** The components of a schema document as read, before any of them is fixed up or validated */
    private PreparedSchema prepared(String components) throws Exception {
        // The configuration is made only for its name pool and pipeline; no schema is added to it.
        configure("", components);
        // Takes the PreparedSchema straight from what SchemaReader read. Nothing is fixed up or
        // validated yet, so components can be tested one at a time.
        return SchemaReader.read(new StreamSource(schemaFile), config.makePipelineConfiguration(),
                new SchemaDocumentManager(), null).getXSDSchema().getSchema();
    }

    private int fp(String localName) {
        // Looks up a no-namespace name already in the pool. Reading or compiling the schema put
        // these names there.
        return config.getNamePool().getFingerprint("", localName);
    }

    /** The schema is refused, with an error whose message contains the text; that error is returned */
    private TransformerException refused(String components, String text) throws Exception {
        // Cleared first, since the listener keeps adding across schemas compiled in the same test.
        reported.clear();
        try {
            schema("", components);
            // fail throws an AssertionError, which the SchemaException catch does not take. An
            // accepted schema therefore ends the test here.
            fail("schema accepted: " + components);
        } catch (SchemaException e) {
            // Returns the first reported error whose message contains text. Other errors from the
            // same schema may be reported too and are ignored.
            for (TransformerException r : reported) {
                if (r.getMessage().contains(text)) {
                    return r;
                }
            }
        }
        // Reached when the schema was refused but no reported message matched the text.
        fail("no error \"" + text + "\" among " + reported);
        return null;
    }

    /** null if the document is valid, else the message of the error that stopped validation */
    private String check(String doc) {
        // The AugmentedSource wraps the string source and carries the validation mode requested on
        // the next line.
        AugmentedSource as = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(doc)));
        // In strict mode the root element needs a global declaration, so every instance here
        // starts with a declared element.
        as.setSchemaValidationMode(Validation.STRICT);
        try {
            // Sink discards the events; only validation errors matter here.
            new Sender(config.makePipelineConfiguration()).send(as, new Sink(), true);
            return null;
        } catch (TransformerException e) {
            // The first error stops validation, so only its message comes back.
            return e.getMessage();
        }
    }

    private void valid(String doc) {
        assertNull(doc, check(doc));
    }

    /**
     * Checks both that validation failed and that the message contains text, so a document
     * rejected for some other reason still fails the test.
     */
    private void invalid(String doc, String text) {
        String message = check(doc);
        assertNotNull("accepted: " + doc, message);
        assertTrue(message, message.contains(text));
    }

    @Test
    public void contentModelsWithNestedAndRepeatedGroups() throws Exception {
        // r allows any number of these children in any order, and each child tests one kind of
        // group. all uses xs:all. cs has a choice repeated up to three times inside a sequence.
        // rep has a sequence repeated two or three times. loop has an unbounded sequence of
        // optional parts. mixed has mixed content with a maxOccurs 0 element. simple has simple
        // content with an attribute.
        schema("", "<xs:element name='r'><xs:complexType><xs:choice maxOccurs='unbounded'>"
                + "<xs:element name='all'><xs:complexType><xs:all><xs:element name='p'/>"
                + "<xs:element name='q' minOccurs='0'/><xs:element name='s' minOccurs='0'/></xs:all></xs:complexType></xs:element>"
                + "<xs:element name='cs'><xs:complexType><xs:sequence><xs:choice maxOccurs='3'>"
                + "<xs:element name='a'/><xs:element name='b'/></xs:choice><xs:element name='c'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='rep'><xs:complexType><xs:sequence minOccurs='2' maxOccurs='3'>"
                + "<xs:element name='a'/><xs:element name='b' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='loop'><xs:complexType><xs:sequence maxOccurs='unbounded'>"
                + "<xs:element name='a' minOccurs='0'/><xs:element name='b' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='mixed'><xs:complexType mixed='true'><xs:sequence><xs:element name='b' minOccurs='0'/>"
                + "<xs:element name='z' minOccurs='0' maxOccurs='0'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='simple'><xs:complexType><xs:simpleContent><xs:extension base='xs:int'>"
                + "<xs:attribute name='u'/></xs:extension></xs:simpleContent></xs:complexType></xs:element>"
                + "</xs:choice></xs:complexType></xs:element>");
        // In rep, a,a,b is two repetitions: a, then a,b. a,b,a,a,b is three: (a,b), (a), (a,b).
        // loop may be empty because all its parts are optional. simple accepts ' 12 ' because
        // xs:int collapses whitespace.
        valid("<r><all><s/><p/></all><all><q/><p/><s/></all><cs><a/><b/><a/><c/></cs><cs><b/><c/></cs>"
                + "<rep><a/><a/><b/></rep><rep><a/><b/><a/><a/><b/></rep><loop/><loop><b/><a/><b/><a/><a/></loop>"
                + "<mixed>t<b/>t</mixed><simple u='x'> 12 </simple></r>");
        // The choice runs at most three times, so after a,b,a only c may follow and a fourth
        // choice item is refused.
        invalid("<r><cs><a/><b/><a/><b/><c/></cs></r>", "does not allow element <b> to appear here. Expected: c");
        // c cannot come first, because the choice needs at least one a or b.
        invalid("<r><cs><c/></cs></r>", "does not allow element <c> to appear here");
        // a,b is a single repetition of the sequence, below its minOccurs of 2.
        invalid("<r><rep><a/><b/></rep></r>", "The content of element <rep> is incomplete");
        // Four a's need four repetitions, one more than maxOccurs 3.
        invalid("<r><rep><a/><a/><a/><a/></rep></r>", "does not allow element <a> to appear here");
        // maxOccurs 0 removes z from the content model even though it is declared.
        invalid("<r><mixed><z/></mixed></r>", "does not allow element <z> to appear here");
        // The simple content is checked against xs:int, so a decimal value fails.
        invalid("<r><simple>1.5</simple></r>", "is invalid for type xs:int");
    }

    @Test
    public void occurrencesAboveTheLimitsAreWidenedWithAWarning() throws Exception {
        // Both limits on a and b lie beyond what the compiler accepts.
        schema("", "<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='a' minOccurs='0' maxOccurs='300'/>"
                + "<xs:element name='b' minOccurs='150' maxOccurs='200'/></xs:sequence></xs:complexType></xs:element>");
        List<String> warnings = new ArrayList<String>();
        for (TransformerException w : reported) {
            warnings.add(w.getMessage());
        }
        // The limits are changed during compilation, and each change is reported as a warning:
        // maxOccurs 300 becomes unbounded and minOccurs 150 becomes 100.
        assertTrue(warnings.toString(), warnings.contains("maxOccurs value of 300 treated as unbounded"));
        assertTrue(warnings.toString(), warnings.contains("minOccurs value of 150 treated as 100"));
        // 301 a's pass because a is now unbounded, and 100 b's meet the lowered minimum.
        valid("<r>" + "<a/>".repeat(301) + "<b/>".repeat(100) + "</r>");
        // 99 b's are one below the lowered minimum of 100.
        invalid("<r>" + "<b/>".repeat(99) + "</r>", "is incomplete");
        // b's maxOccurs of 200 was not changed, so 201 b's are refused.
        invalid("<r>" + "<b/>".repeat(201) + "</r>", "does not allow element <b> to appear here");
    }

    @Test
    public void extensionOfAnExtensionAddsContentAndAttributesAtEachStep() throws Exception {
        // e3 extends e2, which extends e1, which extends b0, and e3 adds nothing of its own. Its
        // content is a, then b, then an optional c. Its attributes are x of type xs:int, z, and w,
        // which is required.
        schema("", "<xs:complexType name='b0'><xs:sequence><xs:element name='a'/></xs:sequence>"
                + "<xs:attribute name='x' type='xs:int'/></xs:complexType>"
                + "<xs:complexType name='e1'><xs:complexContent><xs:extension base='b0'><xs:sequence><xs:element name='b'/>"
                + "</xs:sequence><xs:attribute name='z'/></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:complexType name='e2'><xs:complexContent><xs:extension base='e1'><xs:sequence>"
                + "<xs:element name='c' minOccurs='0'/></xs:sequence><xs:attribute name='w' use='required'/>"
                + "</xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:complexType name='e3'><xs:complexContent><xs:extension base='e2'/></xs:complexContent></xs:complexType>"
                + "<xs:complexType name='other'><xs:sequence><xs:element name='a'/></xs:sequence></xs:complexType>"
                + "<xs:element name='r'><xs:complexType><xs:choice maxOccurs='unbounded'><xs:element name='e3' type='e3'/>"
                + "<xs:element name='b0' type='b0'/></xs:choice></xs:complexType></xs:element>");
        // xsi:type='e2' on a b0 element is allowed because e2 derives from b0. The element's
        // content and its required w then follow e2.
        valid("<r" + XSI + "><e3 x='1' z='q' w='r'><a/><b/><c/></e3><e3 w='r'><a/><b/></e3>"
                + "<b0 xsi:type='e2' w='r'><a/><b/></b0></r>");
        // Extension appends content at each step, so a must be followed by b before c.
        invalid("<r><e3 w='1'><a/><c/></e3></r>", "does not allow element <c> to appear here. Expected: b");
        // w becomes required at the e2 step, and e3 inherits that.
        invalid("<r><e3 x='1'><a/><b/></e3></r>", "Required attribute @w is missing");
        // x keeps its xs:int type from b0 through every extension.
        invalid("<r><e3 w='1' x='no'><a/><b/></e3></r>", "is invalid for type xs:int");
        // other has the same content as b0 but is not derived from it, so xsi:type refuses it.
        invalid("<r" + XSI + "><b0 xsi:type='other'><a/></b0></r>", "The type other is not derived from the type b0");
    }

    @Test
    public void restrictionNarrowsContentAndAttributesAndMayProhibitOne() throws Exception {
        // r restricts b: it makes o required with a local type that needs q, prohibits y, and
        // requires x with a maximum of 9. sr restricts the decimal content of sb to below 100, and
        // se extends sr with the attribute k while keeping that limit.
        schema("", "<xs:complexType name='b'><xs:sequence><xs:element name='a'/><xs:element name='o' minOccurs='0'/></xs:sequence>"
                + "<xs:attribute name='x' type='xs:int'/><xs:attribute name='y'/></xs:complexType>"
                + "<xs:complexType name='r'><xs:complexContent><xs:restriction base='b'><xs:sequence><xs:element name='a'/>"
                + "<xs:element name='o'><xs:complexType><xs:sequence><xs:element name='q'/></xs:sequence></xs:complexType></xs:element>"
                + "</xs:sequence><xs:attribute name='y' use='prohibited'/><xs:attribute name='x' use='required'><xs:simpleType>"
                + "<xs:restriction base='xs:int'><xs:maxInclusive value='9'/></xs:restriction></xs:simpleType></xs:attribute>"
                + "</xs:restriction></xs:complexContent></xs:complexType>"
                + "<xs:complexType name='sb'><xs:simpleContent><xs:extension base='xs:decimal'><xs:attribute name='cur'/>"
                + "</xs:extension></xs:simpleContent></xs:complexType>"
                + "<xs:complexType name='sr'><xs:simpleContent><xs:restriction base='sb'><xs:maxExclusive value='100'/>"
                + "</xs:restriction></xs:simpleContent></xs:complexType>"
                + "<xs:complexType name='se'><xs:simpleContent><xs:extension base='sr'><xs:attribute name='k'/>"
                + "</xs:extension></xs:simpleContent></xs:complexType>"
                + "<xs:element name='doc'><xs:complexType><xs:choice maxOccurs='unbounded'><xs:element name='b' type='b'/>"
                + "<xs:element name='r' type='r'/><xs:element name='se' type='se'/></xs:choice></xs:complexType></xs:element>");
        // b accepts x='30' as any int. A b element with xsi:type r must follow r: o is present and
        // x is at most 9. se accepts 99.5 with both of its attributes.
        valid("<doc" + XSI + "><r x='3'><a/><o><q/></o></r><b x='30' y='s'><a/></b><b xsi:type='r' x='1'><a/><o><q/></o></b>"
                + "<se cur='E' k='1'>99.5</se></doc>");
        // y is prohibited in r although b declares it.
        invalid("<doc><r x='3' y='s'><a/><o><q/></o></r></doc>", "Attribute @y is not allowed on element <r>");
        // 30 is above the restricted x's maxInclusive of 9, though the base type allows it.
        invalid("<doc><r x='30'><a/><o><q/></o></r></doc>", "violates the maxInclusive facet {9}");
        // x is optional in b but required in r.
        invalid("<doc><r><a/><o><q/></o></r></doc>", "Required attribute @x is missing");
        // o is optional in b but required in r.
        invalid("<doc><r x='1'><a/></r></doc>", "The content of element <r> is incomplete");
        // se inherits sr's maxExclusive of 100 through its extension, so 100 itself is refused.
        invalid("<doc><se>100</se></doc>", "violates the maxExclusive facet {100}");
    }

    @Test
    public void derivationErrors() throws Exception {
        // The base allows one or two a elements followed by an optional lax wildcard for other
        // namespaces. Some refused cases restrict this base; the others build their own faulty
        // schema.
        String base = "<xs:complexType name='b'><xs:sequence><xs:element name='a' maxOccurs='2'/>"
                + "<xs:any namespace='##other' processContents='lax' minOccurs='0'/></xs:sequence></xs:complexType>";
        // maxOccurs 3 widens the base's limit of 2, so the content model is not a restriction.
        refused(base + "<xs:complexType name='r'><xs:complexContent><xs:restriction base='b'><xs:sequence>"
                + "<xs:element name='a' maxOccurs='3'/></xs:sequence></xs:restriction></xs:complexContent></xs:complexType>",
                "The content model of the complex type r is not a valid restriction of the content model of its base type b");
        // An optional a followed by a wildcard for any namespace leaves an a that both particles
        // could match, which is refused as ambiguous.
        refused(base + "<xs:complexType name='r'><xs:complexContent><xs:restriction base='b'><xs:sequence>"
                + "<xs:element name='a' minOccurs='0'/><xs:any namespace='##any'/></xs:sequence></xs:restriction></xs:complexContent>"
                + "</xs:complexType>", "Ambiguous content model, element <a> appears in its own right");
        // final='extension' on f forbids g from extending it.
        refused("<xs:complexType name='f' final='extension'/><xs:complexType name='g'><xs:complexContent>"
                + "<xs:extension base='f'/></xs:complexContent></xs:complexType>",
                "The base type f does not allow derivation by extension");
        // final='restriction' on f forbids g from restricting it.
        refused("<xs:simpleType name='f' final='restriction'><xs:restriction base='xs:string'/></xs:simpleType>"
                + "<xs:simpleType name='g'><xs:restriction base='f'/></xs:simpleType>",
                "The base type of the type g disallows derivation by restriction");
        // c1 and c2 each name the other as their base.
        refused("<xs:complexType name='c1'><xs:complexContent><xs:extension base='c2'/></xs:complexContent></xs:complexType>"
                + "<xs:complexType name='c2'><xs:complexContent><xs:restriction base='c1'/></xs:complexContent></xs:complexType>",
                "is circular");
        // m's type xs:string is not derived from head's complex type t, so m cannot join head's
        // group.
        refused("<xs:complexType name='t'><xs:sequence><xs:element name='a'/></xs:sequence></xs:complexType>"
                + "<xs:element name='head' type='t'/><xs:element name='m' type='xs:string' substitutionGroup='head'/>",
                "Invalid substitution group membership");
    }

    @Test
    public void aSchemaErrorIsReportedAtItsComponent() throws Exception {
        // The newlines put the restricting attribute x on the third line of the file. The error's
        // locator must give that line and the file's URI as its system id.
        TransformerException e = refused("<xs:complexType name='b'><xs:attribute name='x' use='required'/></xs:complexType>\n"
                + "<xs:complexType name='r'><xs:complexContent><xs:restriction base='b'>\n"
                + "<xs:attribute name='x'/></xs:restriction></xs:complexContent></xs:complexType>",
                "Invalid restriction: attribute @x is optional but the base attribute is required");
        assertEquals(schemaFile.toURI().toString(), e.getLocator().getSystemId());
        assertEquals(3, e.getLocator().getLineNumber());
    }

    @Test
    public void facetsOfTheTypeAndOfItsBaseTypes() throws Exception {
        // Each element type tests one facet, either its own or one inherited from a base type.
        // word inherits max5's maxLength and adds a pattern, and rng2 adds maxExclusive 5 to rng's
        // minExclusive 0. en1 narrows en's enumeration, ws collapses whitespace before its length
        // is checked, and ns3 is based on xs:normalizedString.
        schema("", "<xs:simpleType name='max5'><xs:restriction base='xs:string'><xs:maxLength value='5'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='word'><xs:restriction base='max5'><xs:pattern value='[a-z]+'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='hex2'><xs:restriction base='xs:hexBinary'><xs:length value='2'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='rng'><xs:restriction base='xs:integer'><xs:minExclusive value='0'/><xs:maxInclusive value='10'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='rng2'><xs:restriction base='rng'><xs:maxExclusive value='5'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='dig'><xs:restriction base='xs:decimal'><xs:totalDigits value='4'/><xs:fractionDigits value='1'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='ab'><xs:restriction base='xs:string'><xs:pattern value='a+'/><xs:pattern value='b+'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='en'><xs:restriction base='xs:decimal'><xs:enumeration value='1.0'/><xs:enumeration value='2'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='en1'><xs:restriction base='en'><xs:enumeration value='2'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='ws'><xs:restriction base='xs:string'><xs:whiteSpace value='collapse'/><xs:length value='3'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='ns3'><xs:restriction base='xs:normalizedString'><xs:maxLength value='3'/></xs:restriction></xs:simpleType>"
                + "<xs:element name='r'><xs:complexType><xs:choice maxOccurs='unbounded'><xs:element name='word' type='word'/>"
                + "<xs:element name='hex2' type='hex2'/><xs:element name='rng2' type='rng2'/><xs:element name='dig' type='dig'/>"
                + "<xs:element name='ab' type='ab'/><xs:element name='en1' type='en1'/><xs:element name='ws' type='ws'/><xs:element name='ns3' type='ns3'/>"
                + "</xs:choice></xs:complexType></xs:element>");
        // abcde matches word's pattern and max5's maxLength. 0A1B is two octets. 4 lies between
        // rng's 0 and rng2's 5. -123.4 has four digits with one after the point. 1.50 passes as
        // the value 1.5. bb matches one of ab's two patterns. 2.00 equals the enumerated 2. '  a
        // b ' collapses to 'a b', three characters. A tab within ns3's value counts as one of
        // three characters.
        valid("<r><word>abcde</word><hex2>0A1B</hex2><rng2>4</rng2><dig>-123.4</dig><dig>1.50</dig><ab>bb</ab>"
                + "<en1>2.00</en1><ws>  a   b </ws><ns3>a&#9;b</ns3></r>");
        // word inherits max5's maxLength, and the error names word.
        invalid("<r><word>abcdef</word></r>", "violates the maxLength facet {5} of the type word");
        invalid("<r><word>ab1</word></r>", "violates the pattern facet {[a-z]+}");
        // 0A is a single octet, and the length facet for hexBinary counts octets.
        invalid("<r><hex2>0A</hex2></r>", "violates the length facet {2}");
        // rng2 still carries rng's minExclusive of 0, so 0 itself is refused.
        invalid("<r><rng2>0</rng2></r>", "violates the minExclusive facet {0}");
        // rng2's own maxExclusive of 5 applies together with the inherited facets.
        invalid("<r><rng2>5</rng2></r>", "violates the maxExclusive facet {5}");
        // 1.25 has two fraction digits, one more than allowed.
        invalid("<r><dig>1.25</dig></r>", "violates the fractionDigits facet {1}");
        // 'ab' matches neither a+ nor b+. Patterns in the same restriction are alternatives, which
        // is why 'bb' passed.
        invalid("<r><ab>ab</ab></r>", "violates the pattern facet");
        // en1 allows only 2, so 1 is refused although en also allows 1.0.
        invalid("<r><en1>1</en1></r>", "violates the enumeration facet {2}");
        // Collapsing gives "a bc", four characters against a length of 3, and the message shows
        // the collapsed value.
        invalid("<r><ws>a  bc</ws></r>", "Value \"a bc\" violates the length facet {3}");
    }

    @Test
    public void facetRestrictionErrors() throws Exception {
        // b fixes maxLength at 3, allows only the value 'a' and collapses whitespace. Each derived
        // d breaks one of these rules.
        String max3 = "<xs:simpleType name='b'><xs:restriction base='xs:string'><xs:maxLength value='3' fixed='true'/>"
                + "<xs:enumeration value='a'/><xs:whiteSpace value='collapse'/></xs:restriction></xs:simpleType>";
        // 4 widens the base's maxLength of 3.
        refused(max3 + "<xs:simpleType name='d'><xs:restriction base='b'><xs:maxLength value='4'/></xs:restriction></xs:simpleType>",
                "the maxLength facet is longer than the maxLength of the base type");
        // 2 narrows the limit, but the base has fixed it.
        refused(max3 + "<xs:simpleType name='d'><xs:restriction base='b'><xs:maxLength value='2'/></xs:restriction></xs:simpleType>",
                "The maxLength facet is fixed in the base type and cannot be varied");
        // c is not a value of b, whose only enumeration is 'a'.
        refused(max3 + "<xs:simpleType name='d'><xs:restriction base='b'><xs:enumeration value='c'/></xs:restriction></xs:simpleType>",
                "Enumeration value \"c\" does not match required type");
        // replace is weaker than the base's collapse.
        refused(max3 + "<xs:simpleType name='d'><xs:restriction base='b'><xs:whiteSpace value='replace'/></xs:restriction></xs:simpleType>",
                "The whiteSpace normalization must not be weaker than that of the base type");
        // Integer types have no length facet.
        refused("<xs:simpleType name='d'><xs:restriction base='xs:integer'><xs:length value='4'/></xs:restriction></xs:simpleType>",
                "The length facet is not applicable to types derived from integer");
        // 4 is below the base's minInclusive of 5.
        refused("<xs:simpleType name='b'><xs:restriction base='xs:integer'><xs:minInclusive value='5'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='d'><xs:restriction base='b'><xs:minInclusive value='4'/></xs:restriction></xs:simpleType>",
                "the minInclusive facet is less than that of the base type");
        // 5 is more than the base's totalDigits of 4.
        refused("<xs:simpleType name='b'><xs:restriction base='xs:decimal'><xs:totalDigits value='4'/></xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='d'><xs:restriction base='b'><xs:totalDigits value='5'/></xs:restriction></xs:simpleType>",
                "The totalDigits facet must not exceed the value on the base type");
    }

    @Test
    public void listAndUnionTypesAndTheirRestrictions() throws Exception {
        // two3 restricts ints to two or three items. pairs enumerates the lists "1 2" and "3".
        // digits is a list of ints no greater than 9. u is a union of int, date and the string
        // "none". The attribute a on r also has type two3.
        schema("", "<xs:simpleType name='ints'><xs:list itemType='xs:int'/></xs:simpleType>"
                + "<xs:simpleType name='two3'><xs:restriction base='ints'><xs:minLength value='2'/><xs:maxLength value='3'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='pairs'><xs:restriction base='ints'><xs:enumeration value='1 2'/><xs:enumeration value='3'/>"
                + "</xs:restriction></xs:simpleType>"
                + "<xs:simpleType name='digits'><xs:list><xs:simpleType><xs:restriction base='xs:int'><xs:maxInclusive value='9'/>"
                + "</xs:restriction></xs:simpleType></xs:list></xs:simpleType>"
                + "<xs:simpleType name='u'><xs:union memberTypes='xs:int xs:date'><xs:simpleType><xs:restriction base='xs:string'>"
                + "<xs:enumeration value='none'/></xs:restriction></xs:simpleType></xs:union></xs:simpleType>"
                + "<xs:element name='r'><xs:complexType><xs:choice maxOccurs='unbounded'><xs:element name='two3' type='two3'/>"
                + "<xs:element name='pairs' type='pairs'/><xs:element name='digits' type='digits'/><xs:element name='u' type='u'/>"
                + "<xs:element name='fixedU' type='u' fixed='5'/></xs:choice>"
                + "<xs:attribute name='a' type='two3'/></xs:complexType></xs:element>");
        // List values are split on whitespace, so ' 1  2 3 ' has three items and ' 1   2 ' equals
        // the enumerated '1 2'.
        valid("<r a='1 2'><two3> 1  2 3 </two3><pairs> 1   2 </pairs><pairs>3</pairs><digits>1 9</digits>"
                + "<u>none</u><u>2001-01-01</u></r>");
        // A single item is below two3's minLength of 2.
        invalid("<r><two3>1</two3></r>", "Length of list (1) violates minLength facet {2}");
        // The attribute is checked against its type too: four items exceed maxLength 3.
        invalid("<r a='1 2 3 4'/>", "Length of list (4) violates maxLength facet {3}");
        // Item order matters: '2 1' is not the list '1 2'.
        invalid("<r><pairs>2 1</pairs></r>", "violates the enumeration facet");
        // Each item is checked against the item type, so 10 is refused by its maxInclusive of 9.
        invalid("<r><digits>1 10</digits></r>", "violates the maxInclusive facet {9}");
        // x is not an int, a date or 'none', so the union refuses it; the test looks only for the
        // union message.
        invalid("<r><fixedU>x</fixedU></r>", "Value \"x\" does not match any member of union type u");
    }

    @Test
    public void elementWildcards() throws Exception {
        // With elementFormDefault qualified, the local elements strict, skip and k are all in
        // urn:t.
        schema("targetNamespace='urn:t' xmlns='urn:t' elementFormDefault='qualified'",
                "<xs:element name='known' type='xs:int'/>"
                + "<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='strict' minOccurs='0'><xs:complexType><xs:sequence><xs:any namespace='##targetNamespace'"
                + " maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='skip' minOccurs='0'><xs:complexType><xs:sequence><xs:element name='k'/>"
                + "<xs:any namespace='##other' processContents='skip' minOccurs='0' maxOccurs='2'/></xs:sequence></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>");
        String r = "<r xmlns='urn:t' xmlns:o='urn:o'>";
        // strict's wildcard admits known, a global declaration in urn:t. skip's wildcard admits
        // o:x, whose child o:y is not checked, and o:z, two elements in all.
        valid(r + "<strict><known>1</known></strict><skip><k/><o:x><o:y/></o:x><o:z/></skip></r>");
        // o:x is outside ##targetNamespace.
        invalid(r + "<strict><o:x/></strict></r>", "does not allow element <o:x> to appear here");
        // An element in no namespace does not match ##other, which excludes both the target
        // namespace and unqualified names.
        invalid(r + "<skip><k/><x xmlns=''/></skip></r>", "does not allow element <x> to appear here");
        // A third element from another namespace exceeds maxOccurs 2.
        invalid(r + "<skip><k/><o:a/><o:b/><o:c/></skip></r>", "does not allow element <o:c> to appear here");
    }

    @Test
    public void aWildcardRestrictsTheSameWildcardOfAnIncludedDocument() throws Exception {
        // The included document has the same target namespace and defines b with an unbounded lax
        // wildcard.
        File base = dir.newFile();
        Files.write(base.toPath(), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
                + "<xs:complexType name='b'><xs:sequence><xs:any namespace='##other' processContents='lax'"
                + " maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:schema>").getBytes("UTF-8"));
        // The include names the base file by its absolute URI. r restricts b's wildcard to at most
        // two elements.
        schema("targetNamespace='urn:t' xmlns='urn:t'", "<xs:include schemaLocation='" + base.toURI() + "'/>"
                + "<xs:complexType name='r'><xs:complexContent><xs:restriction base='b'><xs:sequence>"
                + "<xs:any namespace='##other' processContents='lax' maxOccurs='2'/></xs:sequence></xs:restriction>"
                + "</xs:complexContent></xs:complexType><xs:element name='e' type='r'/>");
        // Two elements from another namespace fit the restricted maxOccurs of 2.
        valid("<t:e xmlns:t='urn:t' xmlns:o='urn:o'><o:a/><o:b/></t:e>");
    }

    @Test
    public void attributeWildcardsCombineThroughGroupsAndExtension() throws Exception {
        // The types combine wildcards three ways. both takes one from each of two groups, local
        // takes g2's together with its own ##any, and ext adds ##other to its base's
        // ##targetNamespace by extension.
        schema("targetNamespace='urn:t' xmlns='urn:t'",
                "<xs:attributeGroup name='g1'><xs:anyAttribute namespace='urn:a urn:b' processContents='skip'/></xs:attributeGroup>"
                + "<xs:attributeGroup name='g2'><xs:anyAttribute namespace='urn:b ##targetNamespace' processContents='strict'/>"
                + "</xs:attributeGroup>"
                + "<xs:complexType name='both'><xs:attributeGroup ref='g1'/><xs:attributeGroup ref='g2'/></xs:complexType>"
                + "<xs:complexType name='local'><xs:attributeGroup ref='g2'/><xs:anyAttribute processContents='skip'/></xs:complexType>"
                + "<xs:complexType name='base'><xs:anyAttribute namespace='##targetNamespace' processContents='skip'/></xs:complexType>"
                + "<xs:complexType name='ext'><xs:complexContent><xs:extension base='base'>"
                + "<xs:anyAttribute namespace='##other' processContents='skip'/></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:element name='r'><xs:complexType><xs:choice maxOccurs='unbounded'><xs:element name='both' type='both'/>"
                + "<xs:element name='local' type='local'/><xs:element name='ext' type='ext'/></xs:choice></xs:complexType></xs:element>");
        String r = "<t:r xmlns:t='urn:t' xmlns:a='urn:a' xmlns:b='urn:b' xmlns:c='urn:c'>";
        // In both, the two groups' wildcards are intersected, leaving only urn:b. In local, g2's
        // wildcard intersected with ##any admits urn:b and urn:t. In ext, the extension's wildcard
        // is joined with the base's, so t:x and c:x both pass.
        valid(r + "<both b:x='1'/><local b:x='1' t:x='2'/><ext t:x='1' c:x='2'/></t:r>");
        // urn:a is in g1's wildcard but not in g2's, so the intersection excludes it.
        invalid(r + "<both a:x='1'/></t:r>", "Attribute @a:x is not allowed on element <both>");
        // urn:a is not in g2, so the local ##any cannot add it back.
        invalid(r + "<local a:x='1'/></t:r>", "Attribute @a:x is not allowed on element <local>");
        // An unqualified attribute is in neither the target namespace nor ##other, so neither of
        // ext's wildcards admits it.
        invalid(r + "<ext x='1'/></t:r>", "Attribute @x is not allowed on element <ext>");
    }

    @Test
    public void substitutionGroups() throws Exception {
        // m1 may take head's place because E extends B. m2 joins the group through m1. ahead is
        // abstract, so only its member am may appear in its place.
        schema("", "<xs:complexType name='B'><xs:sequence><xs:element name='a'/></xs:sequence></xs:complexType>"
                + "<xs:complexType name='E'><xs:complexContent><xs:extension base='B'><xs:sequence><xs:element name='b'/>"
                + "</xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:element name='head' type='B'/><xs:element name='m1' type='E' substitutionGroup='head'/>"
                + "<xs:element name='m2' substitutionGroup='m1'/>"
                + "<xs:element name='ahead' type='B' abstract='true'/><xs:element name='am' type='E' substitutionGroup='ahead'/>"
                + "<xs:element name='r'><xs:complexType><xs:sequence><xs:element ref='head' maxOccurs='unbounded'/>"
                + "<xs:element ref='ahead' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>");
        // head's members m1 and m2 fill its repetitions, and am stands in for the optional ahead.
        valid("<r><head><a/></head><m1><a/><b/></m1><m2><a/><b/></m2><am><a/><b/></am></r>");
        // m1 has type E, which needs b after a.
        invalid("<r><m1><a/></m1></r>", "The content of element <m1> is incomplete");
        // An abstract element may never appear itself.
        invalid("<r><head><a/></head><ahead><a/></ahead></r>", "the element is declared to be abstract");
        // head is required first, and am is a member of ahead's group only.
        invalid("<r><am><a/><b/></am></r>", "does not allow element <am> to appear here");
    }

    @Test
    public void aComponentFoundInErrorIsStillInErrorWhenAskedAgain() throws Exception {
        // Every component is faulty. at, e and st name the undefined type nosuch. ev's default x
        // is not an int. ids declares two ID attributes. g declares a twice with different types.
        PreparedSchema ps = prepared("<xs:attribute name='at' type='nosuch'/><xs:element name='e' type='nosuch'/>"
                + "<xs:simpleType name='st'><xs:restriction base='nosuch'/></xs:simpleType>"
                + "<xs:element name='ev' type='xs:int' default='x'/><xs:attributeGroup name='ids'>"
                + "<xs:attribute name='i' type='xs:ID'/><xs:attribute name='j' type='xs:ID'/></xs:attributeGroup>"
                + "<xs:complexType name='T'><xs:group ref='g'/></xs:complexType><xs:group name='g'><xs:sequence>"
                + "<xs:element name='a' type='xs:int'/><xs:element name='a' type='xs:string'/></xs:sequence></xs:group>");
        AttributeDecl at = ps.getAttributeDecl(fp("at"));
        // A second call gives the same false, so a component that failed is not treated as fixed
        // up when it is reached again.
        assertFalse(at.fixup(ps));
        assertFalse(at.fixup(ps));
        UserSchemaComponent st = (UserSchemaComponent)ps.getSchemaType(fp("st"));
        // st's base is nosuch, so its fixup fails the same way both times.
        assertFalse(st.fixup(ps));
        assertFalse(st.fixup(ps));
        ElementDecl e = ps.getElementDecl(fp("e"));
        // e's type is nosuch, so the element cannot be fixed up either.
        assertFalse(e.fixup(ps));
        assertFalse(e.fixup(ps));
        ElementDecl ev = ps.getElementDecl(fp("ev"));
        // ev's type resolves, but validate refuses its default value, again on both calls.
        assertFalse(ev.validate(ps));
        assertFalse(ev.validate(ps));
        AttributeGroupDecl ids = ps.getAttributeGroup(fp("ids"));
        // Two ID attributes in one group are refused each time the group is validated.
        assertFalse(ids.validate(ps));
        assertFalse(ids.validate(ps));
        // the type's group is validated through the type's reference to it
        UserComplexType t = (UserComplexType)ps.getSchemaType(fp("T"));
        // T's reference to g resolves, so fixup succeeds. The conflicting declarations of a
        // surface only when T is validated.
        assertTrue(t.fixup(ps));
        assertFalse(t.validate(ps));
    }

    @Test
    public void cardinalityOfAChildElement() throws Exception {
        schema("", "<xs:element name='head'/><xs:element name='m' substitutionGroup='head'/>"
                + "<xs:complexType name='T'><xs:sequence><xs:element name='a' minOccurs='2' maxOccurs='5'/>"
                + "<xs:choice><xs:element ref='head'/><xs:element name='b'/></xs:choice></xs:sequence></xs:complexType>");
        // This schema went through addSchemaSource, so T is looked up in the compiled
        // configuration.
        ComplexType t = (ComplexType)config.getSchemaType(fp("T"));
        // a has minOccurs 2 and maxOccurs 5, and getElementParticleCardinality reports this as
        // ALLOWS_ONE_OR_MORE.
        assertEquals(StaticProperty.ALLOWS_ONE_OR_MORE, t.getElementParticleCardinality(fp("a")));
        // m can stand wherever head can, so looking up its cardinality must give the same value as
        // head's particle.
        assertEquals(t.getElementParticleCardinality(fp("head")), t.getElementParticleCardinality(fp("m")));
    }
}
