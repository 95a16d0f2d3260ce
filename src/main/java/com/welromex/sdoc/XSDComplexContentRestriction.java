/*
 * Handles an xs:restriction element inside complexContent. prepareAttributes marks the enclosing
 * complex type as derived by restriction and sets its base type reference from @base. validate
 * checks the child order: an optional annotation, then at most one group-like child, then
 * attribute and referring attributeGroup children, then at most one anyAttribute. postValidate
 * copies the attribute uses, group references, wildcard and particle from the child handlers onto
 * the complex type.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.Compositor;
import com.welromex.schema.GroupReference;
import com.welromex.schema.SchemaNames;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xsd:restriction elements in schema
 */


public class XSDComplexContentRestriction extends SchemaElement {

    private UserComplexType complexType = null;


    /**
     * Check the attributes of this xsd:restriction element
     */

    public void prepareAttributes() throws SchemaException {

        // The type is marked as a restriction before @base is examined, so it is flagged even when
        // the base is missing or fails to resolve.
        complexType = getContainingComplexType();
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{"base", "id"});

        processId();

        // set the base type reference of the complexType. The base attribute is required
        String baseAtt = atts.getValue("", "base");
        // Without @base, no base type reference is set here and the omission is reported.
        if (baseAtt != null) {
            int fp;
            try {
                // A failed resolution is reported and the method returns with no base type
                // reference set; processId has already run.
                fp = getFingerprint(baseAtt, USE_DEFAULT_NS);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }
            TypeReference ref = new TypeReference(fp, getSchema(), this);
            complexType.setBaseTypeReference(ref);
        } else {
            missingAttribute("base");
        }

    }

    /**
     * Determine if the element is valid in its context
     */

    public void validate() throws SchemaException {

        boolean foundAnnotation = false;
        boolean attFound = false;
        boolean attGroupFound = false;
        boolean anyAttributeFound = false;
        // Holds the local name of the first group-like child, so that a second such child is
        // reported as mutually exclusive with it.
        String compositor = null;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            String localName = child.getLocalPart();
            if (localName.equals("annotation")) {
                // An annotation is reported when any other child has appeared before it.
                if (compositor != null || attFound || attGroupFound || anyAttributeFound) {
                    mustBeFirstElement("annotation");
                }
                if (foundAnnotation) {
                    duplicateElement("annotation");
                };
                foundAnnotation = true;
            } else if (SchemaNames.isGroupName(localName)) {
                // A group-like child must come before every attribute, attributeGroup and
                // anyAttribute child.
                if (attFound) {
                    mustPrecede(localName,"attribute");
                }
                if (attGroupFound) {
                    mustPrecede(localName,"attributeGroup");
                }
                if (anyAttributeFound) {
                    mustPrecede(localName,"anyAttribute");
                }
                if (compositor != null) {
                    mutuallyExclusive(localName,compositor);
                }
                compositor = localName;
            } else if ("attribute".equals(localName)) {
                if (anyAttributeFound) {
                    mustBeLastElement("anyAttribute");
                };
                attFound = true;
            } else if ("attributeGroup".equals(localName)) {
                if (anyAttributeFound) {
                    mustBeLastElement("anyAttribute");
                };
                // The cast assumes the child's node is an XSDAttributeGroup handler. Because
                // validate returns on a defining group, any later children are not checked.
                boolean isRef = ((XSDAttributeGroup) child).isReference();
                if (!isRef) {
                    error("A <complexType> may contain referring attributeGroups, but not defining ones.");
                    return;
                }
                attGroupFound = true;
            } else if ("anyAttribute".equals(localName)) {
                if (anyAttributeFound) {
                    duplicateElement("anyAttribute");
                }
                anyAttributeFound = true;
            } else {
                illegalElement(child);
            }
        }

    }


    /**
     * Perform second-level validation. The context node is an xsd:restriction element in the source document.
     *
     * This sets the attribute uses, wildcard and particle of the containing complex type.
     */

    public void postValidate() throws SchemaException {

        // Each compositor or group child sets the particle, and validate permits at most one such
        // child. Children with other names, including annotation, are ignored here.
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;

            String localName = child.getLocalPart();
            if ("anyAttribute".equals(localName)) {
                AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                complexType.setAnyAttribute(wildcard);
            } else if ("attribute".equals(localName)) {
                AttributeUse att = ((XSDAttribute) child).getAttributeUse();
                complexType.addAttributeUse(att);
            } else if ("attributeGroup".equals(localName)) {
                AttributeGroupReference ref = ((XSDAttributeGroup) child).getAttributeGroupReference();
                complexType.addAttributeGroupReference(ref);
            } else if (SchemaNames.isCompositorName(localName)) {
                Compositor comp = ((XSDCompositor)child).getCompositor();
                complexType.setParticle(comp);
            } else if ("group".equals(localName)) {
                GroupReference ref = ((XSDGroup)child).getGroupReference();
                complexType.setParticle(ref);
            }
        }
    }


}
