package com.welromex.schema;

import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * Particle class that serves as a reference to a ElementDecl object, when
 * the element is declared at global level or is the top level in a content
 * model.
 */
public class ElementParticle extends SimpleComponentReference implements UserSchemaComponent, Particle {

    private int maxOccurs = 1;
    private int minOccurs = 1;

    /**
     * Constructor. Defaults cardinality to 1.
     */
    public ElementParticle(PreparedSchema schema, SourceLocator locator) {
        minOccurs = 1;
        maxOccurs = 1;
        // 801 is the symbol space for element declarations
        symbolSpace = 801;
        setLocator(locator);
        setSchema(schema);
    }

    /**
     *  Get the display name of the referenced element
     *  @return the lexical QName of the referenced element
     */
    public String getDisplayName() {
        NamePool pool = getSchema().getNamePool();
        return pool.getDisplayName(nameCode);
    }

    /**
     * Get the namespace URI of this component
     */
    public String getNamespaceURI() {
        return getDeclaration().getNamespaceURI();
    }

    /**
     * Get the local name of this declaration.
     */
    public String getName() {
        NamePool pool = getSchema().getNamePool();
        return pool.getLocalName(getNameCode());
    }

    public ElementDecl getDeclaration()
                        throws UnresolvedReferenceException {
        return (ElementDecl)getTarget();
    }

    public void setReference(ElementDecl ed) {
        // The name code is copied along with the target, so the name can be read without resolving
        // the reference.
        setNameCode(ed.getNameCode());
        setTarget(ed);
    }

    public boolean isEmptiable() {
        return (getMinOccurs() == 0);
    }

    public boolean fixup (PreparedSchema oSchema) throws SchemaException, UnresolvedReferenceException {
        boolean fixedUpOK = true;
        if (getFixupStatus() == UNVALIDATED) {
            // VALIDATING is set before fixing up the referenced declaration. A cyclic reference back
            // to this particle then skips the block.
            setFixupStatus(VALIDATING);

            ElementDecl ed = (ElementDecl)oSchema.validateReference(this);
            if (ed == null) {
                setFixupStatus(INVALID);
                return false;
            }
            fixedUpOK &= ed.fixup(oSchema);
        } else if (getFixupStatus() == INVALID) {
            return false;
        }

        setFixupStatus(fixedUpOK ? VALIDATED : INVALID);
        return fixedUpOK;
    }

    public boolean validate (PreparedSchema oSchema) throws SchemaException, ValidationException {
        switch (getValidationStatus()) {
        // A validation already in progress counts as success, which breaks cycles through
        // recursive content models.
        case VALIDATING:
            return true;
        case VALIDATED:
            return true;
        case INVALID:
        case INCOMPLETE:
            return false;
        }

        if (isResolved() == false) {
            tryToResolve(oSchema);
            if (isResolved() == false) {
                oSchema.error("Element " + Err.wrap(getDisplayName()) +
                                            " is referenced, but has not been declared", this);
                setValidationStatus(INCOMPLETE);
                return false;
            }
        }

        setValidationStatus(VALIDATING);

        boolean validate = ((ElementDecl)getTarget()).validate(oSchema);
        setValidationStatus(validate ? VALIDATED : INVALID);
        return validate;
    }

    public void rewrite() {}

    public void compile(PreparedSchema aSchema, UserComplexType parent)
            throws SchemaException, ValidationException {
        // Only particles that validated successfully have their child's complex type compiled.
        if (getValidationStatus() != VALIDATED) {
            return;
        }
        SchemaType childType = getDeclaration().getType();
        if (childType instanceof UserComplexType) {
            ((UserComplexType)childType).compile(aSchema);
        }
    }

    /**
     *  Foundation methods inherited from the Particle interface.
     *  See {@link Particle} for documentation.
     */
    public final int getMaxOccurs() {
        return maxOccurs;
    }

    public final int getMinOccurs() {
        return minOccurs;
    }

    public final void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    public final void setMinOccurs(int min) {
        minOccurs = min;
    }

    /**
     *  Get the specific object type that defines the content model
     *  for this particle.
     */
    public Term getTerm() {
        return getDeclaration();
    }

    /**
     * Returns the type of the element with the given fingerprint if it
     * is matched by this <i>particle</i> (directly or through its
     * substitution group), or null otherwise.
     */
    public SchemaType getElementParticleType(int elementFingerprint) {
        ElementDecl ed;

        try {
            ed = (ElementDecl)getTarget();
            if (elementFingerprint == (nameCode & NamePool.FP_MASK)) {
                return ed.getType();
            }
            Iterator membrs = ed.getSubstitutionGroupMembers().iterator();
            while (membrs.hasNext()) {
                ed = (ElementDecl)membrs.next();
                if (ed.getFingerprint() == elementFingerprint) {
                    return ed.getType();
                }
            }
        } catch (UnresolvedReferenceException err) {
            // This is called only after references are resolved, so an unresolved target is
            // treated as an internal error.
            throw new IllegalStateException(err.getMessage());
        }
        return null;
    }

    public int getElementParticleCardinality(int elementFingerprint)
            throws SchemaException, ValidationException {
        if (getElementParticleType(elementFingerprint) != null) {
            return computeParticleCardinality(minOccurs, maxOccurs);
        }
        return 0;
    }

    /**
     * Compute the cardinality flags for a particle, as StaticProperty cardinalities; 0 for no
     * occurrences.
     */
    public static int computeParticleCardinality(int minOccurs, int maxOccurs) {
        if (maxOccurs == AbstractParticle.UNBOUNDED || maxOccurs > 1) {
            return (minOccurs == 0 ? StaticProperty.ALLOWS_ZERO_OR_MORE : StaticProperty.ALLOWS_ONE_OR_MORE);
        } else if (maxOccurs != 1) {
            return 0;
        } else {
            return (minOccurs == 0 ? StaticProperty.ALLOWS_ZERO_OR_ONE : StaticProperty.EXACTLY_ONE);
        }
    }

    /**
     * Display for tracing
     */
    public String toString() {
        return "ElementParticle " + getName();
    }
}
