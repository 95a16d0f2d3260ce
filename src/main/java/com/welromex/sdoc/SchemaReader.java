package com.welromex.sdoc;

import javax.xml.transform.Source;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.JavaPlatform;
import net.sf.saxon.event.CommentStripper;
import net.sf.saxon.event.LocationCopier;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Stripper;
import net.sf.saxon.om.AllElementStripper;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.DocumentImpl;
import net.sf.saxon.tree.TreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The SchemaReader class is responsible for constructing a SchemaDocument,
 * given a Source.
 */

public abstract class SchemaReader {

    // This class is not instantiated

    private SchemaReader() {}

    /**
    * Get the source for a schema document, by invoking the SchemaUriResolver
    */

    public static Source getSource(String baseURI, String schemaLocation,
            PipelineConfiguration pipe, String namespace)
    throws SchemaException {
        try {
            // Wrap the single location so the multi-location resolver call can be used. The
            // resolver may return zero, one or several sources.
            String[] locations = new String[1];
            locations[0] = schemaLocation;
            Source[] sources = pipe.getSchemaURIResolver().resolve(namespace, baseURI, locations);
            // An empty result means the resolver supplied nothing for this location. The caller
            // gets null rather than an exception.
            if (sources.length == 0) {
                return null;
            } else if (sources.length != 1) {
                throw new UnsupportedOperationException(
                        "SchemaURIResolver is currently restricted to return one source " +
                                "for each schemaLocation");
            } else {
                return sources[0];
            }

        } catch (XPathException err) {
            // Resolver failures are rethrown as SchemaException so callers handle one checked
            // exception type.
            throw new SchemaException(err);
        }
    }

    /**
    * Get the sources for a number of schema documents, by invoking the SchemaUriResolver.
    * This gets all the schema documents in a namespace, to allow a complete set to be
    * loaded in a single operation.
    */

    public static Source[] getSources(String baseURI, String[] schemaLocations,
            PipelineConfiguration pipe, String namespace)
    throws SchemaException {
        try {
            // The array is returned as the resolver gave it. Its length is not checked against
            // schemaLocations.
            return pipe.getSchemaURIResolver().resolve(namespace, baseURI, schemaLocations);

        } catch (XPathException err) {
            throw new SchemaException(err);
        }
    }

    /**
    * Construct a schema document from an arbitrary Source
    *
    * @param source contains a representation of a schema document
    * @param pipe identifies the configuration
    * @param schemaManager identifies the schema document cache
    * @param documentElement if known, the structured construct of which the schema
    * should form part; null if not known
    */


    public static SchemaDocument read(Source source, PipelineConfiguration pipe,
                                SchemaDocumentManager schemaManager,
                                SchemaElement documentElement)
    throws SchemaException {

        boolean timing = pipe.getConfiguration().isTiming();

        if (timing) {
            System.err.println("Loading schema document " + source.getSystemId());
        }

        SchemaDocument sdoc = processModule(source, pipe, schemaManager, documentElement);

        // processModule has already rejected a tree with no document element, so this finds an
        // element.
        NodeInfo root = (NodeInfo)sdoc.getDocument().iterateAxis(Axis.CHILD,
                                        NodeKindTest.makeNodeKindTest(Type.ELEMENT)).next();
        if (!(root instanceof XSDSchema)) {
            throw new SchemaException(
                     "Outermost element of schema document must be xs:schema");
        }
        // Set before the two processing phases so that work done during them is recorded against
        // this document's cache entry.
        schemaManager.setPipelineConfiguration(pipe);
        schemaManager.setBeingRead(source.getSystemId());
            // The systemId identifies the entry in the manager's schemaCache that is being built and populated
        // phase 1 processing
        ((XSDSchema)root).processAllAttributes();
        // phase 2 processing
        ((XSDSchema)root).validateSubtree();
        // The document is registered with the manager before the error count is checked, so it is
        // marked as read even when an exception follows.
        schemaManager.markAsRead(source.getSystemId(), (XSDSchema)root);

        // Errors are counted during both phases rather than thrown at the first.
        int errors = ((XSDSchema)root).getErrorCount();
        if (errors>0) {
            String msg;
            if (errors == 1) {
                msg = "One error was";
            } else {
                msg = errors + " errors were";
            }
            throw new SchemaException(msg + " found while processing the schema");
        }
        if (timing) {
            System.err.println("Finished loading schema document " + source.getSystemId());
        }

        return sdoc;

    }

    private static SchemaDocument processModule(Source source, PipelineConfiguration pipe,
                                SchemaDocumentManager schemaManager,
                                SchemaElement documentElement) throws SchemaException {

         // Build the XSDSchema tree

        Stripper stripper = new AllElementStripper();
        // The factory builds the schema element classes, which is what lets the root be tested as
        // XSDSchema later.
        SchemaNodeFactory nodeFactory = new SchemaNodeFactory(pipe, schemaManager, documentElement);

        // Events flow from the comment stripper to the whitespace stripper to this builder. For a
        // NodeInfo source a LocationCopier sits in front of them.
        TreeBuilder builder = new TreeBuilder();
        builder.setPipelineConfiguration(pipe);
        builder.setSystemId(source.getSystemId());
        builder.setNodeFactory(nodeFactory);
        // Line numbers are kept on the tree so that schema errors can report where they occur.
        builder.setLineNumbering(true);

        stripper.setUnderlyingReceiver(builder);

        CommentStripper commentStripper = new CommentStripper();
        commentStripper.setUnderlyingReceiver(stripper);
        ProxyReceiver newreceiver = commentStripper;

        if (source instanceof NodeInfo) {
            // record the correct baseURI in the tree
            String baseURI = ((NodeInfo)source).getBaseURI();
            if (!baseURI.equals(source.getSystemId())) {
                builder.setSystemId(baseURI);
            }
            // record the correct line numbers from the source tree
            LocationCopier copier = new LocationCopier();
            // This replaces the location provider on the caller's own pipeline configuration. The
            // builder is given the pipeline again so it uses the copier.
            pipe.setLocationProvider(copier);
            builder.setPipelineConfiguration(pipe);
            copier.setUnderlyingReceiver(newreceiver);
            newreceiver = copier;
        }

        Configuration config = pipe.getConfiguration();
        DocumentImpl doc;
        try {
            Sender sender = new Sender(pipe);
            AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
            as.setSchemaValidationMode(Validation.PRESERVE);
            // A pooled parser is borrowed only on the Java platform, and only when the source does
            // not already carry its own reader.
            if (config.getPlatform() instanceof JavaPlatform &&
                        as.getXMLReader() == null) {
                XMLReader parser = config.getStyleParser();
                // If this parser works we take responsibility for returning it to the pool
                as.setXMLReader(parser);
                sender.send(as, newreceiver);
                // The parser goes back to the pool only after a send that returned normally.
                config.reuseStyleParser(parser);
            } else {
                sender.send(as, newreceiver);
            }
            doc = (DocumentImpl)builder.getCurrentRoot();
        } catch (XPathException err) {
            // Unwrap to the most specific cause. A SchemaException nested inside a
            // SAXParseException is rethrown unchanged.
            Throwable ex = err.getException();
            if (ex != null) {
                if (ex instanceof SAXParseException) {
                    Exception inner = ((SAXParseException)ex).getException();
                    if (inner != null) {
                        if (inner instanceof SchemaException)
                            throw (SchemaException)inner;
                        // Runtime exceptions get their stack trace printed before being wrapped.
                        if (inner instanceof RuntimeException)
                            inner.printStackTrace();
                        throw new SchemaException(inner);
                    } else {
                        throw new SchemaException("Failed to parse schema document");
                    }
                } else if (ex instanceof SchemaException) {
                    throw (SchemaException)ex;
                } else {
                    throw new SchemaException(ex);
                }
            } else {
                throw new SchemaException(err);
            }
        }
        // A parse can finish without producing any element, and later steps need a document
        // element.
        if (doc.getDocumentElement() == null) {
            throw new SchemaException("Schema document is empty or absent");
        }


        return new SchemaDocument(doc);
    }


}
