package com.welromex.schema;

import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An UnresolvedReferenceException is an exception raised when a forward
 * reference to a schema component cannot be resolved.
 */

public class UnresolvedReferenceExceptionImpl extends UnresolvedReferenceException {

    private ComponentReference reference;

    /**
     * Create the exception object.
     * @param reference The ComponentReference object containing the unresolved reference.
     */

    public UnresolvedReferenceExceptionImpl(ComponentReference reference) {
        super("Unresolved reference to schema component");
        this.reference = reference;
    }

    /**
     * Get the ComponentReference object that has not been resolved
     */

    public ComponentReference getComponentReference() {
        return reference;
    }

    /**
     * Get a message explaining the nature of this exception
     */

    public String getMessage() {
        String spaceName = SymbolSpace.getSymbolSpaceName(reference.getSymbolSpace());
        String name = reference.getSchema().getNamePool().getClarkName(reference.getFingerprint());
        return "The schema contains an unresolved reference to " + spaceName + ' ' + name +
                " at line " + reference.getLineNumber() + " in " + reference.getSystemId();
    }
}
