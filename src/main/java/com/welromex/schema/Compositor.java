package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Cardinality;

/**
 * A model group compositor (sequence, choice, or all).
 */

public abstract class Compositor extends AbstractParticle implements UserSchemaComponent, Term {

    /**
     * Holds Particle objects in source order; subclasses read it directly.
     */
    protected List contentModel = new ArrayList(20);

    /**
     * Construct a compositor
     */

    public Compositor() {
    }


    /**
     * Add a particle to a model group
     *
     * @param particle the particle being added (either a term, or another
     *                 compositor recursively containing terms)
     * @throws SchemaException
     *          if the particle cannot be added
     */

    public void addParticle(Particle particle) throws SchemaException {
        contentModel.add(particle);
    }

    /**
     * Iterate over the particles (contents) of the model group
     *
     * @return an iterator, containing objects of class Particle.
     *         For sequence and choice compositors, the order of iteration is the same
     *         as the order of the particles in the source. No significance is attached
     *         to the order of declarations in an <xs:all> group, and implementers may
     *         return them in any sequence.
     */

    public Iterator iterateParticles() {
        return contentModel.iterator();
    }

    /**
     * Say whether the particle is "empty" - that is, matches nothing except an empty sequence.
     *
     * @return true if the content model contains no particles.
     */

    public boolean isEmpty() {
        return !iterateParticles().hasNext();
    }

    /**
     * Say whether the content model of this type, or any nested content model, contains an <xsd:all> group.
     * If this is a pure sequence or choice, it must be rewritten using an iterative pointer. If it contains
     * an <xsd:all>, where allowed, it must be implemented as a conjunction of such pointers. But if it is
     * well nested, all this can be avoided.
     *
     * @return true if an <xsd:all> group is found, otherwise false
     * @throws UnresolvedReferenceException
     *          if any contained structure cannot be resolved
     */

    public boolean containsAll() throws UnresolvedReferenceException {
        Iterator toplevel = iterateParticles();
        while (toplevel.hasNext()) {
            Particle particle = (Particle) toplevel.next();
            if (particle instanceof AllCompositor) {
                return true;
            } else if (particle instanceof Compositor) {
                if (((Compositor) particle).containsAll()) {
                    return true;
                }
            } else if (particle instanceof GroupReference) {
                if (((GroupReference) particle).getGroup().containsAll()) {
                    return true;
                }
            } // no further descent for element and wildcard terms
        }
        return false;
    }

    /**
     * Search for cycles in the content model, using depth-first traversal
     *
     * @param schema the complete schema
     * @param stack  a stack holding all the ancestors of the current object in the tree
     * @throws SchemaException
     *          if a cycle is found
     * @throws UnresolvedReferenceException
     *          if any group reference is to a group
     *          that does not exist
     */

    public void lookForCycles(PreparedSchema schema, Stack stack)
            throws SchemaException, UnresolvedReferenceException {
        stack.push(this);
        Iterator children = iterateParticles();
        while (children.hasNext()) {
            ((Particle) children.next()).lookForCycles(schema, stack);
        }
        stack.pop();
    }


    /**
     * This method is called on a compositor after the compositor has been added to the schema.
     *
     * @param schema
     * @return true if all contained elements and attributes are valid
     * @throws SchemaException
     *
     */

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {


        boolean ok = true;

        Iterator particles = iterateParticles();
        while (particles.hasNext()) {
            Particle p = (Particle) particles.next();
            if (p instanceof GroupReference) {
                // The group reference may not yet have been processed, so try out
                GroupReference mgr = (GroupReference) p;
                mgr.tryToResolve(schema);
                if (mgr.isResolved()) {
                    ok &= mgr.getGroup().validate(schema);
                } else {
                    schema.error("Group " + schema.getNamePool().getDisplayName(mgr.getFingerprint()) +
                            " is referenced, but has not been declared", this);
                    setValidationStatus(INCOMPLETE);
                    return false;       // If a group is undefined, there's no point looking for more errors
                }
            } else {
                ok &= p.validate(schema);
            }
        }

        if (!ok) {
            setValidationStatus(INVALID);
            return false;
        }

        // Check for particles with the same name

        IntHashMap map = new IntHashMap(20);
        ok &= checkElements(map, schema);

        if (!ok) {
            setValidationStatus(INVALID);
            return false;
        }

        // Check that if there is a head element and a substitutee in the content model,
        // then the substitutee and head have the same type

        Iterator list = map.valueIterator();
        while (list.hasNext()) {
            ElementDecl candidate = (ElementDecl) list.next();
            ElementDecl cd = candidate;
            while (true) {
                cd = cd.getSubstitutionGroupOwner();
                if (cd == null) {
                    break;
                }
                int head = cd.getFingerprint();
                if (head == -1) {
                    break;
                }
                ElementDecl head2 = (ElementDecl) map.get(head);
                if (head2 != null) {
                    // Substitution heads must have the same type by isSameType, whereas
                    // checkElements compares same-named declarations with equals.
                    if (!candidate.getType().isSameType(head2.getType())) {
                        schema.error("An element " + Err.wrap(candidate.getDisplayName(), Err.ELEMENT) +
                                " in the content model is in the substitution group of another element " +
                                Err.wrap(head2.getDisplayName(), Err.ELEMENT) +
                                " that is also in the content model, but has a different type",
                                this);
                        setValidationStatus(INVALID);
                        return false;
                    }
                }
            }

        }

        return ok;
    }


    /**
     * Records each element declaration by fingerprint. The first declaration for a name is kept,
     * and a later one with the same name must have an equal type. It stops at the first error,
     * reporting it and returning false.
     */
    protected boolean checkElements(IntHashMap map, PreparedSchema schema) throws SchemaException, UnresolvedReferenceException {
        Iterator particles = iterateParticles();
        while (particles.hasNext()) {
            Particle p = (Particle) particles.next();
            if (p instanceof Compositor) {
                if (!((Compositor) p).checkElements(map, schema)) {
                    return false;
                }
            } else if (p instanceof ElementParticle) {
                ElementDecl decl = ((ElementParticle) p).getDeclaration();
                if (decl == null) {
                    schema.error("Unresolved reference to element " +
                            Err.wrap(schema.getNamePool().getDisplayName(((ElementParticle) p).getNameCode()), Err.ELEMENT),
                            this);
                    return false;
                }
                int fp = decl.getFingerprint();
                ElementDecl decl2 = (ElementDecl) map.get(fp);
                if (decl2 == null) {
                    map.put(fp, decl);
                } else if (!decl.getType().equals(decl2.getType())) {
                    schema.error("Two elements with the same name " +
                            Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                            " but different types appear in the content model", this);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get the type of a contained element
     *
     * @param fingerprint the name code of the element whose type is required
     */

    public SchemaType getElementParticleType(int fingerprint) {
        Iterator particles = iterateParticles();
        while (particles.hasNext()) {
            SchemaType part =
                    ((Particle) particles.next()).getElementParticleType(fingerprint);
            if (part != null) {
                return part;
            }
        }
        return null;
    }

    /**
     * Determine how often an element can occur in the content model of a compositor
     *
     * @param fingerprint the name code of the element being tested (identifying the
     *                    same element declaration)
     * @return the quantifiers with which the element can occur: Cardinality.ALLOWS_ZERO,
     *         ALLOWS_ZERO_OR_ONE, ALLOWS_ONE, ALLOWS_ONE_OR_MORE, or ALLOWS_ZERO_OR_MORE
     * @throws SchemaException
     *          if the schema is invalid
     * @throws ValidationException
     */

    public int getElementParticleCardinality(int fingerprint)
            throws SchemaException, ValidationException {
        Iterator list = iterateParticles();
        int card = 0;
        while (list.hasNext()) {
            int c =
                    ((Particle) list.next()).getElementParticleCardinality(fingerprint);
            if (c != 0) {
                // Occurrences in a sequence add up; otherwise the alternatives are combined by
                // union.
                if (this instanceof SequenceCompositor) {
                    card = Cardinality.sum(card, c);
                } else {
                    // choice
                    card = Cardinality.union(card, c);
                }
            }
        }

        // The combined count from the children is scaled by this compositor's own minOccurs and
        // maxOccurs.
        return Cardinality.multiply(card, ElementParticle.computeParticleCardinality(getMinOccurs(), getMaxOccurs()));

    }


    /**
     * Rewrite the particles of this compositor, if necessary, to make them deterministic.
     */

    public void rewrite() {
        for (int c = 0; c < contentModel.size(); c++) {
            ((Particle) contentModel.get(c)).rewrite();
        }
    }

    /**
     * Compile the content model for the type, which has already been satisfactorily validated.
     *
     * @param schema
     * @param type
     * @throws SchemaException
     *          if the content model proves to be unsatisifcatory
     */

    public void compile(PreparedSchema schema, UserComplexType type)
            throws SchemaException, ValidationException {
        Iterator particles = iterateParticles();
        while (particles.hasNext()) {
            ((Particle) particles.next()).compile(schema, type);
        }
    }

    /**
     * Fixup all referenced components of the type
     * @param schema the PreparedSchema object
     * @return true
     * @throws SchemaException
     *          if the fixup fails for any reason
     * @throws UnresolvedReferenceException
     *          if the fixup fails because a required component is unavailable
     */

    public boolean fixup(PreparedSchema schema) throws SchemaException, UnresolvedReferenceException {
        // 0 = not started, 2 = in progress, 3 = done
        if (getFixupStatus() == UNVALIDATED) {
            // Marked in progress before the children are visited. A call that reaches this
            // compositor again through a nested reference then finds a non-zero status and does
            // not descend a second time.
            setFixupStatus(VALIDATING);
            for (Iterator iter = contentModel.iterator(); iter.hasNext();) {
                Particle p = (Particle)iter.next();
                p.fixup(schema);
            }
            lookForCycles(schema, new Stack());
        }
        setFixupStatus(VALIDATED);
        return true;
    }

    public Term getTerm() {
        return this;
    }

}
