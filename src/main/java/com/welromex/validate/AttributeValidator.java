package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Validator for an element that may have attributes
 */

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Created only when the group has a required use, so null means none are required.
     * Fingerprints are removed as attributes arrive, so whatever remains at startContent is
     * missing.
     */
    private IntHashSet requiredAttributes = null;
        // set of names of required attributes expected on this element
    private IntHashMap defaultedAttributes = null;
        // set of names of attributes with specified defaults
    private IntHashMap declaredAttributes;
        // map of attribute name to declaration for all declared attributes
    private AttributeWildcard wildcard = null;
        // wildcard declaration for undeclared attributes, if present
    protected boolean nil = false; // true if xsi:nil="true" requires empty content

    /**
     * Get the value of the xsi:nil attribute
     * @return true if xsi:nil="true"
     */

    public boolean isNil() {
        return nil;
    }

    /**
     * Set the attribute group that defines the permitted attributes, recording the
     * attribute wildcard, the declared attributes, and the required and defaulted attributes
     * @param group the attribute group (may be null)
     */

    public void setAttributeGroup(AttributeGroupDecl group) throws ValidationException {
        try {
            if (group!=null) {
                wildcard = group.getAttributeWildcard(group.getSchema());
                Iterator<AttributeUse> attributes = group.getAttributeUses();
                declaredAttributes = group.getDeclaredAttributes();
                while (attributes.hasNext()) {
                    AttributeUse use = attributes.next();
                    int fingerprint = use.getFingerprint();
                    if (use.isRequired()) {
                        if (requiredAttributes==null)
                            requiredAttributes = new IntHashSet(10);
                        requiredAttributes.add(fingerprint);
                    }
                    if (use.getUnderlyingDefaultValue() != null) {
                        if (defaultedAttributes==null) {
                            defaultedAttributes = new IntHashMap(10);
                        }
                        defaultedAttributes.put(fingerprint, use);
                    }
                }
            }
        } catch(UnresolvedReferenceException ure) {
            throw new ValidationException(ure);
        }
    }

    /**
     * Handle an attribute: validate it against its declaration or against the attribute wildcard
     *
     * @param attName    the name of the attribute
     * @param attType    the type annotation of the attribute
     * @param value      the actual value of the attribute
     * @param locationId the location in the source document
     * @param properties the attribute properties
     */

    public void attribute(int attName, int attType, CharSequence value,
                          int locationId, int properties) throws XPathException {

        int fingerprint = attName & NamePool.FP_MASK;

        int annType = attType;
        AttributeUse attributeUse = null;
        AttributeDecl decl = null;

        // remove this attribute from the tables of required and defaulted attributes

        if (requiredAttributes != null) {
            // Removal happens before any checking. An attribute that turns out invalid or
            // undeclared still counts as present: it is not reported missing and its default is
            // not added.
            requiredAttributes.remove(fingerprint);
        }

        if (defaultedAttributes != null) {
            defaultedAttributes.remove(fingerprint);
        }

        attributeUse =
            declaredAttributes==null ? null :
                (AttributeUse)declaredAttributes.get(fingerprint);

        if (attributeUse != null) {
            decl = (AttributeDecl)attributeUse.getTarget();
        } else {
            String attrURI = getNamePool().getURI(attName);

            // check xsi attributes

            if ("http://www.w3.org/2001/XMLSchema-instance".equals(attrURI)) {
                switch (fingerprint) {
                    case StandardNames.XSI_TYPE:
                    case StandardNames.XSI_SCHEMA_LOCATION:
                    case StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION:
                        // xsi:type and the schema location attributes need no checking here
                        break;
                    case StandardNames.XSI_NIL:
                        // xsi:nil: check that the element is nillable
                        String s = value.toString().trim();
                        if (s.equals("true") || s.equals("1")) {
                            if (!isNillable()) {
                                reportValidationError("The element is not nillable, so xsi:nil must not be true", false, locationId);
                            }
                            nil = true;
                        }
                        break;
                    default:
                    reportValidationError("Attribute " + Err.wrap(getNamePool().getDisplayName(attName), Err.ATTRIBUTE) + " is not allowed on " + getContainingElementName(), false, locationId);
                    break;
                }

            // check other attributes against the wildcard

            } else if (wildcard != null) {
                if (!wildcard.matches(attrURI)) {
                    String msg = "Attribute " + Err.wrap(getNamePool().getDisplayName(attName), Err.ATTRIBUTE) + " is not allowed on " + getContainingElementName();
                    ValidationException err = new ValidationException(msg);
                    reportValidationError(err, false, locationId);
                }

                String processContents = wildcard.getProcessContents();

                // With "skip" the value is not checked and keeps its incoming annotation. With
                // "lax" it is checked only if a global declaration exists, and with "strict" a
                // missing declaration is an error.
                if (!processContents.equals("skip")) {
                    decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(attName&NamePool.FP_MASK);
                    
                    if (decl == null && processContents.equals("strict")) {
                        reportValidationError("The <xs:anyAttribute> that matches attribute " +
                                Err.wrap(getNamePool().getDisplayName(attName), Err.ATTRIBUTE) +
                                " requires strict validation, but no attribute declaration is available",
                                false, locationId);
                    }
                }
            } else {
                reportValidationError("Attribute " + Err.wrap(getNamePool().getDisplayName(attName), Err.ATTRIBUTE) + " is not allowed on " + getContainingElementName(), false, locationId);
            }
        }

        if (decl != null) {
            SimpleType simpleType = decl.getSimpleType();

            //check the value by applying the attribute type

            XPathException error = simpleType.validateContent(value,
                        getNamespaceResolver(),
                        getConfiguration().getNameChecker());

            if (error != null) {
                reportValidationError(error.getMessage(), false, locationId);
            } else {
                annType = simpleType.getFingerprint();
                // if the attribute has a fixed value, check against that value
                boolean ok;
                // A fixed value on the attribute use takes precedence over one on the declaration.
                // The declaration is consulted only when the attribute matched through the
                // wildcard.
                if (attributeUse != null) {
                    ok = attributeUse.testFixedValue(value,
                        getNamespaceResolver());
                } else {
                    ok = decl.testFixedValue(value, getNamespaceResolver());
                }

                if (!ok) {
                    Value fixed;
                    if (attributeUse != null) {
                        fixed = attributeUse.getUnderlyingFixedValue();
                    } else {
                        fixed = decl.getFixedValue();
                    }
                    reportValidationError("The actual value " + Err.wrap(value, Err.VALUE) + " does not match the required fixed value " +
                        (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : ""), false, locationId);
                }
            }
        }

        super.attribute(attName, annType, value, locationId, properties);
    }

    /**
     * startElement: Check that the element is allowed here
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
            throws XPathException {
        if (nil) {
            reportValidationError("No child elements are allowed when xsi:nil is true", true, locationId);
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
      * startContent: add any defaulted attributes and check that required attributes are present
      */

     public final void startContent() throws XPathException {
         // Before processing the complex contents, we add any default attributes specified
         // in the schema. To do this, we call the parent class to push the attributes
         // further down the chain, rather than calling the methods defined for this level.
         if(defaultedAttributes!=null) {
             IntIterator iter = defaultedAttributes.keyIterator();
             while(iter.hasNext()) {
                 int fp = iter.next();
                 AttributeUse attUse = (AttributeUse)defaultedAttributes.get(fp);
                 // A namespace-sensitive default depends on the namespaces in scope on this
                 // instance element, so it can only be checked here, at the point of use.
                 if(attUse.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                     SimpleType simpleType = attUse.getAttributeDeclaration().getSimpleType();
                     XPathException err = simpleType.validateContent(attUse.getUnderlyingDefaultValue(),
                             getNamespaceResolver(), getConfiguration().getNameChecker());
                     if(err!=null) {
                         this.reportValidationError("The namespace-sensitive default value is invalid in " +
                                 "the namespace context where it is being used", true, 0);
                     }
                 }
                 super.attribute(fp, attUse.getAttributeDeclaration().getSimpleType().getFingerprint(),
                         attUse.getUnderlyingDefaultValue(), 0, ReceiverOptions.DEFAULTED_ATTRIBUTE);
             }
         }

         // This runs after the defaulted attributes have been sent, because attributes must come
         // before the start of content.
         super.startContent();

         // if the element is invalid, output any pending validation messages as comments

         if (invalid && pendingMessages!=null) {
             // Pending messages are written as comments immediately after the start of content, so
             // they appear inside the invalid element.
             for (int i=0; i<pendingMessages.size(); i++) {
                 super.comment((String)pendingMessages.get(i), 0, 0);
             }
         }

         // These errors are reported at the containing element's location, because no single
         // attribute event is to blame.
         if (requiredAttributes!=null && requiredAttributes.size() > 0) {
             if (requiredAttributes.size() == 1) {
                 IntIterator iter = requiredAttributes.iterator();
                 String name;
                 if (iter.hasNext()) {
                     name = getNamePool().getDisplayName(iter.next());
                     reportValidationError("Required attribute " + Err.wrap(name, Err.ATTRIBUTE) + " is missing", true, getContainingElementLocationId());
                 }
             } else {
                 FastStringBuffer buff = new FastStringBuffer(100);


                 IntIterator iter = requiredAttributes.iterator();
                 while (iter.hasNext()) {
                     int fingerprint = iter.next();
                     buff.append(getNamePool().getDisplayName(fingerprint));
                     if (iter.hasNext()) buff.append(", ");
                 }
                 reportValidationError(requiredAttributes.size() +
                         " required attributes are missing (" + buff + ')', true, getContainingElementLocationId());
             }

         }
     }

    /**
     * Handle character data
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (nil) {
            // Under xsi:nil, whitespace-only text is still allowed.
            if (!Whitespace.isWhite(chars)) {
                reportValidationError("No character content is allowed when xsi:nil is true", true, locationId);
            }
        }
        super.characters(chars, locationId, properties);
    }


}
