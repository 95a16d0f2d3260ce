/*
 * Handles an xs:complexContent element. It applies @mixed to the enclosing complex type and checks
 * that exactly one extension or restriction child follows an optional leading annotation.
 */
package com.welromex.sdoc;

import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xsd:complexContent elements in schema
 */


public class XSDComplexContent extends SchemaElement {

    /**
     * Taken from the enclosing complexType handler in prepareAttributes; only that method uses it.
     */
    private UserComplexType complexType = null;

    /**
     * Check the attributes of this xsd:complexContent element
     */

    public void prepareAttributes() throws SchemaException {

        complexType = getContainingComplexType();

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"id", "mixed"});

        processId();
        String mixed = atts.getValue("", "mixed");
        // Only "true" or "false" change the type. An absent value leaves the mixed setting
        // untouched, and any other value is reported and likewise leaves it untouched.
        if (mixed != null) {
            if (mixed.equals("true")) {
                complexType.setMixed(true);
            } else if (mixed.equals("false")) {
                complexType.setMixed(false);
            } else {
                invalidAttributeValue("mixed", mixed, "Must be true or false");
            }
        }
    }

    /**
     * Determine if the element is valid in its context
     */

    public void validate() throws SchemaException {

        // The scan reports a second extension or restriction, a mix of the two, and an annotation
        // that is repeated or comes after either of them.
        boolean foundAnnotation = false;
        boolean foundRestriction = false;
        boolean foundExtension = false;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            String localName = child.getLocalPart();
            if ("extension".equals(localName) ) {
                if (foundExtension) {
                    duplicateElement("extension");
                }
                if (foundRestriction) {
                    mutuallyExclusive("extension","restriction");
                }

                foundExtension = true;
            } else if ("restriction".equals(localName)) {
                if (foundRestriction) {
                    duplicateElement("restriction");
                }
                if (foundExtension) {
                    mutuallyExclusive("extension","restriction");
                }

                foundRestriction = true;
            } else if (localName.equals("annotation")) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                if (foundRestriction || foundExtension) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else {
                illegalElement(child);
            }
        }
        // An element holding only an annotation, or nothing at all, is reported here.
        if (!(foundExtension || foundRestriction)) {
            error("<complexContent> must contain <extension> or <restriction>");
        }

    }


}
