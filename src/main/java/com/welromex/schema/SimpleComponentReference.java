package com.welromex.schema;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference to a schema component within a prepared schema, or a reference to another prepared
 * schema component. It provides methods to resolve the reference in two ways: either synchronously
 * (at the time of calling), or later when the target of the reference has been defined. 
 */

public class SimpleComponentReference extends SchemaStructure implements
        ComponentReference {

    protected int symbolSpace;

    protected int nameCode = -1;

    protected SchemaComponent target;

    protected SimpleComponentReference() {
    }

    public SimpleComponentReference(int symbolSpace, int nameCode, PreparedSchema schema) {
        this.symbolSpace = symbolSpace;
        this.nameCode = nameCode;
        setSchema(schema);
    }

    /**
     * Determine whether the reference has been resolved
     * @return true if the reference has been resolved
     */

    public boolean isResolved() {
        return target!=null;
    }

    /**
     * Set the nameCode associated with the referenced component
     * @param nameCode the nameCode
     */

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
    }


    /**
     * Get the fingerprint of the name associated with this reference.
     * @return the fingerprint
     */

    public int getFingerprint() {
        return (nameCode & NamePool.FP_MASK);
    }

    public int getNameCode() {
        return nameCode;
    }


    /**
     * Get the symbol space of the target of this reference.
     * @return the symbol space
     */

    public int getSymbolSpace() {
        return symbolSpace;
    }

    /**
     * Get the target of the reference - that is, the referenced schema component,
     * provided this has already been loaded into the schema.
     * @return the referenced schema component (unless the reference has not yet been resolved)
     * @throws UnresolvedReferenceException if the target has not yet been resolved
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Set the target of the reference (that is, the referenced schema component)
     * @param component the target of the reference
     */

    public void setTarget(SchemaComponent component) {
        this.target = component;
    }

    /**
    * Synchronous resolution (in cases where resolution is expected to succeed immediately)
    */

    public void tryToResolve(PreparedSchema schema) {
        if (target==null) {
            switch (symbolSpace) {
                case 801:   // element declarations
                    target = schema.getElementDecl(getFingerprint());
                    break;
                case 802:   // attribute declarations
                    target = schema.getAttributeDecl(getFingerprint());
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

}
