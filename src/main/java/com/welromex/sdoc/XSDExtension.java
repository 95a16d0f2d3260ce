/*
 * Compiles the extension derivation inside a complex type's complexContent or simpleContent,
 * writing its results onto the enclosing complex type instead of building a component of its own.
 * prepareAttributes marks the derivation as an extension and sets the base type reference from
 * @base. validate checks the kinds and order of the children. postValidate copies the attribute
 * uses, attribute group references, attribute wildcard and content particle built by those
 * children onto the same complex type.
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

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Compiles the extension element in complexContent or simpleContent within a complex type definition
 */
public class XSDExtension extends SchemaElement {

    /**
     * The enclosing complex type, set in prepareAttributes; postValidate also writes to it, so
     * prepareAttributes must run first.
     */
    private UserComplexType complexType = null;
    /**
     * True when the parent is simpleContent, which forbids group and compositor children.
     */
    private boolean isSimpleContent;


    public void prepareAttributes() throws SchemaException {

        complexType = getContainingComplexType();
        isSimpleContent = getParent() instanceof XSDSimpleContent;
        // Set before @base is checked, so the derivation method is recorded even when @base is
        // missing or invalid.
        complexType.setDerivationMethodName("extension");

        AttributeCollection atts = getAttributeList();

        allowAttributes(atts, new String[]{ "base", "id"});

        String base = atts.getValue("", "base");
        if (base != null) {
            int baseFingerprint = -1;
            try {
                baseFingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // An unresolvable base returns early, which also skips processId.
                return;
            }
            TypeReference ref2 = new TypeReference(
            baseFingerprint, getSchema(), this);
            complexType.setBaseTypeReference(ref2);
            processId();
        } else {
            missingAttribute("base");
        }
    }


    public void validate() throws SchemaException {

        boolean annotationSeen = false;
        boolean anyAttributeSeen = false;
        String prev = null;
        String particleSeen = null;

        // Expected order: an annotation, then at most one group or compositor, then attributes and
        // attribute groups in any mix, then at most one anyAttribute last.
        for (AxisIterator kids = iterateAxis(Axis.CHILD); ;) {
            NodeInfo kid = (NodeInfo) kids.next();
            if (kid == null) break;

            String n = kid.getLocalPart();

            if ("anyAttribute".equals(n)) {

                if (anyAttributeSeen) {
                    duplicateElement("anyAttribute");
                }
                anyAttributeSeen = true;
                // prev marks that attribute content has started, so a later group or compositor is
                // reported as out of order.
                prev = n;

            } else if ("attribute".equals(n)) {
                if (anyAttributeSeen) {
                    mustBeLastElement("anyAttribute");
                }
                prev = n;

            } else if ("attributeGroup".equals(n)) {
                if (anyAttributeSeen) {
                    mustBeLastElement("anyAttribute");
                }
                XSDAttributeGroup ag = (XSDAttributeGroup) kid;
                // Only attributeGroup children that refer to a group are accepted; one that
                // defines a group is reported.
                if (!ag.isReference()) {
                    error("A complexType may contain referring attribute groups, but not defining ones.");
                }
                prev = n;

            } else if (n.equals("group")) {   // must precede the attribute declarations
                if (isSimpleContent) {
                    error("A group cannot appear in simple content");
                    // This error and the other particle errors below return at once, so children
                    // after the faulty one are not checked.
                    return;
                }
                if (prev != null) {
                    mustPrecede(n, prev);
                    return;
                }
                if (particleSeen != null) {
                    mutuallyExclusive(particleSeen, n);
                    return;
                }
                particleSeen = n;

            } else if (SchemaNames.isCompositorName(n)) {
                if (isSimpleContent) {
                    // 'all' takes 'An' and every other compositor name takes 'A'.
                    error((n.equals("all") ? "An" : "A") + ' ' + Err.wrap(n, Err.ELEMENT) +
                    " compositor cannot appear in simple content");
                    return;
                }

                if (prev != null) {
                    mustPrecede(n, prev);
                    return;
                }
                if (particleSeen != null) {
                    mutuallyExclusive(n, particleSeen);
                    return;
                }
                particleSeen = n;

            } else if (n.equals("annotation")) {
                // An annotation after any particle or attribute child is reported as not first.
                if (prev != null || particleSeen != null) {
                    mustBeFirstElement("annotation");
                }
                if (annotationSeen) {
                    duplicateElement("annotation");
                }
                annotationSeen = true;

            } else {
                illegalElement(kid);
            }
        }
    }


    public void postValidate() throws SchemaException {

        // Children are matched by local name and cast to the schema node class that compiled each
        // one; a group or a compositor becomes the type's particle.
        for (AxisIterator kids = iterateAxis(Axis.CHILD); ;) {
            NodeInfo kid = (NodeInfo) kids.next();
            if (kid == null) break;

            String n = kid.getLocalPart();


            if ("anyAttribute".equals(n)) {
                AttributeWildcard wild = ((XSDAnyAttribute) kid).getWildcard();
                complexType.setAnyAttribute(wild);

            } else if ("attribute".equals(n)) {
                AttributeUse att = ((XSDAttribute) kid).getAttributeUse();
                complexType.addAttributeUse(att);

            } else if ("attributeGroup".equals(n)) {
                AttributeGroupReference attGroupRef = ((XSDAttributeGroup) kid).getAttributeGroupReference();
                complexType.addAttributeGroupReference(attGroupRef);

            } else if (n.equals("group")) {
                GroupReference groupRef = ((XSDGroup) kid).getGroupReference();
                complexType.setParticle(groupRef);

            } else if (SchemaNames.isCompositorName(n)) {
                Compositor part = ((XSDCompositor) kid).getCompositor();
                complexType.setParticle(part);

            } else if ("annotation".equals(n)) {
                // no action
            }
        }
    }
}
