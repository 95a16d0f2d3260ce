package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/*
* A ModelGroupDefinition defines the specification of a global model group.
*/

public class ModelGroupDefinition extends Compositor {
	/**
     * Name of the model group
	 */
	private String name = null;

	/**
     * Fingerprint of the group definition
	 */
	private int fingerprint;

	/**
     * If the model group is defined in a redefine, this is the redefined group
	 */
	private ModelGroupDefinition redefinedModelGroupDefinition;

    /**
     * Create a model group definition. For internal use only
     * @param _schema
     * @param loc
     */
	public ModelGroupDefinition (PreparedSchema _schema, SourceLocator loc) {
		setName(null);
		setLocator(loc);
		setSchema(_schema);
	}

    /**
     * Set the name of the group definition
     * @param s
     */
	public void setName(String s) {
		name = s;
	}

    /**
     * Set the redefined group definition (if any)
     * @param grp
     */
	public void setRedefinedModelGroupDefinition(ModelGroupDefinition grp) {
		redefinedModelGroupDefinition = grp;
	}

	/**
     * Get the ModelGroup comprising the content model
     */
	public Compositor getContentModelGroup() {
        // For a named model group, we have already taken from its contents the way
        // we behave as a compositor!
		return this;
	}

    public int getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Get the name of the model group definition
	 *
     * @return the name of the model group definition
	 */

	public String getName() {
		return name;
	}

    /**
     * Determine whether the group can be empty
     */
    public boolean isEmptiable() throws UnresolvedReferenceException {
        if (getMinOccurs()==0) return true;
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle part = (Particle)iter.next();
            if (!part.isEmptiable()) return false;
        }
        return true;
    }

    public void lookForCycles(PreparedSchema schema, Stack stack) throws SchemaException, UnresolvedReferenceException {
        if (stack.contains(this)) {
            String message =
                "The definition of group " + Err.wrap(getSchema().getNamePool().getDisplayName(getFingerprint()))
                    + " is circular";
            // Emptying the content model before throwing means any later traversal of this group
            // finds no particles and cannot follow the cycle again.
            contentModel = new ArrayList(20);
            throw new SchemaException(message, this);
        } else {
            super.lookForCycles(getSchema(), stack);
        }
    }

	/**
	 * Check local validity (if any)
	 *
	 * @param thisPreparedSchema
	 * @throws SchemaException if local validity is not correct
	 */

	public boolean validate(PreparedSchema thisPreparedSchema) throws SchemaException, ValidationException {
        switch (getValidationStatus()) {
            case VALIDATING:
                return true;
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            default: {
                // Mark the group as in progress before the checks, because checking its content
                // may lead back to this group.
                setValidationStatus(VALIDATING);
                // the super class of a model group is a compositor

                Compositor grp = getContentModelGroup();
                if (grp == null) {
                        thisPreparedSchema.error("The group should contain 'all' or 'sequence' or 'choice'", this);
                        setValidationStatus(INVALID);
                        return false;
                }

                // This check applies only to a group defined in a redefine. The new group must be
                // a valid restriction of the group it replaces.
                boolean ok = true;
                if (redefinedModelGroupDefinition != null) {

                    // check that the redefined group definition is valid and satisfies the
                    // derivation conditions

                    // Create a fake complexType containing the group, and check that it is valid
                    TypeReference base = new TypeReference(StandardNames.XS_ANY_TYPE, getSchema(), this);
                    base.setTarget(AnyType.getInstance());
                    UserComplexType derivedType = new UserComplexType(thisPreparedSchema, this);
                    derivedType.setParticle(this);
                    derivedType.setBaseTypeReference(base);
                    derivedType.validate(thisPreparedSchema);

                    // Now do the same for the group that is redefined
                    UserComplexType baseType = new UserComplexType(thisPreparedSchema, redefinedModelGroupDefinition);
                    baseType.setParticle(redefinedModelGroupDefinition);
                    baseType.setBaseTypeReference(base);
                    baseType.validate(thisPreparedSchema);

                    // Now ask whether the compiled content model of the first type satisfies the
                    // rules for restriction of the second

                    String reason = baseType.subsumes(derivedType);

                    if (reason != null) {
                        thisPreparedSchema.error("Group " + getName() +
                                " is not a valid restriction of the group that it redefines. " + reason, this);
                        ok = false;
                    }
                }

                // Then, apply the remaining checks in Compositor

                boolean valid = super.validate(thisPreparedSchema) & ok;
                setValidationStatus(valid ? VALIDATED : INVALID);
                return valid;
            }
        }
	}



    /**
     * Test whether the given group definition is the same as this one; used when checking whether groups
     * in a redefine are consistent. The definition of "same" is not necessarily strong enough to guarantee
     * the Schema component constraints dealing with cycles in group definitions, but it's close.
     * @param group the other group definition, which is compared with this one
     * @return true if the two group definitions are the same
     */

    public boolean isSameGroup(ModelGroupDefinition group) {
        if (this==group) return true;
        return (
            getFingerprint()==group.getFingerprint() &&
            getLineNumber()==group.getLineNumber() &&
            getColumnNumber()==group.getColumnNumber() &&
            getSystemId().equals(group.getSystemId())
        );
    }
}
