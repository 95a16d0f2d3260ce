/*
 * Represents a list simple type whose value is a whitespace-separated series of tokens, each
 * checked against an item type reached through a TypeReference. The item type is read from that
 * reference's target, so the reference must be set and resolved before validateContent,
 * getTypedValue or getCommonAtomicType is used; otherwise getTarget throws
 * UnresolvedReferenceException. validateContent checks the tokens and then the facets, and
 * getTypedValue converts the tokens lazily.
 */
package com.welromex.schema;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.StringTokenIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.NormalizeSpace;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.StringValue;

/**
 * Definition of a list type in a Prepared Schema
 * @see PreparedSchema
 */

public class UserListType extends UserSimpleType implements ListType {

    /**
     * Stays null until setItemTypeReference is called, and getItemType uses it without a null
     * check.
     */
    private TypeReference itemType = null;

    public UserListType(PreparedSchema schema) {
        setSchema(schema);
        setNamePool(schema.getNamePool());
    }

    /**
     * Test whether this type is an atomic type
     */

    public boolean isAtomicType() {
        return false;
    }

    public boolean isListType() {
        return true;
    }


    public TypeReference getItemTypeReference() {
        return itemType;
    }

    public SimpleType getItemType() throws UnresolvedReferenceException {
        return (SimpleType)itemType.getTarget();
    }

    /**
     * Get the common atomic type of the item type of this list
     */

     public AtomicType getCommonAtomicType() {
         return getItemType().getCommonAtomicType();
    }

    public void setItemTypeReference(TypeReference itemType) throws SchemaException {
        this.itemType = itemType;
    }

    public ValidationException validateContent(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker) {
        ValidationException err = null;

        SimpleType itemType = getItemType();

        // The value is split on whitespace, so "1 2  3" gives three tokens, and an empty or
        // all-whitespace value gives none.
        StringTokenIterator st = new StringTokenIterator(value.toString());
        StringValue v;
        int tokens =  0;
        try {
        while (true) {
            v = (StringValue)st.next();
            if (v==null) break;
            ValidationException err2 = itemType.validateContent(v.getStringValueCS(), resolver, nameChecker);
            // The first invalid token ends validation, and the item type's own error is returned
            // without the facets being checked.
            if (err2!=null) {
                return err2;
            }

            tokens++;
        }

        // end of items, now check facets

        Iterator iter = getFacets();
        while (iter.hasNext()) {
            // Each facet is given the token count to test, so "a b" is checked with 2. Facets that
            // apply to the whole list are also tested against the full value after whitespace
            // normalization, so " a  b " becomes "a b".
            Facet f = (Facet)iter.next();
            if (!f.testLength(tokens)) {
                return new ValidationException("Length of list (" + tokens +
                        ") violates " + f.getName() + " facet " + Err.wrap(f.getValue()));
            }
            if (f.appliesToWholeList()) {
                if (!f.testAtomicValue(
                        StringValue.makeStringValue(NormalizeSpace.normalize(value.toString())))) {
                    return new ValidationException(
                            "List " + Err.wrap(value) + " violates the " + f.getName() + " facet " +
                        Err.wrap(f.getValue()));
                }
            }
        }
        } catch (XPathException err3) {
            // Errors raised while reading tokens or testing facets are returned, not thrown, and
            // err stays null when everything passed.
            err = new ValidationException(err3);
        }

        return err;

    }

    public SequenceIterator getTypedValue(CharSequence value, final NamespaceResolver resolver, final NameChecker nameChecker)
                throws ValidationException {
        StringTokenIterator st = new StringTokenIterator(value.toString());
        // The resolver, item type and name checker are stored on the function in advance, because
        // map is later called once per token with only that token and a context.
        final UserListMappingFunction f = new UserListMappingFunction();
        f.resolver = resolver;
        f.simpleType = getItemType();
        f.nameChecker = nameChecker;
        return new MappingIterator(st, f, null);
    }

    private static class UserListMappingFunction implements MappingFunction {

        public NamespaceResolver resolver;
        public SimpleType simpleType;
        public NameChecker nameChecker;

        public Object map(Item item, XPathContext context) throws XPathException {
            try {
                // A ValidationException is rewrapped as a DynamicError because map can only throw
                // XPathException, so an invalid token is reported while the returned iterator is
                // being read, not when getTypedValue returns.
                return simpleType.getTypedValue(item.getStringValueCS(), resolver, nameChecker);
            } catch (ValidationException e) {
                throw new DynamicError(e);
            }
        }
    }

}
