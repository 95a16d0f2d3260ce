/*
 * Tests CSaxonResolver as Saxon's output URI resolver. One test writes an xsl:result-document
 * relative to the main output file; the other checks that close refuses a Result that is not a
 * stream.
 */
package com.obdelor.stylus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.FeatureKeys;
import net.sf.saxon.TransformerFactoryImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSaxonResolverTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void secondaryResultsAreWrittenThroughTheFileLayer() throws Exception {
        TransformerFactory factory = new TransformerFactoryImpl();
        // Set on the factory, so every transformer it creates sends xsl:result-document output
        // through the resolver.
        factory.setAttribute(FeatureKeys.OUTPUT_URI_RESOLVER, new CSaxonResolver());
        Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(
                "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><xsl:result-document href='part/out.xml'><p>x</p>"
                + "</xsl:result-document><main/></xsl:template></xsl:stylesheet>")));
        File main = new File(dir.getRoot(), "main.xml");
        // The main output is a file in the fresh temporary folder, so href part/out.xml must land
        // in a part directory that does not exist beforehand.
        transformer.transform(new StreamSource(new StringReader("<doc/>")), new StreamResult(main));
        String part = Files.readString(new File(dir.getRoot(), "part/out.xml").toPath());
        // endsWith allows an XML declaration before the element; the file content becomes the
        // failure message.
        assertTrue(part, part.endsWith("<p>x</p>"));
    }

    @Test
    public void closeRefusesAResultThatIsNotAStream() {
        try {
            // fail is reached only if close returns normally; the message must then match exactly.
            new CSaxonResolver().close(new DOMResult());
            fail();
        } catch (TransformerException e) {
            assertEquals("The Result passed to SaxonResolver.close must be a StreamResult", e.getMessage());
        }
    }
}
