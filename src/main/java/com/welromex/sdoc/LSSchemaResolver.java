/*
 * Adapts an LSResourceResolver to Saxon's schema URI resolution. For each location it computes an
 * absolute URI, asks the resolver, and builds a StreamSource from the answer, or from the URI
 * alone when there is none. Results keep the order of the requested locations.
 */
package com.welromex.sdoc;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A SchemaURIResolver that asks an LSResourceResolver (as supplied to the javax.xml.validation
 * interfaces) for the schema documents named in xs:include, xs:import and xs:redefine. A location
 * for which the resolver supplies nothing is read from its URI, resolved against the base URI.
 */

public class LSSchemaResolver implements SchemaURIResolver {

    private LSResourceResolver resolver;

    public LSSchemaResolver(LSResourceResolver resolver) {
        this.resolver = resolver;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations)
    throws XPathException {
        // One Source per location at the same index; an empty locations array gives an empty
        // result.
        Source[] sources = new Source[locations.length];
        for (int i=0; i<locations.length; i++) {
            String uri;
            try {
                // A relative location is resolved against baseURI, or used as it stands when
                // baseURI is null; a malformed URI in either aborts the whole call.
                uri = (baseURI == null ? new URI(locations[i]) : new URI(baseURI).resolve(locations[i])).toString();
            } catch (URISyntaxException err) {
                throw new DynamicError("Invalid schema location " + locations[i], err);
            }
            // The resolver receives the unresolved location and the base URI with a null public
            // ID, so it can match on what the schema wrote.
            LSInput input = resolver.resolveResource(
                    XMLConstants.W3C_XML_SCHEMA_NS_URI, targetNamespace, null, locations[i], baseURI);
            // The computed URI stays the system ID unless the LSInput supplies its own; with a
            // null input the source simply names the URI.
            StreamSource source = new StreamSource(uri);
            if (input != null) {
                if (input.getSystemId() != null) {
                    source.setSystemId(input.getSystemId());
                }
                source.setInputStream(input.getByteStream());
                // String data wins over a character stream, and the byte stream is set as well, so
                // a source may carry both a reader and a stream.
                source.setReader(input.getStringData() != null ?
                        new StringReader(input.getStringData()) : input.getCharacterStream());
            }
            sources[i] = source;
        }
        return sources;
    }
}
