package com.welromex.sdoc;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

/**
 * This class provides the methods needed to resolve imported or included schema documents.
 * If a schema for the target namespace is already known, no documents are returned.
 * Otherwise each location is resolved first by the registered user URIResolver (if any);
 * if this returns null, the system URI resolver of the Configuration is used.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    private SchemaAwareConfiguration config;

    public StandardSchemaResolver(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations)
    throws XPathException {
        try {
            // When a schema for the namespace is already loaded, nothing is returned, so no
            // document is read again.
            if (config.getSchema(targetNamespace) != null) {
                return EMPTY_SOURCE_ARRAY;
            }
            URIResolver user = config.getURIResolver();
            // One entry per location, in the same order as the locations.
            Source[] schemaDocs = new Source[locations.length];
            for (int i=0; i<locations.length; i++) {
                // The user resolver is tried first; a null result falls back to the system
                // resolver.
                if (user != null) {
                    schemaDocs[i] = user.resolve(locations[i], baseURI);
                }
                if (schemaDocs[i] == null) {
                    schemaDocs[i] = config.getSystemURIResolver().resolve(locations[i], baseURI);
                }
            }
            return schemaDocs;
        } catch (TransformerException err) {
            // Resolver failures are rethrown as XPathException.
            throw DynamicError.makeDynamicError(err);
        }
    }

    /**
     * Sharing one instance is harmless because a zero-length array cannot be changed.
     */
    private static final StreamSource[] EMPTY_SOURCE_ARRAY = new StreamSource[0];
}
