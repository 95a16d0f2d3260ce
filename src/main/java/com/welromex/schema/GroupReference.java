package com.welromex.schema;

import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
* A GroupReference object represents a reference to a model group: in effect, it
* is a Term in the content model, that refers to a ModelGroupDefinition.
* <p>
* Most operations are delegated to the ModelGroupDefinition that it references.
 */
public class GroupReference extends AbstractParticle implements ComponentReference, UserSchemaComponent {

    private int fingerprint;
    private ModelGroupDefinition target;    // points to the ModelGroupDefinition to which this ModelGroupReference refers

    public GroupReference(PreparedSchema schema, SourceLocator locator) {
        setLocator(locator);
        setSchema(schema);
     }

    /**
     * Ask whether the reference to the external component has been resolved. (If so, the
     * component is available using {@link #getTarget}).
     *
     * @return true if the ComponentReference has been successfully tied to its target.
     */

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Get the referenced model group definition.
     *
     * @return the required component
     * @throws net.sf.saxon.type.UnresolvedReferenceException
     */

    public ModelGroupDefinition getGroup() throws UnresolvedReferenceException {
        return ((ModelGroupDefinition)getTarget());
    }

    /**
     * Set the fingerprint of the group that this GroupReference references.
     */

    public void setFingerprint(int fp) {
        fingerprint = fp;
    }

    /**
     * Get the fingerprint of the group that this GroupReference references.
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the symbolic "symbol space" to which the fingerprint refers. Possible values are attributeUse, attributeGroup
     * elementDecl, typeDecl, groupDecl.
     *
     * @return the symbol space
     */

    public int getSymbolSpace() {
        return 804;
    }

    /**
     * Determine whether this element is emptiable (that is, whether it allows an empty sequence of subelements)
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        if (getMinOccurs()==0) {
            return true;
        } else {
            return getGroup().isEmptiable();
        }
    }




    /**
     * Fixup the reference to the referenced schema component
     *
     * @param schema The containing schema document
     */

    public boolean fixup(PreparedSchema schema) throws SchemaException {

        // ensure that the reference can be resolved
        if (schema.validateReference(this) == null) {
            setFixupStatus(INVALID);
            return false;
        } else {
            // detect circularities
            lookForCycles(schema, new Stack());
            setFixupStatus(VALIDATED);
            return true;
        }
    }

    /**
     * Detect circular definitions
     */

    public void lookForCycles(PreparedSchema schema, Stack chain) throws SchemaException, UnresolvedReferenceException {
        if (chain.contains(this)) {
            String name = getSchema().getNamePool().getDisplayName(getFingerprint());
            String message = "The definition of group " + Err.wrap(name) + " is circular";
            throw new SchemaException(message);
        }
        tryToResolve(schema);
        if (isResolved()) {
            getGroup().lookForCycles(schema, chain);
        }
    }


    /**
     * Get the target of the relationship
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        if (target == null) {
            throw new UnresolvedReferenceExceptionImpl(this);
        }
        return target;
    }

    /**
     * Resolve the component
     */

    public void tryToResolve(PreparedSchema schema) {
        if (target == null) {
            target = schema.getGroup(getFingerprint());
        }
    }

    /**
     * Get the type of the elements that can match a particle.
     * @param fingerprint the fingerprint of the element name
     * @return the type of the elements that can match this particle. If no elements can match
     * the particle, return null. Return AnySimpleType if there is no defined type. For an element
     * wildcard, return AnyType.
     */

    public SchemaType getElementParticleType(int fingerprint) {
        return getGroup().getElementParticleType(fingerprint);
    }

    /**
     * Get the cardinality of an element particle (within its containing model group)
     * @param fingerprint the fingerprint of the element name
     * @return the cardinality of this element within the containing particle. This method may be called for all elements, but
     * will only be called while validating an element-only content model.
     */

    public int getElementParticleCardinality(int fingerprint)
            throws SchemaException, ValidationException {
        return getGroup().getElementParticleCardinality(fingerprint);
    }

    /**
     * Validate the particle, by validating the referenced group definition.
     *
     * @param schema The containing schema document
     * @throws net.sf.saxon.type.SchemaException if the content model is invalid
     * @throws net.sf.saxon.type.ValidationException
     * @return true if validation is successful
     */

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {
        switch (getValidationStatus()) {
            case VALIDATING:
                return false;
            case VALIDATED:
                return true;
            case INVALID:
                return false;
            default:
                ModelGroupDefinition group = (ModelGroupDefinition)schema.validateReference(this);
                // Only an unresolved reference records a status here. A successful group
                // validation leaves the status unset, so later calls validate the group again.
                if (isResolved()) {
                    return group.validate(schema);
                } else {
                    setValidationStatus(INVALID);
                    return false;
                }
        }
    }

    /**
     * Throws UnresolvedReferenceException if the reference is unresolved.
     */
    public void compile(PreparedSchema schema, UserComplexType parent) throws SchemaException, ValidationException {
        ((ModelGroupDefinition)getTarget()).compile(schema, parent);
    }


    /**
     * Get the effective Term for matching items. This will either be a ModelGroup or
     * an ElementDefinition.
     */

    public Term getTerm() {
        return getGroup();
    }


}
