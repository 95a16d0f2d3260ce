package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.NodeFactory;
import net.sf.saxon.type.SchemaException;

/**
 * This class acts as a NodeFactory and as such its job is to create
 * nodes, in particular element nodes, when an input document is read.
 * Each SchemaNodeFactory services a single schema file. The SchemaNodeFactory
 * acts as a factory for the XSDSchema objects that come into existence
 * whenever an xs:schema element is found in the source document.
 */
public class SchemaNodeFactory implements NodeFactory {

    private PipelineConfiguration pipe;
    private Configuration config;
    private SchemaDocumentManager manager;

    /**
     * Table containing id values found in the schema file.
     */

    private HashMap idTable = new HashMap(32);

    /**
     * Handed to each xs:schema element this factory creates.
     */
    private SchemaElement referrer;

    /**
     * One factory per schema file; the id table belongs to the factory, so id uniqueness is
     * checked only within one file.
     */
    public SchemaNodeFactory(PipelineConfiguration pipe, SchemaDocumentManager manager, SchemaElement referrer) {
        this.pipe = pipe;
        this.config = pipe.getConfiguration();
        this.manager = manager;
        this.referrer = referrer;
    }

    /**
     * Get the PipelineConfiguration
     */

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Create an element node. This method is part of the Builder interface, so it must be public,
     * but it should only be called by the SAX Parser, from startElement(): it has an implicit
     * contract that no other agent validates the parameters.
     *
     * @param parent             The parent node
     * @param nameCode           The element name
     * @param attlist            The element's attribute list
     * @param namespaces         The namespaces declared for this element
     * @param namespacesUsed     The number of entries of the namespaces array that are used
     * @param locationProvider   Provides the location of the element in the source document
     * @param locationIdentifier Identifies the location of the element in the source document
     * @param sequenceNumber     The sequence number of the node
     */

    public /*@Nullable*/ ElementImpl makeElementNode(NodeInfo parent, int nameCode,
                                                     AttributeCollectionImpl attlist, int[] namespaces, int namespacesUsed,
                                                     LocationProvider locationProvider, int locationIdentifier, int sequenceNumber) {

        String systemId = null;
        // -1 marks an unknown line when there is no location provider; systemId then stays null.
        int lineNumber = -1;
        if (locationProvider!= null) {
        	systemId = locationProvider.getSystemId(locationIdentifier);
        	lineNumber = locationProvider.getLineNumber(locationIdentifier);
        }

        // Dispatch uses the fingerprint, so the prefix used in the source does not affect which
        // class is built.
        int rawFingerprint = nameCode & NamePool.FP_MASK;
        // The parent's fingerprint is needed only to choose among the xs:restriction classes.
        SchemaElement elem = makeXSDElement(rawFingerprint, parent.getFingerprint());
        // Each element keeps this factory so that processId registers its id in this file's table.
        elem.setSchemaNodeFactory(this);
        elem.setNamespaceDeclarations(namespaces, namespacesUsed);
        elem.setLineNumber(lineNumber);

        elem.initialise(nameCode, attlist, parent, systemId, -1, sequenceNumber);

        return elem;
    } // end of makeElementNode()

    private SchemaElement makeXSDElement(int rawFingerprint, int parentFP) {
        // Anything unmatched becomes an UnknownElement, so null is never returned.
        switch (rawFingerprint) {

            case StandardNames.XS_SCHEMA:
                XSDSchema schemaElement = new XSDSchema();
                // Each xs:schema element gets its own PreparedSchema; the configuration must be a
                // SchemaAwareConfiguration, or the cast throws ClassCastException.
                PreparedSchema schemaDetails = new PreparedSchema((SchemaAwareConfiguration)config);
                schemaElement.setSchema(schemaDetails);
                schemaElement.setSchemaDocumentManager(manager);
                schemaElement.setReferrer(referrer);
                return schemaElement;

            case StandardNames.XS_ANNOTATION:
                return new XSDAnnotation();

            case StandardNames.XS_APPINFO:
            case StandardNames.XS_DOCUMENTATION:
                return new XSDDocumentation();

            case StandardNames.XS_ANY_ATTRIBUTE:
                return new XSDAnyAttribute();

            case StandardNames.XS_COMPLEX_TYPE:
                return new XSDComplexType();

            case StandardNames.XS_COMPLEX_CONTENT:
                return new XSDComplexContent();

            case StandardNames.XS_EXTENSION:
                return new XSDExtension();

            case StandardNames.XS_RESTRICTION:
                // Under any parent other than xs:simpleType or xs:simpleContent it is a
                // complex-content restriction.
                if (parentFP == StandardNames.XS_SIMPLE_TYPE) {
                    return new XSDSimpleTypeRestriction();
                } else if (parentFP == StandardNames.XS_SIMPLE_CONTENT) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }

            case StandardNames.XS_ALL:
            case StandardNames.XS_CHOICE:
            case StandardNames.XS_SEQUENCE:
                return new XSDCompositor();

            case StandardNames.XS_ANY:
                return new XSDAny();

            case StandardNames.XS_SIMPLE_TYPE:
                return new XSDSimpleType();

            case StandardNames.XS_SIMPLE_CONTENT:
                return new XSDSimpleContent();

            case StandardNames.XS_UNION:
                return new XSDUnion();

            case StandardNames.XS_LIST:
                return new XSDList();

            case StandardNames.XS_ELEMENT:
                return new XSDElement();

            case StandardNames.XS_KEY:
            case StandardNames.XS_KEYREF:
                return new XSDIdentityConstraint();

            case StandardNames.XS_UNIQUE:
                return new XSDIdentityConstraint();

            case StandardNames.XS_FIELD:
            case StandardNames.XS_SELECTOR:
                return new XSDFieldOrSelector();

            case StandardNames.XS_ATTRIBUTE:
                return new XSDAttribute();

            case StandardNames.XS_ATTRIBUTE_GROUP:
                return new XSDAttributeGroup();

            // facets
            case StandardNames.XS_NOTATION:
            case StandardNames.XS_ENUMERATION:
            case StandardNames.XS_FRACTION_DIGITS:
            case StandardNames.XS_LENGTH:
            case StandardNames.XS_MAX_EXCLUSIVE:
            case StandardNames.XS_MAX_INCLUSIVE:
            case StandardNames.XS_MAX_LENGTH:
            case StandardNames.XS_MIN_EXCLUSIVE:
            case StandardNames.XS_MIN_INCLUSIVE:
            case StandardNames.XS_MIN_LENGTH:
            case StandardNames.XS_PATTERN:
            case StandardNames.XS_TOTAL_DIGITS:
            case StandardNames.XS_WHITE_SPACE:
                return new XSDFacet();

            case StandardNames.XS_notation:
                return new XSDNotation();

            case StandardNames.XS_GROUP:
                return new XSDGroup();

            case StandardNames.XS_INCLUDE:
                return new XSDInclude();

            case StandardNames.XS_IMPORT:
                return new XSDImport();

            case StandardNames.XS_REDEFINE:
                return new XSDRedefine();

            default:
                // Unrecognised names still become nodes in the tree.
                return new UnknownElement();

        }
    }

    /**
     * Register XML Schema id value
     *
     * @param id The id value as written
     * @param elem   The element in which the id appears
     * @return a SchemaException if the id value is not valid or is not unique;
     * otherwise null
     */

    public SchemaException registerId(String id, SchemaElement elem)
    throws SchemaException {
        // Ids must be NCNames. Both failures are returned rather than thrown, and a duplicate
        // leaves the first element registered.
        NameChecker checker = elem.getSchema().getConfiguration().getNameChecker();
        if (!checker.isValidNCName(id)) {
            return new SchemaException("Invalid id value " + Err.wrap(id));
        }
        if (idTable.get(id) != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        }
        idTable.put(id, elem);
        return null;
    }

}
