/*
 * Handles an xs:attributeGroup element in one of two roles. A top-level named definition produces
 * an AttributeGroupDecl, and a nested reference produces an AttributeGroupReference.
 * prepareAttributes decides the role and creates the object, validate checks the children and
 * their order, and postValidate gathers attribute uses, group references and the wildcard from the
 * child handlers into the declaration. Under xs:redefine, postValidate also links the new
 * definition to the group it replaces and registers it in the redefined schema.
 * patchUpSelfReferences renames self-references so that they point at the pre-redefinition group.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.PreparedSchema;

import java.util.Iterator;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:attributeGroup elements in schema
 */


public class XSDAttributeGroup extends SchemaElement {

    /**
     * True when the parent element is an XSDRedefine; postValidate reads this to decide whether to
     * do redefinition work.
     */
    private boolean isRedefinition;

    /**
     * Set only for a redefinition that contains no self-reference; otherwise it stays null.
     */
    AttributeGroupDecl redefinedAttributeGroup = null;

    /**
     * At most one of the declaration and the reference is created. Both stay null when the
     * required name or ref is missing or fails to resolve.
     */
    private AttributeGroupDecl attributeGroupDecl = null;

    private AttributeGroupReference attributeGroupReference = null;

    private boolean isRef = false;

    /**
     * Check the attributes of this xsd:attributeGroup element
     */

    public void prepareAttributes() throws SchemaException {

        isRedefinition = getParent() instanceof XSDRedefine;

        PreparedSchema schema = getSchema();
        AttributeCollection atts = getAttributeList();

        // A top-level group is a definition whose name must resolve into the target namespace. The
        // early returns on a missing or unresolvable name also skip processId.
        if (isTopLevel()) {
            allowAttributes(atts, new String[]{"id", "name"});

            requireAttribute(atts, "name");

            String nameAtt = atts.getValue("", "name");
            if (nameAtt == null) {
                return;
            }

            int nameCode;
            try {
                nameCode = getNameCode(nameAtt, REQUIRE_TARGET_NS);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }

            attributeGroupDecl = new AttributeGroupDecl(schema);
            attributeGroupDecl.setLocator(this);
            attributeGroupDecl.setNameCode(nameCode);
            attributeGroupDecl.setSchema(schema);

        } else {
            allowAttributes(atts, new String[]{"id", "ref"});

            requireAttribute(atts, "ref");

            // The ref is resolved against the default namespace. isRef becomes true only after it
            // resolves, so a failing ref leaves this element treated as a non-reference.
            String refAtt = atts.getValue("", "ref");
            if (refAtt == null) {
                return;
            }

            int fp;
            try {
                fp = getFingerprint(refAtt, USE_DEFAULT_NS);
            } catch (SchemaException e) {
                error(e.getMessage());
                return;
            }

            isRef = true;
            attributeGroupReference = new AttributeGroupReference(schema, fp);
            attributeGroupReference.setLocator(this);

        }

        processId();

    }

    /**
     * XSDComplexContentRestriction reads this to reject defining attribute groups nested inside a
     * complex type.
     */
    public boolean isReference() {
        return isRef;
    }

    /**
     * Get the AttributeGroupDecl object which corresponds to this xsd:attributeGroup element.
     * Returns null if this is a reference.
     */

    public AttributeGroupDecl getAttributeGroupDecl() throws SchemaException {
        return attributeGroupDecl;
    }

    /**
     * Get the AttributeGroupReference object which corresponds to this xsd:attributeGroup element.
     * Returns null if this is a definition.
     */

    public AttributeGroupReference getAttributeGroupReference() throws SchemaException {
        return attributeGroupReference;
    }

    /**
     * Determine if the element is valid in its context
     */

    public void validate() throws SchemaException {

        // The child rules are: annotation at most once and first, attribute and attributeGroup
        // children in any mix, and anyAttribute at most once and last. Any child of a reference is
        // reported.
        boolean foundAnnotation = false;
        boolean anyAttributeFound = false;
        boolean attFound = false;
        boolean attGroupFound = false;
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;
            String localName = child.getLocalPart();
            if ("anyAttribute".equals(localName)) {
                if (isRef) {
                    error("attributeGroup references must not have children");
                }
                if (anyAttributeFound) {
                    duplicateElement("anyAttribute");
                }
                anyAttributeFound = true;
            } else if ("attribute".equals(localName)) {
                attFound = true;
                if (isRef) {
                    error("attributeGroup references must not have children");
                }
                if (anyAttributeFound) {
                    mustBeLastElement("anyAttribute");
                }
            } else if ("attributeGroup".equals(localName)) {
                attGroupFound = true;
                if (isRef) {
                    error("AttributeGroup references must not have children");
                }
                if (anyAttributeFound) {
                    mustBeLastElement("anyAttribute");
                }
            } else if (localName.equals("annotation")) {
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
                // An annotation arriving after any other child breaks the annotation-first rule.
                if (attFound || attGroupFound || anyAttributeFound) {
                    mustBeFirstElement("annotation");
                }
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Perform second-level validation. The context node is an xsd:attributeGroup element in the source document.
     * <p/>
     * We build the attribute wildcard and the list of attribute uses from the subordinate elements
     */

    public void postValidate() throws SchemaException {

        // Children are gathered in document order, so uses and references are added in the order
        // they were written. When attributeGroupDecl is null, children are still visited but
        // nothing is stored.
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo) kids.next();
            if (child == null) break;

            String localName = child.getLocalPart();
            if ("anyAttribute".equals(localName)) {
                AttributeWildcard wildcard = ((XSDAnyAttribute) child).getWildcard();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.setAnyAttribute(wildcard);
                }
            } else if ("attribute".equals(localName)) {
                AttributeUse att = ((XSDAttribute) child).getAttributeUse();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addAttribute(att);
                }
            } else if ("attributeGroup".equals(localName)) {
                AttributeGroupReference ref = ((XSDAttributeGroup) child).getAttributeGroupReference();
                if (attributeGroupDecl != null) {
                    attributeGroupDecl.addReference(ref);
                }
            } else if ("annotation".equals(localName)) {
                ;
            }
        }

        if (isRedefinition) {
            PreparedSchema baseSchema = ((XSDRedefine) getParent()).getExternalSchema();
            PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
            // A sealed target namespace is reported, and the method returns before anything is
            // registered.
            if (getConfiguration().isSealedNamespace(redefinedSchema.getTargetNamespace())) {
                error("It is not possible to redefine schema components in namespace " +
                        redefinedSchema.getTargetNamespace() +
                        " because components in this namespace have already been used " +
                        " for validating instance documents, or for compiling queries or stylesheets");
                return;
            }

            // Unlike the other checks, a reference under redefine throws instead of reporting.
            if (isRef) {
                throw new SchemaException("An attribute group redefinition must not be a reference");
            }
            // If the new definition refers to itself, the renamed original group takes the place
            // of a redefinition link. Otherwise the original is looked up in the base schema by
            // the same fingerprint and recorded as the group being replaced.
            Iterator references = attributeGroupDecl.getLocalAttributeGroupReferences();
            AttributeGroupDecl selfReferencedGroup = patchUpSelfReferences(references, attributeGroupDecl.getFingerprint(), null);

            if (selfReferencedGroup == null) {
                AttributeGroupDecl originalAttributeGroup = baseSchema.getAttributeGroup(attributeGroupDecl.getFingerprint());
                if (originalAttributeGroup == null) {
                    error("Attribute group " + Err.wrap(attributeGroupDecl.getDisplayName()) + " is not defined in the schema being redefined");
                    return;
                }
                redefinedAttributeGroup = originalAttributeGroup;
                attributeGroupDecl.setRedefinedAttributeGroupDecl(originalAttributeGroup);

            }
            // The new definition is registered in the redefined schema in both cases.
            redefinedSchema.addAttributeGroup(attributeGroupDecl);
        }
    }

    public AttributeGroupDecl getRedefinedAttributeGroup() {
        return redefinedAttributeGroup;
    }

    /**
     * Support method for redefine processing: a redefined group is permitted to reference the group being
     * redefined. This is interpreted as a reference to the group being redefined in the pre-redefinition state.
     *
     * @param references an iterator over the group references that might be to the attribute group being redefined.
     * @param fingerprint the fingerprint of the attribute group
     * @param ag the attribute group that this recursive call is trying to fill in - null if we haven't discovered
     *           a reference to the old definition yet
     */

    private AttributeGroupDecl patchUpSelfReferences(Iterator references, int fingerprint, AttributeGroupDecl ag)
            throws SchemaException {
        // For each reference whose fingerprint matches the group being redefined, the original
        // group is fetched from the base schema and renamed into the redefining schema's target
        // namespace. The reference is then pointed at that new name, the renamed group is added to
        // the redefined schema, and the method recurses into the original group's own references.
        // It returns the renamed original, or ag unchanged when no match is found.
        PreparedSchema redefiningSchema = getSchema();
        PreparedSchema redefinedSchema = ((XSDRedefine) getParent()).getRedefinedSchema();
        PreparedSchema baseSchema = ((XSDRedefine) getParent()).getExternalSchema();

        // Starting from ag means that any further match, whether later in this list or inside the
        // original group during recursion, throws the more-than-one-reference error.
        AttributeGroupDecl originalAttributeGroup = ag;
        while (references.hasNext()) {
            AttributeGroupReference ref = (AttributeGroupReference) references.next();
            if (ref.getFingerprint() == fingerprint) {
                if (originalAttributeGroup != null) {
                    throw new SchemaException("Redefined attribute group " +
                            Err.wrap(redefinedSchema.getNamePool().getDisplayName(fingerprint)) +
                            " contains more than one reference to itself");
                }
                String redefinedURI = redefiningSchema.getTargetNamespace();
                NamePool namePool = redefiningSchema.getNamePool();
                String localname = namePool.getLocalName(ref.getFingerprint());
                // The original group gets a fresh name in the redefining schema's target
                // namespace.
                int nameCode = namePool.allocate("", redefinedURI, localname + '_' + ref.hashCode());
                originalAttributeGroup = baseSchema.getAttributeGroup(fingerprint);
                if (originalAttributeGroup == null) {
                    throw new SchemaException("Attribute group " +
                            Err.wrap(redefiningSchema.getNamePool().getDisplayName(fingerprint)) +
                            " is not defined in the schema being redefined");
                }
                // The reference takes the fingerprint part of the allocated code, while the group
                // keeps the full name code.
                ref.setFingerprint(nameCode & NamePool.FP_MASK);
                originalAttributeGroup.setNameCode(nameCode);
                redefinedSchema.addAttributeGroup(originalAttributeGroup);
                // Recursion scans the original group's references with the group passed as ag, so
                // a self-reference inside it is rejected.
                originalAttributeGroup = patchUpSelfReferences(originalAttributeGroup.getLocalAttributeGroupReferences(), fingerprint, originalAttributeGroup);
            }
        }
        return originalAttributeGroup;
    }
}
