package com.welromex.schema;

import net.sf.saxon.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

/**
 * LengthFacet represents a length facet within a schema.
 */

public class LengthFacet extends Facet {

    int requiredLength;

    public String getName() {
        return "length";
    }

    /**
     * Return the value to be used for the facet if this is the winning facet (i.e.
     * if it is the most restrictive length facet).  Specifically, it is
     * an integer, represented as a string.
     */

    public String getValue() {
        return requiredLength + "";
    }

    /**
     * Get the value of the length facet as a long. At this stage the value is validated to be an
     * integer, so this method doesn't throw an exception.
     */

    public long toLong() {
        return requiredLength;
    }

    /**
     * Check the value of a length facet, when it is set.
     *
     * @param val The value of the length facet as a string.
     * @throws net.sf.saxon.type.SchemaException if the facet is invalid
     */

    public void setValue(String val) throws SchemaException {
        try {
            requiredLength = Integer.parseInt(val);
        } catch (NumberFormatException err) {
            throw new SchemaException( "Value of " + getName() + " facet " + Err.wrap(val, Err.VALUE) +
                                       " is not an integer");
        }
        if (requiredLength < 0) {
            throw new SchemaException( "Value of " + getName() + " facet " + Err.wrap(val, Err.VALUE)
                        + " must be a positive integer");
        }
    }


    /**
     * Check the restriction semantics of this facet against the length facets of a supertype.
     */

    public void checkFacetRestriction(UserSimpleType derivedType, SimpleType baseType)
            throws SchemaException, ValidationException {
        if (baseType instanceof UserSimpleType) {
            UserSimpleType base = (UserSimpleType)baseType;
            Facet otherLengthFacet = base.getFacet("length");
            if (otherLengthFacet != null) {
                // A restriction may restate the base length but not change it.
                if (requiredLength != ((LengthFacet)otherLengthFacet).requiredLength) {
                    throw new SchemaException("In a type derived by restriction, the length facet must not be changed");
                }
            }
            Facet minLengthFacet = base.getFacet("minLength");
            if (minLengthFacet != null) {
                // The length must lie within the base's minLength..maxLength.
                if (requiredLength < minLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is shorter than the minLength of the base type");
                }
                // A fixed minLength or maxLength in the base pins the length to exactly that
                // value.
                if (minLengthFacet.isFixed() && requiredLength != minLengthFacet.toLong()) {
                    throw new SchemaException("The minLength facet is fixed in the base type and cannot be varied");
                }

            }
            Facet maxLengthFacet = base.getFacet("maxLength");
            if (maxLengthFacet != null) {
                if (requiredLength > maxLengthFacet.toLong()) {
                    throw new SchemaException("In a type derived by restriction, the length facet is longer than the maxLength of the base type");
                }
                if (maxLengthFacet.isFixed() && requiredLength != maxLengthFacet.toLong()) {
                            throw new SchemaException("The maxLength facet is fixed in the base type and cannot be varied");
                }
            }
        }
    }

    public boolean testAtomicValue(AtomicValue val)  {
        try {
            // String and anyURI values are measured by string length, binary values in octets, and
            // a QName by its lexical string.
            if (val instanceof StringValue) {
                return testLength( ((StringValue)val).getStringLength() );
            } else if (val instanceof AnyURIValue) {
                // convert to a string value to measure its length
                return testLength( ((StringValue)val.convert(Type.STRING, null)).getStringLength() );
            } else if (val instanceof HexBinaryValue) {
                return testLength( ((HexBinaryValue)val).getLengthInOctets() );
            } else if (val instanceof Base64BinaryValue) {
                return testLength( ((Base64BinaryValue)val).getLengthInOctets() );
            } else if (val instanceof QNameValue) {
                return testLength( (new StringValue(val.getStringValueCS())).getStringLength() );
            } else {
                throw new AssertionError("Length facet found on unexpected type");
            }
        } catch (XPathException err) {
            // A failed conversion counts as a length mismatch.
            return false;
        }
    }
    /**
     * Subclasses override this. Here the length must match exactly.
     */
    public boolean testLength(int length) {
        return length == requiredLength;
    }

}
