/*
 * Models an element wildcard used as a particle with occurrence bounds. For an element
 * fingerprint, it answers what type and cardinality the wildcard allows. The answer depends on
 * whether the name's namespace matches and on the processContents mode. Fixup always succeeds, and
 * rewrite and compile do nothing.
 */
package com.welromex.schema;

import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * The <b>wildcard</b> schema component. Extends the
 * {@link Wildcard Wildcard} class to add minOccurs,
 * maxOccurs and implementation of Particle interfaces.
 */
public class ElementWildcard extends Wildcard implements UserSchemaComponent, Particle, Term {

    /**
     * Both bounds default to 1, so an unconfigured wildcard stands for exactly one element.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int min) {
        minOccurs = min;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    /**
     * Emptiability looks only at minOccurs; a maxOccurs of 0 is not considered.
     */
    public boolean isEmptiable() {
        return (getMinOccurs()==0);
    }

    public Term getTerm() {
        return this;
    }

    /**
     * There are no references to resolve, so the status goes straight to VALIDATED.
     */
    public boolean fixup (PreparedSchema oSchema) throws SchemaException {
        setFixupStatus(VALIDATED);
        return true;
    }

    public void rewrite() {
    }

    public void compile(PreparedSchema aSchema, UserComplexType parentType)
            throws SchemaException {
    }

    public SchemaType getElementParticleType(int elementFingerprint) {
        // The match uses only the namespace URI of the fingerprint; the local name plays no part.
        if (matches(getSchema().getNamePool().getURI(elementFingerprint))) {
            if (getProcessContents().equals("skip")) {
                // Under skip, no declaration lookup happens and any content type is accepted.
                return AnyType.getInstance();
            } else if (getProcessContents().equals("strict")) {
                // Under strict a global declaration is required.
                ElementDecl ed = getSchema().getElementDecl(elementFingerprint);
                if (ed == null) {
                    return null;
                } else {
                    try {
                        return ed.getType();
                    } catch (UnresolvedReferenceException err) {
                        throw new IllegalStateException(err.getMessage());
                    }
                }
            } else { // lax
                // Under lax, a missing global declaration yields AnyType rather than the null that
                // strict returns.
                ElementDecl ed = getSchema().getElementDecl(elementFingerprint);
                if (ed == null) {
                    return AnyType.getInstance();
                }
                try {
                    return ed.getType();
                } catch (UnresolvedReferenceException err) {
                    throw new IllegalStateException(err.getMessage());
                }
            }
        }
        // Callers get null both for an unmatched namespace and for strict with no declaration.
        return null;
    }

    public int getElementParticleCardinality(int elementFingerprint)
            throws SchemaException, ValidationException {
        if (matches(getSchema().getNamePool().getURI(elementFingerprint))) {
            // For example, minOccurs 0 with maxOccurs UNBOUNDED gives ALLOWS_ZERO_OR_MORE, while
            // maxOccurs 0 gives 0.
            return ElementParticle.computeParticleCardinality(minOccurs, maxOccurs);
        } else {
            return 0;
        }
    }
}
