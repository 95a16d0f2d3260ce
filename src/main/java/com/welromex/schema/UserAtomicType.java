package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.ValidationErrorValue;

/**
 * Definition of an atomic type in a Prepared Schema
 * @see PreparedSchema
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    private boolean builtIn = false;

    /**
     * Say whether this type is built-in, rather than user-defined
     * @param builtIn true if the type is built-in
     */

    public void setIsBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    /**
     * Test whether this is a built-in type
     * @return true if the type is built in
     */

    public boolean isBuiltIn() {
        return builtIn;
    }

    /**
     * Test whether the type is an atomic type
     * @return true
     */

    public boolean isAtomicType() {
        return true;
    }

    /**
     * Get the common atomic type of the values of this type, which is this type itself
     */

    public AtomicType getCommonAtomicType() {
        return this;
    }

    /**
     * Validate this type definition
     * @param schema The prepared schema
     * @throws net.sf.saxon.type.SchemaException if the validation fails
     * @throws net.sf.saxon.type.ValidationException
     * @return return true if the test succeeded, false if it failed
     */

    public boolean validate(PreparedSchema schema) throws SchemaException, ValidationException {

		if (!super.validate(schema)) return false;

        // Facets are judged against the ultimate primitive type, not the immediate base type.
        int primitiveType = getPrimitiveType();

        // the facets permitted depend on the primitive type (identified by fingerprint)
        String permittedFacets[] = new String[0];
        switch (primitiveType) {
            case StandardNames.XS_STRING:
            case StandardNames.XS_HEX_BINARY:
            case StandardNames.XS_BASE64_BINARY:
            case StandardNames.XS_ANY_URI:
            case StandardNames.XS_QNAME:
            case StandardNames.XS_NOTATION:
                permittedFacets = new String[] {
                    "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace"
                };
                break;

            case StandardNames.XS_BOOLEAN:
                permittedFacets = new String[] {
                    "pattern", "whiteSpace"
                };
                break;

            case StandardNames.XS_DECIMAL:
            case StandardNames.XS_INTEGER:
                permittedFacets = new String[] {
                    "totalDigits", "fractionDigits", "pattern", "enumeration", "whiteSpace",
                    "minInclusive", "maxInclusive", "minExclusive", "maxExclusive"
                };
                break;

            case StandardNames.XS_FLOAT:
            case StandardNames.XS_DOUBLE:
            case StandardNames.XS_DURATION:
            case StandardNames.XS_DATE_TIME:
            case StandardNames.XS_TIME:
            case StandardNames.XS_DATE:
            case StandardNames.XS_G_YEAR_MONTH:
            case StandardNames.XS_G_YEAR:
            case StandardNames.XS_G_MONTH_DAY:
            case StandardNames.XS_G_DAY:
            case StandardNames.XS_G_MONTH:
                permittedFacets = new String[] {
                    "pattern", "enumeration", "whiteSpace",
                    "minInclusive", "maxInclusive", "minExclusive", "maxExclusive"
                };
                break;

        }

        Iterator iter = getFacets();
        while (iter.hasNext()) {
            Facet f = (Facet)iter.next();
            boolean ok = false;
            String thisFacet = f.getName();
            for (int i=0; i<permittedFacets.length; i++) {
                if (thisFacet.equals(permittedFacets[i])) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                schema.error(
                        "The " + f.getName() +
                        " facet is not applicable to types derived from " +
                        getNamePool().getDisplayName(primitiveType),
                        this);
                return false;
            }
        }

        return true;
    }

    /**
     * Test whether a given item conforms to this type
     *
     * @param item      The item to be tested
     * @param context   the context in which the check is being made
     * @param allowURIPromotion true if the test allows URIs to be promoted to strings
     * @return true if the item is an instance of this type; false otherwise
     */

    public boolean matchesItem(Item item, XPathContext context, boolean allowURIPromotion) {
        if (item instanceof AtomicValue) {
            AtomicValue av = (AtomicValue)item;
            TypeHierarchy th = context.getConfiguration().getNamePool().getTypeHierarchy();
            ItemType itemType = av.getItemType(th);
            if (((AtomicType)itemType).getFingerprint() == getFingerprint()) {
                return true;
            } else {
                return th.isSubType((AtomicType)itemType, this);
            }
        } else {
            return false;
        }
    }


    /**
     * Validate a string against this type
     * @param value      The string value to be validated
     * @param resolver   Namespace resolver used to resolve namespace prefixes if the type
     *                   is namespace sensitive. The value supplied must be null if the type
     *                   is not namespace sensitive
     * @param nameChecker Object to be used for checking the validity of names
     * @return null if the string is valid; return a ValidationException describing the
     *     validation failure otherwise.
     */

    public ValidationException validateContent(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker) {

        ValidationException err = null;

        if (isNamespaceSensitive()) {
            if (resolver==null) {
                throw new UnsupportedOperationException("Cannot validate a QName without a namespace resolver");
            }
            try {
                String[] parts = nameChecker.getQNameParts(value.toString());
                String uri = resolver.getURIForPrefix(parts[0], true);
                if (uri==null) {
                    return new ValidationException("Namespace prefix " + Err.wrap(parts[0]) + " has not been declared");
                }
                AtomicValue av = makeDerivedValue(new QNameValue(parts[0], uri, parts[1], nameChecker), value.toString(), true);
                if (av instanceof ValidationErrorValue) {
                    return ((ValidationErrorValue)av).getException();
                } else {
                    return null;
                }
            } catch (QNameException err0) {
                return new ValidationException("Invalid lexical QName " + Err.wrap(value));
            } catch (XPathException err0) {
                return new ValidationException(err0.getMessage());
            }
        } else {
            AtomicValue as = StringValue.convertStringToAtomicType(value, this, nameChecker);
            if (as instanceof ValidationErrorValue) {
                err = ((ValidationErrorValue)as).getException();
            }
            return err;
        }

    }

    /**
     * Get the typed value of a node that is annotated with this schema type
     * @param value         A string representation of the value (must match the lexical
     *                      space of the type
     * @param resolver      A namespace resolver used (if the type represents QNames
     *                      or NOTATIONs) to resolve namespace prefixes.
     * @param nameChecker   Object to be used for checking the validity of Names or QNames
     * @return an iterator over a sequence of atomic values
     * @throws net.sf.saxon.type.ValidationException if the string is invalid
     * according to this schema type
     */

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
                throws ValidationException {

        if (isNamespaceSensitive()) {
            try {
                SchemaAwareConfiguration config = getSchema().getConfiguration();
                String[] parts = config.getNameChecker().getQNameParts(value.toString());
                String uri = resolver.getURIForPrefix(parts[0], true);
                if (uri==null) {
                    throw new ValidationException("No namespace binding for prefix in QName value " + Err.wrap(value));
                }
                return SingletonIterator.makeIterator(
                        makeDerivedValue(new QNameValue(parts[0], uri, parts[1], null), value, false));
            } catch (QNameException err) {
                throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
            } catch (XPathException err) {
                throw new ValidationException("Malformed QName in content: " + Err.wrap(value));
            }
        } else {
            return SingletonIterator.makeIterator(StringValue.convertStringToAtomicType(value, this, null));
        }
    }

    /**
     * Get the supertype of this type, which is its base type
     */

     public ItemType getSuperType(TypeHierarchy th) {
         try {
             return (ItemType)getBaseType();
         } catch (ClassCastException e)  {
             System.err.println("Internal failure on type " + getDescription());
             throw e;
         }
     }

     /**
      * Get the primitive item type corresponding to this item type: this type itself if it
      * is primitive, otherwise the primitive item type of its atomic base type.
      */

     public ItemType getPrimitiveItemType() {
         if (Type.isPrimitiveType(getFingerprint())) return this;
         try {
             ItemType superType = (ItemType)getBaseType();
             if (!(superType instanceof AtomicType)) return this;
             return superType.getPrimitiveItemType();
         } catch (ClassCastException err) {
             System.err.println("Internal failure on type " + getDescription());
             throw err;
         }
    }

    /**
     * Get the fingerprint of the primitive type corresponding to this type. For types derived
     * from a primitive type, the primitive type is the ultimate base type.
     */

    public int getPrimitiveType() {
        int fp = getFingerprint();
        if (Type.isPrimitiveType(fp)) return fp;
        SchemaType base = getBaseType();
        if (base instanceof AtomicType) {
           return ((AtomicType)base).getPrimitiveType();
        }
        return getFingerprint();
    }

    /**
     * Get the item type produced by atomizing values of this type, which is this type itself
     */

    public AtomicType getAtomizedItemType() {
        return this;
    }

    public String toString() {
        return getNamePool().getDisplayName(getFingerprint());
    }

    /**
     * Produce a representation of this type name for use in error messages.
     *
     * @param namePool The NamePool used to get the display name of the type
     * @return A representation of the type name suitable for use in error messages
     *         ("item()", "xs:decimal", or "myns:myType").
     */
    public String toString(NamePool namePool) {
        return toString();
    }

    /**
     * The hash code is the fingerprint of the type name.
     */

    public int hashCode() {
        return getFingerprint();
    }

    /**
     * Method used to instantiate a subclass of AtomicValue that represents a primitive value whose
     * typed value is the same as its string value, but whose type is a subtype of a
     * primitive type.
     * @param primValue the typed value of the primitive type, for example Integer, Float, or StringValue
     * @param stringValue the string value (lexical representation) of the value
     * @param validated true if the value has already been validated
    */

    public AtomicValue makeDerivedValue(AtomicValue primValue, CharSequence stringValue, boolean validated) {
        return DerivedAtomicValue.makeValue(primValue, stringValue, this, validated);
    }


}
