/*
 * Builds the model for xs:restriction inside xs:simpleContent across three calls that must run in
 * order. prepareAttributes marks the containing complex type as derived by restriction, creates an
 * anonymous simple type definition for its content, registers it in the schema and points the
 * complex type at it, then records the base attribute as the complex type's base. validate checks
 * the order and count of the children and, when no inline simpleType is present, makes the complex
 * type's base the base of the content type. postValidate moves attribute uses, attribute group
 * references, the wildcard, the inline simple type and facets into the two objects built earlier.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupReference;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.FacetCollection;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;

import java.util.ArrayList;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StandardNames;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * Class corresponding to an xs:simpleContent/xs:restriction element in a schema document.
 */

public class XSDSimpleContentRestriction extends SchemaElement {

    /**
     * Both fields are set in prepareAttributes and dereferenced by validate and postValidate, so
     * prepareAttributes must run first.
     */
    private UserComplexType complexType = null;
    private SimpleTypeDefinition simpleTypeDef = null;

    /**
     * Prepare an element for construction. Statically check attributes.
     */

    public void prepareAttributes() throws SchemaException {
        PreparedSchema schema = getSchema();
        complexType = getContainingComplexType();
        // These settings are made before the base attribute is checked, so they hold even when
        // base is missing or cannot be resolved.
        complexType.setDerivationMethodName("restriction");
        complexType.setRestriction(true);

        simpleTypeDef = new SimpleTypeDefinition(schema);
        simpleTypeDef.setLocator(this);
        simpleTypeDef.setNamePool(getNamePool());
        simpleTypeDef.setIsSimpleContent(true);
        simpleTypeDef.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);

        // The content type gets a generated anonymous name, and the reference keeps only the
        // fingerprint part of that name code, masked with FP_MASK, so the complex type refers to
        // the new type by fingerprint within this schema.
        int contentTypeNameCode = allocateAnonymousTypeCode();
        simpleTypeDef.setNameCode(contentTypeNameCode);
        schema.addSimpleType(simpleTypeDef);
        TypeReference stref = new TypeReference(contentTypeNameCode & NamePool.FP_MASK, schema, this);
        complexType.setSimpleContentTypeReference(stref);
        AttributeCollection atts = getAttributeList();
        processId();
        allowAttributes(atts, new String[] { "base", "id" });
        String baseName = atts.getValue("", "base");
        // A missing base, or one that getFingerprint rejects, is reported and returns early,
        // leaving the complex type with no base type reference set here.
        if (baseName == null) {
            missingAttribute("base");
            return;
        }
        int fp;
        try {
            fp = getFingerprint(baseName, USE_DEFAULT_NS);
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }
        TypeReference reference = new TypeReference(fp, schema, this);
        complexType.setBaseTypeReference(reference);
    }

    public void validate() throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        String foundFacet = null;
        boolean foundAnyAttribute = false;
        boolean foundAttribute = false;
        boolean foundAttrGroup = false;
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String ln = child.getLocalPart();
            if (ln.equals("annotation")) {
                // An annotation is allowed only as the first child; one that follows any other
                // recognised child is reported, but the loop carries on.
                if (!(foundFacet==null && !foundSimpleType && !foundAttribute && !foundAttrGroup && !foundAnyAttribute)) {
                    mustBeFirstElement("annotation");
                }
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                foundAnnotation = true;
            } else if ("simpleType".equals(ln)) {
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                if (foundFacet != null) {
                    mustPrecede("simpleType", foundFacet);
                }
                if (foundAttribute) {
                    mustPrecede("simpleType", "attribute");
                }
                if (foundAttrGroup) {
                    mustPrecede("simpleType", "attributeGroup");
                }
                if (foundAnyAttribute) {
                    mustPrecede("simpleType", "anyAttribute");
                }
                foundSimpleType = true;
            } else if (XSDFacet.isFacet(ln)) {
                // foundFacet keeps the name of the latest facet so a later simpleType error can
                // name it; for example, minLength followed by simpleType reports that simpleType
                // must precede minLength.
                foundFacet = ln;
                if (foundAttribute) {
                    mustPrecede(ln, "attribute");
                }
                if (foundAttrGroup) {
                    mustPrecede(ln, "attributeGroup");
                }
                if (foundAnyAttribute) {
                    mustPrecede(ln, "anyAttribute");
                }
            } else if ("attribute".equals(ln)) {
                // Attributes and attribute groups may interleave with each other, but neither may
                // follow anyAttribute.
                if (foundAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                foundAttribute = true;
            } else if ("attributeGroup".equals(ln)) {
                 if (foundAnyAttribute) {
                    mustBeLastElement("anyAttribute");
                }
                // A defining attributeGroup ends validation at once, so later children are not
                // checked and the base-type fallback below is skipped.
                if (!((XSDAttributeGroup)child).isReference()) {
                    error("A complexType may contain referring attributeGroups, but not defining ones");
                    return;
                }
                foundAttrGroup = true;
            } else if ("anyAttribute".equals(ln)) {
                if (foundAnyAttribute) {
                    duplicateElement("anyAttribute");
                }
                foundAnyAttribute = true;
            } else {
                illegalElement(child);
            }
        }
        // For example, base="xs:string" with only facets gives an anonymous content type
        // restricting xs:string; when an inline simpleType is present, it becomes the base instead
        // in postValidate.
        if (!foundSimpleType) {
            // no simple type was found, so take it from the base type that must be a simple type

            TypeReference reference =
                new TypeReference(complexType.getBaseTypeFingerprint(), getSchema(), this);
            simpleTypeDef.setBaseTypeReference(reference);
        }
    }

    public void postValidate() throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            // Children are matched by fingerprint here, while validate matched local names; facets
            // have no case of their own and reach the default branch.
            switch (child.getFingerprint()) {
                case StandardNames.XS_ANNOTATION:
                    break;
                case StandardNames.XS_ANY_ATTRIBUTE:
                    AttributeWildcard anyAttribute = ((XSDAnyAttribute)child).getWildcard();
                    complexType.setAnyAttribute(anyAttribute);
                    break;
                case StandardNames.XS_ATTRIBUTE:
                    AttributeUse use = ((XSDAttribute)child).getAttributeUse();
                    complexType.addAttributeUse(use);
                    break;
                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupReference ref = ((XSDAttributeGroup)child).getAttributeGroupReference();
                    complexType.addAttributeGroupReference(ref);
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    SimpleTypeDefinition stDef = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference reference =
                        new TypeReference(stDef.getFingerprint(), getSchema(), this);
                    simpleTypeDef.setBaseTypeReference(reference);
                    break;
                default:
                    // Facets are added as they are met to a FacetCollection created the first time
                    // one is found; with no facets the definition's collection is left untouched.
                    if (XSDFacet.isFacet(child.getLocalPart()) && simpleTypeDef != null) {
                        FacetCollection fc = simpleTypeDef.getFacetCollection();
                        if (fc == null) {
                            fc = new FacetCollection(simpleTypeDef, new ArrayList(5));
                            simpleTypeDef.setFacetCollection(fc);
                        }
                        fc.addFacet(((XSDFacet)child).getFacet());
                    }
                    break;
            }
        }
    }

}
