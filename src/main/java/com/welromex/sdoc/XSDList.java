/*
 * Handles an xs:list inside a simple type. It marks the containing SimpleTypeDefinition as derived
 * by list and gives it an item type reference. That reference comes either from the itemType
 * attribute in prepareAttributes or from an inline simpleType child in postValidate.
 */
package com.welromex.sdoc;

import com.welromex.schema.TypeReference;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public class XSDList extends SchemaElement {
    
    private SimpleTypeDefinition typeDefinition;
    private boolean foundItemType = false;
    
    public void prepareAttributes() throws SchemaException {
        // The containing type is changed directly; this element builds no component of its own.
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("list");
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] {"id", "itemType"});
        processId();
        
        String itemType= atts.getValue("", "itemType");
        if (itemType != null) {
            foundItemType = true;

            int fingerprint;
            try {
                // Resolved with the default namespace. On failure the error is reported and no
                // item type reference is set.
                fingerprint = getFingerprint(itemType, USE_DEFAULT_NS); 
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            // The reference holds only the fingerprint here and is not linked to a type
            // definition.
            TypeReference ref = new TypeReference(fingerprint, getSchema(), this);
            typeDefinition.setItemTypeReference(ref);
        }
    }
    
    /**
     * Allows one annotation before a single simpleType child. A simpleType together with itemType
     * is reported, and having neither is an error, so exactly one item type source is required.
     */
    public void validate() throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        for (AxisIterator children = iterateAxis(Axis.CHILD); true;) {
            NodeInfo element = (NodeInfo) children.next();
            if (element == null) {
                break;
            }
            String name = element.getLocalPart();
            if (name.equals("annotation")) {
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else if ("simpleType".equals(name)) {
                if (foundItemType) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "itemType");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;
            } else {
                illegalElement(element);
            }
        }
        if (!foundItemType && !foundSimpleType) {
            error("A <list> element must either have an @itemType attribute or a <simpleType> child");
        }
    }

    public void postValidate() throws SchemaException {
        for (AxisIterator children = iterateAxis(Axis.CHILD); true;) {
            NodeInfo element = (NodeInfo) children.next();
            if (element == null) {
                break;
            }
            String name = element.getLocalPart();
            if ("simpleType".equals(name)) {
                SimpleTypeDefinition st = ((XSDSimpleType)element).getSimpleTypeDefinition();
                // The reference is built from the inline type's fingerprint and given that type as
                // its target directly, so no lookup by name is needed.
                TypeReference ref = new TypeReference(st.getFingerprint(), getSchema(), ((XSDSimpleType)element));
                ref.setTarget(st);
                typeDefinition.setItemTypeReference(ref);            
            }
        }
    }
}
