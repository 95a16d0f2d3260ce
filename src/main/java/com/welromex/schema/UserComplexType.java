/*
 * Models a complex type defined in a schema and turns it into what the validator uses: a merged
 * attribute group and a deterministic state machine over child elements. Setters and add methods
 * fill in the definition. fixup then resolves the base type, simple content type, particle and
 * attributes, and checks for circular derivation. validate runs fixup first if needed, validates
 * the base type before this one, builds the content particle and combined attribute group, checks
 * a restriction against its base and compiles the machine. The inherited status codes make both
 * passes run once and tolerate recursive references.
 */
package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * A user-defined complex type. Its content model is compiled into a deterministic finite state
 * machine, which the validator walks as child elements arrive; its attributes, together with
 * those it inherits, form a combined attribute group.
 */

public class UserComplexType extends SchemaTypeImpl implements ComplexType, UserSchemaComponent {

    private boolean isAbstract = false;
    private boolean mixed = false;
    private boolean simpleContent = false;
    /**
     * Only when this is true does validate compare the attributes and content model with those of
     * a complex base type.
     */
    private boolean restriction = false;
    /**
     * The particle defined in this type itself; null if there is none
     */
    private Particle particle = null;
    /**
     * The content model in force: for an extension, that of the base type followed by this
     * type's own particle. Set when the type is validated.
     */
    private Particle contentParticle = null;
    /**
     * Created in the constructor, so it is never null; it holds only the attributes, group
     * references and wildcard written in this type.
     */
    private AttributeGroupDecl attributeGroup;
    /**
     * Stays null until validate builds it, which happens only when every earlier step succeeded.
     */
    private AttributeGroupDecl combinedAttributeGroup = null;
    /**
     * Either set from the definition or, for simple content with none set, copied from the base
     * type during fixup.
     */
    private TypeReference simpleContentTypeReference = null;
    /**
     * Null until compile runs; compile does nothing while it is set, and recompile clears it
     * first.
     */
    private FiniteStateMachine machine = null;

    public UserComplexType(PreparedSchema schema, SourceLocator locator) {
        // The schema must be non-null, since its name pool is read here; the attribute group
        // shares the type's locator, so its errors point at this definition.
        setSchema(schema);
        setLocator(locator);
        setNamePool(schema.getNamePool());
        attributeGroup = new AttributeGroupDecl(schema);
        attributeGroup.setLocator(locator);
    }

    public boolean isComplexType() {
        return true;
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isMixedContent() {
        return mixed;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public boolean isSimpleContent() {
        return simpleContent;
    }

    public void setSimpleContent(boolean simpleContent) {
        this.simpleContent = simpleContent;
    }

    public boolean isComplexContent() {
        return !simpleContent;
    }

    public void setComplexContent(boolean complexContent) {
        simpleContent = !complexContent;
    }

    public boolean isRestricted() {
        return restriction;
    }

    public void setRestriction(boolean restriction) {
        this.restriction = restriction;
    }

    /**
     * Set the particle (model group, group reference or element) defined in this type
     */
    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    public void addAttributeUse(AttributeUse use) {
        attributeGroup.addAttribute(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        attributeGroup.addReference(ref);
    }

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributeGroup.setAnyAttribute(wildcard);
    }

    public TypeReference getSimpleContentTypeReference() {
        return simpleContentTypeReference;
    }

    public void setSimpleContentTypeReference(TypeReference ref) {
        simpleContentTypeReference = ref;
    }

    /**
     * Get the type of the content of a type with simple content
     * @return the simple content type, or null if the type does not have simple content
     */
    public SimpleType getSimpleContentType() {
        // An absent or unresolved reference gives null, which validate reports as simple content
        // without a usable base. A reference to another complex type is followed to that type's
        // own simple content type: for B extending A, where A has simple content of xs:string, B
        // also yields xs:string.
        if (simpleContentTypeReference == null || !simpleContentTypeReference.isResolved()) {
            return null;
        }
        SchemaType type = (SchemaType)simpleContentTypeReference.getTarget();
        if (type instanceof SimpleTypeDefinition) {
            type = ((SimpleTypeDefinition)type).getSimpleType();
        } else if (type instanceof UserComplexType) {
            return ((UserComplexType)type).getSimpleContentType();
        }
        return (SimpleType)type;
    }

    /**
     * Get the attribute group holding the attributes of this type, including those it inherits
     */
    public AttributeGroupDecl getCombinedAttributeGroup() {
        return combinedAttributeGroup;
    }

    public SchemaType getAttributeUseType(int fingerprint) {
        // Null both before validate has built the combined group and for an attribute the group
        // does not contain.
        AttributeUse use = (combinedAttributeGroup == null ? null : combinedAttributeGroup.getAttributeUse(fingerprint));
        return (use == null ? null : ((AttributeDecl)use.getTarget()).getSimpleType());
    }

    /**
     * Get the xs:all compositor forming the content model; null if the content is not an all group
     */
    public AllCompositor getAllCompositor() {
        // Looks through one group reference and then takes only the first particle of a model
        // group, so an all group nested deeper, or placed second, is not found.
        Particle p = contentParticle;
        if (p instanceof GroupReference) {
            p = ((GroupReference)p).getGroup();
        }
        if (p instanceof ModelGroupDefinition) {
            Iterator iter = ((ModelGroupDefinition)p).iterateParticles();
            p = (iter.hasNext() ? (Particle)iter.next() : null);
        }
        return (p instanceof AllCompositor ? (AllCompositor)p : null);
    }

    public boolean isAllContent() {
        return !simpleContent && getAllCompositor() != null;
    }

    public boolean isEmptyContent() {
        // Empty means no particle, a particle that can occur at most zero times, or a compositor
        // with nothing in it; simple content never counts as empty.
        return !simpleContent && (contentParticle == null || contentParticle.getMaxOccurs() == 0 ||
                (contentParticle instanceof Compositor && ((Compositor)contentParticle).isEmpty()));
    }

    public boolean isEmptiable() throws SchemaException, ValidationException {
        // No particle means no children are required, so the content can always be empty.
        return contentParticle == null || contentParticle.isEmptiable();
    }

    public SchemaType getElementParticleType(int fingerprint) throws SchemaException, ValidationException {
        return (contentParticle == null ? null : contentParticle.getElementParticleType(fingerprint));
    }

    public int getElementParticleCardinality(int fingerprint) throws SchemaException, ValidationException {
        return (contentParticle == null ? 0 : contentParticle.getElementParticleCardinality(fingerprint));
    }

    /**
     * Get the initial state of the finite state machine compiled for the content model
     */
    public AutomatonState getInitialState() {
        // Needs compile to have run; before that, machine is null.
        return machine.getInitialState();
    }

    /**
     * Resolve the references to the base type, the particle, the attributes and the simple
     * content type
     */
    public boolean fixup(PreparedSchema schema) throws SchemaException {
        // A call made while fixup is still in progress (status VALIDATING) returns true instead of
        // recursing, which lets a type reach itself through its particle; a finished fixup just
        // reports its outcome.
        if (getFixupStatus() != UNVALIDATED) {
            return getFixupStatus() != INVALID;
        }
        setFixupStatus(VALIDATING);
        boolean ok = true;
        TypeReference baseRef = getBaseTypeReference();
        if (baseRef != null) {
            SchemaType base = (SchemaType)schema.validateReference(baseRef);
            // An unresolvable base ends fixup at once, leaving the particle and attributes
            // unresolved.
            if (base == null) {
                setFixupStatus(INVALID);
                return false;
            }
            if (base instanceof UserSchemaComponent) {
                ok &= ((UserSchemaComponent)base).fixup(schema);
            }
            // Retargets the reference to the simple type inside the definition, so getBaseType
            // later returns the SimpleType itself.
            if (base instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)base).getSimpleType() != null) {
                baseRef.setTarget(((SimpleTypeDefinition)base).getSimpleType());
            }
            // the content type of a simple content extension is that of the base type
            if (simpleContent && simpleContentTypeReference == null) {
                // For a complex base this borrows the base's reference, which that base's fixup
                // above has already filled in when it too has simple content.
                simpleContentTypeReference = (base instanceof UserComplexType ?
                        ((UserComplexType)base).getSimpleContentTypeReference() : baseRef);
            }
        }
        if (simpleContentTypeReference != null) {
            SchemaType contentType = (SchemaType)schema.validateReference(simpleContentTypeReference);
            if (contentType == null) {
                setFixupStatus(INVALID);
                return false;
            }
            if (contentType instanceof UserSchemaComponent) {
                ok &= ((UserSchemaComponent)contentType).fixup(schema);
            }
        }
        // Each remaining part is fixed up even after an earlier failure, since the results are
        // combined with &= rather than returned early.
        if (particle != null) {
            ok &= particle.fixup(schema);
        }
        ok &= attributeGroup.fixup(schema);
        // Runs after the base reference is resolved, because lookForCycles follows only resolved
        // references; a cycle is thrown as a SchemaException rather than returned as false.
        lookForCycles(schema, new Stack());
        setFixupStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    /**
     * Check that the chain of base types does not lead back to this type
     */
    public void lookForCycles(PreparedSchema schema, Stack visited) throws SchemaException {
        // The stack holds the types on the current base chain. For A based on B and B based on A,
        // A pushes itself, B pushes itself and calls A again, and A finds itself on the stack and
        // throws. A chain that ends in a type other than UserComplexType stops quietly.
        if (visited.contains(this)) {
            throw new SchemaException("The definition of the type " + getDescription() + " is circular", this);
        }
        TypeReference baseRef = getBaseTypeReference();
        if (baseRef != null && baseRef.isResolved() && baseRef.getTarget() instanceof UserComplexType) {
            visited.push(this);
            ((UserComplexType)baseRef.getTarget()).lookForCycles(schema, visited);
            visited.pop();
        }
    }

    /**
     * Validate the type: check its derivation from its base type, work out the content model and
     * attributes in force, and compile the content model
     */
    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {
        // VALIDATING returns true, so a type whose content refers back to itself does not recurse
        // forever; the outer call settles the result.
        switch (getValidationStatus()) {
            case VALIDATING:
            case VALIDATED:
                return true;
            case INVALID:
                return false;
        }
        // Because && binds tighter than ||, fixup runs here only if it has not run yet, and
        // validation fails both when that fixup fails and when an earlier one did.
        if (getFixupStatus() == UNVALIDATED && !fixup(schema) || getFixupStatus() == INVALID) {
            setValidationStatus(INVALID);
            return false;
        }
        setValidationStatus(VALIDATING);
        boolean ok = true;
        // The base is validated first because its content particle and combined attribute group
        // are read below.
        SchemaType base = getBaseType();
        if (base instanceof UserSchemaComponent) {
            ok = ((UserSchemaComponent)base).validate(schema);
        }
        if (!ok) {
            setValidationStatus(INVALID);
            return false;
        }
        boolean extension = (getDerivationMethod() == DERIVATION_EXTENSION);
        // Any method other than extension is checked as a restriction, including the default
        // method of a type with no explicit derivation.
        if (base != null && !base.allowsDerivation(extension ? DERIVATION_EXTENSION : DERIVATION_RESTRICTION)) {
            schema.error("The base type " + base.getDescription() + " does not allow derivation by " +
                    (extension ? "extension" : "restriction"), this);
            ok = false;
        }
        UserComplexType complexBase = (base instanceof UserComplexType ? (UserComplexType)base : null);

        if (simpleContent) {
            if (getSimpleContentType() == null) {
                schema.error("The complex type " + getDescription() + " has simple content, but its base type " +
                        base.getDescription() + " is neither a simple type nor a type with simple content", this);
                ok = false;
            }
        } else if (base instanceof SimpleType || complexBase != null && complexBase.isSimpleContent()) {
            schema.error("The complex type " + getDescription() + " has complex content, so it cannot be derived from " +
                    base.getDescription() + ", which has simple content", this);
            ok = false;
        } else {
            if (particle != null) {
                ok &= particle.validate(schema);
            }
            // A restriction keeps only its own particle. An extension of a base with content
            // either takes the base particle unchanged, when it adds nothing itself, or appends
            // its own particle after the base's: a base of (a, b) extended with (c) gives a
            // sequence of (a, b) followed by (c).
            contentParticle = particle;
            if (extension && complexBase != null && !complexBase.isEmptyContent()) {
                if (isEmptyContent()) {
                    contentParticle = complexBase.contentParticle;
                } else {
                    SequenceCompositor sequence = new SequenceCompositor();
                    sequence.setSchema(schema);
                    // The type serves as the locator, so errors about the built sequence point at
                    // this definition.
                    sequence.setLocator(this);
                    sequence.addParticle(complexBase.contentParticle);
                    sequence.addParticle(particle);
                    contentParticle = sequence;
                }
            }
        }

        ok &= attributeGroup.validate(schema);
        // The combined group is built only when everything so far is valid, so a failed type keeps
        // combinedAttributeGroup null.
        if (ok) {
            makeCombinedAttributeGroup(schema, complexBase, extension);
        }

        // The restriction check walks both machines, so this type's machine is compiled here
        // first.
        if (ok && restriction && complexBase != null) {
            ok = combinedAttributeGroup.isValidRestriction(complexBase.getCombinedAttributeGroup(), schema);
            if (!simpleContent) {
                ok &= compileContentModel(schema);
                // If compiling failed, machine is still null and the comparison is skipped; the
                // compile error has already been reported.
                String reason = (machine == null ? null : complexBase.subsumes(this));
                if (reason != null) {
                    schema.error("The content model of the complex type " + getDescription() +
                            " is not a valid restriction of the content model of its base type " +
                            complexBase.getDescription() + ". " + reason, this);
                    ok = false;
                }
            }
        }
        if (ok && !simpleContent) {
            // For a restriction already compiled above, compile returns at once because machine is
            // set.
            ok = compileContentModel(schema);
        }
        setValidationStatus(ok ? VALIDATED : INVALID);
        return ok;
    }

    /**
     * Collect the attribute uses in force: for an extension, those of the base type and those of
     * this type; for a restriction, those of this type and those of the base type that this type
     * does not redefine, leaving out prohibited ones
     */
    private void makeCombinedAttributeGroup(PreparedSchema schema, UserComplexType base, boolean extension) {
        // For a restriction, the base's uses come first, skipping any that this type redeclares,
        // followed by this type's own uses except prohibited ones. So a base with a and b,
        // restricted with b prohibited, ends with a alone. For an extension every base use is kept
        // and the own uses are appended.
        AttributeGroupDecl combined = new AttributeGroupDecl(schema);
        combined.setLocator(this);
        List own = new ArrayList(10);
        attributeGroup.gatherAttributeUses(own);
        if (base != null && base.getCombinedAttributeGroup() != null) {
            for (Iterator iter = base.getCombinedAttributeGroup().getAttributeUses(); iter.hasNext();) {
                AttributeUse use = (AttributeUse)iter.next();
                if (extension || attributeGroup.getAttributeUse(use.getFingerprint()) == null) {
                    combined.addAttribute(use);
                }
            }
        }
        for (Iterator iter = own.iterator(); iter.hasNext();) {
            AttributeUse use = (AttributeUse)iter.next();
            if (!use.isProhibited()) {
                combined.addAttribute(use);
            }
        }
        // A restriction keeps only its own wildcard; an extension unions it with the base's
        // wildcard, or takes the base's wildcard when it has none.
        AttributeWildcard wildcard = attributeGroup.getAttributeWildcard(schema);
        if (extension && base != null && base.getCombinedAttributeGroup() != null) {
            // an extension allows the attributes that its own wildcard or that of its base allows
            AttributeWildcard baseWildcard = base.getCombinedAttributeGroup().getAttributeWildcard(schema);
            if (baseWildcard != null) {
                wildcard = (wildcard == null ? baseWildcard : AttributeWildcard.makeUnion(wildcard, baseWildcard));
            }
        }
        combined.setAnyAttribute(wildcard);
        combinedAttributeGroup = combined;
    }

    /**
     * Compile the content model, reporting an ambiguous one as a schema error
     * @return false if the content model is invalid
     */
    private boolean compileContentModel(PreparedSchema schema) throws SchemaException, ValidationException {
        // Turns an ambiguity found by compile into a reported schema error, so validate can record
        // the failure and carry on.
        try {
            compile(schema);
            return true;
        } catch (SchemaException err) {
            schema.error(err.getMessage(), this);
            return false;
        }
    }

    /**
     * Compile the content model into a deterministic finite state machine, then compile the types
     * of the elements that it contains
     * @throws SchemaException if the content model is ambiguous
     */
    public void compile(PreparedSchema schema) throws SchemaException, ValidationException {
        if (machine != null || simpleContent) {
            return;
        }
        // The machine is built backwards from a single final state: compileParticle returns the
        // start state that leads to end through the content particle.
        FiniteStateMachine nfa = new FiniteStateMachine();
        AutomatonState end = new AutomatonState(nfa);
        end.setFinalState(true);
        // With no content particle, the start is the final state itself, so the machine accepts
        // only an element with no children.
        AutomatonState start = end;
        if (contentParticle != null) {
            start = AutomatonState.compileParticle(contentParticle, end, this, nfa);
        }
        // The deterministic machine is stored before the contained element types are compiled, so
        // a nested reference back to this type finds machine set and returns without rebuilding
        // it.
        machine = start.determinizeNew(nfa);
        if (contentParticle != null) {
            contentParticle.compile(schema, this);
        }
    }

    /**
     * Compile the content model again, when a member has been added to the substitution group of
     * an element that it uses
     */
    public void recompile(PreparedSchema schema) throws SchemaException, ValidationException {
        // Only a type already compiled is rebuilt; clearing machine is needed because compile
        // returns early while it is set.
        if (machine != null) {
            machine = null;
            compile(schema);
        }
    }

    /**
     * Test whether the content model of a type derived by restriction is a valid restriction of
     * the content model of this type: every sequence of elements that the derived type allows must
     * be allowed by this type, each element with a type derived from that of the corresponding
     * element here.
     * @param sub the derived type
     * @return null if it is a valid restriction, otherwise the reason why not
     */
    public String subsumes(ComplexType sub) throws ValidationException {
        // The cast requires sub to be a UserComplexType, and both types must be compiled, since
        // getInitialState reads each machine.
        UserComplexType derived = (UserComplexType)sub;
        if (derived.isMixedContent() && !isMixedContent()) {
            return "The derived type allows mixed content but the base type does not";
        }
        // Walk both machines together, pairing each state of the derived machine with the state
        // that this machine reaches on the same elements
        List pending = new ArrayList(20);
        Set visited = new HashSet(20);
        pending.add(new AutomatonState[]{derived.getInitialState(), getInitialState()});
        while (!pending.isEmpty()) {
            // Pairs are taken from the end of the list, so the walk is depth-first; the order
            // changes only which failure reason is found first.
            AutomatonState[] pair = (AutomatonState[])pending.remove(pending.size() - 1);
            // Both state numbers are packed into one long as the visited key: derived state 3 with
            // base state 5 gives 3 shifted left 32 bits plus 5, which is 12884901893. A pair seen
            // before is skipped, which stops loops in the machines.
            if (!visited.add(new Long(((long)pair[0].stateNumber << 32) | pair[1].stateNumber))) {
                continue;
            }
            // A derived final state paired with a non-final base state means the derived type
            // accepts content that the base rejects as incomplete.
            if (pair[0].isFinalState() && !pair[1].isFinalState()) {
                return "The derived content model allows the content to end where the base content model does not";
            }
            for (Iterator edges = pair[0].getEdges(); edges.hasNext();) {
                AutomatonState.Edge edge = (AutomatonState.Edge)edges.next();
                AutomatonState.Edge baseEdge = null;
                String reason = null;
                if (edge.getTerm() instanceof ElementDecl) {
                    ElementDecl decl = (ElementDecl)edge.getTerm();
                    // The base state must have a transition for the same element name; matches
                    // then returns null, or the reason why the two edges conflict.
                    baseEdge = pair[1].getTransition(decl.getFingerprint(), getNamePool());
                    reason = (baseEdge == null ?
                            "Element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                            " is not allowed at this position in the base content model" :
                            baseEdge.matches(edge));
                } else {
                    // Any edge not labelled by an element declaration is treated as a wildcard;
                    // the first base wildcard edge that matches it is taken, and if none matches,
                    // this default reason stands.
                    reason = "A wildcard in the derived content model is not allowed by the base content model";
                    AutomatonState.Edge[] wildcards = pair[1].getWildcardEdges();
                    for (int i = 0; i < wildcards.length && baseEdge == null; i++) {
                        if (wildcards[i].matches(edge) == null) {
                            baseEdge = wildcards[i];
                            reason = null;
                        }
                    }
                }
                if (reason != null) {
                    return reason;
                }
                // Reaching here means reason is null, so one of the branches above has set
                // baseEdge.
                pending.add(new AutomatonState[]{edge.getEndState(), baseEdge.getEndState()});
            }
        }
        return null;
    }

    /**
     * Get the typed value of an element of this type: that of its simple content; untypedAtomic
     * for mixed content; empty for empty content
     */
    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        if (simpleContent) {
            // Element-only content makes atomize throw, so this also fails for such a type.
            return getSimpleContentType().getTypedValue(node);
        }
        return atomize(node).iterate(null);
    }

    public Value atomize(NodeInfo node) throws XPathException {
        if (simpleContent) {
            return getSimpleContentType().atomize(node);
        } else if (mixed) {
            // Mixed content atomizes to the whole string value of the node as a single
            // untypedAtomic item.
            return new UntypedAtomicValue(node.getStringValueCS());
        } else if (isEmptyContent()) {
            return EmptySequence.getInstance();
        }
        throw new DynamicError("The typed value of an element with element-only content (type " +
                getDescription() + ") is undefined");
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env)
            throws XPathException {
        // Only simple content has its content expression analysed; for other types nothing is
        // checked here.
        if (simpleContent) {
            BuiltInAtomicType.analyzeContentExpression(getSimpleContentType(), expression, env, kind);
        }
    }
}
