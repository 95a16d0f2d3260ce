package com.welromex.sdoc;

import com.welromex.schema.PreparedSchema;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;

/**
 * A SchemaDocument represents a document containing a top-level xs:schema
 * element.
 */

public class SchemaDocument {

    private DocumentInfo document;

    /**
     * Create a Schema document
     *
     * @param document The document node representing the Schema document to be processed
     */

    public SchemaDocument(DocumentInfo document) {
        this.document = document;
    }

    /**
     * Get the root document node of this Schema document
     *
     * @return the root document node
     */

    public DocumentInfo getDocument() {
        return document;
    }

    /**
     * Get the XSDSchema object representing the xs:schema element appearing within this
     * document.
     */

    public XSDSchema getXSDSchema() {
        // Takes the first element child of the document node; the cast assumes it was built as an
        // XSDSchema, and the result is null when there is no element child.
        return (XSDSchema)document.iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT)).next();
    }

    /**
	 * Validate the contents of the schema document.
	 * @param listener ErrorListener to be notified of any errors detected
	 * @return a PreparedSchema giving access to information about the content of the schema
	 * @throws SchemaException if errors were found or the schema is invalid
	 */
	public PreparedSchema validate(ErrorListener listener) throws SchemaException {
		XSDSchema schemaElement = getXSDSchema();
		PreparedSchema schema = schemaElement.getSchema();
		int errorCount = schemaElement.getErrorCount();
		// Errors counted while the tree was built stop processing here, before whole-schema checks
		// run.
		if (errorCount > 0) {
			String them = (errorCount==1 ? "One error was" : errorCount + " errors were");
			throw new SchemaException(them + " found while processing the schema");
		}
		boolean ok;
		try {
			ok = schema.validate(listener);
		} catch (ValidationException e) {
			// A ValidationException is reported through the schema and then handled like any other
			// failed validation.
			schema.error(e.getMessage(), e.getLocator());
			ok = false;
		}
		if (!ok) {
			throw new SchemaException("The schema is invalid");
		}
		return schema;
	}
}
