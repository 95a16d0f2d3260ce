package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaReference;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.type.SchemaException;

public class XSDImport extends AnnotationParent {

    /**
     * An XSDImport element represents the <xs:import> declaration in the schema source document
     */

    private PreparedSchema importedSchema;

    public void prepareAttributes() throws SchemaException {

        // Only allowed attributes are id, namespace, and schemaLocation

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "namespace", "schemaLocation"});
        processId();

        String schemaLocation = atts.getValue("", "schemaLocation");
        String namespace = atts.getValue("", "namespace");

        // nothing to import if neither attribute is present, unless this schema has no target
        // namespace (an error reported below) or a no-namespace schema is already registered
        if(schemaLocation == null && namespace == null && getXSDSchema().getTargetNamespace().length() != 0
                && getConfiguration().getSchema("") == null) {
            // Nothing is read, and importedSchema stays null.
            return;
        }

        XSDSchema schema = getXSDSchema();
        DocumentInfo rootNode = schema.getDocumentRoot();
        SchemaDocumentManager schemaDocumentManager = schema.getSchemaDocumentManager();

        if (namespace == null) {
            namespace = "";     // the namespace attribute must be an absolute URI, except that this can also be a null string.
        }
        String baseUrl = getBaseURI();
        Source schemaSource = null;
        if(schemaLocation != null) {
            schemaSource = SchemaReader.getSource(baseUrl, schemaLocation, schemaDocumentManager.getPipelineConfiguration(), namespace);
        }

        //  Constraints on xs:import Schema Components

        if (namespace.equals(schema.getTargetNamespace())) {
            // The check uses the namespace after an absent attribute has become "". So a
            // no-namespace import inside a schema without a target namespace is rejected.
            error(
                    "The 'namespace' attribute in the 'import' element cannot be the same as the 'targetNamespace' of the containing schema");
            return;
        }

        // If the schema document at this location is currently being read, do nothing

        if (schemaSource != null) {
            // Returning here stops cycles between documents that import each other; importedSchema
            // is left unset.
            if(schemaDocumentManager.isBeingRead(schemaSource.getSystemId())) {
                return;
            }

            // See if we have already imported a schema document with this location, and substitute in the details if we are
            XSDSchema importedSchemaDocument = schemaDocumentManager.getExistingSchemaDocument(schemaSource.getSystemId());
            // A document that was already read supplies the schema, but processing still continues
            // with the configuration lookup below.
            if (importedSchemaDocument != null) {
                importedSchema = importedSchemaDocument.getSchema();
            }
        }

        /*
          If a schema for this namespace is already registered with the configuration, use it;
          a surrogate schema is ignored
        */

        Object schemaRef = rootNode.getConfiguration().getSchema(namespace);
        if (schemaRef != null) {
            // A surrogate registration ends processing, leaving importedSchema as set above (null
            // if no earlier document was found).
            if (schemaRef instanceof SchemaAwareConfiguration.SurrogateSchema) {
                return;
            }
            importedSchema = ((SchemaReference)schemaRef).getPreparedSchema();
            return;
        }

        // With no location and no registered schema there is nothing to read.
        if (schemaLocation == null) {
            error("Cannot locate a schema for namespace " + namespace);
            return;
        }


        // Read the imported schema
        SchemaDocument target = null;
        try {
            SchemaNodeFactory schemaNodeFactory = getSchemaNodeFactory();
            target = SchemaReader.read(schemaSource, schemaNodeFactory.getPipelineConfiguration(), schemaDocumentManager, null);
            importedSchema = target.getXSDSchema().getSchema();
        } catch (SchemaException err) {
            // Only I/O failures are rethrown. Other failures become a warning and leave target
            // null, which is then rejected as invalid below.
            if (err.getException() instanceof IOException) {
                error("Failed to process imported schema document " + schemaLocation);
                throw err;

            } else {
                warning("xsd:import failed: " + err.getMessage());
            }
        }
        // There may be compile-time errors in the schema document; if so there is no point
        // in going on.

        boolean valid = true;
        if(target == null) {
            // reading the schema document failed
            valid = false;
        } else if(target.getXSDSchema().getErrorCount() != 0) {
            valid = false;
        }

        // The imported schema is removed from the configuration so that it is not found
        // to satisfy further imports.

        SchemaAwareConfiguration conf = (SchemaAwareConfiguration)rootNode.getConfiguration();
        // Removed before the validity check, so it happens even when the exception below is
        // thrown.
        conf.removeSchema(namespace);
        if(!valid) {
            throw new SchemaException("Imported schema is invalid");
        }

        if(schema.getTargetNamespace().equals(importedSchema.getTargetNamespace())) {
            error("The targetNamespace of the imported schema must not be the same as the targetNamespace of the importing schema");
        }

        if(!namespace.equals(importedSchema.getTargetNamespace())) {
            error("The namespace attribute in xs:import differs from the targetNamespace of the imported schema");
        }

        importedSchema.setSchemaLocation(schemaLocation);
        try {
            // Registered again only after the namespace checks. Errors reported by those checks do
            // not prevent this.
            conf.addSchema(new SchemaReference(importedSchema));
        } catch(TransformerConfigurationException err) {
            // this can never happen
            throw new AssertionError(err);
        }
    }


    /**
     * Get the schema that this import refers to
     *
     * @return the prepared schema which was read by this import
     */

    public PreparedSchema getImportedSchema() {
        return importedSchema;
    }

    /**
     * Get the target namespace of the schema being imported
     *
     * @return the namespace specified in the namespace= attribute in the import element. A zero-length
     * string is returned if the attribute is absent.
     */

    public String getTargetNamespace() {
        String targetNamespace = getAttributeList().getValue("", "namespace");
        return (targetNamespace == null ? "" : targetNamespace);
    }
}
