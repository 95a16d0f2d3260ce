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

    /**
     * The value -1 marks a name not yet set; its masked fingerprint would be 0xfffff.
     */
    protected int nameCode = -1;

    protected SchemaComponent target;

    protected SimpleComponentReference() {
    }

    /**
     * The reference starts unresolved; the target is set later by setTarget or tryToResolve.
     */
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
        // Resolution is judged only by a non-null target, so setting a null target makes the
        // reference unresolved again.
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
        // The fingerprint is the low 20 bits of the nameCode; for example nameCode 0x300405 gives
        // fingerprint 0x00405.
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
        // Calling this before resolution is an error rather than a null return, so callers can
        // report the reference itself.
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
        // A reference that is already resolved is left alone, so repeated calls do no lookups.
        if (target==null) {
            // Only element and attribute symbol spaces can be resolved here; any other symbol
            // space fails with IllegalStateException even when the target is unresolved.
            switch (symbolSpace) {
                case 801:   // element declarations
                    // If the lookup yields null the reference stays unresolved, and a later call
                    // will try again.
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
