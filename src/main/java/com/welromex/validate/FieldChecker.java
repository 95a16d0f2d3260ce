package com.welromex.validate;

import com.welromex.Checker;
import com.welromex.schema.Selection;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.ValidationErrorValue;
import net.sf.saxon.value.Value;

/**
* FieldChecker is part of the implementation of identity constraints (xs:unique, xs:key, and xs:keyref).
* It handles the operations that take place while an element is being checked against one field within one
* identity constraint.
*/



public class FieldChecker extends Checker {

    private Selection selection;   // an XPath path compiled into a finite state machine
    private SelectorWatch parentWatch;
    private NamespaceResolver namespaceResolver;
    /**
     * Row shared with the parent watch; this checker fills only its own column, through
     * parentWatch.addFieldValue.
     */
    private Value[] currentRow;    // the row of tuples that is currently active

    private int column;            // the column of the row where the field value for this key or keyref will go

    private boolean matchAttributes;
    private boolean matchElements;
    private boolean active = false;
    private boolean nillableElement = false;
    private SchemaType elementType;
    private FastStringBuffer buffer = new FastStringBuffer(20);

    /**
     * Element nesting seen by this checker. Depth 1 means inside the first element it receives,
     * which is the field element.
     */
    int depth = 0;

    /**
    * Create a FieldChecker to select the field values corresponding to a particular field in one or more
    * keys/keyrefs for a given element.
    * @param parent                 the parent selector watch
    * @param selection              the Selection that describes how to find the field
    * @param currentRow             the row currently being acted on
    * @param column                 the column to be acted on
    */

    public FieldChecker(SelectorWatch parent, Selection selection,
                         Value[] currentRow, int column) {
        this.parentWatch = parent;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
        matchAttributes = selection.canMatchAttributes();
        matchElements = selection.canMatchElementContent();
    }

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    /**
     * The nillable flag is reset at every start tag and then set from the last text event's
     * properties.
     */
    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nillableElement = false;
        if (matchElements) {
            // A field must have simple content, so any nested element start throws.
            if (depth>0) {
                throw new ValidationException(
                        "An element participating as a field in a constraint cannot have child elements");
            }
            // Note, we get the elementType only when the depth < 2, because that is the
            // only time it is used (it's used when we get to the end of the element)
            elementType = (typeCode == -1 ? null : getConfiguration().getSchemaType(typeCode));
            // Simple content is compared by the value of its simple type.
            if (elementType instanceof ComplexType && ((ComplexType)elementType).isSimpleContent()) {
                elementType = ((ComplexType)elementType).getSimpleContentType();
            }
            active = true;
            // Cleared so text from an earlier field element is not carried into this one.
            buffer.setLength(0);
        }
        depth++;
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
     throws XPathException {
        // Only attributes of the outermost element received are candidate fields.
        if (depth==1 && matchAttributes) {
            if (selection.matchesAttribute(nameCode & NamePool.FP_MASK)) {
                Value av;
                // Type code -1 means unvalidated; the value is compared as xs:untypedAtomic.
                if (typeCode==-1) {
                    av = new UntypedAtomicValue(value);
                } else {
                    try {
                        Configuration config = getConfiguration();
                        SchemaType type = config.getSchemaType(typeCode);
                        if (!(type instanceof SimpleType)) {
                            throw new IllegalStateException("Attributes must have a simple type");
                        }
                        // Namespace-sensitive types need the resolver to build their typed value.
                        // Other atomic types convert directly, and list or union types are
                        // expanded into a sequence.
                        if (((SimpleType)type).isNamespaceSensitive()) {
                            SequenceIterator si = ((SimpleType)type).
                                    getTypedValue(value, namespaceResolver, config.getNameChecker());
                            av = SequenceExtent.makeSequenceExtent(si);
                        } else if (type instanceof AtomicType) {
                            av = StringValue.convertStringToAtomicType(
                                    value, (AtomicType)type, config.getNameChecker());
                            // Conversion failure comes back as a value, not an exception; it is
                            // thrown here and wrapped as a ValidationException.
                            if (av instanceof ValidationErrorValue) {
                                throw ((ValidationErrorValue)av).getException();
                            }
                        } else {
                            SequenceIterator si = ((SimpleType)type).
                                    getTypedValue(value, namespaceResolver, config.getNameChecker());
                            av = SequenceExtent.makeSequenceExtent(si);
                        }
                    } catch (XPathException err) {
                        throw new ValidationException(err);
                    }

                }
                // false: an attribute is never nillable.
                parentWatch.addFieldValue(currentRow, column, av, false);
            }
        }
    }

    public void characters(CharSequence chars, int locationId, int properties)
     throws XPathException{
        if (active) {
            if (matchElements) {
                // Only text directly inside the field element is collected.
                if (depth==1) {
                    buffer.append(chars);
                }
            }
        }
        nillableElement =
                ((properties & ReceiverOptions.NILLABLE_ELEMENT) != 0);
    }

    public void endElement() throws XPathException {
        if (active) {
            if (matchElements) {
                if (depth==1) {
                    // add the typed value to the stored field values
                    Value av;
                    // Untyped, complex content and xs:anySimpleType content is kept as
                    // xs:untypedAtomic from the collected text.
                    if (elementType==null || elementType instanceof ComplexType || elementType instanceof AnySimpleType) {
                        av = new UntypedAtomicValue(buffer.toString());
                    } else if (elementType.getFingerprint()==StandardNames.XS_STRING) {
                        av = StringValue.makeStringValue(buffer.toString());
                    } else if (((SimpleType)elementType).isNamespaceSensitive()) {
                        SequenceIterator si = ((SimpleType)elementType).
                                getTypedValue(buffer, namespaceResolver, getConfiguration().getNameChecker());
                        av = SequenceExtent.makeSequenceExtent(si);
                    } else if (elementType instanceof AtomicType) {
                        av = StringValue.convertStringToAtomicType(
                                buffer, (AtomicType)elementType, getConfiguration().getNameChecker());
                        if (av instanceof ValidationErrorValue) {
                            throw ((ValidationErrorValue)av).getException();
                        }
                    } else {
                        SequenceIterator si = ((SimpleType)elementType).
                                getTypedValue(buffer, namespaceResolver, getConfiguration().getNameChecker());
                        av = SequenceExtent.makeSequenceExtent(si);
                    }
                    // Passes whether the element is nillable, which an xs:key does not allow for a
                    // field.
                    parentWatch.addFieldValue(currentRow, column, av, nillableElement);
                }
            }
        }
        depth--;
    }

    /**
     * Close the checker: no further field values are collected.
     */

    public void close() {
        active = false;
    }

}
