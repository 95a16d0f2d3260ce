package com.obdelor.stylus;

import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.FeatureKeys;
import net.sf.saxon.TransformerFactoryImpl;

/**
 * Stand-in for the host editor's part: it installs CSaxonResolver as the output URI resolver and
 * runs a stylesheet, so that its xsl:result-document outputs land in files through the editor's
 * file layer (StylusFileFactory).
 * Usage: java com.obdelor.stylus.StylusHost source.xml stylesheet.xsl out.xml
 */
public class StylusHost {

    public static void main(String[] args) throws Exception {
        TransformerFactory factory = new TransformerFactoryImpl();
        factory.setAttribute(FeatureKeys.OUTPUT_URI_RESOLVER, new CSaxonResolver());
        Transformer transformer = factory.newTransformer(new StreamSource(new File(args[1])));
        transformer.transform(new StreamSource(new File(args[0])), new StreamResult(new File(args[2])));
    }
}
