package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Class corresponding to an xs:redefine element in a schema document.
 */

public class XSDRedefine extends SchemaElement {

    private PreparedSchema externalSchema;
    private PreparedSchema redefinedSchema;

    /**
     * Prepare an element for construction. Statically check attributes.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        SchemaNodeFactory factory = getSchemaNodeFactory();
        String schemaLocation;
        allowAttributes(atts, new String[] {"id", "schemaLocation"});
        processId();
        schemaLocation = atts.getValue("", "schemaLocation");
        if (schemaLocation == null) {
            missingAttribute("schemaLocation");
            throw new SchemaException("Processing abandoned");
        }
        String baseURI = getBaseURI();
        PipelineConfiguration pipe = factory.getPipelineConfiguration();
        SchemaDocumentManager sdm = getXSDSchema().getSchemaDocumentManager();
        // Resolve schemaLocation against this element's base URI, so the recursion check below
        // compares the resolved system ID rather than the raw attribute value.
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, null);
        if (sdm.isBeingRead(source.getSystemId())) {
            error("The schema document " + source.getSystemId() + " includes or redefines itself recursively");
            throw new SchemaException("Processing abandoned");
        }

        // This lookup uses the resolved system ID. If a document is already loaded under it,
        // processing of this document stops, as externalSchema stays null.
        if (sdm.getExistingSchemaDocument(source.getSystemId()) != null) {
            error("Saxon can't handle redefinition of a schema document that has already been imported");
            throw new SchemaException("Processing abandoned");
        } else {
            try {
                XSDSchema ss = SchemaReader.read(source, pipe, sdm, this).getXSDSchema();
                externalSchema = ss.getSchema();
            } catch (SchemaException err) {
                // Only I/O failures get an extra message naming the location. The exception is
                // rethrown in every case, so processing of this document stops.
                if (err.getException() instanceof IOException) {
                    error("Failed to process redefined schema document " + schemaLocation);
                }
                throw err;
            }
        }
    }

    /**
     * Get the schema derived from the new version of the document in which the
     * redefinitions are to be evaluated.
     * @return the redefined schema, or null if this element has not yet been validated
     */

    public PreparedSchema getRedefinedSchema() {
        return redefinedSchema;
    }

    public PreparedSchema getExternalSchema() {
        return externalSchema;
    }

    public void validate() throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while(true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String ln = child.getLocalPart();
            // Only these children are permitted inside xs:redefine. Each other child is reported,
            // and the scan continues.
            if (!(ln.equals("annotation") ||
                    ln.equals("attributeGroup") ||
                    ln.equals("complexType") ||
                    ln.equals("group") ||
                    ln.equals("simpleType"))) {
                illegalElement(child);
            }
        }

        // The redefinitions work on a fresh copy, and the external schema is only read from.
        redefinedSchema = new PreparedSchema(externalSchema.getConfiguration());
        externalSchema.copyTo(redefinedSchema);
    }

    public void postValidate() throws SchemaException {
        redefinedSchema.copyTo(getSchema());
    }
}
