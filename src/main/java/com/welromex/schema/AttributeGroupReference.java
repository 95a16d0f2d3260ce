package com.welromex.schema;

import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
* A reference to an attribute group; in addition it can supply the Attribute Wildcard
* associated with the attribute group, if any. This is an
* intersection of all wildcards defined in the contained xs:anyAttribute, and those in any
* referenced attribute groups.
*
*/

public final class AttributeGroupReference extends SchemaStructure implements ComponentReference, UserSchemaComponent {

    private int fingerprint;
    private AttributeGroupDecl target;

    public AttributeGroupReference(PreparedSchema schema, int fingerprint) {
        setSchema(schema);
        setFingerprint(fingerprint);
    }

    public boolean isResolved() {
        return target != null;
    }

    public int getSymbolSpace() {
        return 805;
    }

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    /**
        * Get the attribute wildcard associated with this particular attributeGroup
        * @return the attribute wildcard defined in the xs:anyAttribute child of this attribute group (and in those of
        * inherited attribute groups; null if none is defined
        */

       public AttributeWildcard getAttributeWildcard(PreparedSchema schema) throws UnresolvedReferenceException {
           tryToResolve(schema);
           if (!isResolved()) {
               throw new UnresolvedReferenceExceptionImpl(this);
           } else {
            return target.getAttributeWildcard(schema);
           }
       }


    /**
     * Fix up the attributeGroup reference; okay even if already done
     */

    public boolean fixup(PreparedSchema schema) throws SchemaException {
        AttributeGroupDecl agd = (AttributeGroupDecl)schema.validateReference(this);
        if (agd == null) {
            setFixupStatus(INVALID);
            return false;
        }
        Stack stack = new Stack();
        lookForCycles(schema, stack);
        setFixupStatus(VALIDATED);
        setValidationStatus(VALIDATED);
        return true;
    }


    /**
     * Validate the reference to the attribute group
     * @throws net.sf.saxon.type.SchemaException if a static error is encountered
     */

    public boolean validate(PreparedSchema schema) throws SchemaException {
        if (getFixupStatus() == UNVALIDATED) {
            if (fixup(schema)) {
                setFixupStatus(VALIDATED);
                setValidationStatus(VALIDATED);
                return true;
            } else {
                setFixupStatus(INVALID);
                setValidationStatus(INVALID);
                return false;
            }
        } else if (getFixupStatus() == INVALID) {
            setValidationStatus(INVALID);
            return false;
        }
        setValidationStatus(VALIDATED);
        return true;
    }

    /**
     * Determine whether this attributeGroup is defined recursively, that is, whether it's definition contains a reference
     * to itself
     * @param schema the schema being checked
     * @param stack a stack holding the attribute group components already visited
     * @throws net.sf.saxon.type.SchemaException if this reference is invalid for any reason
     */

    public void lookForCycles(PreparedSchema schema, Stack stack) throws SchemaException {
        try {
            if (stack.contains(this)) {
                throw new SchemaException("The definition of attribute group " +
                        Err.wrap(getSchema().getNamePool().getDisplayName(getFingerprint())) + " is circular");
            }

            int name = getFingerprint();
            if (name == -1) return;
            AttributeGroupDecl agd;
            // A name with no group declared ends the search quietly; the missing group is reported
            // by fixup instead.
            agd = schema.getAttributeGroup(name);
            if (agd != null) {
                stack.push(this);
                agd.lookForCycles(schema, stack);
                stack.pop();
            }
        } catch (SchemaException err) {
            setFingerprint(-1);   // to prevent looking for cycles more than once
            throw err;
        }
    }

    public void tryToResolve(PreparedSchema schema) {
        if (schema == null) schema = getSchema();
        if (target == null) {
            target = schema.getAttributeGroup(getFingerprint());
        }
    }

    /**
     * Get the declaration that the reference resolves to. This will always be an
     * AttributeGroupDecl.
     * @return the SchemaComponent that this reference points to
     * @throws UnresolvedReferenceExceptionImpl if the reference has not been resolved
     */
    public SchemaComponent getTarget() {
        if (!isResolved()) {
            throw new UnresolvedReferenceExceptionImpl(this);
        } else {
            return target;
        }
    }
}
