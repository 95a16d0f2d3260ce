/*
 * Handles the restriction child of a simple type definition. prepareAttributes turns an optional
 * base attribute into a base TypeReference on the containing SimpleTypeDefinition. validate checks
 * the children: an optional annotation first, then an optional inline simpleType, then facets,
 * with either a base or an inline simpleType required. postValidate runs after the children are
 * built; it takes the base from the inline simpleType and gathers facets onto the same definition.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.FacetCollection;
import com.welromex.schema.TypeReference;

import java.util.ArrayList;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

public class XSDSimpleTypeRestriction extends SchemaElement {

    private SimpleTypeDefinition typeDefinition = null;     // the simpleType or simpleContent that contains this

    /**
     * Set in prepareAttributes and read by validate, which rejects an inline simpleType when a
     * base attribute is also present.
     */
    private boolean foundBase = false;

    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"base", "id"});

        processId();

        String base = atts.getValue("", "base");
        // Set before the name is resolved, so validate still treats the base as present even if
        // resolution fails below.
        foundBase = (base!=null);
        if (foundBase) {
            int fingerprint;
            try {
                fingerprint = getFingerprint(base, USE_DEFAULT_NS);
            } catch (SchemaException err) {
                error(err.getMessage());
                // An unresolvable base name leaves the definition without a base reference.
                return;
            }
            TypeReference ref = new TypeReference(fingerprint, getSchema(), this);
            typeDefinition.setBaseTypeReference(ref);
        }
    }

    public void validate() throws SchemaException {
        boolean seenAnnotation = false;
        boolean seenSimpleType = false;
        // Name of the most recent facet seen, used to reject an annotation or simpleType that
        // comes after any facet.
        String lastFacet = null;

        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();

            if (local.equals("annotation")) {
                if (lastFacet!=null || seenSimpleType) {
                    mustBeFirstElement("annotation");
                    // Each ordering error returns at once, so later children and the final base
                    // check are skipped.
                    return;
                }
                if (seenAnnotation) {
                    duplicateElement("annotation");
                    return;
                }
                seenAnnotation = true;

            } else if ("simpleType".equals(local)) {
                if (foundBase) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "base");
                    return;
                }
                if (seenSimpleType) {
                    duplicateElement("simpleType");
                    return;
                }
                if (lastFacet!=null) {
                    mustPrecede("simpleType", lastFacet);
                    return;
                }
                seenSimpleType = true;

            } else if (XSDFacet.isFacet(local)) {
                // Facets may repeat and appear in any order here; only the last name is kept.
                lastFacet = local;

            } else {
                illegalElement(child);
            }
        }

        if (!foundBase && !seenSimpleType) {
            error("A restriction element must either have a 'base' attribute or contain a 'simpleType' definition");
        }

    }

    public void postValidate() throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            String local = child.getLocalPart();
            // Without a containing definition every child is skipped, so nothing is recorded.
            if (typeDefinition==null) continue;

            if ("annotation".equals(local)) {
                // annotations are not recorded on the type definition

            } else if ("simpleType".equals(local)) {
                // The nested type's fingerprint becomes the base reference, replacing any
                // reference set earlier on this definition.
                SimpleTypeDefinition base = ((XSDSimpleType)child).getSimpleTypeDefinition();
                TypeReference ref = new TypeReference(base.getFingerprint(), getSchema(), this);
                typeDefinition.setBaseTypeReference(ref);

            } else if (XSDFacet.isFacet(local)) {
                Facet f = ((XSDFacet)child).getFacet();
                if (f!=null) {
                    FacetCollection fc = typeDefinition.getFacetCollection();
                    if (fc==null) {
                        // Created on the first non-null facet, so a restriction with no facets
                        // leaves the collection null; facets are added in document order.
                        fc = new FacetCollection(typeDefinition, new ArrayList(10));
                        typeDefinition.setFacetCollection(fc);
                    }
                    fc.addFacet(f);
                }
            }
        }

    }

}
