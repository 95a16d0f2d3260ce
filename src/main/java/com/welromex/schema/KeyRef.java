package com.welromex.schema;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
* A KeyRef object represents a keyref construct in the schema (xsd:keyref).<br>
* This is an identity constraint that defines values that must match a value
* in a key or uniqueness constraint defined in scope. The identity constraint
* "refers" to the key and its values are matched against the values of the
* key.
 */
public class KeyRef extends IdentityConstraint implements ComponentReference {

    private int referFingerprint;
    private IdentityConstraint target;

    /**
     * Create a key reference with the given name, referring to the constraint with the given fingerprint
     *
     * @throws net.sf.saxon.type.SchemaException
     */
    public KeyRef( String name, int refer ) throws SchemaException {
        super(name);
        setReferFingerprint(refer);
    }

    /**
     * Get the referred uniqueness or key fingerprint
     */
    public int getReferFingerprint() {
        return referFingerprint;
    }

    /**
     * Set the fingerprint of the referred uniqueness or key IdentityConstraint
     * which this KeyRef is defined to refer to.
     */

    public void setReferFingerprint(int referFingerprint) {
        this.referFingerprint = referFingerprint;
    }

    public void tryToResolve(PreparedSchema schema) {
        target = getSchema().getIdentityConstraint(referFingerprint);
    }

    public boolean isResolved()  {
        return target != null;
    }

    /**
     * Get the referenced schema component.
     *
     * @return the schema component to which this component refers.
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     *          if the component has not yet been
     *          bound to its target
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target==null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Get the symbolic "symbol space" to which the fingerprint refers. Possible values are attributeUse, attributeGroup
     * elementDecl, typeDecl, groupDecl.
     *
     * @return the symbol space
     */

    public int getSymbolSpace() {
        return 807;
    }


    /**
     * Bind references to the Constraint
     * @param schema
     * @throws net.sf.saxon.type.SchemaException
     */

    public boolean fixup(PreparedSchema schema) throws SchemaException {
        // Work is done only from UNVALIDATED. VALIDATING is set first, so a call that re-enters
        // while this one runs skips to VALIDATED instead of looping.
        if (getFixupStatus() == UNVALIDATED) {
            setFixupStatus(VALIDATING);
            IdentityConstraint referredConstraint =
                    (IdentityConstraint) schema.validateReference(this);

            if (referredConstraint == null) {
                setFixupStatus(INVALID);
                return false;
            } else if (referredConstraint instanceof KeyRef) {
                schema.error("The key reference " + Err.wrap(getSchema().getNamePool().getDisplayName(referFingerprint))
                    + " refers to a key reference, not to a key or unique constraint", this);
                target = null;
                setFixupStatus(INVALID);
                return false;
            } else {
                referredConstraint.fixup(schema);
            }
        }
        setFixupStatus(VALIDATED);
        return true;
    }


    /**
     * Verify the 'refer' attribute has a referred constraint.
     *
     * @param schema The schema for which this key is being validated.
     * @throws net.sf.saxon.type.SchemaException
     */
    public boolean validate(PreparedSchema schema) throws SchemaException {
        boolean ok = super.validate(schema);

        tryToResolve(schema);

        if (target==null) {
            schema.error("Identity constraint " +
                Err.wrap(getSchema().getNamePool().getDisplayName(referFingerprint))
                + " is referenced, but has not been declared", this);
            ok = false;
        } else if ( target instanceof KeyRef ) {
            schema.error("The key reference " +
                Err.wrap(getSchema().getNamePool().getDisplayName(referFingerprint))
                + " refers to a key reference, not to a key or unique constraint", this);
            ok = false;

        } else if ( getFields().size() != target.getFields().size() ) {
            schema.error("The key reference " +
                Err.wrap(getSchema().getNamePool().getDisplayName(referFingerprint))
                + " has a different number of fields from the identity constraint that it references", this);
            ok = false;
        }
        return ok;
    }

}
