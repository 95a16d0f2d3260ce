package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Element Declaration object, version for use with Saxon.
 */
public class ElementDecl extends SchemaStructure implements UserSchemaComponent, SchemaDeclaration, Term {


    private int block = 0;
    private List constraints = null;
    private String defaultValue = null;
    private int finalProhibitions = 0;
    private Value fixed = null;
    private boolean isAbstract = false;
    private int nameCode = -1;
    private NamespaceResolver namespaceResolver;
    private boolean nillable = false;
    private SimpleComponentReference substitutionGroupOwner = null;
    private Set substitutionGroupMembers = new HashSet(10);
    private TypeReference typeReference = null;
    private HashSet complexTypesUsingThisElement = new HashSet(20);

    /**
     * This constructor sets the locator and the schema, and creates
     * the (initially empty) List of identity constraints.
     */
    public ElementDecl(PreparedSchema schema, SourceLocator locator) {
        setLocator(locator);
        setSchema(schema);
        constraints = new ArrayList(3);
    }

    /**
     * Sets the namespace resolver. This is used during validation when resolving
     * a value supplied for an element with a QName datatype. The namespace
     * resolver must hold the namespaces that were in scope at the point of declaration.
     */
    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Adds a SchemaComponent representing a contstraint on this element.
     */
    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (constraint==null) {
            return;
        }
        constraints.add(constraint);
    }

    public int getBlock() {
        return block;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean allowsDerivation(int derivation) {
        return (finalProhibitions & derivation) == 0;
    }

    public Value getFixedValue() {
        return fixed;
    }

    public Iterator getIdentityConstraints() {
        return constraints.iterator();
    }

    /**
     *  Get the display name of this element declaration
     *  @return the lexical QName of this declaration
     */
    public String getDisplayName() {
        NamePool pool = getSchema().getNamePool();
        return pool.getDisplayName(getNameCode());
    }

    /**
     * Get the namespace URI of this component
     */
    public String getNamespaceURI() {
        return getSchema().getTargetNamespace();
    }

    /**
     * Get the local name of this declaration.
     */
    public String getName() {
        NamePool pool = getSchema().getNamePool();
        return pool.getLocalName(getNameCode());
    }

    /**
     * Get the fingerprint of the name of the type of the element.
     * Return -1 if there is no type defined.
     */
    public int getTypeFingerprint() {
        if (typeReference == null) return -1;
        return typeReference.getFingerprint();
    }

    public SchemaType getType() throws UnresolvedReferenceException {
        // An element declared with no type, and not yet given one from a substitution group head,
        // is treated as having anyType.
        if (typeReference == null) return AnyType.getInstance();
        SchemaType type = (SchemaType)typeReference.getTarget();
        if (type instanceof SimpleTypeDefinition) {
            type = ((SimpleTypeDefinition)type).getSimpleType();
            typeReference.setTarget(type);
        }
        return type;
    }

    public int getSubstitutionGroupHead() {
        if (substitutionGroupOwner == null) {
            return -1;
        }
        return substitutionGroupOwner.getFingerprint();
    }

    /**
     * Get the reference to the owner substitutionGroup head element.
     */
    public ComponentReference getSubstitutionGroupOwnerReference() {
        return substitutionGroupOwner;
    }

    /**
     * Get the substitutionGroup head element.
     */
    public ElementDecl getSubstitutionGroupOwner()
                        throws UnresolvedReferenceException {
        if (substitutionGroupOwner != null) {
            return (ElementDecl)substitutionGroupOwner.getTarget();
        }
        return null;
    }

    /** Get the set of substitutionGroup members.
     */
    public Set getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    public synchronized void addSubstitutionGroupMember(ElementDecl member)
                    throws SchemaException, ValidationException {
        if (!substitutionGroupMembers.contains(member)) {

            // The element itself is exempt from the sealed-namespace check. This lets setNameCode
            // register it even after its namespace has been used.
            if (!(member == this) &&
                getSchema().getConfiguration().isSealedNamespace(getNamespaceURI())) {
                String str = "It is not possible to add to the substitution group of element " + 
                				getName() + " in namespace '" + getNamespaceURI() + 
                				"', because the schema for that namespace has already been used " + 
                				"for validating instance documents,"+ 
                				" or for compiling queries or stylesheets";
                SchemaException ex = new SchemaException(str);
                ex.setLocator(member);
                throw ex;
            }
            substitutionGroupMembers.add(member);

            // Content models of complex types that refer to this element must be rebuilt so they
            // accept the new member. This method and registerComplexTypeUsingThisElement are
            // synchronized so no type is missed while the set changes.
            Iterator complexTypes = complexTypesUsingThisElement.iterator();
            while (complexTypes.hasNext()) {
                UserComplexType ct = (UserComplexType)complexTypes.next();
                ct.recompile(getSchema());
            }
        }
    }

    public synchronized void registerComplexTypeUsingThisElement(UserComplexType uct) {
        complexTypesUsingThisElement.add(uct);
    }

    /**
     * Get the abstract status.
     */
    public boolean isAbstract() {
        return isAbstract;
    }

    /**
     * Return whether this element is nillable.
     */
    public boolean isNillable() {
        return nillable;
    }

    public void setAbstract(boolean abst) {
        isAbstract = abst;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public void setDefaultValue(String def) {
        defaultValue = def;
    }

    public void setFinalProhibitions(int fin) {
        finalProhibitions = fin;
    }

    public void setFixedValue(Value fixed) {
        this.fixed = fixed;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public void setNameCode(int nameCode) {
        this.nameCode = nameCode;
        // Every declaration is a member of its own substitution group. Iterating the members
        // therefore always includes the head itself.
        try {
            addSubstitutionGroupMember(this);
        } catch (SchemaException err) {
            throw new AssertionError("Adding element to its own substitution group failed!");
        } catch (ValidationException err) {
            throw new AssertionError("Adding element to its own substitution group failed!");
        }
    }

    public int getFingerprint() {
        return nameCode & NamePool.FP_MASK;
    }

    public int getNameCode() {
        return nameCode;
    }

    public void setSubstitutionGroupHead(int fingerprint) {
        // 801 is the symbol space for element declarations
        substitutionGroupOwner = new SimpleComponentReference(
                                                        801,
                                                        fingerprint,
                                                        getSchema());
        substitutionGroupOwner.setLocator(this);
    }

    public Iterator iterateSubstitutionGroup() {
        return substitutionGroupMembers.iterator();
    }

    public void setTypeReference(TypeReference type) {
        typeReference = type;
    }

    /**
     *  Perform fixup on forward references: the substitution group head
     *  and the type of the element.
     *  @return true if fixup operations succeeded.
     */
    public boolean fixup(PreparedSchema oSchema)
                        throws SchemaException, UnresolvedReferenceException {
        boolean fixedUpOK = true;
        if (getFixupStatus() == UNVALIDATED) {
            // VALIDATING is set before any recursion. A re-entrant call through a cycle of heads or
            // types then skips the checks instead of recursing without end.
            setFixupStatus(VALIDATING);

            if (substitutionGroupOwner != null) {
                ElementDecl owner = (ElementDecl)oSchema.validateReference(substitutionGroupOwner);
                if (owner == null) {
                    setFixupStatus(INVALID);
                    return false;
                }
                // The head must be fixed up too, because this element's type may later be taken
                // from it.
                fixedUpOK &= owner.fixup(oSchema);
            }

            if (typeReference != null) {
                SchemaType typeDef = (SchemaType)oSchema.validateReference(typeReference);
                if (typeDef == null) {
                    setFixupStatus(INVALID);
                    return false;
                }
                if (typeDef instanceof UserSchemaComponent) {
                    fixedUpOK &= ((UserSchemaComponent)typeDef).fixup(oSchema);
                }
            }
        } else if (getFixupStatus() == INVALID) {
            return false;
        }
        setFixupStatus(fixedUpOK ? VALIDATED : INVALID);
        return fixedUpOK;
    }

    public boolean validate(PreparedSchema oSchema)
                        throws SchemaException, ValidationException {
        switch (getValidationStatus()) {
        // Returning true for a validation already in progress breaks cycles between components
        // that refer to each other.
        case VALIDATING:
            return true;
        case VALIDATED:
            return true;
        case INVALID:
            return false;
        }

        setValidationStatus(VALIDATING);
        boolean validOK = true;
        boolean validateSGDerivation = true;
        ElementDecl head;

        // If the element decl has no type defined, try and get a type from an element in its
        // substitutionGroup
        if (typeReference != null) {
            typeReference.tryToResolve(oSchema);
        } else {
            // With no type of its own, the element inherits the head's type. No derivation check
            // is needed then, because the type is the head's own.
            if (substitutionGroupOwner != null) {
                head = (ElementDecl)getSchema().validateReference(substitutionGroupOwner);
                SchemaType typeDef = head.getType();
                typeReference = new TypeReference(typeDef.getFingerprint(), oSchema, this);
                typeReference.setTarget(typeDef);
                validateSGDerivation = false;
            }
        }

        if (typeReference != null) {
            oSchema.validateReference(typeReference);
            if (!typeReference.isResolved()) {
                setValidationStatus(INVALID);
                return false;
            }
        }

        SchemaType elType = getType();

        if (elType != null) {
            // Validate the element type if we haven't already done so as part of a top level component
            if (elType.isComplexType()) {
                if (elType instanceof UserComplexType) {
                    validOK = ((UserComplexType)elType).validate(oSchema);
                }
            } else if (elType.isSimpleType()) {
                SimpleType simple = (SimpleType)elType;
                if (simple instanceof UserSimpleType) {
                    validOK = ((UserSimpleType)simple).validate(oSchema);
                }
            }

            if (getFixedValue() != null) {
                validOK &= validateSimpleValue(elType, oSchema, "fixed");
            }

            if (getDefaultValue() != null) {
                validOK &= validateSimpleValue(elType, oSchema, "default");
            }

            // this evaluation needs to happen here rather than in
            // fixup because the typeReference needs to be set up
            // first in all cases.
            // The two cases are:
            //  (1) the element has no type reference and therefore
            //      the type reference needs setting from the substitutionGroup head.
            //  (2) the element does have a type but substitutionGroup
            //      derivation needs to be checked.
            if (substitutionGroupOwner != null && validateSGDerivation) {
                head = (ElementDecl)getSchema().validateReference(substitutionGroupOwner);

                SchemaType headType = head.getType();
                try {
                    // The member's type must derive from the head's type without using any
                    // derivation method the head's final setting blocks. 8.7's built-in simple
                    // types accept any type here, so a simple type is checked as UserSimpleType does.
                    String reason = (elType instanceof SimpleType ?
                            UserSimpleType.isTypeDerivationOK((SimpleType)elType, headType, head.finalProhibitions) : null);
                    if (reason != null) {
                        throw new SchemaException(reason);
                    }
                    elType.isTypeDerivationOK(headType, head.finalProhibitions);
                } catch (SchemaException e) {
                    oSchema.error("Invalid substitution group membership. " + e.getMessage(), this);
                    validOK = false;
                }
            }
        }
        setValidationStatus(validOK ? VALIDATED : INVALID);
        return validOK;
    }

    /**
     * The msg argument must be "fixed" or "default". It selects both which value is checked and
     * the wording of any error.
     */
    private boolean validateSimpleValue(SchemaType typeDef, PreparedSchema schema, String msg)
                    throws SchemaException, ValidationException {
        SimpleType simpleType;
        if (typeDef.isSimpleType()) {
            simpleType = (SimpleType)typeDef;
        } else {
            if (((ComplexType)typeDef).isSimpleContent()) {
                simpleType = ((ComplexType)typeDef).getSimpleContentType();
            } else if (((ComplexType)typeDef).isMixedContent()) {
                if (((ComplexType)typeDef).isEmptiable()) {
                    simpleType = Type.STRING_TYPE;
                } else {
                    String str = "An element with mixed content may have a " + msg + " value only if its type is emptiable";
                    schema.error(str, this);
                    return false;
                }
            } else {
                String str = "An element with a " + msg + " value must have simple or mixed content";
                schema.error(str, this);
                return false;
            }
        }

        String val = null;
        if (msg.equals("fixed")) {
            try {
                val = getFixedValue().getStringValue();
            } catch (XPathException e) {
                throw new IllegalStateException();
            }
        } else {
            val = getDefaultValue();
        }

        try {
            if (simpleType instanceof SimpleTypeDefinition) {
                if (! ((SimpleTypeDefinition)simpleType).validate(schema)) {
                    return false;
                }
                simpleType = ((SimpleTypeDefinition)simpleType).getSimpleType();
            }
            // Whitespace is normalised by the rule of the content type before the value is typed
            // or stored.
            CharSequence value =
                Whitespace.applyWhitespaceNormalization(
                  simpleType.getWhitespaceAction(getSchema().getConfiguration().getNamePool().getTypeHierarchy()),
                  val);
            if (msg.equals("fixed")) {
                SequenceIterator iter = simpleType.getTypedValue(value.toString(),
                        namespaceResolver, schema.getConfiguration().getNameChecker());
                try {
                    if (simpleType instanceof AtomicType) {
                        setFixedValue((AtomicValue)iter.next());
                    } else {
                        setFixedValue(SequenceExtent.makeSequenceExtent(iter));
                    }
                } catch (XPathException err) {
                    throw new IllegalStateException("Internal error while evaluating fixed value");
                }
            } else {
                XPathException error = simpleType.validateContent(val,
                    namespaceResolver, schema.getConfiguration().getNameChecker());
                if (error!=null) {
                    String str = "The " + Err.wrap(msg, Err.ATTRIBUTE) + " value "
                                 + Err.wrap(val, Err.VALUE)
                                 + " does not not conform to the element's content type: "
                                 + error.getMessage();
                    schema.error(str, this);
                    return false;
                }
                // The default is stored in its whitespace-normalised form.
                setDefaultValue(value.toString());
            }
        } catch (ValidationException valError) {
            String str = "The " + Err.wrap(msg, Err.ATTRIBUTE) + " value "
                         + Err.wrap(val, Err.VALUE)
                         + " does not not conform to the element's content type";
            schema.error(str, this);
            return false;
        }
        return true;
    }

    protected void fixupSubstitutionGroup(PreparedSchema oSchema)
                    throws SchemaException, ValidationException {
        ElementDecl head=null;
        if (substitutionGroupOwner != null) {
            head = (ElementDecl)oSchema.validateReference(substitutionGroupOwner);
            if (head == null) {
                throw new SchemaException("Element " + Err.wrap(oSchema.getNamePool().getDisplayName(
                                                                substitutionGroupOwner.getFingerprint()),
                                                                Err.ELEMENT) +
                                          " is referenced as head of the substitution group for "
                                        + Err.wrap(getDisplayName()) + ", but is not declared in the schema");
            }
            // Walking up the chain adds this element to every ancestor head, so each head's member
            // set holds all transitive members.
            while (head != null) {
                if (head.getFingerprint() == getFingerprint()) {
                    throw new SchemaException("Circularity in substitution group involving element "
                                     + Err.wrap(getDisplayName(), Err.ELEMENT));
                }
                head.addSubstitutionGroupMember(this);
                // Add this element to each parent substitutionGroup
                ComponentReference headOwner = head.getSubstitutionGroupOwnerReference();
                if (headOwner == null) {
                    head = null;
                } else {
                    head = (ElementDecl)oSchema.validateReference(headOwner);
                }
            }
        }
    }

    /**
     * Two declaration objects count as the same when they share a name and come from the same
     * position in the same source document.
     */
    public boolean isSameDeclaration(ElementDecl other) {
        if (this == other) return true;
        return (
            this.getFingerprint() == other.getFingerprint() &&
            this.getLineNumber() == other.getLineNumber() &&
            this.getColumnNumber() == other.getColumnNumber() &&
            this.getSystemId().equals(other.getSystemId())
        );
    }

}
