/*
 * Round-trips XML through the persistent-tree format. PTreeWriter, either as a program or through
 * writeTree, or the saxon:ptree output method writes a file. load reads that file back as a
 * PTreeSource through the configuration's resolveSource and gets a NodeInfo. Trees are compared by
 * serializing them with the XML declaration omitted, so the text can be checked against XML
 * exactly. The -p test installs Transform's resolver on the shared configuration and requires a
 * tree to transform exactly as its XML does.
 */
package com.welromex.ptree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PTreeSourceTest {

    /**
     * Holds namespaces on elements and attributes, an escaped ampersand, xml:lang, mixed content,
     * a comment, a processing instruction and whitespace-only text. A faithful round trip keeps
     * each of them, and the serializer must write them back in exactly this form.
     */
    private static final String XML = "<r xmlns=\"urn:d\" xmlns:p=\"urn:p\" p:x=\"1\" y=\"a &amp; b\">\n"
            + "  <p:b xml:lang=\"en\">hi <i>there</i></p:b><!--c--><?pi v?>\n"
            + "  <c xmlns:q=\"urn:q\" q:z=\"\"/>\n</r>";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Shared by loading, serializing and the -p test, so resolvers set on it apply to everything
     * that test does.
     */
    private SchemaAwareConfiguration config = new SchemaAwareConfiguration();

    private File file(String name, String content) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.writeString(f.toPath(), content);
        return f;
    }

    private NodeInfo load(File tree) throws Exception {
        // resolveSource is given the configuration itself, and its result is cast to a node. A
        // PTreeSource must therefore come back as a loaded tree.
        return (NodeInfo)config.resolveSource(new PTreeSource(tree.toURI().toString()), config);
    }

    private String serialize(NodeInfo node) throws Exception {
        Properties props = new Properties();
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        QueryResult.serialize(node, new StreamResult(out), props, config);
        return out.toString();
    }

    @Test
    public void readsBackWhatTheWriterWrote() throws Exception {
        File xml = file("a.xml", XML);
        File kept = new File(dir.getRoot(), "kept.ptree");
        File stripped = new File(dir.getRoot(), "stripped.ptree");
        // The program form takes the source path and the output path.
        PTreeWriter.main(new String[] {xml.getPath(), kept.getPath()});
        // -strip drops whitespace-only text nodes. The regex removes the same text from the
        // expected string, so ">\n  <" becomes "><" while "hi " stays.
        PTreeWriter.main(new String[] {"-strip", xml.getPath(), stripped.getPath()});

        assertEquals(XML, serialize(load(kept)));
        assertEquals(XML.replaceAll(">\\s+<", "><"), serialize(load(stripped)));
    }

    @Test
    public void keepsTypeAnnotations() throws Exception {
        // An annotated tree built directly, since typed output needs the schema classes
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(config.makePipelineConfiguration());
        builder.open();
        builder.startDocument(0);
        // The element n gets the annotation xs:integer and its attribute d gets xs:date, which
        // parsing the text could not give. They survive only if the writer stores them.
        builder.startElement(config.getNamePool().allocate("", "", "n"), StandardNames.XS_INTEGER, 0, 0);
        builder.attribute(config.getNamePool().allocate("", "", "d"), StandardNames.XS_DATE, "2006-01-02", 0, 0);
        // Marks the end of n's attributes, so the characters that follow are its content.
        builder.startContent();
        builder.characters("42", 0, 0);
        builder.endElement();
        builder.endDocument();
        builder.close();
        File tree = new File(dir.getRoot(), "typed.ptree");
        // Writes the built tree straight to the file, bypassing the parser that the program form
        // would use.
        new PTreeWriter().writeTree(builder.getTree(), new DataOutputStream(new FileOutputStream(tree)));

        // The first child of the loaded document node is n. Its annotation, and that of its first
        // attribute, must match what the builder set.
        NodeInfo n = (NodeInfo)load(tree).iterateAxis(Axis.CHILD).next();
        assertEquals(StandardNames.XS_INTEGER, n.getTypeAnnotation());
        assertEquals(StandardNames.XS_DATE, ((NodeInfo)n.iterateAxis(Axis.ATTRIBUTE).next()).getTypeAnnotation());
    }

    @Test
    public void reportsAFileThatIsNotAPersistentTree() throws Exception {
        try {
            // A plain XML file is passed to load. The reader must refuse it with an XPathException
            // saying it is not a persistent tree.
            load(file("bad.ptree", XML));
            fail();
        } catch (XPathException err) {
            assertTrue(err.getMessage(), err.getMessage().contains("is not a persistent tree"));
        }
    }

    @Test
    public void ptreeOutputMethodWritesATreeThatReadsBack() throws Exception {
        File xsl = file("out.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/'><xsl:output method='saxon:ptree'/>"
                + "<xsl:template match='/'><xsl:copy-of select='.'/></xsl:template></xsl:stylesheet>");
        File tree = new File(dir.getRoot(), "out.ptree");
        // method='saxon:ptree' makes the transformer write the tree format to the result file
        // instead of text. The file is read back like one from PTreeWriter.
        new TransformerFactoryImpl(config).newTransformer(new StreamSource(xsl))
                .transform(new StreamSource(file("a.xml", XML)), new StreamResult(tree));

        assertEquals(XML, serialize(load(tree)));
    }

    @Test
    public void pOptionLoadsPersistentTreesAsSourceAndByDoc() throws Exception {
        // setPOption is called on a new Transform only for what it installs on config. That is the
        // resolver through which transform reads both the source and doc($other).
        new com.welromex.Transform().setPOption(config);
        File xsl = file("doc.xsl", "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:param name='other'/><xsl:template match='/'><all><xsl:copy-of select='.'/>"
                + "<xsl:copy-of select='doc($other)//*:i'/></all></xsl:template></xsl:stylesheet>");
        File xml = file("a.xml", XML);
        File tree = new File(dir.getRoot(), "a.ptree");
        PTreeWriter.main(new String[] {xml.getPath(), tree.getPath()});

        // The same stylesheet run over the XML and over its tree must give the same output, both
        // for the root copy and for doc().
        assertEquals(transform(xsl, xml), transform(xsl, tree));
    }

    /**
     * Transforms the file as Transform -p does: the source and doc() go through the URIResolver.
     */
    private String transform(File xsl, File source) throws Exception {
        Transformer t = new TransformerFactoryImpl(config).newTransformer(new StreamSource(xsl));
        // $other is the source itself, so doc() loads the same file a second time and copies its i
        // element.
        t.setParameter("other", source.toURI().toString());
        StringWriter out = new StringWriter();
        // The source is fetched through the installed resolver with no base URI, just as doc()
        // fetches $other.
        t.transform(config.getURIResolver().resolve(source.toURI().toString(), null), new StreamResult(out));
        return out.toString();
    }
}
