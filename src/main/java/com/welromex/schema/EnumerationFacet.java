package com.welromex.schema;

import com.welromex.sdoc.SchemaElement;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Err;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.ValidationErrorValue;

/**
* <p>Represents a construct of the form</p> <pre>&lt;xs:enumeration value="pancake"/&gt;</pre>
*<p> This may appear as one of the restricting facets applied to derive a simple type by restriction</p>
 */
public class EnumerationFacet extends Facet {

    /**
     * Needed only for namespace-sensitive types (QName, NOTATION), to turn the prefix of the
     * enumeration value into a URI.
     */
    NamespaceResolver namespaceContext = null;

    public String getName() {
        return "enumeration";
    }

    /**
     * Set the value of the enumeration according to what is supplied
     * in the schema document, i.e. the string form before any validation
     */

    public void setValue(String s) {
        value = s;
    }

    /**
     * Get the typed value of the enumeration. <br>
     * This method is called for atomic types. For list types, the value will be a StringValue.
     *
     * @param type The schema type to which the facet is to be applied
     * @return the value of the enumeration, as an atomic value.
     */

    public AtomicValue getTypedValue(UserAtomicType type)
            throws SchemaException, UnresolvedReferenceException {

        SchemaAwareConfiguration config = type.getSchema().getConfiguration();
        NameChecker nameChecker = config.getNameChecker();
        if (type.isNamespaceSensitive()) {
            // The enumeration values will be a sequence of QNames or NOTATIONS.
            AtomicValue qval;
            try {
                String[] qparts = nameChecker.getQNameParts(value); // returns 0: prefix 1: local name
                if (namespaceContext == null) {
                    throw new SchemaException("No namespace context available for expanding enumeration QName");
                }
                String uri = namespaceContext.getURIForPrefix(qparts[0], true);
                if (uri == null) {
                    throw new SchemaException("Namespace prefix " + Err.wrap(qparts[0]) + " is not defined");
                }

                if (config.getNamePool().getTypeHierarchy().isSubType(type, Type.QNAME_TYPE)) {
                    qval = new QNameValue(
                            qparts[0],
                            uri,
                            qparts[1], nameChecker);

                    // validate the QName against the derived type
                    AtomicValue val = type.makeDerivedValue(qval, value, true);
                    if (val instanceof ValidationErrorValue) {
                        throw ((ValidationErrorValue)val).getException();
                    }
                    qval = val;

                }
                // Otherwise the value is a NOTATION
                else {
                    qval = new NotationValue(qparts[0], uri, qparts[1], nameChecker);

                    // Check that this NOTATION value denotes a NOTATION in the schema being compiled
                    PreparedSchema schemaDoc =
                            ((SchemaElement)((InscopeNamespaceResolver)namespaceContext).getNode()).getSchema();
                    int nameCode = schemaDoc.getNamePool().allocate(qparts[0], uri, qparts[1]) & NamePool.FP_MASK;
                    if (schemaDoc.getNotation(nameCode) == null) {
                        throw new SchemaException("Notation " + value + " is not declared in any xs:notation element in the containing schema");
                    }
                    AtomicValue val = type.makeDerivedValue(qval, value, true);
                    if (val instanceof ValidationErrorValue) {
                        throw ((ValidationErrorValue)val).getException();
                    }
                    return qval;
                }
                return qval;
            } catch (QNameException err1) {
                throw new SchemaException("Invalid QName in enumeration facet " + Err.wrap(value, Err.VALUE));
            } catch (XPathException err) {
                throw new SchemaException(err);
            }
        } else {
             // otherwise, it's an atomic value that can be converted from a string
             AtomicValue val = StringValue.convertStringToAtomicType(value, type, nameChecker);
             if (val instanceof ValidationErrorValue) {
                 throw new SchemaException( "Enumeration value " +
                                            Err.wrap(value, Err.VALUE) +
                                            " does not match required type. "
                                            + ((ValidationErrorValue)val).getException().getMessage());
             }
             return val;
        }

    }


    public void checkFacetRestriction(UserSimpleType fType, SimpleType baseType)
            throws SchemaException, UnresolvedReferenceException {
        if (baseType instanceof UserAtomicType) {
			// For an atomic base, the typed conversion itself is the check.
			getTypedValue((UserAtomicType) baseType);
		} else {
            if (namespaceContext == null && baseType.isNamespaceSensitive()) {
                throw new SchemaException("No namespace context available for checking enumeration QName");
            }
            XPathException err = baseType.validateContent(value, namespaceContext, fType.getSchema().getConfiguration().getNameChecker());
            if (err != null) {
	            throw new SchemaException( "Enumeration value " +
	                                        Err.wrap(value) +
	                                        " is not permitted by the base type " +
	                                        baseType.getDescription() +
                                            ": " + err.getMessage() );
			}

		}
    }

    public void setNamespaceContext(NamespaceResolver nc) {
        namespaceContext = nc;
    }

    public boolean testAtomicValue(AtomicValue val) {
        // enumeration facets are merged into an EnumerationFacetSet, which performs the actual test
        return true;
     }
}
