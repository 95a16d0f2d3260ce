package com.welromex.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Err;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

/**
 * A union type: the simple type that is defined as a union of a number of other simple types.
 */


public class UserUnionType extends UserSimpleType {

    // list of member types (actually TypeReference objects)
    private List memberTypeReferences = null;

    public UserUnionType(PreparedSchema schema) {
        setSchema(schema);
        setNamePool(schema.getNamePool());
        memberTypeReferences = new ArrayList(3);
    }

    /**
     * Return the common atomic type of this union: that is, the lowest common supertype of
     * all the atomic types that appear in its value space
     * @return the common atomic supertype
     */

    public AtomicType getCommonAtomicType() {
        TypeHierarchy th = getSchema().getConfiguration().getNamePool().getTypeHierarchy();
        AtomicType type = ((SimpleType)((TypeReference)
                memberTypeReferences.get(0)).getTarget()).getCommonAtomicType();
        for (int i=1; i<memberTypeReferences.size(); i++) {
            SimpleType member = (SimpleType)((TypeReference)
                                    memberTypeReferences.get(i)).getTarget();
            ItemType t2 = member.getCommonAtomicType();
            ItemType common = Type.getCommonSuperType(type, t2, th);
            // Once the result is xs:anyAtomicType no wider type exists, so the remaining members
            // cannot change it.
            if (common == Type.ANY_ATOMIC_TYPE) return (AtomicType)common;
            // A common supertype that is not atomic is reported as xs:anyAtomicType, so the result
            // is always an AtomicType.
            if (!(common instanceof AtomicType)) {
                return Type.ANY_ATOMIC_TYPE;
            }
            type = (AtomicType)common;
        }
        return type;
    }

    /**
     * Set the member types of this union type
     */

    public void setMemberTypeReferences(List types) {
        this.memberTypeReferences = types;
    }

    /**
     * Get the member types of this union type
     */

    public List getMemberTypeReferences() {
        return memberTypeReferences;
    }

    /**
     * Get an iterator over the member types (each of class TypeReference)
     */

    public Iterator iterateMemberTypeReferences() {
        return memberTypeReferences.iterator();
    }

    /**
     * Determine whether this is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    /**
     * Determine whether this is a list type
     */

    public boolean isListType() {
        return false;
    }

    /**
     * Determine whether this is a union type
     */

    public boolean isUnionType() {
        return true;
    }

    /**
     * Check validity.
     * Overrides to check that each member type exists and that the definition is not circular
     *
     * @param schema the prepared schema
     * @throws net.sf.saxon.type.SchemaException if there are schema errors found
     * @return true if validation was successful; false if there was an error reported to the error listener
     */

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {

        boolean ok = true;
        switch (getValidationStatus()) {
            case VALIDATED:
                break;
            case VALIDATING:
                schema.error("The definition of the union type " + getDescription() + " is circular",this);
                return false;
            case INVALID:
                return true;
            default:    // not yet validated
                super.validate(schema);

                // check that the types exist
                setValidationStatus(VALIDATING);

                if (memberTypeReferences==null) {
                    // With no explicit members, a union derived from another union takes the
                    // members of its base type.
                    if (getBaseType() instanceof UserUnionType) {
                        memberTypeReferences = ((UserUnionType)getBaseType()).getMemberTypeReferences();
                    } else {
                        memberTypeReferences = Collections.EMPTY_LIST;
                    }
                }

                for (int i=0; i<memberTypeReferences.size(); i++) {
                    SchemaType m = (SchemaType)schema.validateReference((TypeReference)memberTypeReferences.get(i));
                    // check it's acyclic
                    while (m != null) {
                        if (m==this) {
                            schema.error("The definition of the union type " + getDescription() + " is circular",this);
                            return false;
                        }
                        m = m.getBaseType();
                    }

                }
                setValidationStatus(VALIDATED);
                return ok;
        }
        return true;
    }

    /**
     * Validate a sequence of characters (typically a candidate value for this type) against this schemaType,
     * returning the execution error if invalid.
     * @param charSequence the input sequence of characters to be parsed
     * @param nsResolver used to resolve namespace prefixes at validation time
     * @param nameChecker used to check the validity of Names
     * @return null if the value is valid, otherwise a ValidationException describing the error
     */

    public ValidationException validateContent(CharSequence charSequence, NamespaceResolver nsResolver,
                                               NameChecker nameChecker) {
        ValidationException err = null;
        boolean ok = false;
        // success if the value matches any one of the member types,
        for (Iterator iter = iterateMemberTypeReferences(); iter.hasNext();) {
            TypeReference tt = (TypeReference)iter.next();
            SimpleType memberType = (SimpleType)tt.getTarget();
            err = memberType.validateContent(charSequence, nsResolver, nameChecker);
            if (err == null) {
                ok = true;
                break;
            }
        }
        if (!ok) {
            return new ValidationException("Value " + Err.wrap(charSequence, Err.VALUE)
                            + " does not match any member of union type " + getDescription());
        }
        return err;
    }

    /**
     * Get the typed value corresponding to a string.
     */

    public SequenceIterator getTypedValue(CharSequence charSequence, NamespaceResolver nsResolver,
                                   NameChecker nameChecker) throws ValidationException {
        // success if the value matches any one of the member types,
        for (Iterator iter = iterateMemberTypeReferences(); iter.hasNext();) {
            TypeReference tt = (TypeReference)iter.next();
            SimpleType memberType = (SimpleType)tt.getTarget();
            try {
                if (memberType.validateContent(charSequence, nsResolver, nameChecker) == null) {
                    return memberType.getTypedValue(charSequence, nsResolver, nameChecker);
                }
            } catch (ValidationException err) {
                // try the next member type
            }
        }
        throw new ValidationException("Value " + Err.wrap(charSequence, Err.VALUE)
                            + " does not match any member of union type " + getLocalName());
    }


}
