package com.welromex.schema;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.BuiltInSchemaFactory;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A TypeReference is an object held within a prepared schema that serves to represent a reference
 * to a schema type definition from the point of view of the prepared schema. 
 */

public class TypeReference extends SchemaStructure implements ComponentReference  {

    private int fingerprint;
    private SchemaType target;

    /**
     * Create a reference to a named schema component (as yet unresolved). The reference will be bound
     * to the schema during fix-up
     * @param fingerprint  The fingerprint of the name of the schema component
     * @param schema       The schema in which the component is expected to be found (it may
     *                     not be part of the same namespace).
     * @param locator      The position in the source where the reference appears (may be null)
     */

    public TypeReference(int fingerprint, PreparedSchema schema, SourceLocator locator) {
        this.fingerprint = fingerprint;
        if (locator!=null) {
            setLocator(locator);
        }
        // fingerprints below 1024 denote built-in types, which are resolved immediately
        if (fingerprint < 1024) {
            setTarget(BuiltInSchemaFactory.getSchemaType(fingerprint));
        }
        setSchema(schema);
    }

    /**
     * Determine whether the reference has been resolved
     * @return true if the reference has been resolved
     */

    public boolean isResolved() {
        return target!=null;
    }

    public void setTarget(SchemaType type) {
        this.target = type;
    }


    /**
     * Get the fingerprint of the name of the type whose reference is required
     */


        public int getFingerprint() {
            return fingerprint;
        }

    /**
     * Determine the symbol space in which the name of the schema component is defined
     *
     * @return the symbol space within which the schema component is defined. This is always
     *         the symbol space for types.
     */

        public int getSymbolSpace() {
            return 803;
        }

    /**
     * Get the target of the reference - that is, the referenced schema component,
     * provided this has already been loaded into the schema.
     *
     * @return the referenced schema component (unless the reference has not yet been resolved)
     * @throws com.welromex.schema.UnresolvedReferenceExceptionImpl
     *          if the target has not yet been resolved
     */

        public SchemaComponent getTarget() throws UnresolvedReferenceException {
            if (target == null) {
                throw new UnresolvedReferenceExceptionImpl(this);
            }
            return target;
        }

    /**
     * Try to resolve the reference at the time it is first created. This will only be possible if the target
     * of the reference has already been registered in the schema.
     *
     * @param schema The prepared schema in which the reference is to be resolved; if null,
     *               the schema of this reference is used
     */

        public void tryToResolve(PreparedSchema schema) {
            if (target != null) {
                return;
            }
            if (schema ==null) {
                schema = getSchema();
            }
            target = schema.getType(getFingerprint());
        }

	public void lookForCycles(PreparedSchema schema, Stack visited) throws SchemaException {
		// no cycle checking is performed for type references
	}


}
