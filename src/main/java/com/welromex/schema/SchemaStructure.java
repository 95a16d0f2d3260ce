/*
 * Supplies the state shared by every prepared schema component: the owning schema, two independent
 * status codes and a source location. The fixup and validation statuses let the fixup and validate
 * methods of subclasses return early on re-entry and remember a failure. The location fields let
 * each component serve as the SourceLocator of a SchemaException.
 */
package com.welromex.schema;

import java.io.Serializable;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * The common base of the components of a prepared schema. It records the schema to which the
 * component belongs, the progress of its fixup and validation, and the place in the schema
 * document where it was defined, so that a component can stand as the location of a
 * SchemaException.
 */

public abstract class SchemaStructure implements SourceLocator, Serializable {

    /**
     * Set by setSchema; SchemaTypeImpl reads it to reach the schema's name pool when none is set
     * directly.
     */
    private PreparedSchema schema;
    /**
     * Uses the SchemaComponent status codes: UNVALIDATED = not fixed up, VALIDATING = fixup in
     * progress, VALIDATED = fixed up, INVALID = fixup failed
     */
    private int fixupStatus = SchemaComponent.UNVALIDATED;
    /**
     * One of the SchemaComponent status codes: 0 = unvalidated, 2 = validating, 3 = valid,
     * 4 = invalid, 5 = incomplete
     */
    private int validationStatus = SchemaComponent.UNVALIDATED;
    private String systemId;
    /**
     * -1 means the line or column is unknown.
     */
    private int lineNumber = -1;
    private int columnNumber = -1;

    public PreparedSchema getSchema() {
        return schema;
    }

    public void setSchema(PreparedSchema schema) {
        this.schema = schema;
    }

    public int getFixupStatus() {
        return fixupStatus;
    }

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
     * Copy the location of the definition from a locator; a null locator leaves it unchanged.
     */
    public void setLocator(SourceLocator locator) {
        // All three values are copied together, so a locator that knows no column still replaces
        // any earlier column.
        if (locator != null) {
            systemId = locator.getSystemId();
            lineNumber = locator.getLineNumber();
            columnNumber = locator.getColumnNumber();
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Check that the component contains no invalid recursive reference. Most components can hold
     * none, so by default there is nothing to check.
     */
    public void lookForCycles(PreparedSchema schema, Stack visited)
            throws SchemaException, UnresolvedReferenceException {
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        // No public identifier is ever recorded, so this is always null.
        return null;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }
}
