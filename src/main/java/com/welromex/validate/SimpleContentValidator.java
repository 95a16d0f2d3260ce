package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

/**
 * Validates elements whose type is simple or complex with simple content. Text is buffered and
 * checked as a whole at endElement, where the declaration's default and fixed values are also
 * applied.
 */
public class SimpleContentValidator extends AttributeValidator {

    private SchemaType schemaType;
    private SimpleType simpleType;

    private Value fixedValue = null;
    private String defaultValue = null;
    private boolean nillable = false;

    public SimpleContentValidator(ElementDecl decl, SchemaType type) throws ValidationException {
        super();
        setSchemaType(type);
        if (decl!=null) {
            defaultValue = decl.getDefaultValue();
            fixedValue = decl.getFixedValue();
            nillable = decl.isNillable();
        }
    }


    public SimpleType getSimpleType() {
        return simpleType;
    }

    public SchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(SchemaType type) throws ValidationException {
        schemaType = type;
        if (type.isSimpleType()) {
            simpleType = (SimpleType)type;
        } else {
            // Any type that is not simple must be a UserComplexType with simple content;
            // attributes are validated against its combined attribute group.
            UserComplexType cType = (UserComplexType)type;
            simpleType = cType.getSimpleContentType();
            setAttributeGroup(cType.getCombinedAttributeGroup());
        }
        setAnnotation(type.getFingerprint());
    }

    private FastStringBuffer buffer = new FastStringBuffer(50);

    /**
     * Handle an start element event.
     *
     * @param nameCode    The element name
     * @param typeCode    The element type
     * @param locationId  Location of the element in the source, as a
     *                    code that can be interpreted using the LocationMap
     * @param properties  properties of the element node
     */
    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        // A child element is always an error here, but it is still passed on, as xs:anyType,
        // so the event stream stays balanced.
        reportValidationError(
            "Invalid child element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
            ", " + getContainingElementName() + " must have simple content",
            true, locationId);
        super.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
    }

    /**
     * Factory method to create the ContentValidator for the children of this element
     * @return the required ContentValidator
     */
    protected ContentValidator getChildValidator() {
        // The content of a rejected child element goes to an AnyTypeValidator.
        return new AnyTypeValidator();
    }

    /**
     * Handle character data
     *
     * @param chars        The characters
     * @param locationId Location of the characters in the source, as a
     *                     code that can be interpreted using the LocationMap
     * @param properties   properties of the text node
     */
    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException {
        // Text may arrive in several chunks, so nothing is validated until endElement sees the
        // whole buffer.
        buffer.append(chars);
        if (nillable) {
            properties |= ReceiverOptions.NILLABLE_ELEMENT;
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * Handle an end element event.
     */
    public void endElement() throws XPathException {
        if (isNil()) {
            // A nil element must not have a fixed value; otherwise nil content is not checked
            // against the type.
            if (fixedValue != null) {
                reportValidationError("Element " + getContainingElementName() +
                                " has a fixed value so it must not be nil", true,
                                getContainingElementLocationId());
                super.endElement();
                return;
            }
        } else {
        // check any default value
            if (defaultValue != null && buffer.length()==0) {
                // Empty content takes the default value, fed back through characters so it reaches
                // both the buffer and the output like real text. When both a default and a fixed
                // value are present, the default wins.
                characters(defaultValue, 0, 0);
            } else
            if (fixedValue != null) {
                if (buffer.length()==0) {
                    characters(fixedValue.getStringValue(), 0, 0);
                } else {
                    AtomicValue actual;
                    if (simpleType instanceof AtomicType) {
                        // Namespace-sensitive atomic types need the in-scope namespaces to build
                        // the typed value.
                        if (simpleType.isNamespaceSensitive()) {
                            actual = (AtomicValue)simpleType.getTypedValue(
                                buffer, getNamespaceResolver(), getConfiguration().getNameChecker()).next();
                        } else {
                            actual = StringValue.convertStringToAtomicType(
                                buffer, (AtomicType)simpleType, null);
                        }
                        // The comparison is on typed values rather than on the text.
                        if (!actual.equals(fixedValue)) {
                            reportValidationError(
                               "The content " + Err.wrap(buffer, Err.VALUE) +
                               " of " + getContainingElementName() + " does not match the fixed value " +
                               Err.wrap(fixedValue.getStringValue(), Err.VALUE),
                                        true, getContainingElementLocationId());
                        }
                    } else {
                        // use deep equals comparison for a list or union type value
                        Configuration config = getConfiguration();
                        SequenceIterator actualValues = simpleType.getTypedValue(buffer, null, config.getNameChecker());
                        // List and union values are compared item by item, using codepoint
                        // collation.
                        if (!DeepEqual.deepEquals(fixedValue.iterate(null), actualValues, new AtomicComparer(CodepointCollator.getInstance(), config), config, 0)) {
                            reportValidationError(
                               "The content " + Err.wrap(buffer, Err.VALUE) +
                               " of " + getContainingElementName() + " does not match the fixed value ",
                                        true, getContainingElementLocationId());
                        }
                    }
                }
            } else {
                XPathException err =
                        simpleType.validateContent(buffer, getNamespaceResolver(), getConfiguration().getNameChecker());
                if (err != null) {
                    reportValidationError("The content " + Err.wrap(buffer, Err.VALUE) +
                                " of " + getContainingElementName() +
                                " does not match the declared simple type. " + err.getMessage(), true,
                                getContainingElementLocationId());
                    super.endElement();
                    return;
                }
            }
        }
        super.endElement();
    }

}
