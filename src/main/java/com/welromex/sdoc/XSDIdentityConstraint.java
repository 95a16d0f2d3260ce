/*
 * Builds the identity constraint for a keyref, unique or other identity-constraint element and
 * registers it with the schema. prepareAttributes picks KeyRef, Unique or otherwise Key from the
 * element's own fingerprint, names the constraint and adds it. validate checks the order and count
 * of the annotation, selector and field children. postValidate then copies the selector and fields
 * from those children into the constraint.
 */
package com.welromex.sdoc;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.Key;
import com.welromex.schema.KeyRef;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.Unique;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.SchemaException;

public class XSDIdentityConstraint extends SchemaElement {

    /**
     * Null until prepareAttributes creates it, and it stays null when a keyref lacks refer.
     */
    private IdentityConstraint identityConstraint = null;

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        // Only a keyref may carry the refer attribute.
        if(getFingerprint() == StandardNames.XS_KEYREF) {
            allowAttributes(atts, new String[]{"id", "name", "refer"});
        } else {
            allowAttributes(atts, new String[]{"id", "name"});
        }
        String constraintName = atts.getValue("", "name");
        // Stays -1 when name is missing; the constraint is still built and given this fingerprint.
        int constraintFingerprint = -1;
        if(constraintName == null) {
            missingAttribute("name");
        } else {
            // Not wrapped in a try, so a name that cannot be resolved in the target namespace
            // throws out of prepareAttributes.
            constraintFingerprint = getFingerprint(constraintName, REQUIRE_TARGET_NS);
        }

        if(getFingerprint() == StandardNames.XS_KEYREF) {
            String refer = atts.getValue("", "refer");
            if(refer == null) {
                missingAttribute("refer");
                // Without refer, no constraint is created or registered.
                return;
            } else {
                // The referenced constraint is resolved with the default namespace and stored as a
                // fingerprint, while the new constraint's own name is passed as a string.
                int referFingerprint = getFingerprint(refer, USE_DEFAULT_NS);
                identityConstraint = new KeyRef(constraintName, referFingerprint);
            }
        } else if(getFingerprint() == StandardNames.XS_UNIQUE) {
            identityConstraint = new Unique(constraintName);
        } else {
            identityConstraint = new Key(constraintName);
        }
        PreparedSchema schema = getSchema();
        identityConstraint.setSchema(schema);
        identityConstraint.setLocator(this);
        identityConstraint.setFingerprint(constraintFingerprint);
        
        // Checked before adding, so an earlier constraint with the same fingerprint is reported as
        // a duplicate; this constraint is still added afterwards.
        if(schema.getIdentityConstraint(constraintFingerprint) != null) {
            duplicate("identity constraint", constraintName);
        }
        processId();
        schema.addIdentityConstraint(identityConstraint);
    }

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Enforces an optional single annotation first, then exactly one selector, then one or more
     * fields. For example, annotation, selector, field, field passes, while field, selector
     * reports that selector must precede field.
     */
    public void validate() throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSelector = false;
        boolean foundField = false;
        for(AxisIterator iter = iterateAxis(Axis.CHILD); true;) {
            NodeInfo elem = (NodeInfo)iter.next();
            if(elem == null) {
                break;
            }
            String localName = elem.getLocalPart();
            if("annotation".equals(localName)) {
                if(foundAnnotation) {
                    duplicateElement("annotation");
                }
                if(foundSelector || foundField) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;

            } else if("selector".equals(localName)) {
                if(foundField) {
                    mustPrecede("selector", "field");
                }
                if(foundSelector) {
                    duplicateElement("selector");
                }
                foundSelector = true;
                               
            } else if("field".equals(localName)) {
                foundField = true;

            } else {
                illegalElement(elem);
            }
        }
        if(!foundSelector) {
            missingChildElement("selector");
        }
        if(!foundField) {
            missingChildElement("field");
        }
    }

    /**
     * Children are cast to XSDFieldOrSelector by local name. Fields are added to the constraint
     * one at a time, in document order.
     */
    public void postValidate() throws SchemaException {
        for(AxisIterator iter = iterateAxis(Axis.CHILD); true;) {
            NodeInfo elem = (NodeInfo)iter.next();
            if(elem == null) {
                return;
            }
            String localName = elem.getLocalPart();
            if("annotation".equals(localName)) {
                continue;

            } else if("selector".equals(localName)) {
                IdentitySelector selector = ((XSDFieldOrSelector)elem).getIdentitySelector();
                identityConstraint.setSelector(selector);
           
            } else if("field".equals(localName)) {
                IdentityField field = ((XSDFieldOrSelector)elem).getIdentityField();
                identityConstraint.addField(field);
            }
        }
    }
    
}
