/*
 * Handles an xs:include by reading the schema document named by schemaLocation, resolved against
 * this element's base URI, and keeping the resulting PreparedSchema. A document already read with
 * the same target namespace is reused rather than read again. A document that is still being read
 * is treated as a recursive include.
 */
package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;

import javax.xml.transform.Source;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

public class XSDInclude extends AnnotationParent {

    private PreparedSchema includedSchema;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "schemaLocation"});
        processId();

        String location = atts.getValue("", "schemaLocation");
        if(location == null) {
            missingAttribute("schemaLocation");
            return;
        }

        XSDSchema schema = getXSDSchema();
        SchemaDocumentManager schemaDocumentManager = schema.getSchemaDocumentManager();
        String baseUrl = getBaseURI();
        Source src = SchemaReader.getSource(baseUrl, location, schemaDocumentManager.getPipelineConfiguration(), null);

        // Reuse applies only when the earlier document has the same target namespace as the
        // including schema; otherwise the document is read again.
        XSDSchema existingSchema = schemaDocumentManager.getExistingSchemaDocument(src.getSystemId());
        if(existingSchema != null && existingSchema.getTargetNamespace().equals(schema.getTargetNamespace())) {
            // Avoid reading a schema twice
            includedSchema = existingSchema.getSchema();

        } else if(schemaDocumentManager.isBeingRead(src.getSystemId())) {
            // In this case includedSchema stays null.
            warning("Module " + src.getSystemId() + " includes itself recursively");

        } else {

            // Read the included schema
            try {

                SchemaNodeFactory schemaNodeFactory = getSchemaNodeFactory();
                SchemaDocument target = SchemaReader.read(src, schemaNodeFactory.getPipelineConfiguration(),
                        schemaDocumentManager, this);
                XSDSchema targetSchema = target.getXSDSchema();
                targetSchema.setReferrer(this);
                includedSchema = targetSchema.getSchema();
                // Recorded by system id, so a later include of the same location is caught by the
                // reuse check above.
                schemaDocumentManager.markAsRead(src.getSystemId(), targetSchema);
            } catch (SchemaException err) {
                // The failure is reported and then rethrown to the caller.
                error("Failed to process included schema document " + location);
                throw err;
            }
        }
    }

    public PreparedSchema getIncludedSchema() {
        return includedSchema;
    }
}
