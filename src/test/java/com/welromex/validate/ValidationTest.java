/*
 * Checks the validation rules through the pipeline that getDocumentValidator builds, and through
 * javax.xml.validation's Validator and ValidatorHandler. Each test first adds an inline schema
 * document, whose base URI is in the temporary folder, to its own SchemaAwareConfiguration. It
 * then sends small instance documents through a validating Sender. validate turns the outcome into
 * "valid" or "line N: message", and the tests match the line and a fragment of the message. Test
 * documents often put a newline, or a comment and a newline, just before the offending node, so
 * that the error must be reported on the second line. output serializes the validated result to
 * show added defaults and stripped whitespace.
 */
package com.welromex.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welromex.schema.SchemaReference;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SerializerFactory;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The validation rules carried by the pipeline that getDocumentValidator builds, and validation
 * through javax.xml.validation. Both start behind the licence check, from addSchemaSource.
 */
public class ValidationTest {

    /**
     * The xs:schema start tag is left open, so callers append target-namespace attributes and then
     * ">".
     */
    static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' ";
    /**
     * Spaces on both sides let the xsi declaration be spliced between other attributes without
     * further padding.
     */
    static final String XSI = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' ";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty configuration
     * and an empty warnings list.
     */
    private SchemaAwareConfiguration config = new SchemaAwareConfiguration();
    private List warnings = new ArrayList();

    /** Add a schema document, given the attributes and the content of its xs:schema element */
    private void schema(String atts, String content) throws Exception {
        // Each call adds one more schema document to the same configuration. The base URI in the
        // temporary folder lets relative references resolve against files the tests write there.
        config.addSchemaSource(new StreamSource(new StringReader(XS + atts + ">" + content + "</xs:schema>"),
                dir.getRoot().toURI() + "schema.xsd"));
    }

    /** Send a document, whose base URI is in the temporary folder, through the validating pipeline into out */
    private void send(String doc, int mode, Receiver out) throws TransformerException {
        // The instance's base URI is doc.xml in the temporary folder, so xsi schema location hints
        // such as "n.xsd" resolve to files written alongside it.
        AugmentedSource as = AugmentedSource.makeAugmentedSource(
                new StreamSource(new StringReader(doc), dir.getRoot().toURI() + "doc.xml"));
        // The validation mode set on the AugmentedSource decides whether the Sender puts a
        // validator in front of out, and how strict it is.
        as.setSchemaValidationMode(mode);
        new Sender(out.getPipelineConfiguration()).send(as, out, true);
    }

    /** "valid", or "line N: message" for the error that ended validation */
    private String validate(int mode, String doc) {
        // error and fatalError are swallowed, so the outcome comes only from the exception that
        // ends sending; warnings are kept for tests that check them.
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) { warnings.add(e.getMessage()); }
            public void error(TransformerException e) { }
            public void fatalError(TransformerException e) { }
        });
        // Sink discards the events, so only whether validation throws matters.
        Sink sink = new Sink();
        sink.setPipelineConfiguration(config.makePipelineConfiguration());
        try {
            send(doc, mode, sink);
            return "valid";
        } catch (TransformerException e) {
            // A missing locator prints "?". Errors raised only at the end of the document, such as
            // unresolved IDREFs, carry line -1.
            return "line " + (e.getLocator() == null ? "?" : "" + e.getLocator().getLineNumber()) + ": " + e.getMessage();
        }
    }

    private void valid(String doc) {
        assertEquals("valid", validate(Validation.STRICT, doc));
    }

    private void invalid(int line, String message, String doc) {
        String result = validate(Validation.STRICT, doc);
        // Both the "line N: " prefix and the message fragment must match, so the error is tied to
        // the node on the expected line.
        assertTrue(result, result.startsWith("line " + line + ": ") && result.contains(message));
    }

    /** The validated document as serialized */
    private String output(String doc) throws Exception {
        StringWriter out = new StringWriter();
        Properties props = new Properties();
        // Omitting the XML declaration lets the serialized result be compared with a literal
        // element string.
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        send(doc, Validation.STRICT, SerializerFactory.getReceiver(new StreamResult(out), config.makePipelineConfiguration(), props));
        return out.toString();
    }

    @Test
    public void contentModels() throws Exception {
        // r holds one or two a, then at most one of b or c, then optional all, mix and empty.
        // all's p is required, while q and any member of the abstract shape group may appear in
        // any order. circle substitutes for shape, and square substitutes for it through polygon,
        // which is also abstract.
        schema("", "<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='a' type='xs:string' maxOccurs='2'/>"
                + "<xs:choice minOccurs='0'><xs:element name='b'/><xs:element name='c'/></xs:choice>"
                + "<xs:element name='all' minOccurs='0'><xs:complexType><xs:all><xs:element name='p'/>"
                + "<xs:element name='q' minOccurs='0'/><xs:element ref='shape' minOccurs='0'/></xs:all></xs:complexType></xs:element>"
                + "<xs:element name='mix' minOccurs='0'><xs:complexType mixed='true'><xs:sequence>"
                + "<xs:element name='i' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='empty' minOccurs='0'><xs:complexType/></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='shape' abstract='true'/><xs:element name='circle' substitutionGroup='shape'/>"
                + "<xs:element name='polygon' abstract='true' substitutionGroup='shape'/><xs:element name='square' substitutionGroup='polygon' type='xs:int'/>");
        // circle may stand in for shape and come before p, because members of xs:all may appear in
        // any order.
        valid("<r><a/><a/><c/><all><circle/><p/></all><mix>t<i/>t</mix><empty/></r>");
        // A third a exceeds maxOccurs of 2.
        invalid(2, "The content model does not allow element <a> to appear here", "<r><a/><a/>\n<a/></r>");
        // The choice allows only one of b and c, so c after b is refused, and the message lists
        // the expected elements.
        invalid(2, "The content model does not allow element <c> to appear here. Expected one of: ", "<r><a/><b/>\n<c/></r>");
        // An empty r lacks its required first a.
        invalid(1, "The content of element <r> is incomplete", "<r/>");
        invalid(2, "Required element <p> is missing", "<r><a/>\n<all><q/></all></r>");
        // Each member of xs:all may occur at most once.
        invalid(2, "Content model does not allow element <p>", "<r><a/><all><p/>\n<p/></all></r>");
        invalid(2, "Element <shape> is invalid: it is declared as abstract", "<r><a/><all><p/>\n<shape/></all></r>");
        // A substitute through an abstract head in between, validated against its own type
        valid("<r><a/><all><square>1</square><p/></all></r>");
        invalid(2, "Value \"x\" is invalid for type xs:int", "<r><a/><all><p/>\n<square>x</square></all></r>");
        // The children of an element of type xs:anyType are validated laxly
        invalid(2, "Value \"x\" is invalid for type xs:int", "<r><a/><b>\n<square>x</square></b></r>");
        // r is not mixed, so text between its children is refused; mix, being mixed, allows text,
        // but not the undeclared z.
        invalid(2, "The content model for element <r> does not allow character content", "<r><a/>\ntext</r>");
        invalid(2, "does not allow element <z>", "<r><a/><mix>t\n<z/></mix></r>");
        invalid(2, "Invalid child element <z>, element <empty> has an empty content model", "<r><a/>\n<empty><z/></empty></r>");
        invalid(2, "Character data is not allowed: element <empty> has an empty content model", "<r><a/><empty>\nz</empty></r>");
    }

    @Test
    public void attributesAndTheirDefaults() throws Exception {
        schema("", "<xs:element name='e'><xs:complexType>"
                + "<xs:attribute name='req' type='xs:int' use='required'/>"
                + "<xs:attribute name='dflt' type='xs:string' default='d'/>"
                + "<xs:attribute name='fix' type='xs:string' fixed='1'/></xs:complexType></xs:element>");
        // Defaults are added after the attributes present: dflt appears last, with "d". A fixed
        // attribute given its fixed value is kept as written.
        assertEquals("<e req=\"1\" fix=\"1\" dflt=\"d\"/>", output("<e req='1' fix='1'/>"));
        // A supplied value replaces the default, and an absent fixed attribute is not added.
        assertEquals("<e req=\"1\" dflt=\"x\"/>", output("<e req='1' dflt='x'/>"));
        // The comment and newline move e to the second line, so the line number tested is that of
        // the element that holds the attribute.
        invalid(2, "Required attribute @req is missing", "<!-- -->\n<e/>");
        invalid(2, "The actual value \"2\" does not match the required fixed value \"1\"", "<!-- -->\n<e req='1' fix='2'/>");
        invalid(2, "Value \"x\" is invalid for type xs:int", "<!-- -->\n<e req='x'/>");
        invalid(2, "Attribute @zz is not allowed on element <e>", "<!-- -->\n<e req='1' zz='1'/>");
    }

    @Test
    public void simpleTypesFacetsAndElementValues() throws Exception {
        schema("", "<xs:simpleType name='code'><xs:restriction base='xs:string'><xs:pattern value='[A-Z]{3}'/></xs:restriction></xs:simpleType>"
                + "<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='codes'><xs:simpleType><xs:restriction><xs:simpleType><xs:list itemType='code'/></xs:simpleType>"
                + "<xs:maxLength value='2'/></xs:restriction></xs:simpleType></xs:element>"
                + "<xs:element name='size' minOccurs='0'><xs:simpleType><xs:restriction base='xs:integer'>"
                + "<xs:minInclusive value='1'/><xs:maxExclusive value='10'/></xs:restriction></xs:simpleType></xs:element>"
                + "<xs:element name='price' minOccurs='0'><xs:simpleType><xs:restriction base='xs:decimal'>"
                + "<xs:totalDigits value='4'/><xs:fractionDigits value='2'/></xs:restriction></xs:simpleType></xs:element>"
                + "<xs:element name='name' minOccurs='0'><xs:simpleType><xs:restriction base='xs:string'>"
                + "<xs:minLength value='2'/><xs:maxLength value='3'/><xs:whiteSpace value='collapse'/></xs:restriction></xs:simpleType></xs:element>"
                + "<xs:element name='mode' minOccurs='0'><xs:simpleType><xs:union memberTypes='xs:int'><xs:simpleType>"
                + "<xs:restriction base='xs:token'><xs:enumeration value='all'/></xs:restriction></xs:simpleType></xs:union></xs:simpleType></xs:element>"
                + "<xs:element name='dflt' type='xs:int' default='7' minOccurs='0'/>"
                + "<xs:element name='fix' type='xs:int' fixed='7' minOccurs='0'/>"
                + "</xs:sequence></xs:complexType></xs:element>");
        // Every value fits its type: two codes matching the pattern; 9 lies in [1, 10); 10.25 has
        // 4 digits, 2 of them fractional; " a  b " collapses to "a b" (3 chars); " all " becomes
        // the token "all"; "07" equals the fixed int 7 by value.
        valid("<r><codes>ABC DEF</codes><size>9</size><price>10.25</price><name> a  b </name><mode> all </mode><dflt/><fix>07</fix></r>");
        // Empty dflt and fix get 7 filled in as their content in the serialized output.
        assertEquals("<r><codes>ABC</codes><dflt>7</dflt><fix>7</fix></r>", output("<r><codes>ABC</codes><dflt/><fix/></r>"));
        // Three list items exceed maxLength 2, which counts list items here, not characters.
        invalid(2, "Length of list (3) violates maxLength facet", "<r>\n<codes>ABC DEF GHI</codes></r>");
        invalid(2, "Value \"de\" violates the pattern facet", "<r>\n<codes>ABC de</codes></r>");
        // An empty codes is a list of zero items, which is allowed, so the error comes from size 0
        // being below minInclusive 1.
        invalid(2, "violates the minInclusive facet", "<r><codes/>\n<size>0</size></r>");
        // A nested element's error carries the pipeline's error code too
        Sink sink = new Sink();
        sink.setPipelineConfiguration(config.makePipelineConfiguration());
        try {
            send("<r><codes/><size>0</size></r>", Validation.STRICT, sink);
            fail();
        } catch (XPathException e) {
            assertEquals("XTTE1510", e.getErrorCodeLocalPart());
        }
        // 123.45 has five digits, more than totalDigits 4.
        invalid(2, "violates the totalDigits facet", "<r><codes/>\n<price>123.45</price></r>");
        // " a " collapses to "a", one character, below minLength 2.
        invalid(2, "violates the minLength facet", "<r><codes/>\n<name> a </name></r>");
        // "none" is neither an xs:int nor the single enumerated token, so no member type of the
        // union accepts it.
        invalid(2, "does not match any member of union type", "<r><codes/>\n<mode>none</mode></r>");
        invalid(2, "The content \"8\" of element <fix> does not match the fixed value \"7\"", "<r><codes/>\n<fix>8</fix></r>");
    }

    @Test
    public void xsiTypeAndXsiNil() throws Exception {
        // ext extends base with an int b; abs is abstract, and conc is its concrete extension. x
        // is nillable; xb blocks extension; y is declared as abs; a lax wildcard admits elements
        // from other namespaces; ya is a global element of type abs.
        schema("targetNamespace='urn:t' xmlns:t='urn:t' elementFormDefault='qualified'",
                "<xs:complexType name='base'><xs:sequence><xs:element name='a' type='xs:string'/></xs:sequence></xs:complexType>"
                + "<xs:complexType name='ext'><xs:complexContent><xs:extension base='t:base'><xs:sequence>"
                + "<xs:element name='b' type='xs:int'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
                + "<xs:complexType name='abs' abstract='true'><xs:sequence><xs:element name='a' type='xs:string'/></xs:sequence></xs:complexType>"
                + "<xs:complexType name='conc'><xs:complexContent><xs:extension base='t:abs'/></xs:complexContent></xs:complexType>"
                + "<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='x' type='t:base' minOccurs='0' nillable='true'/>"
                + "<xs:element name='xb' type='t:base' minOccurs='0' block='extension'/>"
                + "<xs:element name='y' type='t:abs' minOccurs='0'/><xs:element name='n' type='xs:int' minOccurs='0'/>"
                + "<xs:any namespace='##other' processContents='lax' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='ya' type='t:abs'/>");
        String r = "<r xmlns='urn:t' xmlns:t='urn:t' xmlns:o='urn:o'" + XSI + ">";
        // xsi:type may name a type derived from the declared one. The wildcard's o:any has no
        // declaration, yet its xsi:type conc still governs its content.
        valid(r + "<x xsi:type='t:ext'><a/><b>1</b></x><y xsi:type='t:conc'><a/></y><o:any xsi:type='t:conc'><t:a/></o:any></r>");
        valid(r + "<x xsi:nil='true'/></r>");
        // Under xsi:type ext the content needs b after a.
        invalid(2, "The content of element <x> is incomplete. Expected: {urn:t}b", r + "\n<x xsi:type='t:ext'><a/></x></r>");
        invalid(2, "Unknown type {t:none} specified in xsi:type attribute", r + "\n<x xsi:type='t:none'/></r>");
        // The prefix in an xsi:type value is resolved against the instance document's namespaces,
        // and r does not declare xs.
        assertTrue(validate(Validation.STRICT, r + "<x xsi:type='xs:string'/></r>").endsWith("Namespace prefix 'xs' has not been declared"));
        // Once xs is declared, xs:string is found but is not derived from base.
        invalid(2, "The type xs:string is not validly derived from the type base",
                r + "\n<x xmlns:xs='http://www.w3.org/2001/XMLSchema' xsi:type='xs:string'/></r>");
        invalid(2, "The xsi:type is not validly derived from the declared type. The type conc is not derived from the type base",
                r + "\n<x xsi:type='t:conc'><a/></x></r>");
        invalid(2, "Derivation by extension is blocked", r + "\n<xb xsi:type='t:ext'><a/><b>1</b></xb></r>");
        // With no xsi:type, y keeps its abstract declared type, which cannot be instantiated.
        invalid(2, "Invalid element <y>: the type abs is declared to be abstract", r + "\n<y><a/></y></r>");
        invalid(2, "Invalid element: the type abs is declared to be abstract", r + "\n<o:any xsi:type='t:abs'/></r>");
        // The same checks for an outermost element whose declared type is abstract
        invalid(2, "The type base is not derived from the type abs", "<!-- -->\n<ya xmlns='urn:t' xmlns:t='urn:t'" + XSI + "xsi:type='t:base'><a/></ya>");
        invalid(2, "Invalid element <ya>: the type abs is declared to be abstract", "<!-- -->\n<ya xmlns='urn:t'/>");
        // With xsi:nil true, an element must have no children, even ones its type requires.
        invalid(2, "No child elements are allowed when xsi:nil is true", r + "\n<x xsi:nil='true'><a/></x></r>");
        invalid(2, "The element is not nillable, so xsi:nil must not be true", r + "\n<n xsi:nil='true'/></r>");
        invalid(2, "The value of xsi:nil must be a boolean", r + "\n<x xsi:nil='maybe'/></r>");
    }

    @Test
    public void schemaLocationHintsLoadTheirSchemas() throws Exception {
        // Schemas for the hints are written next to the instance's base URI: o.xsd for urn:o, and
        // n.xsd with no target namespace.
        Files.writeString(new File(dir.getRoot(), "o.xsd").toPath(), XS + "targetNamespace='urn:o'>"
                + "<xs:element name='q' type='xs:date'/></xs:schema>");
        Files.writeString(new File(dir.getRoot(), "n.xsd").toPath(), XS + "><xs:element name='p' type='xs:int'/></xs:schema>");
        // A missing hinted file gives a warning and validation continues, so the strict failure
        // comes from p having no declaration.
        invalid(1, "Cannot validate <p>: no element declaration available",
                "<p" + XSI + "xsi:noNamespaceSchemaLocation='none.xsd'>1</p>");
        assertTrue(warnings.toString(), warnings.contains("Validation will continue without the schema at none.xsd"));
        // The hint loads n.xsd, and its declaration then applies to p.
        invalid(2, "Value \"x\" is invalid for type xs:int", "<!-- -->\n<p" + XSI + "xsi:noNamespaceSchemaLocation='n.xsd'>x</p>");
        valid("<p" + XSI + "xsi:noNamespaceSchemaLocation='n.xsd'>1</p>");
        invalid(2, "is invalid for type xs:date", "<!-- -->\n<o:q xmlns:o='urn:o'" + XSI + "xsi:schemaLocation='urn:o o.xsd'>soon</o:q>");
        valid("<o:q xmlns:o='urn:o'" + XSI + "xsi:schemaLocation='urn:o o.xsd'>2006-01-01</o:q>");
    }

    @Test
    public void idsAreUniqueAndIdrefsResolve() throws Exception {
        schema("", "<xs:simpleType name='myid'><xs:restriction base='xs:ID'/></xs:simpleType>"
                + "<xs:simpleType name='myref'><xs:restriction base='xs:IDREF'/></xs:simpleType>"
                + "<xs:element name='r'><xs:complexType><xs:sequence>"
                + "<xs:element name='p' minOccurs='0' maxOccurs='unbounded'><xs:complexType>"
                + "<xs:attribute name='id' type='xs:ID'/><xs:attribute name='ref' type='xs:IDREF'/>"
                + "<xs:attribute name='refs' type='xs:IDREFS'/></xs:complexType></xs:element>"
                + "<xs:element name='code' type='myid' minOccurs='0' maxOccurs='unbounded'/>"
                + "<xs:element name='to' type='myref' minOccurs='0' maxOccurs='unbounded'/>"
                + "</xs:sequence></xs:complexType></xs:element>");
        // IDs a and b come from attributes, and c from a code element, since myid derives from
        // xs:ID. Each IDREF and each item of the IDREFS list names one of them.
        valid("<r><p id='a' ref='c' refs='a b c'/><p id='b'/><code>c</code><to>a</to></r>");
        // ID values share one space per document, so a duplicate is refused whether it comes from
        // an attribute or from element content.
        invalid(3, "ID value 'a' is not unique", "<r>\n<p id='a'/>\n<p id='a'/></r>");
        invalid(3, "ID value 'a' is not unique", "<r>\n<p id='a'/>\n<code>a</code></r>");
        // "1a" is not a valid ID, because an ID may not begin with a digit.
        invalid(2, "Value \"1a\" is invalid for type xs:ID", "<r>\n<p id='1a'/></r>");
        // IDREFs are checked only when the document ends, so the error has no line (-1) and lists
        // each unresolved value on its own indented line.
        assertEquals("line -1: There is one IDREF value with no corresponding ID:\n    z",
                validate(Validation.STRICT, "<r><p id='a' ref='z'/></r>"));
        assertEquals("line -1: There is one IDREF value with no corresponding ID:\n    z",
                validate(Validation.STRICT, "<r><code>a</code><to>z</to></r>"));
        // The forward reference to a resolves, because the check waits for the whole document; y
        // and z stay unresolved, giving two.
        assertTrue(validate(Validation.STRICT, "<r><p refs='a y z'/><p id='a'/></r>")
                .startsWith("line -1: There are two IDREF values with no corresponding ID:"));
    }

    @Test
    public void identityConstraints() throws Exception {
        schema("", "<xs:element name='lib'><xs:complexType><xs:sequence>"
                + "<xs:element name='book' minOccurs='0' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
                + "<xs:element name='isbn' type='xs:string'/></xs:sequence><xs:attribute name='id' type='xs:integer'/></xs:complexType></xs:element>"
                + "<xs:element name='loan' minOccurs='0' maxOccurs='unbounded'><xs:complexType>"
                + "<xs:attribute name='book' type='xs:integer'/></xs:complexType></xs:element>"
                + "<xs:element name='shelf' minOccurs='0' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
                + "<xs:element name='slot' maxOccurs='unbounded'><xs:complexType><xs:attribute name='row' type='xs:int'/>"
                + "<xs:attribute name='col' type='xs:int'/></xs:complexType></xs:element></xs:sequence></xs:complexType>"
                + "<xs:unique name='slotU'><xs:selector xpath='slot'/><xs:field xpath='@row'/><xs:field xpath='@col'/></xs:unique></xs:element>"
                + "<xs:element name='fee' minOccurs='0' maxOccurs='unbounded'><xs:complexType><xs:simpleContent><xs:extension base='xs:decimal'>"
                + "<xs:attribute name='cur' type='xs:string'/></xs:extension></xs:simpleContent></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType>"
                + "<xs:unique name='feeU'><xs:selector xpath='fee'/><xs:field xpath='.'/></xs:unique>"
                + "<xs:key name='bookKey'><xs:selector xpath='book'/><xs:field xpath='@id'/></xs:key>"
                + "<xs:unique name='isbnU'><xs:selector xpath='book'/><xs:field xpath='isbn'/></xs:unique>"
                + "<xs:keyref name='loanRef' refer='bookKey'><xs:selector xpath='loan'/><xs:field xpath='@book'/></xs:keyref>"
                + "</xs:element>");
        // Loan book '02' matches key 2, because integer fields compare by value; keyrefs may
        // repeat. Each shelf is its own scope for slotU, so (1, 1) may appear in two shelves.
        valid("<lib><book id='1'><isbn>x</isbn></book><book id='2'><isbn>y</isbn></book><loan book='02'/><loan book='1'/>"
                + "<loan book='1'/><shelf><slot row='1' col='1'/><slot row='1' col='2'/></shelf><shelf><slot row='1' col='1'/></shelf></lib>");
        // The IDs 01 and 1 are equal integers, so the key sees a duplicate.
        invalid(3, "Non-unique value found for constraint bookKey: 1", "<lib>\n<book id='1'><isbn>x</isbn></book>\n<book id='01'><isbn>y</isbn></book></lib>");
        invalid(3, "Non-unique value found for constraint isbnU: \"x\"", "<lib>\n<book id='1'><isbn>x</isbn></book>\n<book id='2'><isbn>x</isbn></book></lib>");
        // A key needs a value for every field, and this book has no id.
        invalid(2, "The field in constraint {bookKey} has no value", "<lib>\n<book><isbn>x</isbn></book></lib>");
        // The keyref is checked when lib closes, which is on the third line of the document.
        invalid(3, "No referenced value found for keyRef {loanRef}: 3", "<lib>\n<book id='1'><isbn>x</isbn></book><loan book='3'/>\n</lib>");
        // Both fields are compared as ints, so (01, 2) equals (1, 2), and the message shows the
        // pair.
        invalid(2, "Non-unique value found for constraint slotU: (1, 2)", "<lib><shelf><slot row='1' col='2'/>\n<slot row='01' col='2'/></shelf></lib>");
        // The field '.' takes the decimal content; 1.0 equals 1, and the cur attribute plays no
        // part.
        invalid(2, "Non-unique value found for constraint feeU: 1", "<lib><fee cur='e'>1.0</fee>\n<fee>1</fee></lib>");
    }

    @Test
    public void laxAndStrictWildcards() throws Exception {
        // In s, a strict wildcard admits any declared element, and other-namespace attributes are
        // validated strictly. In l, lax wildcards admit elements and attributes from any
        // namespace. In k, one other-namespace element is skipped. num and flag are global
        // declarations in urn:w.
        schema("targetNamespace='urn:w' xmlns:w='urn:w' elementFormDefault='qualified'",
                "<xs:element name='box'><xs:complexType><xs:sequence>"
                + "<xs:element name='s' minOccurs='0'><xs:complexType><xs:sequence><xs:any processContents='strict'/></xs:sequence>"
                + "<xs:anyAttribute namespace='##other' processContents='strict'/></xs:complexType></xs:element>"
                + "<xs:element name='l' minOccurs='0'><xs:complexType><xs:sequence><xs:any namespace='##any' processContents='lax' maxOccurs='unbounded'/>"
                + "</xs:sequence><xs:anyAttribute processContents='lax'/></xs:complexType></xs:element>"
                + "<xs:element name='k' minOccurs='0'><xs:complexType><xs:sequence><xs:any namespace='##other' processContents='skip'/>"
                + "</xs:sequence></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>"
                + "<xs:element name='num' type='xs:int'/><xs:attribute name='flag' type='xs:boolean'/>");
        String box = "<box xmlns='urn:w' xmlns:w='urn:w' xmlns:o='urn:o'>";
        // Lax processing validates the declared num and w:flag, and passes over the undeclared
        // o:any element and attribute; k's skip wildcard ignores the o:any subtree entirely.
        valid(box + "<s><num>1</num></s><l w:flag='true' o:any='x'><o:any><o:x/></o:any><num>2</num></l><k><o:any o:a='x'/></k></box>");
        invalid(2, "No element declaration found for element <o:z>", box + "<s>\n<o:z/></s></box>");
        invalid(2, "Value \"x\" is invalid for type xs:int", box + "<s>\n<num>x</num></s></box>");
        // Under lax processing a declared element is still validated.
        invalid(2, "Value \"x\" is invalid for type xs:int", box + "<l>\n<num>x</num></l></box>");
        invalid(2, "Value \"x\" is invalid for type xs:boolean", box + "\n<l w:flag='x'/></box>");
        // A strict anyAttribute needs a global declaration for o:a, and there is none.
        invalid(2, "requires strict validation, but no attribute declaration is available", box + "\n<s o:a='x'><num>1</num></s></box>");
        // k's wildcard takes only namespaces other than urn:w, so num in urn:w is refused.
        invalid(2, "The content model does not allow element <num> to appear here", box + "<k>\n<num>1</num></k></box>");
        // Lax validation of the whole document validates only what the schema declares
        assertEquals("valid", validate(Validation.LAX, "<any><w:num xmlns:w='urn:w'>1</w:num></any>"));
        assertTrue(validate(Validation.LAX, "<any>\n<w:num xmlns:w='urn:w'>x</w:num></any>").startsWith("line 2: "));
    }

    @Test
    public void ignorableWhitespaceIsStrippedOnlyFromElementOnlyContent() throws Exception {
        schema("", "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='s' type='xs:string'/>"
                + "<xs:element name='m'><xs:complexType mixed='true'><xs:sequence><xs:element name='e'/></xs:sequence></xs:complexType></xs:element>"
                + "</xs:sequence></xs:complexType></xs:element>");
        // s has simple content and m is mixed, so their spaces are kept. The newlines and spaces
        // between r's children are in element-only content, so they are stripped.
        String doc = "<r>\n <s> </s>\n <m> <e/> </m>\n</r>";
        assertEquals("<r><s> </s><m> <e/> </m></r>", output(doc));
        // With Whitespace.NONE nothing is stripped, and the output equals the input.
        config.setStripsWhiteSpace(Whitespace.NONE);
        assertEquals(doc, output(doc));
    }

    @Test
    public void anElementValidatedAgainstAGivenTypeIsAnnotatedWithIt() throws Exception {
        schema("", "<xs:complexType name='price'><xs:simpleContent><xs:extension base='xs:decimal'>"
                + "<xs:attribute name='cur' type='xs:string'/></xs:extension></xs:simpleContent></xs:complexType>");
        // The price type is named in no namespace, so its fingerprint comes from the name "price"
        // with an empty URI.
        int price = config.getNamePool().allocate("", "", "price") & NamePool.FP_MASK;
        TinyBuilder tree = new TinyBuilder();
        tree.setPipelineConfiguration(config.makePipelineConfiguration());
        // The validator is built directly with the price type. PRESERVE keeps the Sender from
        // adding a second validator, and the undeclared element p is validated against price.
        send("<p cur='e'>1.5</p>", Validation.PRESERVE, config.getDocumentValidator(tree, null, config.getNamePool(),
                Validation.STRICT, Whitespace.UNSPECIFIED, config.getSchemaType(price)));
        NodeInfo p = (NodeInfo)tree.getCurrentRoot().iterateAxis(Axis.CHILD).next();
        // Masking with FP_MASK gives the annotation's fingerprint, which must equal price's.
        assertEquals(price, p.getTypeAnnotation() & NamePool.FP_MASK);
    }

    @Test
    public void errorsReportedAsWarningsLetValidationGoOn() throws Exception {
        schema("", "<xs:element name='r'><xs:complexType><xs:all><xs:element name='p' type='xs:int'/></xs:all></xs:complexType></xs:element>"
                + "<xs:element name='shape' abstract='true'/>");
        // With validation warnings on, the failing xsi:type on p goes to error(). Validation
        // continues to the end and then throws a summary exception.
        assertEquals("[The xsi:type is not validly derived from the declared type. The type xs:string is not validly derived"
                + " from the type xs:int] One or more validation errors were reported", validateWithWarnings(Validation.STRICT,
                "<r xmlns:xs='http://www.w3.org/2001/XMLSchema'" + XSI + "><p xsi:type='xs:string'>1</p></r>"));
        // Under lax mode the undeclared any is not an error, but the abstract shape inside it is
        // reported.
        assertEquals("[In content of element <any>: Invalid element <shape>: the element is declared to be abstract]"
                + " One or more validation errors were reported", validateWithWarnings(Validation.LAX, "<any><shape/></any>"));
    }

    /** Validate as the Validate program does, where errors are reported and validation goes on: the errors, then the outcome */
    private String validateWithWarnings(int mode, String doc) throws Exception {
        final List errors = new ArrayList();
        // Turns validation errors into reports to the listener, so one bad node does not end
        // validation.
        config.setValidationWarnings(true);
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) { }
            public void error(TransformerException e) { errors.add(e.getMessage()); }
            public void fatalError(TransformerException e) { errors.add("fatal: " + e.getMessage()); }
        });
        Sink sink = new Sink();
        sink.setPipelineConfiguration(config.makePipelineConfiguration());
        try {
            // PRESERVE stops the Sender from validating again in front of the explicit validator.
            // The mode is combined with VALIDATE_OUTPUT, and no type is given, so each root is
            // validated against its declaration.
            send(doc, Validation.PRESERVE, config.getDocumentValidator(sink, null, config.getNamePool(),
                    mode | Validation.VALIDATE_OUTPUT, Whitespace.UNSPECIFIED, null));
            // The errors list prints in brackets, so the result reads "[messages] outcome".
            return errors + " valid";
        } catch (XPathException e) {
            return errors + " " + e.getMessage();
        }
    }

    /** An ErrorHandler that records "line: message" for each error */
    private ErrorHandler recorder(final List errors) {
        return new ErrorHandler() {
            // W, E or F marks the callback, followed by the SAX line number, so tests can check
            // both the severity and the line.
            public void warning(SAXParseException e) { errors.add("W " + e.getLineNumber() + ": " + e.getMessage()); }
            public void error(SAXParseException e) { errors.add("E " + e.getLineNumber() + ": " + e.getMessage()); }
            public void fatalError(SAXParseException e) { errors.add("F " + e.getLineNumber() + ": " + e.getMessage()); }
        };
    }

    @Test
    public void aValidatorReportsToItsErrorHandlerAndReadsHintsThroughItsResourceResolver() throws Exception {
        schema("", "<xs:element name='e'><xs:complexType><xs:sequence><xs:any processContents='strict'/></xs:sequence>"
                + "<xs:attribute name='a' type='xs:string' default='d'/></xs:complexType></xs:element>");
        // The Validator covers every schema loaded into the configuration so far.
        Validator validator = new SchemaReference(config.getSuperSchema()).newValidator();
        List errors = new ArrayList();
        validator.setErrorHandler(recorder(errors));
        final List asked = new ArrayList();
        // Whatever is asked for, the resolver answers with an in-memory schema for urn:o declaring
        // q as xs:int. It records the namespace and system id of each request.
        validator.setResourceResolver(new LSResourceResolver() {
            public LSInput resolveResource(String type, String ns, String publicId, String systemId, String base) {
                asked.add(ns + " " + systemId);
                try {
                    LSInput input = ((DOMImplementationLS)DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .getDOMImplementation()).createLSInput();
                    input.setStringData(XS + "targetNamespace='urn:o'><xs:element name='q' type='xs:int'/></xs:schema>");
                    return input;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // The document is cut just before q's content, so that content, good or bad, lands on the
        // second line.
        String doc = "<e" + XSI + "xsi:schemaLocation='urn:o mem.xsd' xmlns:o='urn:o'>\n<o:q>";
        StringWriter out = new StringWriter();
        validator.validate(new StreamSource(new StringReader(doc + "1</o:q></e>")), new StreamResult(out));
        // The serialized result shows the default attribute a="d" added to e, ahead of the
        // validated q.
        assertTrue(out.toString(), out.toString().endsWith("a=\"d\"><o:q>1</o:q></e>"));
        // The hint led to one resolver call, made during the first validation, with the hint's
        // namespace and location.
        assertEquals("[urn:o mem.xsd]", asked.toString());
        try {
            validator.validate(new StreamSource(new StringReader(doc + "x</o:q></e>")));
            fail();
        } catch (SAXException e) {
            // The bad content produces a single fatalError before the SAXException; the first,
            // valid run recorded nothing.
            assertEquals(1, errors.size());
            assertTrue(errors.toString(), errors.get(0).toString().startsWith("F 2: The content \"x\" of element <q> does not match"));
        }
    }

    @Test
    public void aValidatorHandlerValidatesSaxEventsOnTheirWayToItsContentHandler() throws Exception {
        schema("", "<xs:element name='e'><xs:complexType><xs:sequence><xs:element name='n' type='xs:int'/></xs:sequence>"
                + "<xs:attribute name='a' type='xs:string' default='d'/></xs:complexType></xs:element>");
        List errors = new ArrayList();
        StringBuffer seen = new StringBuffer();
        // The defaulted attribute a=d reaches the ContentHandler, so the handler passes on
        // validated events, not the raw ones.
        parse("<e><n>1</n></e>", errors, seen);
        assertEquals("<e a=d><n>1", seen.toString());
        try {
            // The errors list is still empty after the valid parse, so the one entry expected
            // comes from this document alone.
            parse("<e>\n<n>x</n></e>", errors, seen);
            fail();
        } catch (SAXException e) {
            assertEquals(1, errors.size());
            assertTrue(errors.toString(), errors.get(0).toString().startsWith("F 2: The content \"x\" of element <n> does not match"));
        }
    }

    /** Parse a document into a new ValidatorHandler, recording errors and what its ContentHandler sees */
    private void parse(String doc, List errors, final StringBuffer seen) throws Exception {
        // A new ValidatorHandler is made for each parse, from the schemas loaded so far.
        ValidatorHandler handler = new SchemaReference(config.getSuperSchema()).newValidatorHandler();
        handler.setErrorHandler(recorder(errors));
        handler.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String local, String qname, Attributes atts) {
                // Only the first attribute and the start tags are recorded, and no end tags, so
                // "<e a=d><n>1" is the full trace of a valid run.
                seen.append("<" + local + (atts.getLength() == 0 ? "" : " " + atts.getLocalName(0) + "=" + atts.getValue(0)) + ">");
            }
            public void characters(char[] ch, int start, int length) {
                seen.append(ch, start, length);
            }
        });
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // A namespace-aware parser passes namespace URIs and local names, which the
        // ValidatorHandler needs to match elements against their declarations.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(doc)));
    }
}
