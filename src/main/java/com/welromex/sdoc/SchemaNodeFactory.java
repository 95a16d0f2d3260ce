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
        // Case values are name-pool fingerprints; anything unmatched becomes an UnknownElement, so
        // null is never returned.
        switch (rawFingerprint) {

            case 620: // xs:schema
                XSDSchema schemaElement = new XSDSchema();
                // Each xs:schema element gets its own PreparedSchema; the configuration must be a
                // SchemaAwareConfiguration, or the cast throws ClassCastException.
                PreparedSchema schemaDetails = new PreparedSchema((SchemaAwareConfiguration)config);
                schemaElement.setSchema(schemaDetails);
                schemaElement.setSchemaDocumentManager(manager);
                schemaElement.setReferrer(referrer);
                return schemaElement;

            case 583: // xs:annotation
                return new XSDAnnotation();

            case 586: // xs:appinfo
            case 594: // xs:documentation
                return new XSDDocumentation();

            case 585: // xs:anyAttribute
                return new XSDAnyAttribute();

            case 593: // xs:complexType
                return new XSDComplexType();

            case 592: // xs:complexContent
                return new XSDComplexContent();

            case 597: // xs:extension
                return new XSDExtension();

            case 619: // xs:restriction
                // 625 and 624 are the values the cases below map to XSDSimpleType and
                // XSDSimpleContent; any other parent gives the complex-content restriction.
                if (parentFP == 625) {
                    return new XSDSimpleTypeRestriction();
                } else if (parentFP == 624) {
                    return new XSDSimpleContentRestriction();
                } else {
                    return new XSDComplexContentRestriction();
                }

            case 582: // xs:all
            case 589: // xs:choice
            case 623: // xs:sequence
                return new XSDCompositor();

            case 584: // xs:any
                return new XSDAny();

            case 625: // xs:simpleType
                return new XSDSimpleType();

            case 624: // xs:simpleContent
                return new XSDSimpleContent();

            case 627: // xs:union
                return new XSDUnion();

            case 607: // xs:list
                return new XSDList();

            case 595: // xs:element
                return new XSDElement();

            case 604: // xs:key
            case 605: // xs:keyref
                return new XSDIdentityConstraint();

            case 628: // xs:unique
                return new XSDIdentityConstraint();

            case 598: // xs:field
            case 622: // xs:selector
                return new XSDFieldOrSelector();

            case 587: // xs:attribute
                return new XSDAttribute();

            case 588: // xs:attributeGroup
                return new XSDAttributeGroup();

            // facets
            case 531:
            case 596:
            case 599:
            case 606:
            case 608:
            case 609:
            case 612:
            case 613:
            case 614:
            case 615:
            case 617:
            case 626:
            case 629:
                return new XSDFacet();

            case 616: // xs:notation
                return new XSDNotation();

            case 600: // xs:group
                return new XSDGroup();

            case 603: // xs:include
                return new XSDInclude();

            case 602: // xs:import
                return new XSDImport();

            case 618: // xs:redefine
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
        if ((SchemaElement) idTable.get(id) != null) {
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        }
        idTable.put(id, elem);
        return null;
    }

}
