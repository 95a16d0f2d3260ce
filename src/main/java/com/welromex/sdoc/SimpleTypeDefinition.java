/*
 * Holds an xs:simpleType definition as parsed from a schema document, and during fixup turns it
 * into a compiled UserListType, UserUnionType or UserAtomicType kept in simpleType. fixup resolves
 * the base, item and member type references through the PreparedSchema. It fixes up user-defined
 * targets first, repoints the references at their compiled types, and then calls lookForCycles and
 * makeSimpleTypeObject. The fixup status moves from UNVALIDATED through VALIDATING to VALIDATED or
 * INVALID, and that status is what stops repeated or recursive work. The item reference, member
 * references and simple-content flag must be set before fixup, which reads them once;
 * getTypedValue and validateContent throw, so only the compiled type serves at run time.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.FacetCollection;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserListType;
import com.welromex.schema.UserSchemaComponent;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.UserUnionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInSchemaFactory;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
* Class in the schema element tree representing a simpleType definition in a schema document
*/

public class SimpleTypeDefinition extends UserSimpleType implements UserSchemaComponent {


	/**
	 * When true, this definition is the simple content of a complex type. fixup then accepts a
	 * complex base that has simple content (taking its simple content type), replaces xs:anyType
	 * with xs:anySimpleType, and rejects restriction from a simple base.
	 */
	private boolean isSimpleContent = false;
    /**
     * Item type of a list derivation; null unless setItemTypeReference was called. fixup resolves
     * it, and makeSimpleTypeObject hands it to the UserListType it builds for derivation by list.
     */
    private TypeReference itemTypeReference = null;
    /**
     * Created by the first addMemberType call and null until then. Entries keep the order they
     * were added in and duplicates are kept. A null or empty list makes a union derivation fail
     * with a "has no members" error.
     */
    private List members = null;        // list of TypeReference objects
    /**
     * The compiled type, assigned by makeSimpleTypeObject. Other definitions read it through
     * getSimpleType to repoint their references, and validate returns false while it is null.
     */
    private UserSimpleType simpleType = null;

    public SimpleTypeDefinition(PreparedSchema schema) {
        setSchema(schema);
    }

    public void setItemTypeReference(TypeReference ref) {
        itemTypeReference = ref;
    }

    public void setIsSimpleContent(boolean contentFlag) {
    	isSimpleContent = contentFlag;
    }

    /**
     * The backing list is created with an initial capacity of 5 on first use, so a definition with
     * no members keeps members null.
     */
    public void addMemberType(TypeReference ref) {
        if (members == null) {
            members = new ArrayList(5);
        }
        members.add(ref);
    }

    /**
     * Returns null until makeSimpleTypeObject has run. fixup on a dependent definition checks for
     * null and leaves its reference on this definition in that case.
     */
    public UserSimpleType getSimpleType() {
        return simpleType;
    }

    /**
     * A definition has no common atomic type of its own; callers that need one must go through the
     * compiled type from getSimpleType.
     */
    public AtomicType getCommonAtomicType() {
        throw new UnsupportedOperationException("Type is not compiled");
    }

   /**
     * Fix up this component
     * @param schema The schema being fixed up
     * @return false if a referenced type cannot be resolved or the definition is invalid
     * @throws SchemaException if reporting an error fails
     */

    public boolean fixup(PreparedSchema schema) throws SchemaException {
        // Only an UNVALIDATED definition does the work. Every other status skips to the final
        // return, which gives true for VALIDATING or VALIDATED and false for INVALID.
        if (getFixupStatus()==SchemaComponent.UNVALIDATED) {
        	// VALIDATING is recorded before any reference is followed, so a recursive call that
        	// comes back here through a base, item or member type finds it and returns at once
        	// instead of looping.
        	setFixupStatus(SchemaComponent.VALIDATING);
            
            // A missing base defaults to xs:anySimpleType. Its target is set at once, so the
            // reference counts as resolved and the resolution block below skips it.
            if (getBaseTypeReference()==null) {
                // if no base type is defined, it is assumed to be the root type
            	TypeReference baseref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, null, this);
            	baseref.setTarget(BuiltInSchemaFactory.getSchemaType(StandardNames.XS_ANY_SIMPLE_TYPE));
                setBaseTypeReference(baseref);
            }

            TypeReference bref = getBaseTypeReference();
            // Resolution is needed only when the base reference is unresolved or its target is
            // complex. A resolved simple target, such as the default just set, is used as it
            // stands.
            if (bref != null && (!bref.isResolved() || ((SchemaType)bref.getTarget()).isComplexType())) {
                SchemaType baseType = (SchemaType)schema.validateReference(bref);
                if (baseType==null) {
                	setFixupStatus(SchemaComponent.INVALID);
                    return false;             // forward or circular reference
                }

                // Only user-defined components need fixing up first; a built-in target is used as
                // it is, but a built-in complex one such as xs:anyType is checked below as well.
                if (baseType instanceof UserSchemaComponent || baseType.isComplexType()) {
                    // A user-defined base is fixed up before its compiled type is read on the next
                    // lines. If it is still VALIDATING because of a cycle, fixup returns true but
                    // getSimpleType may be null, and the reference then stays on the definition.
                    if (baseType instanceof UserSchemaComponent && !((UserSchemaComponent)baseType).fixup(schema)) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                    // Repoints the base reference from the parsed definition to the compiled type,
                    // so the type built later derives from the compiled form.
                    if (baseType instanceof SimpleTypeDefinition) {
                        UserSimpleType base = ((SimpleTypeDefinition)baseType).getSimpleType();
                        if (base != null) bref.setTarget(base);
                    } else if (baseType.isComplexType()) {
                        if (isSimpleContent) {
                           	if (baseType instanceof AnyType) {
                                // replace base type anyType in this case by xs:anySimpleType
                        		TypeReference baseref = new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE, null, this);
                            	baseref.setTarget(BuiltInSchemaFactory.getSchemaType(StandardNames.XS_ANY_SIMPLE_TYPE));
                                setBaseTypeReference(baseref);
                           	} else if (((ComplexType)baseType).isSimpleContent()) {
                                if (baseType instanceof UserComplexType) {
                                	TypeReference ref = ((UserComplexType)baseType).getSimpleContentTypeReference();
                                	if (ref != null) {
                                		// The simple content reference is resolved here because
                                		// the complex base may have been fixed up without
                                		// resolving it. An unresolved result marks this definition
                                		// INVALID.
                                		schema.validateReference(ref);
                                		if (!ref.isResolved()) {
                                    		setFixupStatus(SchemaComponent.INVALID);
                                			return false;	// circularity or forward reference
                                		}
                                	}
                                    setBaseTypeReference(ref); // the simple content type of the base complex type
                                }
                            } else {
                                schema.error(
                                        "A complex type with simple content " + Err.wrap(baseType.getDescription()) +
                                        " cannot have a type with complex content as its base type",
                                        this);
                                setFixupStatus(SchemaComponent.INVALID);
                                return false;
                            }
                        } else {
                            // Reached when a complex base is used but this definition is not
                            // simple content, as in a plain xs:simpleType naming a complex type in
                            // its base attribute.
                            schema.error(
                                    "A simple type cannot have a complex type " + Err.wrap(baseType.getDescription()) + " as its base type",
                                    this);
                            setFixupStatus(SchemaComponent.INVALID);
                            return false;
                        }
                    } else if (isSimpleContent && getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION) {
                        schema.error(
                                "A complex type with simple content " + Err.wrap(baseType.getDescription()) +
                                " cannot be derived by restriction from a simple type",
                                this);
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }

            // The item type follows the same pattern as the base. Only user-defined item types are
            // fixed up and checked for complexity, and a built-in item type passes unchanged.
            if (itemTypeReference != null) {
                SchemaType itemType = (SchemaType)schema.validateReference(itemTypeReference);
                if (itemType==null) {
                	setFixupStatus(SchemaComponent.INVALID);
                    return false;             // forward or circular reference
                }

                if (itemType instanceof UserSchemaComponent) {
                    if (!((UserSchemaComponent)itemType).fixup(schema)) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                    if (itemType instanceof SimpleTypeDefinition) {
                        UserSimpleType item = ((SimpleTypeDefinition)itemType).getSimpleType();
                        if (item != null) itemTypeReference.setTarget(item);
                    } else if (itemType.isComplexType()) {
                        schema.error(
                                "A list type cannot have a complex type " + Err.wrap(itemType.getDescription()) + " as its item type",
                                this);
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }

            // Members are handled in list order, and the first unresolvable, invalid or complex
            // member ends the loop with this definition INVALID. Only SimpleTypeDefinition members
            // are fixed up and repointed; other simple members stay as resolved.
            if (members != null) {
                for (int m=0; m<members.size(); m++) {
                    TypeReference membref = (TypeReference)members.get(m);
                    SchemaType member = (SchemaType)schema.validateReference(membref);
                    if (member==null) {
                    	setFixupStatus(SchemaComponent.INVALID);
                        return false;             // forward or circular reference
                    }

                    if (member instanceof SimpleTypeDefinition) {
                        if (!((SimpleTypeDefinition)member).fixup(schema)) {
                            setFixupStatus(SchemaComponent.INVALID);
                            return false;
                        }
                        UserSimpleType mem = ((SimpleTypeDefinition)member).getSimpleType();
                        if (mem != null) membref.setTarget(mem);
                    } else if (member.isComplexType()) {
                        schema.error(
                                "A member of a union type cannot be a complex type " + member.getDescription(),
                                this);
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }
                }
            }

            // Called with a new empty Stack once all references are resolved and before the
            // compiled type is built.
            lookForCycles(schema, new Stack());

            // makeSimpleTypeObject sets the fixup status itself on most paths. The failure branch
            // here also sets the validation status to INVALID, including for the union facet
            // check, which returns false without touching either status.
            if (makeSimpleTypeObject()) {
                setFixupStatus(SchemaComponent.VALIDATED);
                return true;
            } else {
                setFixupStatus(SchemaComponent.INVALID);
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }
        // Because VALIDATING also gives true, a caller that reaches this definition through a
        // cycle carries on while simpleType may still be null.
        return getFixupStatus() != SchemaComponent.INVALID;
    }


    /**
     * Based on the information in a SimpleTypeDefinition element parsed from a schema
     * document, create an actual simple type
     * @return true if the operation completed successfully
     * @throws SchemaException if the simple type has not been correctly defined in the
     * schema document
     */

    private boolean makeSimpleTypeObject() throws SchemaException {

        // Picks the kind of compiled type from the derivation method: list, union, or otherwise
        // restriction. Restriction gives a list type for a list base, a union type for a user
        // union base, and an atomic type in every other case.
        UserSimpleType newType;

        NamePool pool = getNamePool();

        // Checks run in this order: forbidden list facets, then whether the item type allows
        // derivation by list, then whether the item is itself a list. The first failure reports an
        // error and returns false.
        if (getDerivationMethod() == SchemaType.DERIVATION_LIST) {

            if (!checkFacetsForListType()) {
            	setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            // After fixup, a user-defined item reference points at its compiled type, so this cast
            // sees a UserSimpleType rather than the parsed definition.
            SimpleType ittSimpleType = (SimpleType)itemTypeReference.getTarget();
            if (!ittSimpleType.allowsDerivation(SchemaType.DERIVATION_LIST)) {
                getSchema().error(
                        "The item type of the list type " + getDescription() +
                        " disallows derivation by list", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }
            if (ittSimpleType instanceof ListType) {
                getSchema().error(
                        "The item type of the list type " + getDescription() +
                        " is itself a list type", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }

            UserListType listType = new UserListType(getSchema());
            listType.setBaseTypeReference(getBaseTypeReference());
            listType.setItemTypeReference(itemTypeReference);
            listType.setDerivationMethod(getDerivationMethod());
            listType.setNameCode(getNameCode());

            // The facet collection is built for the new type and has its facet values converted
            // before it is attached. The same sequence is repeated for every kind of type built
            // below.
            FacetCollection fc = new FacetCollection(listType, getFacetList());
            fc.convertFacetValues();

            listType.setFacetCollection(fc);
            listType.setNamePool(pool);
            // finalProhibitions is passed on, so the compiled type blocks the same derivations
            // that this definition declared final.
            listType.setFinalProhibitions(finalProhibitions);

            listType.setSystemId(getSystemId());
            listType.setLineNumber(getLineNumber());
            listType.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

            newType = listType;

        } else if (getDerivationMethod() == SchemaType.DERIVATION_UNION) {

            // members stays null when addMemberType was never called, so a union with no member
            // types is reported here rather than failing on a null list.
            if (members == null || members.size() == 0) {
                getSchema().error(
                        "The union type " + getDescription() + " has no members", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }

            // A member whose target is null is skipped here rather than reported, so one erroneous
            // member does not cause a second error.
            for (int i=0; i<members.size(); i++) {
            	SimpleType memberType = (SimpleType)((TypeReference)members.get(i)).getTarget();
                // member type may be missing if its definition has been flagged as erroneous
                if (memberType != null && !memberType.allowsDerivation(SchemaType.DERIVATION_UNION)) {
                    getSchema().error(
                            "The member type " + memberType.getDescription() + " of the type " +
                            getDescription() + " disallows derivation by union", this);
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
                }
            }

            // This failure returns without setting the fixup status; fixup then marks the
            // definition INVALID in both statuses.
            if (!checkFacetsForUnionType()) {
            	return false;
            }

            UserUnionType unionType = new UserUnionType(getSchema());
            unionType.setBaseTypeReference(getBaseTypeReference());
            unionType.setMemberTypeReferences(members);
            unionType.setDerivationMethod(getDerivationMethod());
            unionType.setNameCode(getNameCode());

            FacetCollection fc = new FacetCollection(unionType, getFacetList());
            fc.convertFacetValues();

            unionType.setFacetCollection(fc);
            unionType.setNamePool(pool);
            unionType.setFinalProhibitions(finalProhibitions);

            unionType.setSystemId(getSystemId());
            unionType.setLineNumber(getLineNumber());
            unionType.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

            newType = unionType;

        } else {
            // Restriction branch. getBaseType reflects any change fixup made to the base
            // reference, such as the simple content type of a complex base.
            SchemaType baseType = getBaseType();

            // baseType may be null if its definition has been flagged as erroneous

            if (baseType != null && !baseType.allowsDerivation(SchemaType.DERIVATION_RESTRICTION)) {
                getSchema().error(
                        "The base type of the type " + getDescription() +
                        " disallows derivation by restriction", this);
                setFixupStatus(SchemaComponent.INVALID);
                return false;
            }

            newType = null;

            // The facets are checked against the base before the type is chosen. Both exception
            // kinds raised by the check become schema errors, and this definition is marked
            // INVALID.
            if (baseType instanceof SimpleType) {

        		try {
        			checkFacetsForRestrictedType((SimpleType)baseType);
        		} catch (SchemaException err) {
                    getSchema().error(err.getMessage(), this);
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
        		} catch (ValidationException err) {
                    getSchema().error(err.getMessage(), this);
                    setFixupStatus(SchemaComponent.INVALID);
                    return false;
        		}

                // Restricting a list gives a list type again. A user list base lends its own item
                // reference, while a built-in list gets a new reference built from its item type's
                // fingerprint.
                if (baseType instanceof ListType) {

                    if (!checkFacetsForListType()) {
                    	setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }

                    UserListType listType = new UserListType(getSchema());
                    listType.setBaseTypeReference(getBaseTypeReference());
                    if (baseType instanceof UserListType) {
                    	listType.setItemTypeReference(((UserListType)baseType).getItemTypeReference());
                    } else {
                    	listType.setItemTypeReference(
                    			new TypeReference(((ListType)baseType).getItemType().getFingerprint(), getSchema(), this));
                    }
                    listType.setDerivationMethod(getDerivationMethod());
                    listType.setNameCode(getNameCode());

                    FacetCollection fc = new FacetCollection(listType, getFacetList());
                    fc.convertFacetValues();

                    listType.setFacetCollection(fc);
                    listType.setNamePool(pool);
                    listType.setFinalProhibitions(finalProhibitions);

                    listType.setSystemId(getSystemId());
                    listType.setLineNumber(getLineNumber());
                    listType.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

                    newType = listType;

                } else if (baseType instanceof UserUnionType) {

                    if (!checkFacetsForUnionType()) {
                        setFixupStatus(SchemaComponent.INVALID);
                        return false;
                    }

                    UserUnionType unionType = new UserUnionType(getSchema());
                    unionType.setBaseTypeReference(getBaseTypeReference());
                    unionType.setMemberTypeReferences(members);
                    unionType.setDerivationMethod(getDerivationMethod());
                    unionType.setNameCode(getNameCode());

                    FacetCollection fc = new FacetCollection(unionType, getFacetList());
                    fc.convertFacetValues();

                    unionType.setFacetCollection(fc);
                    unionType.setNamePool(pool);
                    unionType.setFinalProhibitions(finalProhibitions);

                    unionType.setSystemId(getSystemId());
                    unionType.setLineNumber(getLineNumber());
                    unionType.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

                    newType = unionType;

                }
            }

            // Fallback for any restriction whose base is not a list or a user union, including a
            // null base and any simple base that is neither.
            if (newType==null) {
		        // This constructor takes no schema, so the schema is set on the next line.
		        UserAtomicType atomicType = new UserAtomicType();
		        atomicType.setSchema(getSchema());
		        atomicType.setBaseTypeReference(getBaseTypeReference());
		        atomicType.setDerivationMethod(getDerivationMethod());
		        atomicType.setNameCode(getNameCode());

		        FacetCollection fc = new FacetCollection(atomicType, getFacetList());
		        fc.convertFacetValues();

		        atomicType.setFacetCollection(fc);
		        atomicType.setNamePool(pool);
		        atomicType.setFinalProhibitions(finalProhibitions);

		        atomicType.setSystemId(getSystemId());
		        atomicType.setLineNumber(getLineNumber());
		        atomicType.setContainingDeclaration(getContainingDeclarationName(), containingDeclarationIsElement());

		        newType = atomicType;
            }
        }

        // Assigned before the enumeration facets are merged, so if the merge fails simpleType is
        // set even though the status is INVALID.
        simpleType = newType;

        try {
        	// A failed merge is reported as a schema error against this definition and marks it
        	// INVALID, in the same way as the facet checks above.
        	newType.getFacetCollection().mergeEnumerationFacets();
        } catch (SchemaException err) {
            getSchema().error(err.getMessage(), this);
            setFixupStatus(SchemaComponent.INVALID);
            return false;
        }

        setFixupStatus(SchemaComponent.VALIDATED);
        // A definition with no local name is registered with the schema as an anonymous type.
        if (this.getLocalName() == null) getSchema().addAnonymousType(newType);
        return true;
    }

    /**
     * Check that no invalid facets have been specified in a list type
     * @return false if an invalid facet was found and reported
     * @throws SchemaException
     */

    private boolean checkFacetsForListType() throws SchemaException {
        // Rejects the bounds and digit facets on a list; other facets pass. For example, a list
        // declaring maxInclusive="10" gets the error "The maxInclusive facet is not allowed on the
        // list type" and the check returns false. Only the first offending facet is reported.
        List concreteFacetList = getFacetList();
        for (int i=0; i<concreteFacetList.size(); i++) {
            Facet f = (Facet)concreteFacetList.get(i);
            String fName = f.getName();
            if (fName.equals("maxExclusive") ||
                fName.equals("maxInclusive") ||
                fName.equals("minExclusive") ||
                fName.equals("minInclusive") ||
                fName.equals("totalDigits") ||
                fName.equals("fractionDigits"))   // enumeration is legal
            {
                getSchema().error("The " + fName +
                		" facet is not allowed on the list type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check that no invalid facets have been specified in a union type
     * @return false if an invalid facet was found and reported
     * @throws SchemaException
     */

    private boolean checkFacetsForUnionType() throws SchemaException {
        // Only pattern and enumeration pass on a union. A length facet, for example, is reported
        // and the check stops at that first facet.
        List facets = getFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            String fName = f.getName();
            if (fName.equals("pattern") || fName.equals("enumeration")) {
                // no action - pattern and enumeration facets are allowed
            } else {
                getSchema().error("The " + fName +
                                " facet is not allowed on the union type " + getDescription(), this);
                return false;
            }
        }
        return true;
    }

    /**
     * Check that this type has only facets that are legal for a restriction of the base type
     * @param baseType the base type from which this type is derived
     * @throws SchemaException if facets of the wrong kind are found
     * @throws ValidationException if the fixed value of a facet is invalid
     */

    private void checkFacetsForRestrictedType(SimpleType baseType) throws SchemaException, ValidationException {
        // Each facet checks itself against the base. The first exception ends the loop and reaches
        // makeSimpleTypeObject, which turns it into a schema error.
        List facets = getFacetList();
        for (int i=0; i<facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            f.checkFacetRestriction(this, baseType);
        }
    }

    /**
     * Get the list of facets in force for this simple type
     *
     */

    public List getFacetList() {
        // With no facet collection this returns an empty list rather than null, so the facet
        // checks can loop without a null test. The returned list cannot be modified.
        FacetCollection fc = getFacetCollection();
        if (fc == null) return Collections.EMPTY_LIST;
        return fc.getFacetList();
    }

    /**
     * Validate the compiled simple type against the schema
     * @param pschema the schema being validated
     * @return true if the validation passes; false if no simple type has been built
     * @throws net.sf.saxon.type.SchemaException
     * @throws net.sf.saxon.type.ValidationException
     */

    public boolean validate(PreparedSchema pschema)
        throws SchemaException, ValidationException {
        // Delegates to the compiled type, so validation is only meaningful after a successful
        // fixup.
        if (simpleType!=null) {
            return simpleType.validate(pschema);
        }
        return false;
    }

    /**
     * Run-time typed values must come from the compiled type that getSimpleType returns.
     */
    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver nsResolver, NameChecker checker)
            throws ValidationException {
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
    }

    /**
     * Content validation must likewise go through the compiled type.
     */
    public ValidationException validateContent(CharSequence value, NamespaceResolver nsResolver, NameChecker checker) {
        throw new UnsupportedOperationException("Can't use a SimpleTypeDefinition at run-time");
    }

}
